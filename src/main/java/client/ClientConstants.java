/*
 * Holds the client's shared images, drawing offsets and movement directions, all created once when
 * the class is first used. Every image is read from the classpath folder /image through the
 * default AWT toolkit. Several arrays share one array object, so the vertical bomb and all four
 * player directions draw the same frames. All offsets are zero, so each image is drawn at the
 * cell's top-left corner.
 */
package client;

import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;

public class ClientConstants {

    /**
     * STOP stands for no movement; the other four values are the moving directions.
     */
    public enum Direction {
        STOP,
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    public static final Image IMAGE_BACKGROUND = loadImage("background.png");
    public static final Image IMAGE_BLOW = loadImage("blow.png");
    public static final Image[] IMAGE_BOMS_HORIZONTAL = {loadImage("bomb.png")};
    /**
     * This is the same array object as the horizontal one, not a copy, so changing an element of
     * either changes both.
     */
    public static final Image[] IMAGE_BOMS_VERTICAL = IMAGE_BOMS_HORIZONTAL;
    // 外周のハードブロックは nextInt(3) で選ぶので3枚以上。
    public static final Image[] IMAGE_HARD_BLOCKS = {loadImage("hard_block.png"), loadImage("hard_block.png"), loadImage("hard_block.png")};
    public static final Image[] IMAGE_SOFT_BLOCKS = {loadImage("soft_block.png")};
    public static final Image[] IMAGE_PLAYERS_DOWN = {loadImage("player.png")};
    public static final Image[] IMAGE_PLAYERS_UP = IMAGE_PLAYERS_DOWN;
    public static final Image[] IMAGE_PLAYERS_LEFT = IMAGE_PLAYERS_DOWN;
    public static final Image[] IMAGE_PLAYERS_RIGHT = IMAGE_PLAYERS_DOWN;

    // 20ピクセルのマスの中で各画像を描く位置。
    public static final Point OFFSET_BLOW = new Point(0, 0);
    public static final Point OFFSET_BOMB = new Point(0, 0);
    public static final Point OFFSET_PLAYER = new Point(0, 0);
    public static final Point OFFSET_HARD_BLOCK = new Point(0, 0);
    public static final Point OFFSET_SOFT_BLOCK = new Point(0, 0);

    /**
     * Toolkit images load asynchronously, so an image may be drawn before its pixels have arrived.
     */
    private static Image loadImage(String name) {
        return Toolkit.getDefaultToolkit().getImage(ClientConstants.class.getResource("/image/" + name));
    }
}

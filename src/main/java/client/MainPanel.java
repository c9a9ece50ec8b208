/*
 * Draws the 480×480 playing field of a grid game, repainted about every 50 ms by run on its own
 * thread. Static blocks are kept in an off-screen image that is created on the first paint, and
 * only the cells Game reports as changed are redrawn into it. Blasts, bombs, players, their names
 * and the markers for the two local player numbers are then painted straight onto the screen each
 * frame. Grid cells are 20 pixels square, placed 10 pixels right and 15 pixels down from the panel
 * corner. After each moving sprite, the block in the row below is redrawn in a clipped band so
 * that it overlaps the sprite.
 */
package client;

import static common.CommonConstants.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.swing.JPanel;

public class MainPanel extends JPanel implements Runnable {
    private Game game;
    private Image backgroundImage;
    private final long startTime;

    /**
     * startTime marks construction so that paint can stop forcing cell redraws three seconds
     * later; the panel must hold keyboard focus for keyHandler to receive events.
     */
    public MainPanel(DataInputStream dis1, DataOutputStream dos1, DataInputStream dis2, DataOutputStream dos2, KeyHandler keyHandler, Game game) {
        this.game = game;
        setPreferredSize(new Dimension(480, 480));
        addKeyListener(keyHandler);
        backgroundImage = null;
        startTime = System.currentTimeMillis();
    }

    /**
     * Requests a repaint every 50 ms, about 20 frames a second; an interrupt is printed and the
     * loop keeps going, so the thread never ends by itself.
     */
    public void run() {
        while (true) {
            try {
                repaint();
                Thread.sleep(50L);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    @Override
    public void paint(Graphics g) {
        // The cache is sized to the panel at its first paint, so a later resize does not change
        // it.
        if (backgroundImage == null) {
            // draw every image once so that all of them are loaded
            backgroundImage = this.createImage(this.getWidth(), this.getHeight());
            Graphics backgroundGraphics = backgroundImage.getGraphics();
            for (Image image : ClientConstants.IMAGE_BOMS_HORIZONTAL)
                backgroundGraphics.drawImage(image, 0, 0, this);
            for (Image image : ClientConstants.IMAGE_BOMS_VERTICAL)
                backgroundGraphics.drawImage(image, 0, 0, this);
            for (Image image : ClientConstants.IMAGE_HARD_BLOCKS)
                backgroundGraphics.drawImage(image, 0, 0, this);
            for (Image image : ClientConstants.IMAGE_SOFT_BLOCKS)
                backgroundGraphics.drawImage(image, 0, 0, this);
            for (Image image : ClientConstants.IMAGE_PLAYERS_DOWN)
                backgroundGraphics.drawImage(image, 0, 0, this);
            for (Image image : ClientConstants.IMAGE_PLAYERS_UP)
                backgroundGraphics.drawImage(image, 0, 0, this);
            for (Image image : ClientConstants.IMAGE_PLAYERS_LEFT)
                backgroundGraphics.drawImage(image, 0, 0, this);
            for (Image image : ClientConstants.IMAGE_PLAYERS_RIGHT)
                backgroundGraphics.drawImage(image, 0, 0, this);
            backgroundGraphics.drawImage(ClientConstants.IMAGE_BLOW, 0, 0, this);
        }
        Graphics2D bg = (Graphics2D) backgroundImage.getGraphics();
        bg.setColor(Color.BLACK);

        // redraw only the changed cells of the cached background
        for (byte i = 0; i < STAGE_HEIGHT; i++) {
            for (byte j = 0; j < STAGE_WIDTH; j++) {
                if (game.isChanged(i, j)) {
                    // The 40-pixel clip covers the bands of rows i-1 and i; redrawing rows i-1, i
                    // and i+1 from top to bottom restores their overlap, so any part of row i+1's
                    // image that rises into that band lands on top.
                    bg.setClip(j * 20 + 10, (i - 1) * 20 + 15, 20, 20 * 2);

                    if (i > 0) drawBlock(bg, (byte) (i - 1), j);
                    drawBlock(bg, i, j);
                    if (i < STAGE_HEIGHT - 1) drawBlock(bg, (byte) (i + 1), j);

                    bg.setClip(0, 0, getWidth(), getHeight());
                    // A cell stays marked as changed, and is redrawn every frame, until a local
                    // player is in the player map or three seconds have passed since construction.
                    if (game.getPlayers().containsKey(game.getNumber1()) ||
                            game.getPlayers().containsKey(game.getNumber2()) ||
                            System.currentTimeMillis() - startTime > 3000)
                        game.unsetChanged(i, j);

                    // The margin tiles are repainted after the cells, covering what the redrawn
                    // blocks drew outside the grid: the four corners, the left and right tiles at
                    // row i's height and the bottom tile at x = i*20+10.
                    bg.drawImage(ClientConstants.IMAGE_BACKGROUND, -10, -5, this);
                    bg.drawImage(ClientConstants.IMAGE_BACKGROUND, 470, -5, this);
                    bg.drawImage(ClientConstants.IMAGE_BACKGROUND, -10, 475, this);
                    bg.drawImage(ClientConstants.IMAGE_BACKGROUND, 470, 475, this);

                    bg.drawImage(ClientConstants.IMAGE_BACKGROUND, -10, i * 20 + 15, this);
                    bg.drawImage(ClientConstants.IMAGE_BACKGROUND, 470, i * 20 + 15, this);
                    bg.drawImage(ClientConstants.IMAGE_BACKGROUND, i * 20 + 10, 475, this);

                    // The top margin is clipped to a 460×20 strip, so row 0's block is repainted
                    // only where it reaches into that strip.
                    bg.setClip(10, -5, 460, 20);
                    bg.drawImage(ClientConstants.IMAGE_BACKGROUND, i * 20 + 10, -5, this);
                    drawBlock(bg, (byte) 0, i);

                    bg.setClip(0, 0, getWidth(), getHeight());
                }
            }
        }

        // Nothing drawn after this point is kept in the cache, so it must be drawn again every
        // frame.
        g.drawImage(backgroundImage, 0, 0, this);
        Graphics2D g2 = (Graphics2D) g;
        // fire
        if (!game.getBlows().isEmpty()) {
            try {
                // Each blast is a rectangle in grid cells, and every cell in it gets the blast
                // image; for example, x=2, y=3, width 1 and height 3 fill cells (2,3), (2,4) and
                // (2,5).
                for (Rectangle blow : game.getBlows()) {
                    for (int i = 0; i < blow.height; i++)
                        for (int j = 0; j < blow.width; j++)
                            g2.drawImage(ClientConstants.IMAGE_BLOW,
                                    (blow.x + j) * 20 + ClientConstants.OFFSET_BLOW.x + 10,
                                    (blow.y + i) * 20 + ClientConstants.OFFSET_BLOW.y + 15, this);

                    // The band of the blast's bottom row is clipped and the row just below is
                    // redrawn, so the blocks beneath the blast are painted over its lower edge.
                    g2.setClip(blow.x * 20 + 10,
                            (blow.y + blow.height - 1) * 20 + 15,
                            blow.width * 20, 20);
                    for (int i = 0; i < blow.width; i++)
                        drawBlock(g2, (byte) (blow.y + blow.height), (byte) (blow.x + i));

                    g2.setClip(0, 0, getWidth(), getHeight());
                }
                // All queued blasts are drawn each frame but only the head is removed, so n queued
                // blasts are gone after n paints; a concurrent change to the queue skips both the
                // rest of this frame's blasts and the removal.
                game.getBlows().poll();
            } catch (ConcurrentModificationException e) {
            }
        }

        // bombs
        try {
            // Each bomb is stored as a Player whose position gives its place and whose direction
            // gives its orientation; the frame advances every 2 pixels along its axis, so x=37
            // with 4 frames gives 18 % 4 = frame 2.
            for (Map.Entry<Integer, Player> entry : game.getBombs().entrySet()) {
                Player player = entry.getValue();
                if (player.isVertical())
                    g2.drawImage(ClientConstants.IMAGE_BOMS_VERTICAL[player.getY() / 2 % ClientConstants.IMAGE_BOMS_VERTICAL.length],
                            player.getX() + ClientConstants.OFFSET_BOMB.x + 10,
                            player.getY() + ClientConstants.OFFSET_BOMB.y + 15, this);
                else
                    g2.drawImage(ClientConstants.IMAGE_BOMS_HORIZONTAL[player.getX() / 2 % ClientConstants.IMAGE_BOMS_HORIZONTAL.length],
                            player.getX() + ClientConstants.OFFSET_BOMB.x + 10,
                            player.getY() + ClientConstants.OFFSET_BOMB.y + 15, this);

                // The +10 rounds to the nearest column and the +1 takes the row below; y=40 gives
                // row 3, and its clip band starts at 55 while row 3 is drawn from 75, so only the
                // part of that block drawn above its cell covers the bomb.
                byte i = (byte) ((player.getY() + 10) / 20 + 1);
                byte j = (byte) ((player.getX() + 10) / 20);
                g2.setClip(j * 20 + 10, (i - 1) * 20 + 15, 20, 20);
                drawBlock(g2, i, j);

                g2.setClip(0, 0, getWidth(), getHeight());
            }
        } catch (ConcurrentModificationException e) {
        }

        // Players are painted in ascending order of y + x*20/23, so a player further down or right
        // is drawn over one above it; for example, y=100 and x=46 give key 140.
        Map <Integer, Player> sortedPlayers = new TreeMap<>();
        for (Player player : game.getPlayers().values())
            sortedPlayers.put(player.getY() + player.getX() * 20 / 23, player);
        for (Player player : sortedPlayers.values()) {
            if (player.isPlaying()) {
                g2.setColor(Color.BLACK);
                // The frame changes every 10 pixels along the facing axis; a player that has not
                // moved yet has a null direction and falls through to the down-facing frames.
                if (player.getDirection() == ClientConstants.Direction.LEFT)
                    g2.drawImage(
                            ClientConstants.IMAGE_PLAYERS_LEFT[player.getX() * 2 / 20 % ClientConstants.IMAGE_PLAYERS_LEFT.length], player.getX() + ClientConstants.OFFSET_PLAYER.x + 10,
                            player.getY() + ClientConstants.OFFSET_PLAYER.y + 15, this);
                else if (player.getDirection() == ClientConstants.Direction.RIGHT)
                    g2.drawImage(
                            ClientConstants.IMAGE_PLAYERS_RIGHT[player.getX() * 2 / 20 % ClientConstants.IMAGE_PLAYERS_RIGHT.length], player.getX() + ClientConstants.OFFSET_PLAYER.x + 10,
                            player.getY() + ClientConstants.OFFSET_PLAYER.y + 15, this);
                else if (player.getDirection() == ClientConstants.Direction.UP)
                    g2.drawImage(
                            ClientConstants.IMAGE_PLAYERS_UP[player.getY() * 2 / 20 % ClientConstants.IMAGE_PLAYERS_UP.length], player.getX() + ClientConstants.OFFSET_PLAYER.x + 10,
                            player.getY() + ClientConstants.OFFSET_PLAYER.y + 15, this);
                else
                    g2.drawImage(
                            ClientConstants.IMAGE_PLAYERS_DOWN[player.getY() * 2 / 20 % ClientConstants.IMAGE_PLAYERS_DOWN.length], player.getX() + ClientConstants.OFFSET_PLAYER.x + 10,
                            player.getY() + ClientConstants.OFFSET_PLAYER.y + 15, this);

                // Same row-below redraw as for bombs, so the block in front of the player overlaps
                // it.
                byte i = (byte) ((player.getY() + 10) / 20 + 1);
                byte j = (byte) ((player.getX() + 10) / 20);
                g2.setClip(j * 20 + 10, (i - 1) * 20 + 15, 20, 20);
                drawBlock(g2, i, j);
                g2.setClip(0, 0, getWidth(), getHeight());

                // The name is stamped in black at one-pixel offsets and then in white at the
                // centre, which gives an outlined label.
                g2.setColor(Color.BLACK);
                drawName(g2, player, -1, 0);
                drawName(g2, player, -1, 0);
                drawName(g2, player, 1, -1);
                drawName(g2, player, 1, 1);
                drawName(g2, player, -1, 0);
                drawName(g2, player, 1, 0);
                drawName(g2, player, 0, -1);
                drawName(g2, player, 0, 1);
                g2.setColor(Color.WHITE);
                drawName(g2, player, 0, 0);
            }
        }

        // Markers are drawn after every player so that they stay on top: red for number1 and
        // yellow for number2.
        if (game.getPlayers().containsKey(game.getNumber1())) {
            Player player = game.getPlayers().get(game.getNumber1());
            if (player.isPlaying())
                drawTriangle(g2, player, Color.RED);
        }
        if (game.getPlayers().containsKey(game.getNumber2())) {
            Player player = game.getPlayers().get(game.getNumber2());
            if (player.isPlaying())
                drawTriangle(g2, player, Color.YELLOW);
        }
    }

    /**
     * Paints cell (i, j) at (j*20+10, i*20+15) from Game's data. The image variant comes from a
     * Random seeded with the cell index, so a cell gets the same image on every redraw; outer-ring
     * cells choose among the first three hard-block images and inner cells among all of them.
     */
    private void drawBlock(Graphics2D g2, byte i, byte j) {
        int n = (i == 0 || j == 0 || i == STAGE_HEIGHT - 1 || j == STAGE_WIDTH - 1) ?
                new Random(i * STAGE_WIDTH + j).nextInt(3) :
                new Random((i * STAGE_WIDTH + j) * 1000).nextInt(ClientConstants.IMAGE_HARD_BLOCKS.length);

        switch (game.getData(i, j)) {
            case DATA_HARD_BLOCK:
                g2.drawImage(ClientConstants.IMAGE_BACKGROUND, j * 20 + 10, i * 20 + 15, this);
                g2.drawImage(ClientConstants.IMAGE_HARD_BLOCKS[n], j * 20 + ClientConstants.OFFSET_HARD_BLOCK.x + 10, i * 20 + ClientConstants.OFFSET_HARD_BLOCK.y + 15, this);
                break;
            case DATA_SOFT_BLOCK:
                g2.drawImage(ClientConstants.IMAGE_SOFT_BLOCKS[new Random(i * STAGE_WIDTH + j).nextInt(ClientConstants.IMAGE_SOFT_BLOCKS.length)], j * 20 + ClientConstants.OFFSET_SOFT_BLOCK.x + 10, i * 20 + ClientConstants.OFFSET_SOFT_BLOCK.y + 15, this);
                break;
            // Any other cell value shows plain background.
            default:
                g2.drawImage(ClientConstants.IMAGE_BACKGROUND, j * 20 + 10, i * 20 + 15, this);
        }
    }

    /**
     * A downward-pointing triangle above the player: after rounding, its corners sit at x+13 and
     * x+27 on y-23, and its tip at x+20, y-8.
     */
    private void drawTriangle(Graphics2D g2, Player player, Color color) {
        Polygon triangle = new Polygon(
                new int[]{player.getX() + (int) Math.round(20 / 6.0) + 10,
                        player.getX() + (int) Math.round(20 / 1.2) + 10,
                        player.getX() + (int) Math.round(20 / 2.0) + 10},
                new int[]{player.getY() - 30 + 15 - 8,
                        player.getY() - 30 + 15 - 8,
                        player.getY() - 15 + 15 - 8}, 3);
        g2.setColor(color);
        g2.fill(triangle);
        g2.setColor(Color.BLACK);
        g2.draw(triangle);
    }

    /**
     * The baseline sits at the player's y, 15 pixels above the top of its cell, and the text is
     * centred on x+20, the middle of the cell; dx and dy shift it for the outline copies.
     */
    private void drawName(Graphics2D g2, Player player, int dx, int dy) {
        FontMetrics metrics = getFontMetrics(getFont());
        g2.drawString(player.getPlayerName(), player.getX() + 10 - metrics.stringWidth(player.getPlayerName()) / 2 + 10 + dx, player.getY() + 15 + dy - 15);
    }
}

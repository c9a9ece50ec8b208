/*
 * Keeps the client's copy of the game state, filled by a thread that polls two server connections.
 * Stream one is fully decoded into the stage grid, the player and bomb maps, the names and the
 * blast queue. Stream two has its payloads read and thrown away, keeping only this connection's
 * own number, so that both streams stay aligned on command boundaries. Drawing code reads the
 * state through the getters and can use the per-cell flags, with unsetChanged and setChanged, to
 * redraw only cells that changed.
 */
package client;

import static common.CommonConstants.*;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class Game extends Thread {

    private DataInputStream in1;

    private DataInputStream in2;

    /**
     * Players keyed by server number; an entry is created on the first location message for that
     * number.
     */
    private HashMap<Integer,Player> players;

    /**
     * Bombs are tracked with the same Player type, also keyed by number, and are removed on
     * COMMAND_BOMB_BLOW.
     */
    private HashMap<Integer,Player> bombs;

    /**
     * Names keyed by player number; a name is looked up only when a player or bomb first appears.
     */
    private HashMap<Integer,String> names;

    /**
     * Number the server assigned to connection one; it stays 0 until COMMAND_YOUR_NUMBER arrives.
     */
    private int number1;

    /**
     * Number assigned to connection two, set the same way from the second stream.
     */
    private int number2;

    /**
     * Stage cells indexed [row][col], each holding one of the DATA_ constants written by the block
     * and item commands.
     */
    private byte[][] data;

    /**
     * Per-cell redraw flags with the same shape as data; every cell command sets the flag of the
     * cell it writes.
     */
    private boolean[][] isChanged;

    /**
     * Blast areas in cell units: x is the column, y is the row, and one of width or height is 1.
     */
    public Queue<Rectangle> blows;

    public boolean isChanged(byte row, byte col) {
        return isChanged[row][col];
    }

    public void unsetChanged(byte row, byte col) {
        isChanged[row][col] = false;
    }

    public void setChanged(byte row, byte col) {
        this.isChanged[row][col] = true;
    }

    public Game(DataInputStream in1, DataInputStream in2) {
        this.in1 = in1;
        this.in2 = in2;
        this.players = new HashMap<Integer, Player>();
        this.bombs = new HashMap<Integer, Player>();
        this.names = new HashMap<Integer, String>();
        this.data = new byte[STAGE_HEIGHT][STAGE_WIDTH];
        this.isChanged = new boolean[STAGE_HEIGHT][STAGE_WIDTH];
        // All flags start true so that the first redraw paints the whole stage.
        for (int y = 0; y < STAGE_HEIGHT; y++) {
            for (int x = 0; x < STAGE_WIDTH; x++) {
                this.isChanged[y][x] = true;
            }
        }
        this.blows = new LinkedList<Rectangle>();
    }

    /**
     * Returns the live map rather than a copy; its entries change as this thread handles messages.
     */
    public HashMap<Integer,Player> getBombs() {
        return bombs;
    }

    public byte getData(byte row, byte col) {
        return data[row][col];
    }

    public int getNumber1() {
        return number1;
    }

    public int getNumber2() {
        return number2;
    }

    public HashMap<Integer,Player> getPlayers() {
        return players;
    }

    @Override
    public void run() {
        // Each pass handles at most one command from each stream and sleeps 50 ms for each stream
        // with nothing waiting, so a fully idle pass takes about 100 ms.
        for (;;) {
            try {
                // Either stream may be null, in which case that stream is skipped.
                if (this.in1 != null) {
                    // available() only shows that the command byte has arrived; the payload reads
                    // below block until the rest comes in.
                    if (this.in1.available() > 0) {
                        byte command = in1.readByte();
                        switch (command) {
                            case COMMAND_YOUR_NUMBER: //自分の識別番号
                                this.number1 = in1.readInt();
                                break;
                            case COMMAND_PLAYER_NAME: //名前
                            {
                                int number = in1.readInt();
                                String name = in1.readUTF();
                                names.put(number, name);
                                break;
                            }
                            case COMMAND_PLAYER_LOCATION: //ユーザー移動
                            {
                                int number = in1.readInt();
                                int time = in1.readInt();
                                byte row = in1.readByte();
                                byte col = in1.readByte();
                                // The first location for a number places the player directly at
                                // the cell's pixel position, 20 pixels per cell, so row 3, col 5
                                // gives x 100, y 60. Later locations set a speed and a destination
                                // instead. The name is taken from names at creation time, so
                                // COMMAND_PLAYER_NAME has to arrive first for the name to be set.
                                if (!players.containsKey(number)) {
                                    Player player = new Player();
                                    player.setPlayerName(names.get(number));
                                    player.setLocation(col * 20, row * 20);
                                    players.put(number, player);
                                    player.setPlaying(true);
                                    player.start();
                                } else {
                                    Player player = players.get(number);
                                    // Integer division: a time of 250 gives speed 8, and any time
                                    // above 2000 gives 0.
                                    player.setSpeed(2000 / time);
                                    player.setDestination(col * 20, row * 20);
                                    player.setPlaying(true);
                                }
                                break;
                            }
                            case COMMAND_BOMB_LOCATION: //アイテム移動
                            {
                                int number = in1.readInt();
                                int time = in1.readInt();
                                byte row = in1.readByte();
                                byte col = in1.readByte();
                                // Bombs follow the same create-then-move pattern as players, but
                                // setPlaying is never called on them.
                                if (!bombs.containsKey(number)) {
                                    Player player = new Player();
                                    player.setPlayerName(names.get(number));
                                    player.setLocation(col * 20, row * 20);
                                    bombs.put(number, player);
                                    player.start();
                                } else {
                                    Player player = bombs.get(number);
                                    player.setSpeed(2000 / time);
                                    player.setDestination(col * 20, row * 20);
                                }
                                break;
                            }
                            case COMMAND_PLAYER_DEAD: //ユーザー静止
                                // number is declared here without braces so that the rate and blow
                                // cases below can assign it in the same switch scope.
                                int number = in1.readInt();
                                if (players.containsKey(number)) {
                                    players.get(number).setPlaying(false);
                                }
                                break;
                            case COMMAND_DATA_NO_BLOCK: //ボムの消滅
                            {
                                byte row = in1.readByte();
                                byte col = in1.readByte();
                                // row and col must lie inside the stage for this write; the flag
                                // marks the cell for redrawing.
                                data[row][col] = DATA_NO_BLOCK;
                                isChanged[row][col] = true;
                                break;
                            }
                            case COMMAND_DATA_HARD_BLOCK: //ハードブロック設置
                            {
                                byte row = in1.readByte();
                                byte col = in1.readByte();
                                data[row][col] = DATA_HARD_BLOCK;
                                isChanged[row][col] = true;
                                break;
                            }
                            case COMMAND_DATA_SOFT_BLOCK: //ソフトブロック設置
                            {
                                byte row = in1.readByte();
                                byte col = in1.readByte();
                                data[row][col] = DATA_SOFT_BLOCK;
                                isChanged[row][col] = true;
                                break;
                            }
                            case COMMAND_DATA_ITEM: //ボムの設置
                            {
                                byte row = in1.readByte();
                                byte col = in1.readByte();
                                data[row][col] = DATA_ITEM;
                                isChanged[row][col] = true;
                                break;
                            }
                            case COMMAND_PLAYER_RATE: //スコアの通知
                                number = in1.readInt();
                                int rate = in1.readInt();
                                if (players.containsKey(number))  {
                                    players.get(number).setRate(rate);
                                }
                                break;
                            case COMMAND_BOMB_BLOW: //ボムの爆発
                                number = in1.readInt();
                                if (bombs.containsKey(number)) {
                                    // Removal only drops the bomb from the map that getBombs
                                    // returns; an unknown number is ignored.
                                    bombs.remove(number);
                                }
                                break;
                            case COMMAND_HORIZONTAL_BLOW: //横爆風描画
                            {
                                byte row = in1.readByte();
                                byte col = in1.readByte();
                                byte width = in1.readByte();
                                // Rectangle takes (x, y, width, height), so col comes first: a
                                // blast at row 2, col 4 with width 3 covers columns 4 to 6 of row
                                // 2.
                                blows.add(new Rectangle(col, row, width, 1));
                                break;
                            }
                            case COMMAND_VERTICAL_BLOW: //縦爆風描画
                            {
                                byte row = in1.readByte();
                                byte col = in1.readByte();
                                byte height = in1.readByte();
                                blows.add(new Rectangle(col, row, 1, height));
                                break;
                            }
                            default:
                                // An unknown command has no known payload length, so whatever
                                // bytes follow are read as the next command.
                                System.err.println("WARNING: UNKNOWN COMMAND " + command);
                                break;
                        }
                    } else {
                        sleep(50);
                    }
                }
                if (this.in2 != null) {
                    if (this.in2.available() > 0) {
                        // Payloads on stream two are read and discarded; only number2 is kept from
                        // this stream.
                        byte command = in2.readByte();
                        switch (command) {
                        case COMMAND_YOUR_NUMBER: //自分の識別番号
                            this.number2 = in2.readInt();
                            break;
                        case COMMAND_PLAYER_NAME: //名前
                            // Each case must read exactly the bytes that the matching stream-one
                            // case reads, or later commands on this stream are misread.
                            in2.readInt();
                            in2.readUTF();
                            break;
                        case COMMAND_PLAYER_LOCATION: //ユーザー移動
                        case COMMAND_BOMB_LOCATION: //アイテム移動
                            in2.readInt();
                            in2.readInt();
                            in2.readByte();
                            in2.readByte();
                            break;
                        case COMMAND_PLAYER_DEAD: //ユーザー静止
                        case COMMAND_BOMB_BLOW: //ボムの爆発
                            in2.readInt();
                            break;
                        case COMMAND_DATA_NO_BLOCK: //ボムの消滅
                        case COMMAND_DATA_HARD_BLOCK: //ハードブロック設置
                        case COMMAND_DATA_SOFT_BLOCK: //ソフトブロック設置
                        case COMMAND_DATA_ITEM: //ボムの設置
                            in2.readByte();
                            in2.readByte();
                            break;
                        case COMMAND_PLAYER_RATE: //スコアの通知
                            in2.readInt();
                            in2.readInt();
                            break;
                        case COMMAND_HORIZONTAL_BLOW: //横爆風描画
                        case COMMAND_VERTICAL_BLOW: //縦爆風描画
                            in2.readByte();
                            in2.readByte();
                            in2.readByte();
                            break;
                        default:
                            System.err.println("WARNING: UNKNOWN COMMAND " + command);
                            break;
                        }
                    } else {
                        sleep(50);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the same queue this thread appends to, not a copy.
     */
    public Queue<Rectangle> getBlows() {
        return blows;
    }
}

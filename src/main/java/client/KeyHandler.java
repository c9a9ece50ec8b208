/*
 * Turns keyboard events into commands for the two server connections. Arrow keys, space and
 * backslash drive player one on out1; R, F, D, G and Z drive player two on out2. A press sends a
 * direction command only when the direction changes, while a release just schedules a stop 50 ms
 * ahead. The handler's own thread sends COMMAND_KEY_RELEASED once that time passes, unless a new
 * press has cancelled it. A read-and-clear flag records bomb presses for the client's main loop.
 */
package client;

import static common.CommonConstants.*;

import client.ClientConstants.Direction;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * サーバーへのコマンド送信用キーハンドラークラス
 *
 */
public class KeyHandler extends Thread implements KeyListener {

    /**
     * Set by either player's bomb key and cleared by isBomb(); it does not record which player
     * pressed.
     */
    private boolean isBomb;

    private final DataOutputStream out1;
    private final DataOutputStream out2;

    /**
     * Last direction sent on each connection; STOP means no movement command is in force.
     */
    private Direction direction1;
    private Direction direction2;

    /**
     * Time in ms after which the run loop sends a stop; Long.MAX_VALUE means no stop is pending.
     */
    private long releaseTime1;
    private long releaseTime2;

    public KeyHandler(DataOutputStream out1, DataOutputStream out2) {
        this.out1 = out1;
        this.out2 = out2;
        this.direction1 = Direction.STOP;
        this.direction2 = Direction.STOP;
        releaseTime1 = Long.MAX_VALUE;
        releaseTime2 = Long.MAX_VALUE;
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
        try {
            switch (e.getKeyCode()) {
            case KeyEvent.VK_Z:  //２P用
                isBomb = true;
                out2.writeByte(COMMAND_BOMB_PRESSED);
                break;
            case KeyEvent.VK_UP:  //１P用
                // Repeat presses of the same key send nothing more, but they still cancel a
                // pending release and keep the player moving.
                if (direction1 != Direction.UP) {
                    direction1 = Direction.UP;
                    out1.writeByte(COMMAND_UP_PRESSED);
                }
                releaseTime1 = Long.MAX_VALUE;
                break;
            case KeyEvent.VK_DOWN: //１P用
                if (direction1 != Direction.DOWN) {
                    direction1 = Direction.DOWN;
                    out1.writeByte(COMMAND_DOWN_PRESSED);
                }
                releaseTime1 = Long.MAX_VALUE;
                break;
            case KeyEvent.VK_LEFT: //１P用
                if (direction1 != Direction.LEFT) {
                    direction1 = Direction.LEFT;
                    out1.writeByte(COMMAND_LEFT_PRESSED);
                }
                releaseTime1 = Long.MAX_VALUE;
                break;
            case KeyEvent.VK_RIGHT: //１P用
                if (direction1 != Direction.RIGHT) {
                    direction1 = Direction.RIGHT;
                    out1.writeByte(COMMAND_RIGHT_PRESSED);
                }
                releaseTime1 = Long.MAX_VALUE;
                break;
            case KeyEvent.VK_SPACE:
            // Bomb presses are sent every time, with no repeat check.
            case KeyEvent.VK_BACK_SLASH:  //１P用
                isBomb = true;
                out1.writeByte(COMMAND_BOMB_PRESSED);
                break;
            case KeyEvent.VK_R: //２P用
                if (direction2 != Direction.UP) {
                    direction2 = Direction.UP;
                    out2.writeByte(COMMAND_UP_PRESSED);
                }
                releaseTime2 = Long.MAX_VALUE;
                break;
            case KeyEvent.VK_F:	//２P用
                if (direction2 != Direction.DOWN) {
                    direction2 = Direction.DOWN;
                    out2.writeByte(COMMAND_DOWN_PRESSED);
                }
                releaseTime2 = Long.MAX_VALUE;
                break;
            case KeyEvent.VK_D:	//２P用
                if (direction2 != Direction.LEFT) {
                    direction2 = Direction.LEFT;
                    out2.writeByte(COMMAND_LEFT_PRESSED);
                }
                releaseTime2 = Long.MAX_VALUE;
                break;
            case KeyEvent.VK_G: //２P用
                if (direction2 != Direction.RIGHT) {
                    direction2 = Direction.RIGHT;
                    out2.writeByte(COMMAND_RIGHT_PRESSED);
                }
                releaseTime2 = Long.MAX_VALUE;
                break;
            default:
                break;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        switch (e.getKeyCode()) {
        case KeyEvent.VK_UP:
            // Releasing any key other than the current direction is ignored: holding LEFT,
            // pressing UP, then letting go of LEFT keeps UP.
            if (direction1 == Direction.UP) {
                // The stop is put 50 ms ahead so that a press arriving in between resets the time
                // and no stop is sent.
                releaseTime1 = System.currentTimeMillis() + 50;
            }
            break;
        case KeyEvent.VK_DOWN:
            if (direction1 == Direction.DOWN) {
                releaseTime1 = System.currentTimeMillis() + 50;
            }
            break;
        case KeyEvent.VK_LEFT: //１P用
            if (direction1 == Direction.LEFT) {
                releaseTime1 = System.currentTimeMillis() + 50;
            }
            break;
        case KeyEvent.VK_RIGHT: //１P用
            if (direction1 == Direction.RIGHT) {
                releaseTime1 = System.currentTimeMillis() + 50;
            }
            break;
        case KeyEvent.VK_R: //２P用
            if (direction2 == Direction.UP) {
                releaseTime2 = System.currentTimeMillis() + 50;
            }
            break;
        case KeyEvent.VK_F:	//２P用
            if (direction2 == Direction.DOWN) {
                releaseTime2 = System.currentTimeMillis() + 50;
            }
            break;
        case KeyEvent.VK_D:	//２P用
            if (direction2 == Direction.LEFT) {
                releaseTime2 = System.currentTimeMillis() + 50;
            }
            break;
        case KeyEvent.VK_G: //２P用
            if (direction2 == Direction.RIGHT) {
                releaseTime2 = System.currentTimeMillis() + 50;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void run() {
        // The loop checks every 50 ms, so a stop goes out 50 to about 100 ms after the release.
        // For example, a release at 1000 gives 1050, is missed at 1040 and is sent at 1090.
        for(;;) {
            try {
                if ((System.currentTimeMillis() >= releaseTime1) && (direction1 != Direction.STOP)) {
                    // Resetting the time and direction before sending means each stop is sent
                    // once, and the next press of any direction is sent again.
                    releaseTime1 = Long.MAX_VALUE;
                    direction1 = Direction.STOP;
                    out1.writeByte(COMMAND_KEY_RELEASED);
                }
                if ((System.currentTimeMillis() >= releaseTime2) && (direction2 != Direction.STOP)) {
                    releaseTime2 = Long.MAX_VALUE;
                    direction2 = Direction.STOP;
                    out2.writeByte(COMMAND_KEY_RELEASED);
                }
                sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells whether any bomb key was pressed since the last call, and clears the flag.
     */
    public boolean isBomb() {
        boolean ret = isBomb;
        isBomb = false;
        return ret;
    }
}

/*
 * Holds a player's name, rate, playing flag, facing and position, and moves that position smoothly
 * toward a destination on its own thread. Coordinates are stored in hundredths of a pixel and read
 * back as whole pixels. setLocation jumps at once, while setDestination together with a nonzero
 * setSpeed makes run step toward the target every 50 ms until it arrives and zeroes the speed.
 */
package client;

public class Player extends Thread {
    private int destX, destY;
    private boolean isPlaying;
    private ClientConstants.Direction direction;
    private String playerName;
    private int rate, speed, x, y;

    public String getPlayerName() {
        return playerName;
    }

    public int getRate() {
        return rate;
    }

    /**
     * Integer division drops the hundredths, so 4567 gives 45.
     */
    public int getX() {
        return x / 100;
    }

    public int getY() {
        return y / 100;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isVertical() {
        if (direction == ClientConstants.Direction.UP || direction == ClientConstants.Direction.DOWN) return true;
        else return false;
    }

    @Override
    public void run() {
        long lastTime = System.nanoTime();
        while (true) {
            try {
                long nowTime = System.nanoTime();
                // Each step is the elapsed milliseconds times speed, in hundredths of a pixel, so
                // speed 5 over 50 ms moves 250, or 2.5 pixels. A step that would reach or pass the
                // target snaps onto it, and comparisons are in whole pixels, so a sub-pixel gap
                // counts as arrived.
                if (x / 100 < destX / 100) {
                    if (x + (nowTime - lastTime) * speed / 1000000 < destX) {
                        x += (nowTime - lastTime) * speed / 1000000;
                        direction = ClientConstants.Direction.RIGHT;
                    } else
                        x = destX;
                } else if (x / 100 > destX / 100) {
                    if (x - (nowTime - lastTime) * speed / 1000000 > destX) {
                        x -= (nowTime - lastTime) * speed / 1000000;
                        direction = ClientConstants.Direction.LEFT;
                    } else
                        x = destX;
                }

                if (y / 100 < destY / 100) {
                    if (y + (nowTime - lastTime) * speed / 1000000 < destY) {
                        y += (nowTime - lastTime) * speed / 1000000;
                        direction = ClientConstants.Direction.DOWN;
                    } else
                        y = destY;
                } else if (y / 100 > destY / 100) {
                    if (y - (nowTime - lastTime) * speed / 1000000 > destY) {
                        y -= (nowTime - lastTime) * speed / 1000000;
                        direction = ClientConstants.Direction.UP;
                    } else
                        y = destY;
                }
                // With speed back at zero, a later setDestination moves nothing until setSpeed is
                // called again.
                if (x / 100 == destX / 100 && y / 100 == destY / 100)
                    speed = 0;
                // Taken after the update, so the next step is measured from here, including the
                // sleep.
                lastTime = System.nanoTime();

                sleep(50L);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * Only the target changes; speed and current position are kept.
     */
    public void setDestination(int x, int y) {
        destX = x * 100;
        destY = y * 100;
    }

    public void setLocation(int x, int y) {
        this.x = x * 100;
        destX = this.x;
        this.y = y * 100;
        destY = this.y;
        speed = 0;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public String toString() {
        return "[name = " + playerName + ", rate = " + rate + "]";
    }

    public ClientConstants.Direction getDirection() {
        return direction;
    }
}

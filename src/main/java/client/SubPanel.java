/*
 * Draws a 160-pixel-wide side list with one row per playing player, showing name and rate, and run
 * refreshes it once a second. Rows are 20 pixels apart, numbered from 1 and advanced only for
 * playing players, so the list has no gaps. The rows of the game's number1 and number2 get a red
 * and a yellow marker.
 */
package client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.util.Map;

import javax.swing.JPanel;

public class SubPanel extends JPanel implements Runnable {
    private final Game game;

    public SubPanel(Game game) {
        setPreferredSize(new Dimension(160, 480));
        this.game = game;
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, this.getWidth(), this.getHeight());
        g2.setColor(Color.BLACK);

        // Row counter; starting at 1 puts the first baseline at 20+15-4 = 31.
        int i = 1;
        for (Map.Entry<Integer, Player> entry : game.getPlayers().entrySet()) {
            int number = entry.getKey();
            Player player = entry.getValue();
            if (player.isPlaying()) {
                final int x1 = 20;
                final int x2 = 120;
                // Gray copies at the four diagonal offsets and black copies at the four straight
                // offsets build an outline under the white text drawn last.
                g2.setColor(Color.GRAY);
                g2.drawString(player.getPlayerName(), x1 - 1, i * 20 - 1 + 15 - 4);
                g2.drawString(player.getPlayerName(), x1 + 1, i * 20 + 1 + 15 - 4);
                g2.drawString(player.getPlayerName(), x1 - 1, i * 20 + 1 + 15 - 4);
                g2.drawString(player.getPlayerName(), x1 + 1, i * 20 - 1 + 15 - 4);
                g2.drawString(String.valueOf(player.getRate()), x2 - 1, i * 20 - 1 + 15 - 4);
                g2.drawString(String.valueOf(player.getRate()), x2 + 1, i * 20 + 1 + 15 - 4);
                g2.drawString(String.valueOf(player.getRate()), x2 - 1, i * 20 + 1 + 15 - 4);
                g2.drawString(String.valueOf(player.getRate()), x2 + 1, i * 20 - 1 + 15 - 4);
                g2.setColor(Color.BLACK);
                g2.drawString(player.getPlayerName(), x1, i * 20 - 1 + 15 - 4);
                g2.drawString(player.getPlayerName(), x1 - 1, i * 20 + 15 - 4);
                g2.drawString(player.getPlayerName(), x1, i * 20 + 1 + 15 - 4);
                g2.drawString(player.getPlayerName(), x1 + 1, i * 20 + 15 - 4);
                g2.drawString(String.valueOf(player.getRate()), x2, i * 20 - 1 + 15 - 4);
                g2.drawString(String.valueOf(player.getRate()), x2 - 1, i * 20 + 15 - 4);
                g2.drawString(String.valueOf(player.getRate()), x2, i * 20 + 1 + 15 - 4);
                g2.drawString(String.valueOf(player.getRate()), x2 + 1, i * 20 + 15 - 4);
                g2.setColor(Color.WHITE);
                g2.drawString(player.getPlayerName(), x1, i * 20 + 15 - 4);
                g2.drawString(String.valueOf(player.getRate()), x2, i * 20 + 15 - 4);
                // The markers are checked with else-if, so a player whose number matches both gets
                // only the red one.
                if (number == game.getNumber1())
                    drawTriangle(g2, i, Color.RED);
                else if (number == game.getNumber2())
                    drawTriangle(g2, i, Color.YELLOW);
                i++;
            }
        }
    }

    /**
     * A right-pointing triangle left of the name, with a vertical side at x=5 from i*20+1 to
     * i*20+13 and its tip at x=17, i*20+7; for row 1 that is y 21 to 33, with the tip at 27.
     */
    private void drawTriangle(Graphics2D g2, int i, Color color) {
        Polygon triangle = new Polygon(
                new int[] {5, 5, 17},
                new int[] {i * 20 + 15 - 14,
                        i * 20 + 15 - 2,
                        i * 20 + 15 - 8}, 3);
        g2.setColor(color);
        g2.fill(triangle);
        g2.setColor(Color.BLACK);
        g2.draw(triangle);
    }

    /**
     * Sleeps before each repaint, so the first timed refresh comes a second after start; an
     * interrupt is printed and the loop continues.
     */
    public void run() {
        while (true) {
            try {
                Thread.sleep(1000L);
                repaint();
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }
}

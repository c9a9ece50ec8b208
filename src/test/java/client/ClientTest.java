/*
 * Exercises the client classes without a real server. KeyHandler gets key events directly, and its
 * command bytes are read back from in-memory streams. Game reads from the client end of a loopback
 * socket pair while the test writes the server's wire format into the other end. MainPanel is
 * painted into an image and its pixels are checked, and LoginDialog's output is read by
 * server.Player on the far ends of two pairs. Anything that depends on a reader thread is polled
 * with waitUntil.
 */
package client;

import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class ClientTest {

    /** つながったソケットの組 {クライアント側, サーバー側} を返す。 */
    private static Socket[] pipe() throws IOException {
        // Port 0 lets the system pick a free port. The connect completes through the listen
        // backlog before accept is called, and closing the ServerSocket leaves both connected
        // sockets open.
        try (ServerSocket ss = new ServerSocket(0)) {
            Socket socket = new Socket("localhost", ss.getLocalPort());
            return new Socket[] {socket, ss.accept()};
        }
    }

    /** サーバーの役でコマンドを送るクライアント用の Game を始める。 */
    private static Game startGame(Socket[] pipe1, Socket[] pipe2) throws IOException {
        // Game reads from the client ends, so tests write their commands into the server ends. A
        // missing second pair is passed to Game as null.
        Game game = new Game(new DataInputStream(pipe1[0].getInputStream()),
                pipe2 == null ? null : new DataInputStream(pipe2[0].getInputStream()));
        game.setDaemon(true);
        game.start();
        return game;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    /**
     * A player announcement is command 101 with the number and name, followed at once by a 102
     * location for the same number.
     */
    private static void tellPlayer(DataOutputStream out, int number, String name, int row, int col) throws IOException {
        out.writeByte(101);
        out.writeInt(number);
        out.writeUTF(name);
        tellLocation(out, 102, number, row, col);
    }

    private static void tellLocation(DataOutputStream out, int command, int number, int row, int col) throws IOException {
        out.writeByte(command);
        out.writeInt(number);
        // This is the time field: the glide test below expects one cell to take these 250 ms.
        out.writeInt(250);
        out.writeByte(row);
        out.writeByte(col);
    }

    private static void tellBlock(DataOutputStream out, int command, int row, int col) throws IOException {
        out.writeByte(command);
        out.writeByte(row);
        out.writeByte(col);
    }

    private static void key(KeyListener listener, int id, int code) {
        // The listener is called directly on the test thread, so the handler sees each event
        // synchronously, without going through the AWT event queue.
        KeyEvent event = new KeyEvent(new JPanel(), id, System.currentTimeMillis(), 0, code, CHAR_UNDEFINED);
        if (id == KEY_PRESSED) {
            listener.keyPressed(event);
        } else {
            listener.keyReleased(event);
        }
    }

    @Test
    void keysSendEachPlayersCommandsAndReleaseStopsLater() throws Exception {
        ByteArrayOutputStream sent1 = new ByteArrayOutputStream();
        ByteArrayOutputStream sent2 = new ByteArrayOutputStream();
        KeyHandler keyHandler = new KeyHandler(new DataOutputStream(sent1), new DataOutputStream(sent2));
        keyHandler.setDaemon(true);
        keyHandler.start();
        for (int code : new int[] {VK_LEFT, VK_LEFT, VK_UP, VK_DOWN, VK_RIGHT, VK_SPACE, VK_BACK_SLASH, VK_R, VK_F, VK_D, VK_G, VK_Z}) {
            key(keyHandler, KEY_PRESSED, code);
        }
        // For player 1, the repeated LEFT is sent only once as 50, then UP 52, DOWN 53 and RIGHT
        // 51, and both SPACE and BACK_SLASH send the bomb byte 54.
        assertArrayEquals(new byte[] {50, 52, 53, 51, 54, 54}, sent1.toByteArray());
        // Player 2's keys R, F, D, G and Z become 52, 53, 50, 51 and 54 on the second stream.
        assertArrayEquals(new byte[] {52, 53, 50, 51, 54}, sent2.toByteArray());
        // isBomb reports the pending bomb key once and then clears it.
        assertTrue(keyHandler.isBomb());
        assertFalse(keyHandler.isBomb());

        // 押していない方向のキーを離しても止まらない。
        key(keyHandler, KEY_RELEASED, VK_LEFT);
        // 離してすぐ押し直せば（キーリピート）止まらない。
        key(keyHandler, KEY_RELEASED, VK_G);
        key(keyHandler, KEY_PRESSED, VK_G);
        key(keyHandler, KEY_RELEASED, VK_RIGHT);
        // Releasing RIGHT, the current direction, does not send the stop byte at once, and G's
        // release was cancelled by the press that came right after it.
        assertEquals(6, sent1.size(), "stopped at once");
        Thread.sleep(300);
        // Within 300 ms the delayed stop byte 55 has reached player 1's stream only, and sent2
        // keeps its five bytes.
        assertArrayEquals(new byte[] {50, 52, 53, 51, 54, 54, 55}, sent1.toByteArray());
        assertEquals(5, sent2.size());
    }

    @Test
    void gameFollowsServerCommandsAndPlayersGlide() throws Exception {
        Socket[] pipe = pipe();
        Game game = startGame(pipe, null);
        DataOutputStream out = new DataOutputStream(pipe[1].getOutputStream());
        out.writeByte(100);
        out.writeInt(7);
        tellPlayer(out, 7, "alice", 3, 5);
        tellBlock(out, 106, 0, 0);
        tellBlock(out, 107, 1, 2);
        tellBlock(out, 107, 1, 3);
        tellBlock(out, 105, 1, 3);
        tellLocation(out, 103, 0, 2, 3);
        tellLocation(out, 103, 1, 2, 5);
        out.writeByte(110);
        out.writeInt(1);
        tellBlock(out, 111, 2, 4);
        out.writeByte(3);
        tellBlock(out, 112, 1, 5);
        out.writeByte(2);
        out.writeByte(109);
        out.writeInt(7);
        out.writeInt(1234);
        // Commands come in order on one stream, so once the rate from the final 109 is visible,
        // every earlier command has been applied.
        waitUntil(() -> game.getPlayers().containsKey(7) && game.getPlayers().get(7).getRate() == 1234);

        assertEquals(7, game.getNumber1());
        Player player = game.getPlayers().get(7);
        assertEquals("alice", player.getPlayerName());
        assertTrue(player.isPlaying());
        // Each cell is 20 pixels: column 5 gives x 100, and row 3 gives y 60.
        assertEquals(100, player.getX());
        assertEquals(60, player.getY());
        // 106 stores 1 for a hard block and 107 stores 2 for a soft one, and the 105 clears (1, 3)
        // back to 0.
        assertEquals(1, game.getData((byte) 0, (byte) 0));
        assertEquals(2, game.getData((byte) 1, (byte) 2));
        assertEquals(0, game.getData((byte) 1, (byte) 3));
        // Bomb 0 at column 3 sits at x 60, and bomb 1 was removed by the 110 blow command.
        assertEquals(60, game.getBombs().get(0).getX());
        assertFalse(game.getBombs().containsKey(1));
        // The 111 at row 2, column 4 with length 3 becomes Rectangle(x 4, y 2, width 3, height 1),
        // and the 112 at row 1, column 5 with length 2 becomes width 1, height 2.
        assertEquals(new Rectangle(4, 2, 3, 1), game.getBlows().poll());
        assertEquals(new Rectangle(5, 1, 1, 2), game.getBlows().poll());

        // 1マス右へ250ミリ秒かけて動く。
        tellLocation(out, 102, 7, 3, 6);
        // A one-element array lets the lambda record that some x strictly between 100 and 120 was
        // seen before the glide ended.
        boolean[] gliding = {false};
        waitUntil(() -> {
            gliding[0] |= player.getX() > 100 && player.getX() < 120;
            return player.getX() == 120;
        });
        assertTrue(gliding[0], "jumped");
        out.writeByte(104);
        out.writeInt(7);
        waitUntil(() -> !player.isPlaying());
    }

    @Test
    void boardShowsBlocksAndMarkersOfBothPlayers() throws Exception {
        Socket[] pipe1 = pipe();
        Socket[] pipe2 = pipe();
        Game game = startGame(pipe1, pipe2);
        DataOutputStream out1 = new DataOutputStream(pipe1[1].getOutputStream());
        DataOutputStream out2 = new DataOutputStream(pipe2[1].getOutputStream());
        tellBlock(out1, 106, 2, 2);
        waitUntil(() -> game.getData((byte) 2, (byte) 2) == 1);
        JFrame frame = new JFrame("Bomb");
        MainPanel panel = new MainPanel(null, null, null, null, null, game);
        frame.add(panel);
        frame.pack();
        BufferedImage image = new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB);
        // 画像が読み込まれるまで描き直す。ハードブロック (2, 2) と空きマス (1, 2) の中心を比べる。
        waitUntil(() -> {
            panel.paint(image.getGraphics());
            return image.getRGB(60, 65) != image.getRGB(60, 45);
        });

        out1.writeByte(100);
        out1.writeInt(7);
        out2.writeByte(100);
        out2.writeInt(8);
        tellPlayer(out1, 7, "alice", 5, 5);
        tellPlayer(out1, 8, "bob", 5, 9);
        // Each pipe's 100 sets one of the two own numbers, while both players are announced
        // through the first pipe.
        waitUntil(() -> game.getNumber2() == 8 && game.getPlayers().containsKey(8));
        panel.paint(image.getGraphics());
        // 三角の印はプレイヤーの上に描かれる。
        assertEquals(0xFF0000, image.getRGB(5 * 20 + 20, 5 * 20 - 18) & 0xFFFFFF);
        assertEquals(0xFFFF00, image.getRGB(9 * 20 + 20, 5 * 20 - 18) & 0xFFFFFF);
        frame.dispose();
    }

    @Test
    void loginSendsCleanedNamesAndPasswordDigest() throws Exception {
        Socket[] pipe1 = pipe();
        Socket[] pipe2 = pipe();
        server.Player player1 = new server.Player(new DataInputStream(pipe1[1].getInputStream()), null, 0);
        server.Player player2 = new server.Player(new DataInputStream(pipe2[1].getInputStream()), null, 1);
        JFrame frame = new JFrame("Bomb");
        LoginDialog dialog = new LoginDialog(frame, "Bomb", true,
                new DataOutputStream(pipe1[0].getOutputStream()), new DataOutputStream(pipe2[0].getOutputStream()));
        dialog.name1.setText("a-b c!defghij");
        // Releasing a key cleans the name: '-', ' ' and '!' are removed from "a-b c!defghij", and
        // "abcdefghij" is cut to eight characters, giving "abcdefgh".
        KeyEvent typed = new KeyEvent(dialog.name1, KEY_RELEASED, System.currentTimeMillis(), 0, VK_J, 'j');
        for (KeyListener listener : dialog.name1.getKeyListeners()) {
            listener.keyReleased(typed);
        }
        assertEquals("abcdefgh", dialog.message.getText());
        dialog.pass1.setText("secret");
        // This name cleans to empty, and player2's assertion below expects digits to be sent in
        // its place.
        dialog.name2.setText("!!!");
        // Firing the field's action event submits the dialog, as pressing Enter would.
        dialog.name1.postActionEvent();
        assertTrue(dialog.isOK());
        waitUntil(() -> player1.getPass() != null && player2.getPass() != null);
        assertEquals("abcdefgh", player1.getName());
        // The password arrives as a 40-digit hex digest, not as it was typed.
        assertEquals("e5e9fa1ba31ecd1ae84f75caaa474f3a663f05f4", player1.getPass());
        assertTrue(player2.getName().matches("[0-9]+"), player2.getName());

        // 名前がどちらも空なら何も送らず、次のボムキーでまた開く。
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        LoginDialog empty = new LoginDialog(frame, "Bomb", true, new DataOutputStream(sent), new DataOutputStream(sent));
        empty.name1.postActionEvent();
        assertFalse(empty.isOK());
        assertEquals(0, sent.size());
        frame.dispose();
    }
}

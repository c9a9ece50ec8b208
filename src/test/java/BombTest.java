/*
 * Runs the real client and server inside this JVM. The client is first started with no server
 * listening and must print the "server not running" message on standard error. Then the server and
 * a client are started on daemon threads, with standard output captured so the test can wait for
 * the server's log lines. Finally a space key press is fed straight to the board window's key
 * listeners, and a visible LoginDialog must appear.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import client.LoginDialog;

import org.junit.jupiter.api.Test;

class BombTest {

    /**
     * Polls every 50 ms and fails through assertTrue once ten seconds pass without the condition
     * holding.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    private static void startDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // Daemon threads let the JVM exit after the test while the server and client loops are
        // still running.
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    void clientPlaysOnServerOfThisMachine() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // The stream is captured as UTF-8 so the Japanese message decodes correctly in the check
        // below.
        System.setErr(new PrintStream(errors, true, StandardCharsets.UTF_8));
        try {
            Client.main(new String[] {"localhost"});
        } finally {
            System.setErr(err);
        }
        assertTrue(errors.toString(StandardCharsets.UTF_8).contains("サーバが起動していないようです。"));

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            startDaemon(() -> Server.main(new String[0]));
            waitUntil(() -> log.toString().contains("LOG: server started"));
            startDaemon(() -> Client.main(new String[] {"localhost"}));
            // The split gives three parts only when the marker has been logged twice with text
            // after the second one, so this waits for two accepted connections.
            waitUntil(() -> log.toString().split("LOG: accepted connection").length == 3);
        } finally {
            System.setOut(out);
        }
        Predicate<Frame> board = frame -> frame.isVisible() && "Bomb".equals(frame.getTitle());
        waitUntil(() -> Arrays.stream(Frame.getFrames()).anyMatch(board));
        Frame frame = Arrays.stream(Frame.getFrames()).filter(board).findFirst().get();

        // 最初のボムキーでログイン画面が開く。
        KeyEvent space = new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' ');
        for (KeyListener listener : frame.getKeyListeners()) {
            listener.keyPressed(space);
        }
        waitUntil(() -> Arrays.stream(Window.getWindows()).anyMatch(window -> window instanceof LoginDialog && window.isVisible()));
    }
}

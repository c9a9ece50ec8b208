/*
 * Starts the two-player game client. It opens two connections to the server named by the first
 * argument, one per local player, and wires them into a Game reader thread, a KeyHandler that
 * sends key commands, and the two panels. Once the window is shown, the main thread waits for a
 * bomb key press and then opens the modal login dialog. It repeats this until a login has been
 * sent.
 */
import static common.CommonConstants.*;

import client.Game;
import client.KeyHandler;
import client.LoginDialog;
import client.MainPanel;
import client.SubPanel;

import java.awt.FlowLayout;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.swing.JFrame;

public class Client {

    public static void main(String[] args) {
        try {
            // With no argument the host falls back to this name; both sockets use CONNECTION_PORT
            // from the shared constants.
            String server = args.length > 0 ? args[0] : "bomb-server.example";
            /*
             * 1Pコントロール用接続
             */
            Socket socket1 = new Socket(server, CONNECTION_PORT);
            DataInputStream in1 =
                    new DataInputStream(socket1.getInputStream());
            DataOutputStream out1 =
                    new DataOutputStream(socket1.getOutputStream());
            /*
             * 2Pコントロール用接続
             */
            Socket socket2 = new Socket(server, CONNECTION_PORT);
            DataInputStream in2 =
                    new DataInputStream(socket2.getInputStream());
            DataOutputStream out2 =
                    new DataOutputStream(socket2.getOutputStream());
            /*
             * ゲームの状態を管理するクラス
             */
            Game game = new Game(in1, in2);
            // From here on Game reads both input streams on its own thread; the panels below are
            // only handed the Game object.
            game.start();
            /*
             * メイン画面をパッケージして表示する
             */
            JFrame frame = new JFrame("Bomb");
            // One KeyHandler gets both output streams; its own thread sends the delayed
            // key-release commands.
            KeyHandler keyHandler = new KeyHandler(out1, out2);
            keyHandler.start();
            MainPanel mainPanel = 
                    new MainPanel(in1, out1, in2, out2, keyHandler, game);
            SubPanel subPanel = new SubPanel(game);
            new Thread(subPanel).start();
            frame.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
            frame.add(mainPanel);
            frame.add(subPanel);
            frame.pack();
            // Keys are caught on the frame itself, so the frame needs focus for either player's
            // keys to reach the server.
            frame.addKeyListener(keyHandler);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setVisible(true);

            new Thread(mainPanel).start();

            // Because the dialog is modal, each setVisible(true) below blocks this thread until
            // the dialog is hidden or disposed.
            LoginDialog loginDialog = new LoginDialog(frame, "Bomb", true, out1, out2);

            // The loop waits for either player's bomb key, polling every 50 ms, then shows the
            // dialog. If the dialog closes with both names empty, isOK stays false and the next
            // bomb press opens it again.
            for (;;) {
                if (loginDialog.isOK()) {
                    break;
                }
                while (!keyHandler.isBomb()) {
                    Thread.sleep(50);
                }
                loginDialog.setVisible(true);
                // This pause keeps a retry from reopening the dialog within a second of it
                // closing.
                Thread.sleep(1000);
            }
        } catch (IOException e) {
            // Any IOException, including a failed connect on either socket, ends main with this
            // message.
            System.err.println("サーバが起動していないようです。");
            System.err.println("しばらくしてから、アプリケーションを再起動してみてください。");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

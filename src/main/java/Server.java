/*
 * Runs the game server. It opens a listening socket, starts one Game thread, and hands every
 * accepted connection to that Game as a Player numbered in sequence from 0. If accepting fails,
 * try-with-resources closes the socket and the outer loop reopens it with a fresh Game and
 * numbering.
 */
import static common.CommonConstants.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;

import server.Game;
import server.Player;

/**
 * サーバークラス
 */

public class Server {

    public static void main(String[] args) {
        System.out.println("LOG: server started on " + Calendar.getInstance().getTime());

        for(;;) {
            try (ServerSocket ss = new ServerSocket(CONNECTION_PORT)) {
                Game game = new Game();
                game.start();
                int number=0;
                for(;;) {
                    Socket s = ss.accept();
                    System.out.println("LOG: accepted connection from " + s.getInetAddress() + " on " + Calendar.getInstance().getTime());
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    // Numbers count connections, not clients; a Client opens two sockets and so
                    // gets two consecutive numbers.
                    Player player = new Player(in, out, number++);
                    game.add(player);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

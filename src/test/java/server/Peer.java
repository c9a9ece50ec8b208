package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** テスト用: server.Player と実ソケットでつながったクライアント側の端。 */
class Peer {
	final Socket socket;
	final DataInputStream in;
	final DataOutputStream out;
	final Player player;
	String lastName;

	Peer(Game game, int number) throws IOException {
		try (ServerSocket ss = new ServerSocket(0)) {
			socket = new Socket("localhost", ss.getLocalPort());
			Socket accepted = ss.accept();
			player = new Player(new DataInputStream(accepted.getInputStream()), new DataOutputStream(accepted.getOutputStream()), number);
		}
		// A 15-second read timeout makes a missing command fail the test instead of hanging it.
		socket.setSoTimeout(15000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
		game.add(player);
	}

	/** テストごとに別のパスワードでログインしてボムキーを押し、ステージに出る。 */
	void spawn(String name) throws IOException {
		out.writeByte(0);
		out.writeUTF(name);
		out.writeByte(1);
		// A fresh password means no rate saved under this name and password by an earlier run is
		// found.
		out.writeUTF("pass" + System.nanoTime());
		out.writeByte(54);
		// 出たことの通知は名前、場所、レートの順に来る。
		await(109, player.getNumber());
	}

	/** コマンドを1つ読み、コマンド番号と数値の引数を返す。 */
	int[] read() throws IOException {
		int command = in.readByte();
		switch (command) {
			case 101:
				int number = in.readInt();
				lastName = in.readUTF();
				return new int[] {command, number};
			case 102:
			case 103:
				return new int[] {command, in.readInt(), in.readInt(), in.readByte(), in.readByte()};
			case 100:
			case 104:
			case 110:
				return new int[] {command, in.readInt()};
			case 109:
				return new int[] {command, in.readInt(), in.readInt()};
			case 111:
			case 112:
				return new int[] {command, in.readByte(), in.readByte(), in.readByte()};
			// Any other command is read as two bytes, row and column.
			default:
				return new int[] {command, in.readByte(), in.readByte()};
		}
	}

	/** command が来るまで読む。102と103は番号・行・列、それ以外は先頭からの引数を values と比べる。 */
	int[] await(int command, int... values) throws IOException {
		// The deadline is checked only after a read, and each read may block for up to the socket
		// timeout.
		long end = System.currentTimeMillis() + 15000;
		for (;;) {
			int[] read = read();
			if (read[0] == command && matches(read, values)) {
				return read;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no command " + command + " " + Arrays.toString(values));
			}
		}
	}

	/** millis の間に来たコマンドをすべて返す。 */
	List<int[]> readFor(long millis) throws IOException {
		List<int[]> commands = new ArrayList<int[]>();
		long end = System.currentTimeMillis() + millis;
		try {
			while (System.currentTimeMillis() < end) {
				// At least 1 ms, because a timeout of 0 would wait forever.
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				commands.add(read());
			}
		} catch (SocketTimeoutException e) {
		} finally {
			socket.setSoTimeout(15000);
		}
		return commands;
	}

	static boolean matches(int[] read, int... values) {
		boolean located = read[0] == 102 || read[0] == 103;
		for (int i = 0; i < values.length; i++) {
			// For 102 and 103 the time at read[2] is skipped: await(102, 0, 4, 1) checks number 0,
			// row 4 and col 1.
			int index = located && i > 0 ? i + 2 : i + 1;
			if (read[index] != values[i]) {
				return false;
			}
		}
		return true;
	}
}

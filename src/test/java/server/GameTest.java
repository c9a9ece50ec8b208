/*
 * Tests the server Game thread through Peer helpers, which write key bytes to the game and read
 * the commands it broadcasts. stage builds an unstarted Game, reaches its private data grid by
 * reflection and replaces the soft blocks with the listed ones. The grid is kept in the data field
 * so tests can check cells the game changes, and players are added before start. Key bytes match
 * the client's: 50 left, 51 right, 52 up, 53 down, 54 bomb, 55 stop.
 */
package server;

import static common.CommonConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;

class GameTest {

	private byte[][] data;

	/** ソフトブロックを softBlocks の (行, 列) だけにしたゲームを作る。プレイヤーを加えてから始める。 */
	private Game stage(int... softBlocks) throws ReflectiveOperationException {
		Game game = new Game();
		Field field = Game.class.getDeclaredField("data");
		field.setAccessible(true);
		// field.get returns the game's own array, so edits here change the game's stage, and later
		// reads see the game's updates.
		data = (byte[][]) field.get(game);
		for (byte[] row : data) {
			for (int j = 0; j < row.length; j++) {
				if (row[j] == DATA_SOFT_BLOCK) {
					row[j] = DATA_NO_BLOCK;
				}
			}
		}
		// softBlocks holds (row, column) pairs, so it needs an even length.
		for (int i = 0; i < softBlocks.length; i += 2) {
			data[softBlocks[i]][softBlocks[i + 1]] = DATA_SOFT_BLOCK;
		}
		game.setDaemon(true);
		return game;
	}

	/** ソフトブロックを softBlocks だけにしたゲームに2人を出す。a は右下の角 (21, 21)、b は左上の角 (1, 1) に出る。 */
	private Peer[] spawnTwo(int... softBlocks) throws Exception {
		Game game = stage(softBlocks);
		Peer a = new Peer(game, 0);
		Peer b = new Peer(game, 1);
		game.start();
		a.spawn("alice");
		b.spawn("bob");
		return new Peer[] {a, b};
	}

	private static double rate(Peer peer) throws Exception {
		return Rate.getRate(peer.player.getName(), peer.player.getPass());
	}

	/** キーを押して、その方向の (row, col) に着くまで待つ。 */
	private static void move(Peer peer, int key, int row, int col) throws Exception {
		peer.out.writeByte(key);
		peer.await(102, peer.player.getNumber(), row, col);
	}

	/** 右下の角 (21, 21) にボムを置き、爆風の外の (19, 20) へ離れて止まる。 */
	private static void bombAndStepAside(Peer a) throws Exception {
		a.out.writeByte(54);
		move(a, 52, 20, 21);
		move(a, 52, 19, 21);
		// (19, 20) lies on neither row 21 nor column 21, so it is outside the blow of the bomb at
		// (21, 21).
		move(a, 50, 19, 20);
		a.out.writeByte(55);
	}

	@Test
	void newPlayerIsToldStagePlayersAndBombs() throws Exception {
		Game game = new Game();
		game.setDaemon(true);
		Peer a = new Peer(game, 0);
		game.start();
		a.spawn("alice");
		a.out.writeByte(54);
		int[] bomb = a.await(103);

		Peer b = new Peer(game, 1);
		// A joining player first gets 100 with its number, then one 106 or 107 per block, until
		// the first 101 announcement.
		assertArrayEquals(new int[] {100, 1}, b.read());
		byte[][] told = new byte[STAGE_WIDTH][STAGE_HEIGHT];
		for (int[] block = b.read(); block[0] != 101; block = b.read()) {
			assertTrue(block[0] == 106 || block[0] == 107, "command " + block[0]);
			told[block[1]][block[2]] = block[0] == 106 ? DATA_HARD_BLOCK : DATA_SOFT_BLOCK;
		}
		int hard = 0;
		int soft = 0;
		for (int i = 0; i < STAGE_WIDTH; i++) {
			for (int j = 0; j < STAGE_HEIGHT; j++) {
				// Hard blocks are exactly the border and every cell whose row and column are both
				// even.
				boolean isHard = i == 0 || j == 0 || i == STAGE_WIDTH - 1 || j == STAGE_HEIGHT - 1 || (i % 2 == 0 && j % 2 == 0);
				assertEquals(isHard, told[i][j] == DATA_HARD_BLOCK, i + "," + j);
				hard += isHard ? 1 : 0;
				soft += told[i][j] == DATA_SOFT_BLOCK ? 1 : 0;
			}
		}
		double density = (double) soft / (STAGE_WIDTH * STAGE_HEIGHT - hard);
		assertTrue(density > 0.15 && density < 0.45, "soft block density " + density);
		assertEquals("alice", b.lastName);
		// After the stage come a's location with time 1, its starting rate of 1200, and then a's
		// bomb, also with time 1.
		assertArrayEquals(new int[] {102, 0, 1, a.player.getRow(), a.player.getCol()}, b.read());
		assertArrayEquals(new int[] {109, 0, 1200}, b.read());
		assertArrayEquals(new int[] {103, bomb[1], 1, bomb[3], bomb[4]}, b.read());
	}

	@Test
	void playerJoiningWhileAnotherMovesIsToldTheStageBeforeAnyMove() throws Exception {
		Game game = stage();
		Peer a = new Peer(game, 0);
		game.start();
		a.spawn("alice");
		a.out.writeByte(53); // 下へ動き続ける
		List<String> told = Collections.synchronizedList(new ArrayList<String>());
		// ハードブロックを受け取るのが遅いプレイヤー。通知が終わるまでに a は何度か動く。
		Player slow = new Player(new DataInputStream(new PipedInputStream(new PipedOutputStream())), new DataOutputStream(OutputStream.nullOutputStream()), 1) {
			@Override
			public void tellHardBlock(byte row, byte col) throws IOException {
				LockSupport.parkNanos(2000000);
				told.add("block");
			}

			@Override
			public void tellLocation(int number, int time, byte row, byte col) throws IOException {
				told.add("location");
			}
		};
		game.add(slow);
		a.await(102, 0, 4, 1);
		// Every block must be told before the first location, so moves made during the stage are
		// not interleaved with it.
		assertTrue(told.lastIndexOf("block") < told.indexOf("location"), "moves told amid the stage");
	}

	@Test
	void playerSpawnsOnFreeCellFarthestFromOthers() throws Exception {
		Game game = stage();
		Peer a = new Peer(game, 0);
		Peer b = new Peer(game, 1);
		game.start();
		a.spawn("alice");
		// まだ出ていない b は (0, 0) にいるので、a は右下の角に出る。
		assertEquals(21, a.player.getRow());
		assertEquals(21, a.player.getCol());
		b.await(101, 0);
		assertEquals("alice", b.lastName);
		b.await(102, 0, 21, 21);
		b.await(109, 0, 1200);
		b.spawn("bob");
		assertEquals(1, b.player.getRow());
		assertEquals(1, b.player.getCol());
	}

	@Test
	void playerMovesEveryQuarterSecondUntilReleased() throws Exception {
		Game game = stage();
		Peer a = new Peer(game, 0);
		game.start();
		a.spawn("alice"); // ひとりなら左上の角 (1, 1) に出る
		a.out.writeByte(50); // 左は外周のハードブロック
		assertTrue(a.readFor(400).stream().noneMatch(command -> command[0] == 102), "moved into the hard block");
		move(a, 53, 2, 1);
		long first = System.currentTimeMillis();
		a.await(102, 0, 3, 1);
		// Steps are a quarter second apart, and 200 ms leaves a margin for timing.
		assertTrue(System.currentTimeMillis() - first >= 200);
		a.out.writeByte(55);
		assertTrue(a.readFor(600).stream().noneMatch(command -> command[0] == 102), "moved after release");
	}

	@Test
	void bombBlowClearsSoftBlockStopsAtHardBlockKillsAndSetsOffAnotherBomb() throws Exception {
		Game game = stage(1, 4);
		Peer a = new Peer(game, 0);
		game.start();
		a.spawn("alice");
		a.out.writeByte(54);
		a.await(103, 0, 1, 1);
		move(a, 53, 2, 1);
		move(a, 53, 3, 1);
		a.out.writeByte(55);
		// The second bomb is placed a second after the first. The 500 ms check below can only pass
		// if the first blow sets it off, not its own timer.
		Thread.sleep(1000);
		a.out.writeByte(54);
		a.await(103, 1, 3, 1);
		move(a, 51, 3, 2);
		a.out.writeByte(55);

		a.await(110, 0);
		long blown = System.currentTimeMillis();
		a.await(105, 1, 4);
		assertEquals(DATA_NO_BLOCK, data[1][4]);
		// 右はソフトブロックの手前まで、左と上は外周のハードブロックで止まる。
		a.await(111, 1, 1, 3);
		a.await(112, 1, 1, 2);
		a.await(110, 1);
		assertTrue(System.currentTimeMillis() - blown < 500, "the second bomb waited for its own time");
		// a stands at (3, 2), on the second bomb's row, and is killed.
		a.await(104, 0);
		assertFalse(a.player.isPlaying());
	}

	@Test
	void bombBlowsOnceWhenSendingToAnotherPlayerFails() throws Exception {
		Game game = stage();
		Peer a = new Peer(game, 0);
		// 接続が切れていて、送るたびに失敗するプレイヤー。
		game.add(new Player(new DataInputStream(new PipedInputStream(new PipedOutputStream())), new DataOutputStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("Broken pipe");
			}
		}), 1));
		game.start();
		a.spawn("alice"); // 出ていない相手は (0, 0) にいるので右下の角 (21, 21) に出る
		bombAndStepAside(a);
		a.await(110, 0);
		// The command after 110 must be the 111 blow line. a's bomb count must also be back to the
		// default despite the failed sends.
		assertEquals(111, a.read()[0], "the bomb blew again");
		assertEquals(ServerConstants.SERVER_PLAYER_DEFAULT_BOMB_NUMBER, a.player.getBombNumber());
	}

	@Test
	void kickedBombSlidesUntilBlockedAndKillsPlayerOnItsWay() throws Exception {
		Peer[] peers = spawnTwo(12, 21);
		Peer a = peers[0];
		Peer b = peers[1];
		// b is put straight onto (15, 21), on column 21 between the bomb's path and the soft block
		// at (12, 21).
		b.player.setRow((byte) 15);
		b.player.setCol((byte) 21);
		move(a, 52, 20, 21);
		move(a, 52, 19, 21);
		a.out.writeByte(55);
		a.out.writeByte(54);
		a.await(103, 0, 19, 21);
		move(a, 53, 20, 21);
		a.out.writeByte(55);
		// Pressing up from (20, 21) into the bomb at (19, 21) kicks it to (18, 21), and it keeps
		// sliding.
		a.out.writeByte(52);
		a.await(103, 0, 18, 21);
		a.out.writeByte(55);
		a.await(103, 0, 15, 21);
		a.await(104, 1);
		assertFalse(b.player.isPlaying());
		// The bomb stops at (13, 21), just before the soft block, and no later 103 may come before
		// it blows.
		a.await(103, 0, 13, 21);
		int[] next;
		while ((next = a.read())[0] != 110) {
			assertNotEquals(103, next[0], "slid into the soft block");
		}
	}

	@Test
	void killIsRatedByEloAndKeptInRateFile() throws Exception {
		Peer[] peers = spawnTwo();
		Peer a = peers[0];
		Peer b = peers[1];
		b.player.setRow((byte) 21);
		b.player.setCol((byte) 19);
		bombAndStepAside(a);
		a.await(104, 1);
		// At equal ratings of 1200 each side moves 16 points, as the Elo formula gives with K 32
		// and an expected score of 0.5.
		a.await(109, 0, 1216);
		a.await(109, 1, 1184);
		b.await(109, 0, 1216);
		assertEquals(1216, rate(a));
		assertEquals(1184, rate(b));
		// 差があると勝者の期待値が上がり、動く点は減る。
		Rate.record(a.player.getName(), a.player.getPass(), b.player.getName(), b.player.getPass());
		assertEquals(1230, (int) rate(a));
		assertEquals(1169, (int) rate(b));
	}

	@Test
	void softBlockIsPutBackAfterTenSeconds() throws Exception {
		long started = System.currentTimeMillis();
		Game game = stage();
		Peer a = new Peer(game, 0);
		game.start();
		// With no soft blocks staged and no player spawned, the first 107 is a block being put
		// back, ten seconds or more after the game was built.
		int[] put = a.await(107);
		assertTrue(System.currentTimeMillis() - started >= 10000);
		assertEquals(DATA_SOFT_BLOCK, data[put[1]][put[2]]);
	}

	@Test
	void disconnectedPlayerIsRemovedAndTheOthersAreTold() throws Exception {
		Peer[] peers = spawnTwo();
		Peer a = peers[0];
		Peer b = peers[1];
		// Losing the connection counts as a loss for b: a gains the same 16 points as for a kill
		// and can still move afterwards.
		b.socket.close();
		a.await(104, 1);
		a.await(109, 0, 1216);
		assertEquals(1216, rate(a));
		move(a, 52, 20, 21);
	}
}

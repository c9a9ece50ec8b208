/*
 * Runs one shared match as a tick loop that owns the stage grid, the player list and the live
 * bombs. run holds the Game monitor for each whole tick and releases it only while waiting, so
 * add, which sends a new client the full current state, can only run between ticks. Each tick
 * removes disconnected players, spawns and moves players, places bombs, explodes bombs whose fuse
 * has expired, slides kicked bombs one cell, and occasionally refills or swaps blocks. Every state
 * change is broadcast to all players through their tell methods.
 */
package server;

import static common.CommonConstants.*;
import static server.ServerConstants.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class Game extends Thread {

	/**
	 * Holds CommonConstants cell codes. Bombs are not stored here; each phase rebuilds a separate
	 * isAnyBomb map from the bombs list.
	 */
	private byte[][] data;
	private List<Player> players = new LinkedList<Player>();
	private List<Bomb> bombs = new LinkedList<Bomb>();
	/**
	 * Source of bomb ids sent to clients. It only increases, so an id is never reused.
	 */
	private int bombCount;

	/**
	 * Builds the stage in layers: hard borders, hard pillars wherever both interior indices are
	 * even (for example (2,4)), and each remaining interior cell becomes soft with probability
	 * SERVER_SOFT_BLOCK_DENSITY. Cells left unset stay DATA_NO_BLOCK.
	 */
	public Game() {
		this.data = new byte[STAGE_WIDTH][STAGE_HEIGHT];
		bombCount = 0;

		// 左右端はハードブロックとする。
		for (int i=0; i<STAGE_WIDTH; i++) {
			data[i][0] = DATA_HARD_BLOCK;
			data[i][STAGE_HEIGHT-1] = DATA_HARD_BLOCK;
		}
		// 上下端はハードブロックとする。
		for (int i=0; i<STAGE_HEIGHT; i++) {
			data[0][i] = DATA_HARD_BLOCK;
			data[STAGE_WIDTH-1][i] = DATA_HARD_BLOCK;
		}
		// 中身は偶数位置にハードブロック、それ以外は確率0.3でソフトブロック。
		Random random = new Random();
		for (int i=1; i<STAGE_WIDTH-1; i++) {
			for (int j=1; j<STAGE_HEIGHT-1; j++) {
				if (i%2==0 && j%2==0) {
					data[i][j] = DATA_HARD_BLOCK;
				} else {
					if (random.nextDouble() < SERVER_SOFT_BLOCK_DENSITY) {
						data[i][j] = DATA_SOFT_BLOCK;
					}
				}
			}
		}
	}

	/** クライアントをこのゲームに結びつける。
	 * @param player このゲームに対応するプレイヤー。
	 */
	public synchronized void add(final Player player) throws IOException {
		players.add(player);
		// 初期状態を通知。
		for (byte i=0; i<STAGE_WIDTH; i++) {
			for (byte j=0; j<STAGE_HEIGHT; j++) {
				switch (data[i][j]) {
					case DATA_HARD_BLOCK:
						player.tellHardBlock(i, j);
						break;
					case DATA_SOFT_BLOCK:
						player.tellSoftBlock(i, j);
						break;
					case DATA_ITEM:
						player.tellItem(i, j);
						break;
					default:
						break;
				}
			}
		}

		// プレイヤーの場所を教えてください。
		for (Player oldPlayer : players) {
			if (oldPlayer.getName()!=null && oldPlayer.getPass()!=null) {
				player.tellName(oldPlayer.getNumber(), oldPlayer.getName());
				if (oldPlayer.isPlaying()) {
					// The second argument is a duration. movePlayer passes the remaining
					// milliseconds of a step; here a fixed 1 is passed.
					player.tellLocation(oldPlayer.getNumber(), 1, oldPlayer.getRow(), oldPlayer.getCol());
					player.tellRate(oldPlayer.getNumber(), (int)Rate.getRate(oldPlayer.getName(), oldPlayer.getPass()));
				}
			}
		}
		// ボムの場所を教えてください。
		for (Bomb bomb : bombs) {
			player.tellBombLocation(bomb.getNumber(), 1, bomb.getRow(), bomb.getCol());
		}
	}

	@Override
	public synchronized void run() {
		long lastFixedTime = System.currentTimeMillis();
		long lastExchangeTime = System.currentTimeMillis();
		while (true) {
			try {
				// Disconnected players are collected first and removed afterwards, because
				// removing them while iterating the LinkedList would throw
				// ConcurrentModificationException.
				Collection<Player> disconnectPlayers = new ArrayList<Player>();
				for (Player player : players) {
					if (player.isDisconnected) {
						disconnectPlayers.add(player);
					}
				}
				if (!disconnectPlayers.isEmpty()) {
					players.removeAll(disconnectPlayers);
					// Every remaining registered player is credited with a win against each
					// disconnected player who was playing. For example, if C leaves mid-game, both
					// A and B get Rate.record entries against C.
					for (Player player : players) {
						for (Player disconnectPlayer : disconnectPlayers) {
							if (disconnectPlayer.isPlaying()) {
								player.tellDead(disconnectPlayer.getNumber());
								if (player.getName()!=null && player.getPass()!=null) {
									Rate.record(player.getName(), player.getPass(), disconnectPlayer.getName(), disconnectPlayer.getPass());
									player.tellRate(player.getNumber(), (int)Rate.getRate(player.getName(), player.getPass()));
								}
							}
						}
					}
				}
				for (Player player : players) {
					// プレーヤー名が未定義の場合はボムを入れずに待機する。
					if (player.getName()==null || player.getPass()==null) {
						// A bomb press from an unnamed player is discarded, so it cannot trigger a
						// spawn once the player has a name.
						player.setBomb(false);
					}
					if (player.isBomb() && !player.isPlaying() && player.getName()!=null && player.getPass()!=null) {
						// プレイヤーを最も離れた場所に配置する。
						int row = new Random().nextInt(STAGE_HEIGHT-2)+1;
						int col = new Random().nextInt(STAGE_WIDTH-2)+1;
						int maxDistance = 0;
						for (int tempRow=1; tempRow<STAGE_HEIGHT-1; tempRow++) {
							for (int tempCol=1; tempCol<STAGE_WIDTH-1; tempCol++) {
								// A candidate is an empty cell with at least one pair of
								// perpendicular empty neighbours: up and right, right and down,
								// down and left, or left and up. The loops stay inside the hard
								// border, so index ±1 stays in bounds.
								if (data[tempRow][tempCol]==DATA_NO_BLOCK
										&& ((data[tempRow-1][tempCol]==DATA_NO_BLOCK && data[tempRow][tempCol+1]==DATA_NO_BLOCK)
										||  (data[tempRow][tempCol+1]==DATA_NO_BLOCK && data[tempRow+1][tempCol]==DATA_NO_BLOCK)
										||  (data[tempRow+1][tempCol]==DATA_NO_BLOCK && data[tempRow][tempCol-1]==DATA_NO_BLOCK)
										||  (data[tempRow][tempCol-1]==DATA_NO_BLOCK && data[tempRow-1][tempCol]==DATA_NO_BLOCK))) {
									// Distance is the Manhattan distance to the nearest other
									// listed player, playing or not. For example, a candidate at
									// (10,5) with the nearest player at (3,5) scores 7. With no
									// other players it stays MAX_VALUE, so the first candidate
									// found wins.
									int distance = Integer.MAX_VALUE;
									for (Player anotherPlayer : players) {
										if (anotherPlayer!=player && Math.abs(anotherPlayer.getRow()-tempRow)+Math.abs(anotherPlayer.getCol()-tempCol)<distance) {
											distance = Math.abs(anotherPlayer.getRow()-tempRow)+Math.abs(anotherPlayer.getCol()-tempCol);
										}
									}
									// The comparison is strict, so ties keep the first cell
									// scanned, meaning the lowest row and then the lowest column.
									if (distance>maxDistance) {
										maxDistance = distance;
										row = tempRow;
										col = tempCol;
									}
								}
							}
						}
						player.setRow((byte)row);
						player.setCol((byte)col);
						for (Player anotherPlayer : players) {
							anotherPlayer.tellName(player.getNumber(), player.getName());
							anotherPlayer.tellLocation(player.getNumber(), 1, player.getRow(), player.getCol());
							anotherPlayer.tellRate(player.getNumber(), (int)Rate.getRate(player.getName(), player.getPass()));
						}

						player.setPlaying(true);
						player.setBomb(false);
					}

					if (player.isPlaying()) {
						// stopTime delays both bomb placement and movement until the previous step
						// or kick delay has passed.
						if (player.getStopTime()<=System.currentTimeMillis()) {
							// ボムを入れる。
							if (player.isBomb()) {
								boolean[][] isAnyBomb = new boolean[STAGE_WIDTH][STAGE_HEIGHT];
								for (Bomb bomb : bombs) {
									isAnyBomb[bomb.getRow()][bomb.getCol()] = true;
								}
								if (player.getBombNumber()>0 && !isAnyBomb[player.getRow()][player.getCol()]) {
									Bomb bomb = new Bomb(bombCount++, player, player.getPower());
									bomb.setRow(player.getRow());
									bomb.setCol(player.getCol());
									bombs.add(bomb);
									player.setBombNumber(player.getBombNumber()-1);
									for (Player anotherPlayer : players) {
										anotherPlayer.tellBombLocation(bomb.getNumber(), 1, bomb.getRow(), bomb.getCol());
									}
								}
								// The press is consumed even when no bomb could be placed.
								player.setBomb(false);
							}
							// プレーヤーを移動させる。
							if (player.isLeft && !player.isRight) {
								movePlayer(player, 0, -1);
							} else if (!player.isLeft && player.isRight) {
								movePlayer(player, 0, 1);
							} else if (player.isUp && !player.isDown) {
								movePlayer(player, -1, 0);
							} else if (!player.isUp && player.isDown) {
								movePlayer(player, 1, 0);
							}
						}
					}
				}
				Collection<Bomb> blowBombs = new ArrayList<Bomb>();
				for (Bomb bomb : bombs) {
					// A bomb blows only when its fuse has expired and it is not between slide
					// steps. A bomb triggered by blowBomb blows in this same pass if it comes
					// later in the list, and on the next tick otherwise.
					if (bomb.getStopTime()<=System.currentTimeMillis() && bomb.getBlowTime() <= System.currentTimeMillis()) {
						blowBombs.add(bomb);
						bomb.getParent().setBombNumber(bomb.getParent().getBombNumber()+1);
						for (Player player : players) {
							player.tellBombBlow(bomb.getNumber());
						}
						// This map still includes bombs that already blew this tick, because they
						// are removed only after the loop.
						boolean[][] isAnyBomb = new boolean[STAGE_WIDTH][STAGE_HEIGHT];
						for (Bomb tempBomb : bombs) {
							isAnyBomb[tempBomb.getRow()][tempBomb.getCol()] = true;
						}
						// それぞれのプレイヤーがどの位置にいるかを表す配列
						boolean[][] isAnyPlayer = new boolean[STAGE_WIDTH][STAGE_HEIGHT];
						for (Player player : players) {
							isAnyPlayer[player.getRow()][player.getCol()] = true;
						}
						// With zero offsets every check hits the bomb's own cell. A player
						// standing on the bomb is killed; otherwise the bomb's own isAnyBomb mark
						// stops the loop and only resets its blowTime.
						blowBomb(0, 0, bomb, isAnyBomb, isAnyPlayer); // 中心
						int rightPower = blowBomb(0, 1, bomb, isAnyBomb, isAnyPlayer);
						int bottomPower = blowBomb(1, 0, bomb, isAnyBomb, isAnyPlayer);
						int topPower = blowBomb(-1, 0, bomb, isAnyBomb, isAnyPlayer);
						int leftPower = blowBomb(0, -1, bomb, isAnyBomb, isAnyPlayer);
						for (Player player : players) {
							// The lengths count only the empty cells the flame crossed, plus the
							// centre. For example, a bomb at column 10 with leftPower 2 and
							// rightPower 3 sends start column 8 and length 6, covering columns 8
							// to 13.
							player.tellHorizontalBlow(bomb.getRow(), (byte)(bomb.getCol()-leftPower), (byte)(leftPower+rightPower+1));
							player.tellVerticalBlow((byte)(bomb.getRow()-topPower), bomb.getCol(), (byte)(topPower+bottomPower+1));
						}
					}
				}
				bombs.removeAll(blowBombs);
				// Slide phase. A bomb at rest has dr = dc = 0, so its target is its own cell.
				// isAnyBomb marks that cell, and the bomb only has its direction reset.
				for (Bomb bomb : bombs) {
					if (bomb.getStopTime()<=System.currentTimeMillis()) {
						boolean[][] isAnyBomb = new boolean[STAGE_WIDTH][STAGE_HEIGHT];
						for (Bomb tempBomb : bombs) {
							isAnyBomb[tempBomb.getRow()][tempBomb.getCol()] = true;
						}
						// ボムが飛んでいく。
						byte row = bomb.getRow();
						byte col = bomb.getCol();
						int dr = bomb.getDr();
						int dc = bomb.getDc();
						// Only blocks and bombs stop a slide. A player in the path does not; the
						// bomb moves onto the player and kills them below.
						if ((data[row+dr][col+dc]!=DATA_NO_BLOCK) || isAnyBomb[row+dr][col+dc]) {
							bomb.setDr(0);
							bomb.setDc(0);
						} else {
							bomb.setRow((byte)(row+dr));
							bomb.setCol((byte)(col+dc));
							bomb.setStopTime(System.currentTimeMillis()+SERVER_BOMB_SPEED);
							for (Player player : players) {
								player.tellBombLocation(bomb.getNumber(), (int)(bomb.getStopTime()-System.currentTimeMillis()), bomb.getRow(), bomb.getCol());
							}
							// 新しい位置に対応するプレイヤーがいれば殺す。
							for (Player player : players) {
								if (player.isPlaying() && player.getRow()==bomb.getRow() && player.getCol()==bomb.getCol()) {
									player.setPlaying(false);
									// A slide kill is credited to the bomb's placer, whereas flame
									// kills in blowBomb credit the kicker when there is one.
									Rate.record(bomb.getParent().getName(), bomb.getParent().getPass(), player.getName(), player.getPass());
									for (Player anotherPlayer : players) {
										anotherPlayer.tellDead(player.getNumber());
										anotherPlayer.tellRate(player.getNumber(), (int)Rate.getRate(player.getName(), player.getPass()));
										anotherPlayer.tellRate(bomb.getParent().getNumber(), (int)Rate.getRate(bomb.getParent().getName(), bomb.getParent().getPass()));
									}
								}
							}
						}
					}
				}

				// 10秒毎に山崩し。
				if (System.currentTimeMillis()-lastFixedTime>SERVER_SOFT_BLOCK_FIX_WAIT_TIME) {
					// ハードブロック以外のマスの数。
					int blockCount = 0;
					// そのうち、ソフトブロックである数。
					int softBlockCount = 0;
					// Counts only non-hard cells. For example, 40 soft cells out of 200 gives 0.2,
					// which triggers a placement attempt whenever the density constant is above
					// 0.2.
					for (int i=1; i<STAGE_WIDTH; i++) {
						for (int j=1; j<STAGE_HEIGHT; j++) {
							if (data[i][j]!=DATA_HARD_BLOCK) {
								blockCount++;
								if (data[i][j]==DATA_SOFT_BLOCK) {
									softBlockCount++;
								}
							}
						}
					}
					// 70％以上破壊されていればソフトブロックを設置する。
					if ((double)softBlockCount/blockCount<SERVER_SOFT_BLOCK_DENSITY) {
						byte row = (byte)(new Random().nextInt(STAGE_HEIGHT-2)+1);
						byte col = (byte)(new Random().nextInt(STAGE_WIDTH-2)+1);
						// Only one random cell is tried per tick. lastFixedTime is reset only on
						// success, so a failed draw is retried on the next tick.
						boolean isPut = true;
						if (data[row][col]!=DATA_NO_BLOCK) {
							isPut = false;
						} else {
							// プレイヤーがいたら設置しない。
							for (Player player : players) {
								// Skips any cell within one step, diagonals included, of a playing
								// player: the 3×3 square around them.
								if (player.isPlaying() && Math.abs(row-player.getRow())<2 && Math.abs(col-player.getCol())<2) {
									isPut = false;
									break;
								}
							}
						}
						if (isPut) {
							data[row][col] = DATA_SOFT_BLOCK;
							for (Player player : players) {
								player.tellSoftBlock(row, col);
							}
							lastFixedTime = System.currentTimeMillis();
						}
					}
				}

				// 約24日たったら位置入れ替え。
				if (System.currentTimeMillis()-lastExchangeTime>SERVER_EXCHANGE_SOFT_BLOCK_AND_HARD_BLOCK_WAIT_TIME) {
					// 最大100万回試行する。
					for (int i=0; i<1000000; i++) {
						// Draws use interior indices only, so the border never changes. If no
						// hard/soft pair is found, lastExchangeTime keeps its old value and the
						// search repeats on the next tick.
						final byte row1 = (byte)(new Random().nextInt(STAGE_HEIGHT-2)+1);
						final byte col1 = (byte)(new Random().nextInt(STAGE_WIDTH-2)+1);
						final byte row2 = (byte)(new Random().nextInt(STAGE_HEIGHT-2)+1);
						final byte col2 = (byte)(new Random().nextInt(STAGE_WIDTH-2)+1);
						if (data[row1][col1] == DATA_HARD_BLOCK && data[row2][col2] == DATA_SOFT_BLOCK) {
							data[row1][col1] = DATA_SOFT_BLOCK;
							data[row2][col2] = DATA_HARD_BLOCK;
							for (Player player : players) {
								player.tellSoftBlock(row1, col1);
								player.tellHardBlock(row2, col2);
							}
							lastExchangeTime = System.currentTimeMillis();
							break;
						}
					}
				}

				// 待つ間だけモニタを放し、その間に add が入る。
				if (players.isEmpty()) {
					// With no players, each tick waits an extra second.
					wait(1000);
				}
				wait(SERVER_THREAD_WAIT_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks outward from the bomb for up to power cells in direction (dr, dc). It stops at the
	 * first cell that is not empty: a soft block is cleared and broadcast, a hard block stops the
	 * walk, a playing player there is killed, and another bomb has its blowTime moved to now. It
	 * returns how many empty cells it crossed. For example, with power 3 and cells empty, empty,
	 * soft, it returns 2 and clears the soft block. The hard border keeps every index in bounds.
	 */
	private int blowBomb(int dr, int dc, final Bomb bomb, final boolean[][] isAnyBomb, boolean[][] isAnyPlayer) throws IOException {
		int ret = 0;
		final int row = bomb.getRow();
		final int col = bomb.getCol();
		for (byte i=1; i<=bomb.getPower(); i++) {
			if (data[row+dr*i][col+dc*i]==DATA_SOFT_BLOCK) {
				data[row+dr*i][col+dc*i] = DATA_NO_BLOCK;
				for (Player anotherPlayer : players) {
					anotherPlayer.tellNoBlock((byte)(bomb.getRow()+dr*i), (byte)(bomb.getCol()+dc*i));
				}
				break;
			} else if (data[row+dr*i][col+dc*i]==DATA_HARD_BLOCK) {
				break;
			} else if (isAnyPlayer[row+dr*i][col+dc*i]) {
				// その位置にいるプレイヤーを殺す。
				for (Player player : players) {
					if (player.isPlaying() && player.getRow()==row+dr*i && player.getCol()==col+dc*i) {
						player.setPlaying(false);
						// A kicked bomb credits the kill to the kicker; otherwise the placer gets
						// the credit.
						Player winner = bomb.getKicker()==null ? bomb.getParent() : bomb.getKicker();
						Rate.record(winner.getName(), winner.getPass(), player.getName(), player.getPass());
						for (Player anotherPlayer : players) {
							anotherPlayer.tellDead(player.getNumber());
							anotherPlayer.tellRate(winner.getNumber(), (int)Rate.getRate(winner.getName(), winner.getPass()));
							anotherPlayer.tellRate(player.getNumber(), (int)Rate.getRate(player.getName(), player.getPass()));
						}
					}
				}
				break;
			} else if (isAnyBomb[row+dr*i][col+dc*i]) {
				for (Bomb bomb2 : bombs) {
					if (bomb2.getRow()==row+dr*i && bomb2.getCol()==col+dc*i) {
						bomb2.setBlowTime(System.currentTimeMillis()); // 次が誘爆。
						break;
					}
				}
				break;
			} else {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * The player needs an empty destination. If a bomb sits there and the cell beyond it is empty
	 * and free of bombs, the bomb is kicked: it gets the move direction, a stopTime of now so the
	 * slide phase moves it this tick, and the kicker, while the player is held for
	 * SERVER_PLAYER_KICK_TIME. isAnyBomb is built before the kick, so the player stays put
	 * whenever the destination held a bomb. Only the destination is checked, so a player can step
	 * off their own bomb.
	 */
	private void movePlayer(Player player, int dr, int dc) throws IOException {
		if (data[player.getRow()+dr][player.getCol()+dc]!=DATA_NO_BLOCK) {
			return;
		}
		boolean[][] isAnyBomb = new boolean[STAGE_WIDTH][STAGE_HEIGHT];
		for (Bomb bomb : bombs) {
			isAnyBomb[bomb.getRow()][bomb.getCol()] = true;
		}
		// 移動先のボムを蹴る。
		for (Bomb bomb : bombs) {
			if (bomb.getRow()==player.getRow()+dr && bomb.getCol()==player.getCol()+dc) {
				if (data[bomb.getRow()+dr][bomb.getCol()+dc]==DATA_NO_BLOCK && !isAnyBomb[bomb.getRow()+dr][bomb.getCol()+dc]) {
					bomb.setDr(dr);
					bomb.setDc(dc);
					bomb.setStopTime(System.currentTimeMillis());
					bomb.setKicker(player);
					player.setStopTime(System.currentTimeMillis()+SERVER_PLAYER_KICK_TIME);
					break;
				}
			}
		}
		if (!isAnyBomb[player.getRow()+dr][player.getCol()+dc]) {
			player.setRow((byte)(player.getRow()+dr));
			player.setCol((byte)(player.getCol()+dc));
			// Each step blocks further moves for SERVER_PLAYER_DEFAULT_SPEED ms. The broadcast
			// sends the remaining step time with the new cell.
			player.setStopTime(System.currentTimeMillis()+SERVER_PLAYER_DEFAULT_SPEED);
			for (Player player2 : players) {
				player2.tellLocation(player.getNumber(), (int)(player.getStopTime()-System.currentTimeMillis()), player.getRow(), player.getCol());
			}
		}
	}
}

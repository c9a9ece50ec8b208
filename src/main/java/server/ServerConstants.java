/*
 * Holds fixed server tuning values: player defaults for speed, bomb count and power, several wait
 * and timing intervals, hard and soft block densities, the rate file name and the default rate.
 */
package server;

public class ServerConstants {
	public static final int SERVER_PLAYER_DEFAULT_SPEED = 250;
	public static final int SERVER_PLAYER_DEFAULT_BOMB_NUMBER = 100;
	public static final byte SERVER_PLAYER_DEFAULT_POWER = 4;
	public static final int SERVER_BOMB_SPEED = 150;
	public static final int SERVER_PLAYER_KICK_TIME = 200;
	public static final int SERVER_THREAD_WAIT_TIME = 50;
	public final static double SERVER_HARD_BLOCK_DENSITY = 0.2;
	public final static double SERVER_SOFT_BLOCK_DENSITY = 0.3;
	public final static int SERVER_SOFT_BLOCK_FIX_WAIT_TIME = 10000;
	/**
	 * Integer.MAX_VALUE is the largest int, so a wait measured against it is as long as an int can
	 * express.
	 */
	public final static int SERVER_EXCHANGE_SOFT_BLOCK_AND_HARD_BLOCK_WAIT_TIME = Integer.MAX_VALUE;
	public final static String SERVER_RATE_FILE = "rate.txt";
	/**
	 * Kept as a String, unlike the other values here.
	 */
	public final static String SERVER_RATE_DEFAULT = "1200";
	public final static int SERVER_BOMB_BLOW_TIME = 3000;
}

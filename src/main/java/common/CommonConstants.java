/*
 * Shared constants for the client and the server: the cell codes stored in the server's stage
 * grid, the stage size, a name filter pattern and name length, and one-byte command codes for the
 * message protocol. Client-to-server commands use codes 0 to 55, and server-to-client commands use
 * codes from 100 upward.
 */
package common;

public class CommonConstants {

	/**
	 * Cell codes held in Game's byte grid. Code 0 equals a new array's default value, so any cell
	 * never assigned counts as empty.
	 */
	public static final byte DATA_NO_BLOCK = 0;
	public static final byte DATA_HARD_BLOCK = 1;
	public static final byte DATA_SOFT_BLOCK = 2;
	public static final byte DATA_ITEM = 3;

	public static final int CONNECTION_PORT = 5596;

	/**
	 * Game creates its grid as [STAGE_WIDTH][STAGE_HEIGHT] but indexes it as [row][col], so it
	 * relies on the two sizes being equal.
	 */
	public static final byte STAGE_WIDTH = 23;
	public static final byte STAGE_HEIGHT = 23;

	/**
	 * This is a negated character class: it matches any single character outside underscore, ASCII
	 * digits and letters, and the listed full-width and kana ranges.
	 */
	public static final String TABOO_EXPRESSION= "[^_0-9a-zA-Zー０-９ぁ-んァ-ン]";
	public static final int NAME_LENGTH = 8;

	/* Client -> Server */
	// プレイヤー名を送信。
	public static final byte COMMAND_MY_NAME = 0;
	// パスワードを送信。
	public static final byte COMMAND_MY_PASS = 1;
	// 左キーが押された。
	public static final byte COMMAND_LEFT_PRESSED = 50;
	// 右キーが押された。
	public static final byte COMMAND_RIGHT_PRESSED = 51;
	// 上キーが押された。
	public static final byte COMMAND_UP_PRESSED = 52;
	// 下キーが押された。
	public static final byte COMMAND_DOWN_PRESSED = 53;
	// ボムキーが押された。
	public static final byte COMMAND_BOMB_PRESSED = 54;
	// キーが離された。
	public static final byte COMMAND_KEY_RELEASED = 55;

	/* Server -> Client */
	// プレイヤー番号を通知。
	public static final byte COMMAND_YOUR_NUMBER = 100;
	// プレイヤー名を通知。
	public static final byte COMMAND_PLAYER_NAME = 101;
	// プレイヤーの場所を通知。
	public static final byte COMMAND_PLAYER_LOCATION = 102;
	// ボムの場所を通知。
	public static final byte COMMAND_BOMB_LOCATION = 103;
	// プレイヤーが死亡した。
	public static final byte COMMAND_PLAYER_DEAD = 104;
	// 空ブロック配置。
	public static final byte COMMAND_DATA_NO_BLOCK = 105;
	// ハードブロック配置。
	public static final byte COMMAND_DATA_HARD_BLOCK = 106;
	// ソフトブロック配置。
	public static final byte COMMAND_DATA_SOFT_BLOCK = 107;
	// アイテム配置。
	public static final byte COMMAND_DATA_ITEM = 108;
	// プレイヤーのレートを通知。
	public static final byte COMMAND_PLAYER_RATE = 109;
	// ボムが着火した。
	public static final byte COMMAND_BOMB_BLOW = 110;
	// 横方向に爆発した。
	public static final byte COMMAND_HORIZONTAL_BLOW = 111;
	// 縦方向に爆発した。
	public static final byte COMMAND_VERTICAL_BLOW = 112;
}

/*
 * Mutable state of one placed bomb, which Game reads and updates on each tick: its fuse deadline,
 * its grid cell, and its slide direction and next-step time after a kick, plus the placer and the
 * kicker that kills are credited to.
 */
package server;

public class Bomb {

	/**
	 * Absolute time in milliseconds when the bomb may blow. Game moves it to the current time to
	 * chain one explosion into another.
	 */
	private long blowTime;
	private byte col;
	/**
	 * Per-step row and column offsets while the bomb slides. Both are 0 when it is at rest.
	 */
	private int dc;
	private int dr;
	private Player kicker;
	private final int number;
	private final Player parent;
	private final byte power;
	private byte row;
	/**
	 * Earliest time of the next slide step. The bomb cannot blow while this time is still in the
	 * future.
	 */
	private long stopTime;

	/**
	 * Row and column stay 0 until Game sets them, right after construction.
	 */
	public Bomb(int number, Player parent, byte power) {
		this.number = number;
		this.blowTime = System.currentTimeMillis()+ServerConstants.SERVER_BOMB_BLOW_TIME;
		this.parent = parent;
		this.power = power;
	}

	public long getBlowTime() {
		return blowTime;
	}
	public byte getCol() {
		return col;
	}
	public int getDc() {
		return dc;
	}
	public int getDr() {
		return dr;
	}
	public Player getKicker() {
		return kicker;
	}
	public int getNumber() {
		return number;
	}
	public Player getParent() {
		return parent;
	}
	public byte getPower() {
		return power;
	}
	public byte getRow() {
		return row;
	}
	public long getStopTime() {
		return stopTime;
	}
	public void setCol(byte col) {
		this.col = col;
	}
	public void setDc(int dc) {
		this.dc = dc;
	}
	public void setDr(int dr) {
		this.dr = dr;
	}
	public void setKicker(Player kicker) {
		this.kicker = kicker;
	}
	public void setRow(byte row) {
		this.row = row;
	}
	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
	}
	public void setBlowTime(long blowTime) {
		this.blowTime = blowTime;
	}
}

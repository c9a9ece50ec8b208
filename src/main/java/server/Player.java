/*
 * Represents one connected client on the server. The constructor sends the client its number and
 * starts a reader thread. That thread turns incoming command bytes into direction, bomb, name and
 * password fields, which other code polls through the getters. Position, power, bomb count and
 * stop time are also kept here through plain setters. Each tell method writes one command byte and
 * then fixed fields to the client. When reading fails, the reader thread sets isDisconnected and
 * ends.
 */
package server;

import static common.CommonConstants.*;

import common.Replace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Random;

public class Player {
	/**
	 * Reads one command byte per loop. A direction press sets its own flag and clears the other
	 * three, so at most one direction is true at a time, and a release clears all four. isBomb
	 * stays true until setBomb(false) is called.
	 */
	private class InThread extends Thread {
		InThread() {}
		public void run() {
			int command;
			try {
				while (true) {
					command = in.readByte();
					switch (command) {
						case COMMAND_LEFT_PRESSED: {
							isLeft = true;
							isRight = false;
							isUp = false;
							isDown = false;
							break;
						}
						case COMMAND_DOWN_PRESSED: {
							isDown = true;
							isLeft = false;
							isRight = false;
							isUp = false;
							break;
						}
						case COMMAND_UP_PRESSED: {
							isUp = true;
							isLeft = false;
							isRight = false;
							isDown = false;
							break;
						}
						case COMMAND_RIGHT_PRESSED: {
							isRight = true;
							isLeft = false;
							isUp = false;
							isDown = false;
							break;
						}
						case COMMAND_KEY_RELEASED: {
							isLeft = false;
							isRight = false;
							isUp = false;
							isDown = false;
							break;
						}
						case COMMAND_BOMB_PRESSED: {
							isBomb = true;
							break;
						}
						// The name goes through Replace.replace with TABOO_EXPRESSION and an empty
						// replacement, then is cut to NAME_LENGTH characters. If nothing is left,
						// it becomes a random number from 0 to 255 as text, such as "17".
						case COMMAND_MY_NAME: {
							String nameTmp = in.readUTF();
							nameTmp = Replace.replace(nameTmp, TABOO_EXPRESSION, "");
							nameTmp = nameTmp.substring(0, Math.min(nameTmp.length(), NAME_LENGTH));
							if (nameTmp.length() == 0) {
								nameTmp = String.valueOf(new Random().nextInt(256));
							}
							System.out.println("LOG: user " + nameTmp + " logged in on " + Calendar.getInstance().getTime());
							name = nameTmp;
							break;
						}
						case COMMAND_MY_PASS: {
							pass = in.readUTF();
							break;
						}
						// Unrecognised bytes are only logged, and the loop goes on with the next
						// byte.
						default: {
							System.err.println("WARNING: UNKNOWN COMMAND " + command);
						}
					}
				}
			} catch (IOException e) {
				// Any IOException, including end of stream, ends the loop for good. This flag is
				// the only sign of it that other code can see.
				isDisconnected = true;
				System.out.println("LOG: user " + name + " disconnected on " + Calendar.getInstance().getTime());
			}
		}
	}

	/**
	 * These package-visible fields are written by InThread and read through the getters below.
	 */
	boolean isBomb;
	boolean isDisconnected;
	boolean isDown;
	boolean isLeft;
	boolean isRight;
	boolean isUp;
	String name;
	String pass;
	final DataInputStream in;

	private boolean isPlaying;
	private byte col;
	private byte power;
	private byte row;
	private int bombNumber;
	private long stopTime;
	private final DataOutputStream out;
	private final int number;

	/**
	 * The number is sent before the reader thread starts, so it is the first message the client
	 * gets. With a null out, no greeting is sent.
	 */
	public Player(DataInputStream in, DataOutputStream out, int number) throws IOException {
		this.in = in;
		// 送れなくても例外にしない。切断は InThread が受信で知る。
		this.out = out == null ? null : new DataOutputStream(new PrintStream(out));
		this.number = number;
		// Every player starts with the shared defaults from ServerConstants.
		this.bombNumber = ServerConstants.SERVER_PLAYER_DEFAULT_BOMB_NUMBER;
		this.power = ServerConstants.SERVER_PLAYER_DEFAULT_POWER;
		if (this.out != null) {
			this.out.writeByte(COMMAND_YOUR_NUMBER);
			this.out.writeInt(this.number);
		}
		new InThread().start();
	}

	public byte getCol() {
		return col;
	}

	public String getName() {
		return name;
	}

	public String getPass() {
		return pass;
	}

	public void setBomb(boolean isBomb) {
		this.isBomb = isBomb;
	}

	public byte getRow() {
		return row;
	}

	public long getStopTime() {
		return stopTime;
	}

	public boolean isBomb() {
		return isBomb;
	}

	public boolean isDown() {
		return isDown;
	}

	public boolean isLeft() {
		return isLeft;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public boolean isRight() {
		return isRight;
	}

	public boolean isUp() {
		return isUp;
	}

	public void setCol(byte col) {
		this.col = col;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	public void setRow(byte row) {
		this.row = row;
	}

	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
	}

	public String toString() {
		return "[number = " + number + ", name = " + name + ", pass = " + pass + ", row = " + row + ", col = " + col + "]";
	}

	public int getNumber() {
		return number;
	}

	/**
	 * Message layout: command byte, int number, int time, row byte, col byte, which is 11 bytes in
	 * all. tellBombLocation uses the same layout with its own command.
	 */
	public void tellLocation(int number, int time, byte row, byte col) throws IOException {
		out.writeByte(COMMAND_PLAYER_LOCATION);
		out.writeInt(number);
		out.writeInt(time);
		out.writeByte(row);
		out.writeByte(col);
	}

	public void tellBombLocation(int number, int time, byte row, byte col) throws IOException {
		out.writeByte(COMMAND_BOMB_LOCATION);
		out.writeInt(number);
		out.writeInt(time);
		out.writeByte(row);
		out.writeByte(col);
	}

	/**
	 * writeUTF sends a 2-byte length followed by modified UTF-8 bytes.
	 */
	public void tellName(int number, String theirName) throws IOException {
		out.writeByte(COMMAND_PLAYER_NAME);
		out.writeInt(number);
		out.writeUTF(theirName);
	}

	/**
	 * Each of the block and item messages is three bytes: command, row, col.
	 */
	public void tellNoBlock(byte row, byte col) throws IOException {
		out.writeByte(COMMAND_DATA_NO_BLOCK);
		out.writeByte(row);
		out.writeByte(col);
	}

	public void tellHardBlock(byte row, byte col) throws IOException {
		out.writeByte(COMMAND_DATA_HARD_BLOCK);
		out.writeByte(row);
		out.writeByte(col);
	}

	public void tellSoftBlock(byte row, byte col) throws IOException {
		out.writeByte(COMMAND_DATA_SOFT_BLOCK);
		out.writeByte(row);
		out.writeByte(col);
	}

	public void tellItem(byte row, byte col) throws IOException {
		out.writeByte(COMMAND_DATA_ITEM);
		out.writeByte(row);
		out.writeByte(col);
	}

	public void tellDead(int number) throws IOException {
		out.writeByte(COMMAND_PLAYER_DEAD);
		out.writeInt(number);
	}

	/**
	 * Layout: command byte, then the player number and the rate as two ints.
	 */
	public void tellRate(int number, int rate) throws IOException {
		out.writeByte(COMMAND_PLAYER_RATE);
		out.writeInt(number);
		out.writeInt(rate);
	}

	public void tellBombBlow(int number) throws IOException {
		out.writeByte(COMMAND_BOMB_BLOW);
		out.writeInt(number);
	}

	/**
	 * Layout: command, row, col, length, with one byte each. tellVerticalBlow differs only in its
	 * command.
	 */
	public void tellHorizontalBlow(byte row, byte col, byte length) throws IOException {
		out.writeByte(COMMAND_HORIZONTAL_BLOW);
		out.writeByte(row);
		out.writeByte(col);
		out.writeByte(length);
	}

	public void tellVerticalBlow(byte row, byte col, byte length) throws IOException {
		out.writeByte(COMMAND_VERTICAL_BLOW);
		out.writeByte(row);
		out.writeByte(col);
		out.writeByte(length);
	}

	public boolean isDisconnected() {
		return isDisconnected;
	}

	public int getBombNumber() {
		return bombNumber;
	}

	public void setBombNumber(int bombNumber) {
		this.bombNumber = bombNumber;
	}

	public byte getPower() {
		return power;
	}

	public void setPower(byte power) {
		this.power = power;
	}
}

/*
 * Holds one attachment parsed from an "At:" line: its name, the three numeric sub-fields and the
 * raw bytes. For "At: f.txt;at:1;ai:2;al:4", al 4 is the byte length of the value that follows.
 */
package net.galvelix.sotp.entity;

/**
 * 附件：At: name;at:类型;ai:序号;al:长度
 */
public class AtFile {
	public static final byte[] AT_FORM = "at:".getBytes();
	public static final byte[] AI_FORM = "ai:".getBytes();
	public static final byte[] AL_FORM = "al:".getBytes();

	private String name;
	private int at;
	private int al;
	private int ai;
	private byte[] value;

	/**
	 * The argument order is at, al, ai, not the line's order at, ai, al, so swapping al and ai
	 * still compiles; the value array is kept as it is passed, without a copy.
	 */
	public AtFile(String name, int at, int al, int ai, byte[] value) {
		this.name = name;
		this.at = at;
		this.al = al;
		this.ai = ai;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getAt() {
		return at;
	}

	public int getAl() {
		return al;
	}

	public int getAi() {
		return ai;
	}

	public byte[] getValue() {
		return value;
	}
}

/*
 * Hands out process-wide packet sequence numbers: 1 up to 65536, then 0, then 1 again.
 */
package net.galvelix.sotp.entity;

/**
 * SOTP数据包序列号
 * 
 */
public class Seq {
	private static int seq = 0;

	/**
	 * 取下一个SEQ，达到65536后归零
	 */
	public static synchronized int get() {
		if (seq >= 65536) {
			seq = 0;
			return seq;
		} else
			return ++seq;
	}
}

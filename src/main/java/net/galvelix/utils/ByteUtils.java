/*
 * Byte-array helpers used to cut packets into lines and to join pieces. None of them changes its
 * inputs, and split and addBytes return new arrays.
 */
package net.galvelix.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 字节数组工具
 */
public class ByteUtils {

	/**
	 * 按分隔符切分，相邻分隔符之间及末尾的空段也保留
	 */
	public static List<byte[]> split(byte[] data, byte[] separator) {
		// For example, "a\n\nb" split on "\n" gives "a", "" and "b", and empty data gives one
		// empty element. The separator must not be empty.
		List<byte[]> list = new ArrayList<byte[]>();
		int start = 0;
		for (int i = 0; i <= data.length - separator.length; i++) {
			if (Arrays.equals(data, i, i + separator.length, separator, 0, separator.length)) {
				list.add(Arrays.copyOfRange(data, start, i));
				// Skips past the whole match, so separator "\n\n" in "\n\n\n" gives "" and "\n".
				i += separator.length - 1;
				start = i + 1;
			}
		}
		list.add(Arrays.copyOfRange(data, start, data.length));
		return list;
	}

	public static boolean startWith(byte[] data, byte[] prefix) {
		return data.length >= prefix.length && Arrays.equals(data, 0, prefix.length, prefix, 0, prefix.length);
	}

	/**
	 * The prefix is encoded with the default charset.
	 */
	public static boolean startWith(byte[] data, String prefix) {
		return startWith(data, prefix.getBytes());
	}

	/**
	 * Returns a followed by b in a new array.
	 */
	public static byte[] addBytes(byte[] a, byte[] b) {
		byte[] bytes = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, bytes, a.length, b.length);
		return bytes;
	}
}

/*
 * One shared instance wraps InetAddress.getByName and returns null instead of throwing for a host
 * that can't be resolved, so callers must check for null.
 */
package net.galvelix.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 域名解析
 */
public class InetAddressUtils {
	private static InetAddressUtils instance = new InetAddressUtils();

	public static InetAddressUtils getInstance() {
		return instance;
	}

	// 无法解析时返回null
	public InetAddress getInetAddress(String host) {
		try {
			return InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			return null;
		}
	}
}

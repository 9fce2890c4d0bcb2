/*
 * Pairs a CALL with its reply through the Cid parameter, read from the outgoing params or the
 * parsed response. The result is null when no Cid was set.
 */
package net.galvelix.utils;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

/**
 * CALL与其响应的对应键：CALL的Cid，服务器原样返回
 */
public class CallBackUtilsSotp {

	public static String getCallBackKey(SendData data) {
		return data.getParams().get(SOTPConstants.CID);
	}

	public static String getCallBackKey(Response res) {
		return res.getParam(SOTPConstants.CID);
	}
}

/*
 * Keeps the packets still waiting for an ACK in a concurrent map keyed by Seq, and getList returns
 * that live map, not a copy. A later packet with the same Seq replaces the earlier one.
 */
package net.galvelix.sotp.api;

import java.util.concurrent.ConcurrentHashMap;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

/**
 * 重传机制：等待ACK的报文，按seq存放
 */
public class RewireDataManager {
	private ConcurrentHashMap<Integer, SendData> list = new ConcurrentHashMap<>();

	public void addSendData(SendData data) {
		list.put(data.getSeq(), data);
	}

	public ConcurrentHashMap<Integer, SendData> getList() {
		return list;
	}

	// 收到ACK，移除对应seq
	public void acceptACK(Response res) {
		if (SOTPConstants.ACK.equals(res.getHeadType())) {
			// Other head types leave the map as it is, and an ACK with an unknown Seq removes
			// nothing.
			list.remove(res.getSeq());
		}
	}

	public void clear() {
		list.clear();
	}
}

/*
 * Suppresses duplicate pushed packets by remembering each non-ACK Response under its sequence
 * number. checkRepeat records first arrivals with a receive timestamp and reports later ones with
 * the same number as repeats. Entries leave only through clear or clearOverTime, so a number stays
 * blocked until its entry ages out.
 */
package net.galvelix.sotp.api;

import java.util.concurrent.ConcurrentHashMap;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.Response;

/**
 * 重复推送数据处理
 */
public class RepeatDataManager {
	// 处理接收信息数据
	private ConcurrentHashMap<Integer, Response> waitResMaps = new ConcurrentHashMap<>();
	// 过时时间（秒）
	private final int WAIT_TIMES = 15;

	public void clear() {
		this.waitResMaps.clear();
	}

	/**
	 * 清理超时数据
	 */
	public void clearOverTime() {
		long curTime = System.currentTimeMillis();
		for (Response res : this.waitResMaps.values()) {
			// Age in milliseconds is compared with 15000: an entry received at t and checked at
			// t+16000 is removed, while one checked at t+15000 is kept.
			if (curTime - res.getReceiveTime() > WAIT_TIMES * 1000) {
				this.waitResMaps.remove(res.getSeq());
			}
		}

	}

	/**
	 * 检测是否重复
	 */
	public boolean checkRepeat(Response rs) {
		// ACK packets are never recorded and never reported as repeats.
		if (SOTPConstants.ACK.equals(rs.getHeadType())) {
			return false;
		}else {
			long curTime = System.currentTimeMillis();
			synchronized (this.waitResMaps) {
				if (waitResMaps.containsKey(rs.getSeq())) {
					return true;
				}else {
					// The timestamp is set only on first arrival, so repeats do not extend the
					// entry's life.
					rs.setReceiveTime(curTime);
					waitResMaps.put(rs.getSeq(), rs);
				}
			}
			return false;
		}
	}
}

/*
 * Checks RepeatDataManager's repeat window and the Seq and CallId counters. A Seq seen once counts
 * as a repeat until its first response is backdated past the window. ACKs are never recorded, Seq
 * wraps after 65536, and CallId values are consecutive.
 */
package net.galvelix.sotp.api;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.Seq;
import net.galvelix.utils.CallId;

class RepeatDataManagerTest {

	private static Response response(String type, int seq) {
		Response res = new Response();
		res.setHeadType(type);
		res.setSeq(seq);
		return res;
	}

	@Test
	void aSeqIsARepeatForFifteenSeconds() {
		RepeatDataManager manager = new RepeatDataManager();
		Response first = response("CALL", 7);
		assertFalse(manager.checkRepeat(first));
		assertTrue(manager.checkRepeat(response("CALL", 7)));
		// Backdating the first Response changes what clearOverTime sees, so the manager keeps that
		// object itself. At 14 seconds the Seq is still a repeat, and at 16 seconds it is gone.
		first.setReceiveTime(System.currentTimeMillis() - 14000);
		manager.clearOverTime();
		assertTrue(manager.checkRepeat(response("CALL", 7)));
		first.setReceiveTime(System.currentTimeMillis() - 16000);
		manager.clearOverTime();
		assertFalse(manager.checkRepeat(response("CALL", 7)));
	}

	@Test
	void acksAreNeverRepeats() {
		RepeatDataManager manager = new RepeatDataManager();
		assertFalse(manager.checkRepeat(response("ACK", 7)));
		assertFalse(manager.checkRepeat(response("ACK", 7)));
	}

	@Test
	void seqWrapsAfter65536AndCallIdCounts() {
		int seq = Seq.get();
		// Seq is one counter shared by everything in the JVM, so the loop draws until it reaches
		// 65536, from any start, within 70000 calls.
		for (int i = 0; i < 70000 && seq != 65536; i++) {
			seq = Seq.get();
		}
		assertEquals(65536, seq);
		assertEquals(0, Seq.get());
		assertEquals(1, Seq.get());
		long cid = CallId.generate();
		assertEquals(cid + 1, CallId.generate());
	}
}

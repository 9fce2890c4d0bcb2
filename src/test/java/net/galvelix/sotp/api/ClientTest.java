/*
 * Runs Client against either a StubServer or a bare loopback DatagramSocket that a test drives by
 * hand. Every callback goes into a Recorder, and waitFor polls it. PARSER decodes what the raw
 * peer receives and is also tested directly on hand-written packets. Each started client and
 * opened peer is tracked, so closeAll shuts them down after every test, clients first.
 */
package net.galvelix.sotp.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.PvParam;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.sotp.stub.StubServer;

class ClientTest {
	/**
	 * Built with port 0 and a null argument only to reach getResponse; this client is never run.
	 */
	private static final Client.ReceiveDataDeal PARSER = new Client("127.0.0.1", 0).new ReceiveDataDeal(null);

	private final List<Client> clients = new ArrayList<>();
	private final List<AutoCloseable> peers = new ArrayList<>();

	// 记录回调：{名称, 参数}
	static class Recorder implements ClientCallBack {
		/**
		 * Each entry is {callback name, argument}. A copy-on-write list lets the client's threads
		 * add entries while the test thread reads them.
		 */
		final List<Object[]> events = new CopyOnWriteArrayList<>();

		/**
		 * Returns the arguments of the events with this name, in arrival order.
		 */
		List<Object> of(String name) {
			return events.stream().filter(e -> e[0].equals(name)).map(e -> e[1]).toList();
		}

		public void noNetwork() {
			events.add(new Object[] { "noNetwork", null });
		}

		public void network() {
			events.add(new Object[] { "network", null });
		}

		public void receive(Response res) {
			events.add(new Object[] { "receive", res });
		}

		public void onError(Response res) {
			events.add(new Object[] { "onError", res });
		}

		public void overTime(SendData data) {
			events.add(new Object[] { "overTime", data });
		}

		public void sendErrorNetwork(SendData data) {
			events.add(new Object[] { "sendErrorNetwork", data });
		}

		public void detectInvaildSessionAndReopen(Response res) {
			events.add(new Object[] { "invalidSession", res });
		}
	}

	@AfterEach
	void closeAll() throws Exception {
		clients.forEach(Client::close);
		for (AutoCloseable peer : peers) {
			peer.close();
		}
	}

	/**
	 * Registers the recorder before the thread starts and returns the thread, so tests can join or
	 * interrupt it.
	 */
	private Thread start(Client client, Recorder recorder) {
		client.registerCallback(recorder);
		clients.add(client);
		Thread thread = new Thread(client);
		thread.start();
		return thread;
	}

	private StubServer stub(int port) throws Exception {
		StubServer stub = new StubServer(port).start();
		peers.add(stub::close);
		return stub;
	}

	private DatagramSocket peer() throws Exception {
		DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// The 500 ms timeout makes receive throw SocketTimeoutException instead of blocking
		// forever, so polling loops can check their deadlines.
		peer.setSoTimeout(500);
		peers.add(peer);
		return peer;
	}

	private static DatagramPacket receive(DatagramSocket peer) throws Exception {
		// 0xffff is 65535 bytes, enough for any UDP payload.
		DatagramPacket packet = new DatagramPacket(new byte[0xffff], 0xffff);
		peer.receive(packet);
		return packet;
	}

	private static Response parse(DatagramPacket packet) {
		// Trims the data to the packet's length, because the buffer is larger.
		return PARSER.getResponse(Arrays.copyOf(packet.getData(), packet.getLength()));
	}

	private static void sendTo(DatagramSocket peer, SocketAddress to, String text) throws Exception {
		byte[] data = text.getBytes(UTF_8);
		peer.send(new DatagramPacket(data, data.length, to));
	}

	private static SendData data(String type, String... params) {
		SendData data = new SendData();
		data.setHeadType(type);
		for (int i = 0; i < params.length; i += 2) {
			data.putParam(params[i], params[i + 1]);
		}
		return data;
	}

	/**
	 * Polls every 50 ms until done or the deadline, then asserts once more, so running out of time
	 * fails the test.
	 */
	private static void waitFor(int seconds, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Gives "name=value;" for each Pv, for example "a=1;b=中文;".
	 */
	private static String pvs(Response res) {
		StringBuilder sb = new StringBuilder();
		for (PvParam pv : res.getPvs()) {
			sb.append(pv.getName()).append('=').append(pv.getValue()).append(';');
		}
		return sb.toString();
	}

	@Test
	void openHoldsTheSessionIds() throws Exception {
		Client client = new Client("127.0.0.1", stub(0).getPort());
		start(client, new Recorder());
		client.send(data("OPEN"));
		// Both ids come from the Sid and Cid of the stub's OPEN reply.
		waitFor(5, () -> client.getSessionIdCur() != null && client.getSessionCallIdCur() != null);
	}

	@Test
	void callRepliesReachReceiveOrOnError() throws Exception {
		Client client = new Client("127.0.0.1", stub(0).getPort());
		Recorder recorder = new Recorder();
		start(client, recorder);
		client.send(data("OPEN"));
		// CALLs queued before the OPEN reply wait for the session
		client.send(data(SOTPConstants.CALL, "Cid", "c1", "Api", "echo", "a", "1", "b", "中文"));
		client.send(data(SOTPConstants.CALL, "Cid", "c2", "x", "1"));
		// c2 has no Api, so the stub answers -101 and it goes to onError. The stub echoes c1's a
		// and b as string Pvs and drops Cid and Api from them.
		waitFor(5, () -> recorder.of("onError").size() == 1);
		waitFor(5, () -> recorder.of("receive").size() == 1);
		Response ok = (Response) recorder.of("receive").get(0);
		assertEquals("c1", ok.getParam("Cid"));
		assertEquals("a=1;b=中文;", pvs(ok));
		Response error = (Response) recorder.of("onError").get(0);
		assertEquals("c2", error.getParam("Cid"));
		assertEquals(-101, error.getCode());
	}

	@Test
	void encryptedSessionExchangesAesCalls() throws Exception {
		Client client = new Client("127.0.0.1", stub(0).getPort());
		Recorder recorder = new Recorder();
		client.setEncrypt(true);
		start(client, recorder);
		// With Pk in the OPEN, the stub returns an AES password RSA-encrypted in Sd. The CALL then
		// travels AES-encrypted both ways, and the reply still carries its Sd.
		String publicKey = Base64.getEncoder().encodeToString(client.getrSAEncrypt().getPublicKey().getEncoded());
		client.send(data("OPEN", "Pk", publicKey));
		client.send(data(SOTPConstants.CALL, "Cid", "e1", "Api", "echo", "k", "v\u00e9"));
		waitFor(5, () -> recorder.of("receive").size() == 1);
		Response res = (Response) recorder.of("receive").get(0);
		assertEquals("e1", res.getParam("Cid"));
		assertEquals("k=v\u00e9;", pvs(res));
		assertNotNull(res.getSd());
	}

	@Test
	void heartbeatOnALostSessionClosesTheClient() throws Exception {
		StubServer first = stub(0);
		int port = first.getPort();
		Client client = new Client("127.0.0.1", port);
		Recorder recorder = new Recorder();
		start(client, recorder);
		client.send(data("OPEN"));
		waitFor(5, () -> client.getSessionIdCur() != null);
		// a stand-in started anew on the same port no longer knows the Sid
		first.close();
		stub(port);
		waitFor(8, () -> recorder.of("invalidSession").size() == 1);
		assertEquals(-103, ((Response) recorder.of("invalidSession").get(0)).getCode());
		assertFalse(client.isOpen());
		assertNull(client.getSessionIdCur());
	}

	@Test
	void unackedPacketIsResentFourTimesAndAnAckStopsIt() throws Exception {
		// This peer never replies on its own; the loop below counts each arriving copy by Seq.
		DatagramSocket peer = peer();
		Client client = new Client("127.0.0.1", peer.getLocalPort());
		start(client, new Recorder());
		SendData silent = data("OPEN");
		SendData acked = data("OPEN");
		silent.setNack(1);
		acked.setNack(1);
		client.send(silent);
		client.send(acked);
		Map<Integer, Integer> counts = new HashMap<>();
		// Over 17 seconds, silent arrives 5 times, the first send and four resends. acked stops at
		// 2 because the ACK after its second copy ends the resending.
		long end = System.currentTimeMillis() + 17000;
		while (System.currentTimeMillis() < end) {
			try {
				DatagramPacket packet = receive(peer);
				int seq = parse(packet).getSeq();
				// the second copy of "acked" gets its ACK
				if (counts.merge(seq, 1, Integer::sum) == 2 && seq == acked.getSeq()) {
					sendTo(peer, packet.getSocketAddress(), "ACK 1.0\nSeq: " + seq + "\n");
				}
			} catch (SocketTimeoutException e) {
			}
		}
		assertEquals(5, counts.get(silent.getSeq()));
		assertEquals(2, counts.get(acked.getSeq()));
	}

	@Test
	void repeatedPacketIsAckedAgainButHandedOnOnce() throws Exception {
		DatagramSocket peer = peer();
		Recorder recorder = new Recorder();
		Client client = new Client("127.0.0.1", peer.getLocalPort());
		start(client, recorder);
		client.send(data("OPEN"));
		SocketAddress address = receive(peer).getSocketAddress();
		for (int i = 0; i < 2; i++) {
			// The same Seq 9 with NAck 1 arrives twice. Each copy gets its own ACK, but only the
			// first reaches receive.
			sendTo(peer, address, "CALL 1.0 0\nSeq: 9\nNAck: 1\nCid: r1\n");
			Response ack = parse(receive(peer));
			assertEquals("ACK", ack.getHeadType());
			assertEquals(9, ack.getSeq());
		}
		// Gives the client time to hand on a second copy if it were going to, so the count of 1
		// means something.
		Thread.sleep(300);
		assertEquals(1, recorder.of("receive").size());
	}

	@Test
	void unansweredCallGoesToOverTime() throws Exception {
		DatagramSocket peer = peer();
		Recorder recorder = new Recorder();
		Client client = new Client("127.0.0.1", peer.getLocalPort());
		start(client, recorder);
		client.send(data("OPEN"));
		// The peer answers the OPEN itself with Sid "s", Cid "c" and code 0, which opens the
		// session.
		sendTo(peer, receive(peer).getSocketAddress(), "OPEN 1.0 0\nSeq: 1\nSid: s\nCid: c\n");
		// queued first, so it expires no later than the unanswered one
		client.send(data(SOTPConstants.CALL, "Cid", "answered"));
		client.send(data(SOTPConstants.CALL, "Cid", "unanswered"));
		// Skips every packet that is not a CALL. Only the first CALL gets a reply, matched by Cid
		// "answered", and it must carry the session's Sid.
		for (int calls = 0; calls < 2;) {
			DatagramPacket packet = receive(peer);
			Response call = parse(packet);
			if (SOTPConstants.CALL.equals(call.getHeadType()) && ++calls == 1) {
				assertEquals("s", call.getParam("Sid"));
				sendTo(peer, packet.getSocketAddress(), "CALL 1.0 0\nSeq: 2\nCid: answered\n");
			}
		}
		// After the first overTime, the 200 ms sleep checks that no second one follows. The
		// answered CALL went to receive instead.
		waitFor(22, () -> recorder.of("overTime").size() == 1);
		Thread.sleep(200);
		assertEquals(1, recorder.of("overTime").size());
		assertEquals("unanswered", ((SendData) recorder.of("overTime").get(0)).getParams().get("Cid"));
		assertEquals(1, recorder.of("receive").size());
	}

	@Test
	void unresolvableHostReportsNoNetwork() {
		// Names under ".invalid" never resolve under the DNS standard. run is called on the test
		// thread and returns after reporting noNetwork.
		Client client = new Client("no-such-host.invalid", 1);
		Recorder recorder = new Recorder();
		client.registerCallback(recorder);
		client.run();
		assertEquals(1, recorder.of("noNetwork").size());
		assertFalse(client.isOpen());
	}

	@Test
	void receiveErrorsThatGoOnReportNoNetworkAgain() throws Exception {
		Recorder recorder = new Recorder();
		Client client = new Client("127.0.0.1", peer().getLocalPort());
		Thread thread = start(client, recorder);
		Thread.sleep(200);
		// an interrupt closes the channel under the read loop, so every read after it fails
		thread.interrupt();
		// Three noNetwork events within 17 seconds show that failing reads keep reporting, not
		// just once.
		waitFor(17, () -> recorder.of("noNetwork").size() == 3);
	}

	@Test
	void closeReplyEndsTheClient() throws Exception {
		Client client = new Client("127.0.0.1", stub(0).getPort());
		Thread thread = start(client, new Recorder());
		client.send(data("OPEN"));
		waitFor(5, () -> client.getSessionIdCur() != null);
		// The stub's CLOSE reply makes run return, so the join ends and the Sid is cleared.
		client.send(data("CLOSE"));
		thread.join(10000);
		assertFalse(thread.isAlive());
		assertFalse(client.isOpen());
		assertNull(client.getSessionIdCur());
	}

	@Test
	void parserReadsEveryLineKind() {
		String text = "CALL 1.0 -5\nSeq: 3\nNAck: 1\n"
				+ "Pv: d;pt:double;pl:3\n1.5\nPv: i;pt:int;pl:2\n42\nPv: f;pt:float;pl:3\n2.5\n"
				+ "Pv: l;pt:bigint;pl:11\n12345678901\nPv: s;pt:stream;pl:3\na\nb\n"
				+ "Pv: t;pt:string;pl:3\n\u00e9a\nPv: b;pt:boolean;pl:4\ntrue\n"
				+ "At: f.txt;at:1;ai:2;al:4\nx\ny\n\nUa: bob;pwd:secret;enc:md5\nSd: 5\nab\ncd\nName: value\n";
		Response res = PARSER.getResponse(text.getBytes(UTF_8));
		assertEquals("CALL", res.getHeadType());
		assertEquals("1.0", res.getHeadVersion());
		assertEquals(-5, res.getCode());
		assertEquals(3, res.getSeq());
		assertEquals(1, res.getNack());
		List<Object> values = res.getPvs().stream().map(PvParam::getValue).toList();
		assertEquals(List.of(1.5, 42, 2.5f, 12345678901L), values.subList(0, 4));
		assertEquals("a\nb", new String((byte[]) values.get(4)));
		assertEquals(List.of("\u00e9a", true), values.subList(5, 7));
		assertEquals("f.txt", res.getFile().getName());
		assertArrayEquals(new int[] { 1, 2, 4 }, new int[] { res.getFile().getAt(), res.getFile().getAi(), res.getFile().getAl() });
		assertEquals("x\ny\n", new String(res.getFile().getValue()));
		assertEquals("bob secret md5", res.getUa().getAccount() + " " + res.getUa().getPasswd() + " " + res.getUa().getEncode());
		assertEquals("ab\ncd", new String(res.getSd()));
		assertEquals(Map.of("Name", "value"), res.getParams());
	}

	@Test
	void parserRefusesABadLength() {
		// Sd 99 claims more bytes than follow, and pl -1 is negative; both throw
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> PARSER.getResponse("CALL 1.0\nSd: 99\nab\n".getBytes(UTF_8)));
		assertThrows(IllegalArgumentException.class, () -> PARSER.getResponse("CALL 1.0\nPv: x;pt:int;pl:-1\n\n".getBytes(UTF_8)));
	}
}

package net.galvelix.sotp.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import net.galvelix.sotp.api.Client;
import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.Response;
import net.galvelix.utils.AESEncrypt;
import net.galvelix.utils.ByteUtils;

/**
 * Stand-in for the SOTP server, which can't be had here: a plain UDP server on 127.0.0.1 for the
 * example and the tests, not part of the library jar. It reads packets with the library's own
 * parser. OPEN makes a session for the sender (with an AES password sent back RSA-encrypted in Sd
 * when the OPEN carries the client's public key as "Pk"); ACTIVE checks the Sid (-103 if unknown);
 * CALL echoes its Cid and hands back each other parameter as a string Pv (-103 without a session,
 * -101 without Api); CLOSE forgets the session. A packet with "NAck: 1" is ACKed.
 */
public class StubServer implements Runnable {
	// One counter for every stand-in in the JVM, so one started anew sends no Seq already seen.
	private static final AtomicInteger SEQ = new AtomicInteger();

	private record Session(String sid, String cid, String pwd) {
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<SocketAddress, Session> sessions = new ConcurrentHashMap<>();
	private final Client.ReceiveDataDeal parser = new Client("127.0.0.1", 0).new ReceiveDataDeal(null);
	private final DatagramSocket socket;

	// port 0: any free port
	public StubServer(int port) throws SocketException {
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public StubServer start() {
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void close() {
		socket.close();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[0xffff];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				handle(packet.getSocketAddress(), Arrays.copyOf(buffer, packet.getLength()));
			} catch (Exception e) {
				// closed, or a packet it cannot read
			}
		}
	}

	private void handle(SocketAddress from, byte[] data) throws Exception {
		Response req = parser.getResponse(data);
		String type = req.getHeadType();
		Session session = sessions.get(from);
		String pwd = session == null ? null : session.pwd();
		if (SOTPConstants.CALL.equals(type) && pwd != null) {
			byte[] top = (type + " " + req.getHeadVersion() + "\n").getBytes(UTF_8);
			req = parser.getResponse(ByteUtils.addBytes(top, AESEncrypt.desEncrypt(req.getSd(), pwd)));
		}
		if (req.getNack() == 1) {
			send(from, ("ACK 1.0\nSeq: " + req.getSeq() + "\n").getBytes(UTF_8));
		}
		Map<String, String> params = new LinkedHashMap<>();
		Map<String, String> pvs = new LinkedHashMap<>();
		boolean known = session != null && session.sid().equals(req.getParam(SOTPConstants.SID));
		switch (type) {
		case "OPEN":
			String publicKey = req.getParam("Pk");
			pwd = publicKey == null ? null : String.format("%016x", random.nextLong());
			session = new Session(Long.toString(random.nextLong() & Long.MAX_VALUE),
					Long.toString(random.nextLong() & Long.MAX_VALUE), pwd);
			sessions.put(from, session);
			params.put(SOTPConstants.SID, session.sid());
			params.put(SOTPConstants.CID, session.cid());
			reply(from, "OPEN 1.0 0", params, pvs, publicKey == null ? null : rsa(publicKey, pwd), null);
			break;
		case "ACTIVE":
			if (known) {
				params.put(SOTPConstants.SID, session.sid());
				params.put(SOTPConstants.CID, session.cid());
			}
			reply(from, "ACTIVE 1.0 " + (known ? 0 : -103), params, pvs, null, null);
			break;
		case "CALL":
			int code = !known ? -103 : req.getParam(SOTPConstants.API) == null ? -101 : 0;
			if (req.getParam(SOTPConstants.CID) != null) {
				params.put(SOTPConstants.CID, req.getParam(SOTPConstants.CID));
			}
			if (code == 0) {
				pvs.putAll(req.getParams());
				pvs.keySet().removeAll(Arrays.asList(SOTPConstants.SID, SOTPConstants.CID, SOTPConstants.API));
			}
			reply(from, "CALL 1.0 " + code, params, pvs, null, pwd);
			break;
		case "CLOSE":
			sessions.remove(from);
			reply(from, "CLOSE 1.0 0", params, pvs, null, null);
			break;
		default:
			// ACK: nothing
		}
	}

	// Its own Seq and "NAck: 1"; with pwd, the lines after the first go AES-encrypted into Sd.
	private void reply(SocketAddress to, String top, Map<String, String> params, Map<String, String> pvs, byte[] sd,
			String pwd) throws IOException {
		byte[] body = ("Seq: " + SEQ.incrementAndGet() + "\nNAck: 1\n").getBytes(UTF_8);
		for (Map.Entry<String, String> param : params.entrySet()) {
			body = ByteUtils.addBytes(body, (param.getKey() + ": " + param.getValue() + "\n").getBytes(UTF_8));
		}
		for (Map.Entry<String, String> pv : pvs.entrySet()) {
			byte[] value = pv.getValue().getBytes(UTF_8);
			body = ByteUtils.addBytes(body, ("Pv: " + pv.getKey() + ";pt:string;pl:" + value.length + "\n").getBytes(UTF_8));
			body = ByteUtils.addBytes(body, ByteUtils.addBytes(value, SOTPConstants.ENTER));
		}
		if (sd != null) {
			body = ByteUtils.addBytes(body, sdLines(sd));
		}
		if (pwd != null) {
			body = sdLines(AESEncrypt.encrypt(body, pwd));
		}
		send(to, ByteUtils.addBytes((top + "\n").getBytes(UTF_8), body));
	}

	private static byte[] sdLines(byte[] sd) {
		return ByteUtils.addBytes(("Sd: " + sd.length + "\n").getBytes(UTF_8), ByteUtils.addBytes(sd, SOTPConstants.ENTER));
	}

	private static byte[] rsa(String publicKey, String pwd) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
		return cipher.doFinal(pwd.getBytes(UTF_8));
	}

	private void send(SocketAddress to, byte[] data) throws IOException {
		socket.send(new DatagramPacket(data, data.length, to));
	}
}

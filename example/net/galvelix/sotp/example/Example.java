/*
 * Starts a local StubServer on a free port, points a Client at it and runs the client on its own
 * thread, while the main thread queues OPEN, two CALLs and then CLOSE. The first argument, read as
 * a boolean, turns encryption on; the OPEN then carries the client's RSA public key,
 * Base64-encoded, as "Pk". A latch of two, counted down by receive and onError, lets the main
 * thread wait up to 30 seconds for both CALL replies before it prints the session ids. System.exit
 * ends the JVM whether or not the client thread stopped within its 30-second join.
 */
package net.galvelix.sotp.example;

import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.galvelix.sotp.api.Client;
import net.galvelix.sotp.api.ClientCallBack;
import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.PvParam;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.sotp.stub.StubServer;
import net.galvelix.utils.CallId;

/**
 * 例子：对本机的服务端替身（stubs/）打开会话，发一个带Api的CALL、一个不带Api的CALL，再关闭。
 * 参数true时加密。
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// With no argument, or any text other than "true" in any case, encryption stays off.
		boolean encrypt = args.length > 0 && Boolean.parseBoolean(args[0]);
		StubServer server = new StubServer(0).start();
		Client client = new Client("localhost", server.getPort());
		client.setEncrypt(encrypt);
		// One count per CALL sent below; overTime and the network callbacks never count down, so a
		// CALL that gets no reply makes await run the full 30 seconds.
		CountDownLatch replies = new CountDownLatch(2);
		client.registerCallback(new ClientCallBack() {
			public void noNetwork() {
				System.out.println("noNetwork");
			}

			public void network() {
				System.out.println("network");
			}

			public void receive(Response res) {
				StringBuilder sb = new StringBuilder("receive: Cid " + res.getParam(SOTPConstants.CID));
				for (PvParam pv : res.getPvs()) {
					sb.append(", ").append(pv.getName()).append("=").append(pv.getValue());
				}
				System.out.println(sb);
				replies.countDown();
			}

			public void onError(Response res) {
				System.out.println("onError: Cid " + res.getParam(SOTPConstants.CID) + ", code " + res.getCode());
				replies.countDown();
			}

			public void overTime(SendData data) {
				System.out.println("overTime: " + data);
			}

			public void sendErrorNetwork(SendData data) {
				System.out.println("sendErrorNetwork: " + data);
			}

			public void detectInvaildSessionAndReopen(Response res) {
				System.out.println("invalid session: code " + res.getCode());
			}
		});
		Thread thread = new Thread(client);
		thread.start();

		SendData open = new SendData();
		open.setHeadType("OPEN");
		if (encrypt) {
			open.putParam("Pk", Base64.getEncoder().encodeToString(client.getrSAEncrypt().getPublicKey().getEncoded()));
		}
		client.send(open);
		client.send(call("demo.echo", "name", "sotp", "lang", "java"));
		// With no Api, the StubServer answers code -101, and the reply goes to onError.
		client.send(call(null));
		replies.await(30, TimeUnit.SECONDS);
		System.out.println("session: Sid " + client.getSessionIdCur() + ", Cid " + client.getSessionCallIdCur()
				+ (encrypt ? " (encrypted)" : ""));

		SendData close = new SendData();
		close.setHeadType("CLOSE");
		client.send(close);
		thread.join(30000);
		System.out.println("client closed: " + !client.isOpen());
		server.close();
		System.exit(0);
	}

	/**
	 * Takes a fresh Cid from CallId.generate and reads the varargs as name/value pairs, so an odd
	 * count throws ArrayIndexOutOfBoundsException on the last name.
	 */
	private static SendData call(String api, String... params) {
		SendData call = new SendData();
		call.setHeadType(SOTPConstants.CALL);
		call.putParam(SOTPConstants.CID, String.valueOf(CallId.generate()));
		if (api != null) {
			call.putParam(SOTPConstants.API, api);
		}
		for (int i = 0; i < params.length; i += 2) {
			call.putParam(params[i], params[i + 1]);
		}
		return call;
	}
}

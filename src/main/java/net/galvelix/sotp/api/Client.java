/*
 * A UDP client for a line-based protocol. run() connects a blocking DatagramChannel to host:port,
 * starts four loop tasks (send queue, call timeouts, duplicate cleanup, heartbeat), then reads
 * datagrams and hands each copy to a worker pool. Each worker parses the bytes into a Response,
 * acknowledges it, drops repeats, clears pending retransmits and dispatches to the ClientCallBack.
 * send() only queues; SendDataDeal does the writing and stamps the session id on CALL messages.
 * When encryption is on, it encrypts them with the symmetric key taken from the OPEN reply.
 * registerCallback must come before run(), because the failure paths call the callback without a
 * null check.
 */
package net.galvelix.sotp.api;

import net.galvelix.utils.Log4jLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.AtFile;
import net.galvelix.sotp.entity.PvParam;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.sotp.entity.Ua;
import net.galvelix.utils.AESEncrypt;
import net.galvelix.utils.ByteUtils;
import net.galvelix.utils.CallBackUtilsSotp;
import net.galvelix.utils.InetAddressUtils;
import net.galvelix.utils.RSAEncrypt;

import org.apache.commons.lang3.ArrayUtils;

// UDP客户端，底层逻辑备注
public class Client implements Runnable {

	private static String TAG = Client.class.getSimpleName();
	private static String LONG_TAG = Client.class.getName();

	// 客户端状态
	private boolean isOpen = false;
	/**
	 * Fixed pool of 20 threads that runs one ReceiveDataDeal per datagram, so several replies can
	 * be parsed and dispatched at once, in no fixed order.
	 */
	private ExecutorService threadPool;
	/**
	 * Cached pool holding one RewireRunnable per acknowledged message on its first send; resends
	 * never start another task, because their resend count is above zero.
	 */
	private ExecutorService rewireDataThreadPool;
	// 服务通道
	private DatagramChannel channel;
	// 数据大小
	private int size = 0xffff - 28;
	// 缓存区
	private ByteBuffer buffer;

	// 重复报文检测
	private RepeatDataManager repeatDataManager = new RepeatDataManager();
	// 重传机制
	private RewireDataManager rewireDataManager = new RewireDataManager();

	// 发送数据队列
	private Vector<SendData> sendDatas = new Vector<SendData>();
	// 只加入call进cHashMap，用于检测超时
	private ConcurrentHashMap<String, SendData> sendDatasOverTime = new ConcurrentHashMap<String, SendData>();

	// 回调接口
	private ClientCallBack callback;

	/**
	 * When true, CALL bodies are written with toEncryptBytes(ssl_pwd) and incoming CALL datagrams
	 * have their SD block AES-decrypted. The OPEN reply's SD is also RSA-decrypted to obtain
	 * ssl_pwd.
	 */
	private boolean isEncrypt = false;
	// 服务地址和端口
	private String host;

	private int port;

	/**
	 * Last reported network state: network() fires only when a successful write or any received
	 * datagram finds this false.
	 */
	private boolean networkFlag = true;

	// 用于重新激活
	protected String sessionCallIdCur = null;
	/**
	 * Set from OPEN and ACTIVE replies. While it is null, the heartbeat sends nothing and queued
	 * CALLs wait for it for up to 30 s.
	 */
	protected String sessionIdCur = null;
	// 本地rsa加密类
	protected RSAEncrypt rSAEncrypt = new RSAEncrypt();
	// 接收错误计数及首次出错时间
	private int noNetworkNumTemp;
	/**
	 * Start of the current window of read failures, paired with noNetworkNumTemp in run().
	 */
	private long noNetworkTime;
	// 服务器端解密后的对称密码
	private String ssl_pwd;

	public RSAEncrypt getrSAEncrypt() {
		return rSAEncrypt;
	}

	public boolean isEncrypt() {
		return isEncrypt;
	}

	public void setEncrypt(boolean isEncrypt) {
		this.isEncrypt = isEncrypt;
	}

	/**
	 * Takes effect only on the next run(), where the buffer is allocated. The default 0xffff - 28
	 * = 65507 is the largest IPv4 UDP payload (65535 minus the 20-byte IP and 8-byte UDP headers).
	 * A longer datagram has its excess bytes dropped by the read.
	 */
	public void setSize(int size) {
		this.size = size;
	}

	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Setting false ends every loop at its next check, but the read loop is blocked in
	 * channel.read and only notices after a read returns or fails.
	 */
	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	/**
	 * Forgets the duplicate-detection history and all messages still awaiting acknowledgement.
	 */
	public void clearAll() {
		repeatDataManager.clear();
		rewireDataManager.clear();
	}

	/**
	 * Only stores the address; resolution and connection happen in run().
	 */
	public Client(String host, int port) {
		this.host = host;
		this.port = port;
	}

	// 注册回调方法
	public void registerCallback(ClientCallBack callback) {
		this.callback = callback;
	}

	/**
	 * Returns null after calling callback.noNetwork() when the host does not resolve or opening
	 * fails; run() then stops with isOpen false.
	 */
	private DatagramChannel createDatagramChannel() {
		try {
			InetAddress ip = InetAddressUtils.getInstance().getInetAddress(host);
			if (ip == null) {
				Log4jLog.e(LONG_TAG, "域名地址无法解析！");
				networkFlag = false;
				callback.noNetwork();
				return null;
			}
			DatagramChannel channel = DatagramChannel.open();
			// Blocking mode makes channel.read in run() wait for a datagram instead of returning 0
			// in a loop.
			channel.configureBlocking(true);
			Log4jLog.i(LONG_TAG, "开始建立服务器通道连接:" + ip + ":" + port);
			// For UDP, connect only fixes the peer, with no handshake. Reads and writes then go
			// only to and from host:port.
			channel.connect(new InetSocketAddress(ip, port));
			Log4jLog.i(LONG_TAG, "服务器通道连接建立成功！");
			return channel;
		} catch (Exception e) {
			Log4jLog.e(LONG_TAG, "本地网络设备运行异常！");
			networkFlag = false;
			callback.noNetwork();
			return null;
		}
	}

	// 关闭客户端
	public void close() {
		// isOpen is cleared before the channel closes, so loops woken by the close see the client
		// as shut and end.
		clearAll();
		try {
			isOpen = false;
			channel.close();
		} catch (Exception e) {
			Log4jLog.e(LONG_TAG, "关闭Client:" + e.getMessage());
		}
	}

	/**
	 * Pools are recreated on every run(), since closeThreadPool() nulls them.
	 */
	public void startThreadPool() {
		threadPool = Executors.newFixedThreadPool(20);
		rewireDataThreadPool = Executors.newCachedThreadPool();
	}

	/**
	 * shutdown() lets queued tasks finish; the loops then poll each second until they end. A
	 * retransmit task already resending can still run its remaining 3-second sleeps, so this may
	 * wait several seconds.
	 */
	public boolean closeThreadPool() {
		if (threadPool == null || rewireDataThreadPool == null) {
			return true;
		}
		threadPool.shutdown();
		rewireDataThreadPool.shutdown();
		while (threadPool != null && !threadPool.isTerminated()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		while (rewireDataThreadPool != null && !rewireDataThreadPool.isTerminated()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		threadPool = null;
		rewireDataThreadPool = null;
		return true;
	}

	@Override
	public void run() {
		// Set before the loops start, because each of them exits at once while isOpen is false.
		isOpen = true;
		buffer = ByteBuffer.allocate(size);
		channel = createDatagramChannel();
		if (channel == null) {
			isOpen = false;
			return;
		}
		startThreadPool();
		// Each of these loops runs until isOpen turns false; shutdown lets the threads end then.
		ExecutorService loops = Executors.newFixedThreadPool(4);
		loops.execute(new SendDataDeal());
		loops.execute(new OverTimeRunnable());
		loops.execute(new RepeatDataDeal());
		loops.execute(new ActiveSessionRunnable());
		loops.shutdown();
		int readSize = 0;
		while (isOpen) {
			try {
				// Reads exactly one datagram into buffer; readSize is its length.
				readSize = channel.read(buffer);
			} catch (Exception e) {
				// 加入逻辑，防止socket服务死掉
				Log4jLog.e(LONG_TAG, "接收数据出现错误！");
				// The first failure records the start time. When the counter reaches 5, noNetwork
				// fires only if that start is at most 10 s old, and the counter and start time then
				// restart. The 1 s sleep keeps a dead socket from spinning the loop.
				if (noNetworkNumTemp == 0) {
					noNetworkTime = System.currentTimeMillis();
				}
				// Example: with a dead socket, failures come about 1 s apart. Failures 1 to 5
				// raise the counter to 5, and the sixth, about 5 s after the first, finds 5 within
				// 10 s. It reports noNetwork and starts a new window counted from that failure.
				if (noNetworkNumTemp == 5) {
					// 10秒内要是又累计出现5次错误，通知网络不通
					if (System.currentTimeMillis() - noNetworkTime <= 10000) {
						Log4jLog.e(LONG_TAG, "连接出现错误！");
						networkFlag = false;
						callback.noNetwork();
					}
					noNetworkNumTemp = 0;
					noNetworkTime = System.currentTimeMillis();
				}
				noNetworkNumTemp++;
				sleep(1000);
				continue;
			}
			try {
				if (readSize > 0) {
					// flip limits the buffer to the bytes just read; they are copied out so the
					// clear in finally can reuse the buffer for the next read.
					buffer.flip();
					byte[] bytes = new byte[buffer.remaining()];
					buffer.get(bytes, 0, bytes.length);
					// Parsing is moved off the read thread so a slow reply does not delay the next
					// read.
					threadPool.execute(new ReceiveDataDeal(bytes));
				}
			} catch (Exception e) {
				Log4jLog.e(LONG_TAG, e.getMessage());
			} finally {
				buffer.clear();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Reached after close(); waits for the worker and retransmit pools before logging the
		// exit.
		closeThreadPool();
		Log4jLog.d(LONG_TAG, host + ":" + port + " Client close");
	}

	/**
	 * Returns early on interrupt, only logging it; callers carry on as if the full time had
	 * passed.
	 */
	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Log4jLog.e(LONG_TAG, "休眠InterruptedException：" + ex.getMessage());
		}
	}

	// 发送数据
	public void send(SendData data) {
		// Only queues the message; SendDataDeal writes it later. The send time drives both the 15
		// s CALL timeout and the 3 s retransmit wait. Because RewireRunnable resends through here,
		// each resend restamps the time and re-registers a CALL, restarting its timeout.
		sendDatas.add(data);
		data.setSendTime(System.currentTimeMillis());
		if (SOTPConstants.CALL.equals(data.getHeadType())) {
			sendDatasOverTime.put(CallBackUtilsSotp.getCallBackKey(data), data);
		}
	}

	private void receiveData(Response res) {
		// ACKs were already given to rewireDataManager in ReceiveDataDeal.run and need no
		// dispatch.
		if (SOTPConstants.ACK.equals(res.getHeadType())) {
			return;
		}
		// With no callback, every reply is dropped, including the OPEN and ACTIVE session updates
		// below.
		if (callback == null) {
			return;
		}
		if ("OPEN".equals(res.getHeadType())) {
			// Session ids from OPEN feed the heartbeat and the SID of every later CALL. With
			// encryption on, SD carries the symmetric key, decrypted with the local RSA private
			// key. If decryption fails, ssl_pwd keeps its previous value.
			sessionCallIdCur = res.getParam(SOTPConstants.CID);
			sessionIdCur = res.getParam(SOTPConstants.SID);
			if (isEncrypt) {
				try {
					ssl_pwd = new String(rSAEncrypt.decrypt(rSAEncrypt.getPrivateKey(), res.getSd()));
				} catch (Exception e) {
					Log4jLog.e(LONG_TAG, "rsa私钥解析出错");
				}
			}
		} else if (SOTPConstants.ACTIVE.equals(res.getHeadType())) {
			sessionCallIdCur = res.getParam(SOTPConstants.CID);
			sessionIdCur = res.getParam(SOTPConstants.SID);
			// Either code clears the session and key and closes the client. The callback then
			// decides how to reopen.
			if (res.getCode() == -103 || res.getCode() == -102) {
				sessionCallIdCur = null;
				sessionIdCur = null;
				ssl_pwd = null;
				close();
				callback.detectInvaildSessionAndReopen(res);
			}

		} else if ("CLOSE".equals(res.getHeadType())) {
			// A server CLOSE drops the session and key and stops the client without notifying the
			// callback.
			sessionCallIdCur = null;
			sessionIdCur = null;
			ssl_pwd = null;
			close();
		} else if (SOTPConstants.CALL.equals(res.getHeadType())) {
			// Removing the timeout entry keeps OverTimeRunnable from reporting this call. A
			// non-negative code goes to receive(), a negative one to onError(). Head types not
			// matched here are ignored.
			String callKey = CallBackUtilsSotp.getCallBackKey(res);
			if (callKey != null) {
				sendDatasOverTime.remove(callKey);
			}
			if (res.getCode() >= 0) {
				callback.receive(res);
			} else {
				callback.onError(res);
			}
		}
	}

	public String getSessionCallIdCur() {
		return sessionCallIdCur;
	}

	public String getSessionIdCur() {
		return sessionIdCur;
	}

	/**
	 * 心跳
	 */
	private class ActiveSessionRunnable implements Runnable {
		@Override
		public void run() {
			while (isOpen) {
				// Heartbeats start only after OPEN supplied both ids and go through the normal
				// send queue every 3 s. Their ACTIVE replies refresh the ids.
				if (sessionCallIdCur != null && sessionIdCur != null) {
					SendData data = new SendData();
					data.setHeadType(SOTPConstants.ACTIVE);
					data.putParam(SOTPConstants.SID, sessionIdCur);
					data.putParam(SOTPConstants.CID, sessionCallIdCur);
					send(data);
				}
				try {
					// 3秒一次
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public class RepeatDataDeal implements Runnable {
		@Override
		public void run() {
			while (isOpen) {
				// Every 5 s the duplicate detector drops entries old enough to no longer matter.
				repeatDataManager.clearOverTime();
				sleep(5000);
			}
		}
	}

	public class SendDataDeal implements Runnable {
		@Override
		public void run() {
			long waitSessionTime = 0;
			while (isOpen) {
				try {
					// firstElement throws on an empty queue; the empty catch below swallows it,
					// making this a 15 ms poll.
					SendData senddata = sendDatas.firstElement();
					waitSessionTime = 0;
					if (senddata.getHeadType().equals(SOTPConstants.CALL)) {
						// A CALL needs a session id. After 30 one-second waits with none, the
						// message is dropped and noNetwork reported. The continue then skips the
						// write and goes straight to the next message.
						while (sessionIdCur == null) {
							if (waitSessionTime >= 30) {
								networkFlag = false;
								callback.noNetwork();
								sendDatas.remove(senddata);
								break;
							}
							sleep(1000);
							waitSessionTime++;
						}
						if (sessionIdCur == null) {
							continue;
						}
						// SID is stamped at write time, so a resend carries whatever session is
						// current then.
						senddata.putParam(SOTPConstants.SID, sessionIdCur);
					}
					if (senddata.getNack() == 1) {
						// Registered before the write so the retransmit task finds the sequence
						// pending from the start.
						rewireDataManager.addSendData(senddata);
					}
					try {
						// Only CALL bodies are encrypted; OPEN, ACTIVE and ACK go out in plain
						// form, since they are needed before a key exists.
						if (SOTPConstants.CALL.equals(senddata.getHeadType())) {
							if (isEncrypt) {
								channel.write(ByteBuffer.wrap(senddata.toEncryptBytes(ssl_pwd)));
							} else {
								channel.write(ByteBuffer.wrap(senddata.toBytes()));
							}
						} else {
							channel.write(ByteBuffer.wrap(senddata.toBytes()));
						}

						if (!networkFlag) {
							networkFlag = true;
							callback.network();
						}
						if (!SOTPConstants.ACTIVE.equals(senddata.getHeadType())) {
							Log4jLog.d(LONG_TAG, senddata.toString());
						}
						if (senddata.getParams().get(SOTPConstants.API) != null) {
							Log4jLog.d(LONG_TAG, "发送协议" + senddata.getSeq() + "："
									+ senddata.getParams().get(SOTPConstants.API));
						}
						// 需要确认且首次发送时，启动重传线程
						if (senddata.getNack() == 1 && senddata.getReSendTimes() == 0) {
							rewireDataThreadPool.execute(new RewireRunnable(senddata));
						}
					} catch (UnsupportedEncodingException e) {
						Log4jLog.e(LONG_TAG, "发送协议UnsupportedEncodingException：" + e.getMessage());
					} catch (IOException e) {
						Log4jLog.e(LONG_TAG, "发送协议IOException：" + e.getMessage());
						networkFlag = false;
						callback.sendErrorNetwork(senddata);
						callback.noNetwork();
						close();
					} catch (Exception e) {
						Log4jLog.e(LONG_TAG, "发送协议出错：" + e);
					} finally {
						// The message leaves the queue whether the write succeeded or failed;
						// retransmission is left to rewireDataManager.
						sendDatas.remove(senddata);
					}
				} catch (Exception e) {
				}
				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public class ReceiveDataDeal implements Runnable {

		private byte[] data;
		protected Response response = null;

		public ReceiveDataDeal(byte[] data) {
			this.data = data;
		}

		/**
		 * Returns the input unchanged unless the first token starts with CALL. nextIndex tracks
		 * where the next line begins, counting one separator byte per line. Example: a 10-byte
		 * head line then "SD" plus 3 bytes gives offsets 11, then 17, so the payload is taken from
		 * byte 17. The length value is read after the SD name plus two more bytes.
		 */
		public byte[] getEncryptData(byte[] data) {
			List<byte[]> lineDatas = ByteUtils.split(data, SOTPConstants.ENTER);
			int nextIndex = 0;
			for (int index = 0; index < lineDatas.size(); index++) {
				byte[] lineData = lineDatas.get(index);
				nextIndex += (lineData.length + 1);
				if (index == 0) {
					List<byte[]> topLines = ByteUtils.split(lineData, SOTPConstants.SPACE);
					if (!ByteUtils.startWith(topLines.get(0), SOTPConstants.CALL)) {
						return data;
					}
				} else if (ByteUtils.startWith(lineData, SOTPConstants.SD)) {
					Integer sdlen = Integer
							.valueOf(new String(ArrayUtils.subarray(lineData, SOTPConstants.SD.length + 2,
									lineData.length)));
					checkLength(sdlen, data);
					byte[] value = ArrayUtils.subarray(data, nextIndex, nextIndex + sdlen);
					return ByteUtils.addBytes(data, AESEncrypt.desEncrypt(value, ssl_pwd));
				}
			}
			return data;
		}

		/**
		 * Rejects a negative length or one longer than the whole datagram. The offset is not
		 * checked, and ArrayUtils.subarray clamps the end to the array, so a cut-off body comes
		 * back shorter.
		 */
		private int checkLength(int length, byte[] data) {
			if (length < 0 || length > data.length) {
				throw new IllegalArgumentException("数据长度错误：" + length);
			}
			return length;
		}

		/**
		 * Parse errors (a missing version token, a non-numeric length or code) escape as
		 * RuntimeException and are caught in run(). The first line is type, version and optional
		 * code; later lines are matched by prefix.
		 */
		public Response getResponse(byte[] data) {
			if (isEncrypt) {
				data = getEncryptData(data);
			}

			Response response = new Response();
			if (data == null) {
				return response;
			}
			int nextIndex = 0;
			List<byte[]> lineDatas = ByteUtils.split(data, SOTPConstants.ENTER);
			for (int i = 0; i < lineDatas.size(); i++) {
				byte[] lineData = lineDatas.get(i);
				nextIndex += (lineData.length + 1);
				if (i == 0) {
					List<byte[]> topLines = ByteUtils.split(lineData, SOTPConstants.SPACE);
					response.setHeadType(new String(topLines.get(0)));
					response.setHeadVersion(new String(topLines.get(1)));
					if (topLines.size() > 2) {
						response.setCode(Integer.valueOf(new String(topLines.get(2))));
					}

				} else if (ByteUtils.startWith(lineData, SOTPConstants.NACK)) {
					response.setNack(Integer.valueOf(new String(ArrayUtils.subarray(lineData,
							SOTPConstants.NACK.length + 2, lineData.length))));
				} else if (ByteUtils.startWith(lineData, SOTPConstants.SD)) {
					Integer sdlen = Integer.valueOf(new String(ArrayUtils.subarray(lineData,
							SOTPConstants.SD.length + 2, lineData.length)));
					checkLength(sdlen, data);
					byte[] value = ArrayUtils.subarray(data, nextIndex, nextIndex + sdlen);
					// The body can contain separator bytes, so split cut it into extra pieces,
					// which are skipped. Example: sdlen 5 with body "ab", separator, "cd": pieces
					// cost 3, then 6 > 5, so two lines are skipped. With body "abcde", one piece
					// of 6 exceeds 5 and one is skipped.
					if (sdlen > 0) {
						// 跳过数据内容占用的行
						int add = 0;
						int length = 0;
						for (int j = i + 1; j < lineDatas.size(); j++) {
							length += (lineDatas.get(j).length + 1);
							add++;
							if (length > sdlen)
								break;
						}
						i += add;
					}
					// Moves past the body and the separator that follows it.
					nextIndex = nextIndex + sdlen + 1;
					response.setSd(value);
				} else if (ByteUtils.startWith(lineData, SOTPConstants.SEQ)) {
					response.setSeq(Integer.valueOf(new String(ArrayUtils.subarray(lineData,
							SOTPConstants.SEQ.length + 2, lineData.length))));
				} else if (ByteUtils.startWith(lineData, SOTPConstants.PV)) {

					// Semicolon-separated name, type and length segments; the value is the next pl
					// bytes of the datagram. It is converted by type, and an unknown type drops
					// the parameter. Numeric and boolean values decode with the platform charset;
					// strings decode with UTF-8.
					List<byte[]> pvlines = ByteUtils.split(lineData, SOTPConstants.SEMI_COLON);
					byte[] pvName = null;
					byte[] pt = null;
					int pl = 0;
					for (int j = 0; j < pvlines.size(); j++) {
						byte[] pvdata = pvlines.get(j);
						if (ByteUtils.startWith(pvdata, SOTPConstants.PV)) {
							pvName = ArrayUtils.subarray(pvdata, SOTPConstants.PV.length + 2, pvdata.length);
						} else if (ByteUtils.startWith(pvdata, PvParam.PT_FORM)) {
							pt = ArrayUtils.subarray(pvdata, PvParam.PT_FORM.length, pvdata.length);
						} else if (ByteUtils.startWith(pvdata, PvParam.PL_FORM)) {
							pl = Integer.valueOf(new String(ArrayUtils.subarray(pvdata, PvParam.PL_FORM.length, pvdata.length)));
						}
					}
					checkLength(pl, data);
					byte[] value = ArrayUtils.subarray(data, nextIndex, nextIndex + pl);
					if (pl > 0) {
						int add = 0;
						int length = 0;
						for (int j = i + 1; j < lineDatas.size(); j++) {
							length += (lineDatas.get(j).length + 1);
							add++;
							if (length > pl)
								break;
						}
						i += add;
					}
					nextIndex += (pl + 1);
					if (Arrays.equals(pt, PvParam.TYPE_DOUBLE)) {
						response.addPv(new PvParam(pvName, Double.valueOf(new String(value))));
					} else if (Arrays.equals(pt, PvParam.TYPE_INT)) {
						response.addPv(new PvParam(pvName, Integer.valueOf(new String(value))));
					} else if (Arrays.equals(pt, PvParam.TYPE_FLOAT)) {
						response.addPv(new PvParam(pvName, Float.valueOf(new String(value))));
					} else if (Arrays.equals(pt, PvParam.TYPE_BIGINT)) {
						response.addPv(new PvParam(pvName, Long.valueOf(new String(value))));
					} else if (Arrays.equals(pt, PvParam.TYPE_STREAM)) {
						response.addPv(new PvParam(pvName, value));
					} else if (Arrays.equals(pt, PvParam.TYPE_STRING)) {
						String utf8Value = "";
						try {
							utf8Value = new String(value, "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}
						response.addPv(new PvParam(pvName, utf8Value));
					} else if (Arrays.equals(pt, PvParam.TYPE_BOOLEAN)) {
						response.addPv(new PvParam(pvName, Boolean.valueOf(new String(value))));
					}
				} else if (ByteUtils.startWith(lineData, SOTPConstants.AT)) {
					// Attachment header with name, type, index and length segments; the body is
					// taken and skipped exactly as for PV lines.
					List<byte[]> atlines = ByteUtils.split(lineData, SOTPConstants.SEMI_COLON);
					String atName = null;
					int at = 0;
					int ai = 0;
					int al = 0;
					for (int j = 0; j < atlines.size(); j++) {
						byte[] atdata = atlines.get(j);
						if (ByteUtils.startWith(atdata, SOTPConstants.AT)) {
							atName = new String(Arrays.copyOfRange(atdata, SOTPConstants.AT.length + 2, atdata.length));
						} else if (ByteUtils.startWith(atdata, AtFile.AT_FORM)) {
							at = Integer.valueOf(new String(Arrays.copyOfRange(atdata, AtFile.AT_FORM.length, atdata.length)));
						} else if (ByteUtils.startWith(atdata, AtFile.AI_FORM)) {
							ai = Integer.valueOf(new String(Arrays.copyOfRange(atdata, AtFile.AI_FORM.length, atdata.length)));
						} else if (ByteUtils.startWith(atdata, AtFile.AL_FORM)) {
							al = Integer.valueOf(new String(Arrays.copyOfRange(atdata, AtFile.AL_FORM.length, atdata.length)));
						}
					}
					checkLength(al, data);
					byte[] value = ArrayUtils.subarray(data, nextIndex, nextIndex + al);
					if (al > 0) {
						int add = 0;
						int length = 0;
						for (int j = i + 1; j < lineDatas.size(); j++) {
							length += (lineDatas.get(j).length + 1);
							add++;
							if (length > al)
								break;
						}
						i += add;
					}
					nextIndex += (al + 1);
					response.setFile(new AtFile(atName, at, al, ai, value));
				} else if (ByteUtils.startWith(lineData, SOTPConstants.UA)) {
					// The first segment after the UA name is the account; later segments are
					// matched by the PWD and ENC prefixes.
					List<byte[]> lines = ByteUtils.split(lineData, SOTPConstants.SEMI_COLON);
					Ua ua = new Ua();
					ua.setAccount(new String(Arrays.copyOfRange(lines.get(0), SOTPConstants.UA.length + 2, lines.get(0).length)));
					for (int j = 1; j < lines.size(); j++) {
						if (ByteUtils.startWith(lines.get(j), SOTPConstants.PWD)) {
							ua.setPasswd(new String(Arrays.copyOfRange(lines.get(j), SOTPConstants.PWD.length, lines.get(j).length)));
						} else if (ByteUtils.startWith(lines.get(j), SOTPConstants.ENC)) {
							ua.setEncode(new String(Arrays.copyOfRange(lines.get(j), SOTPConstants.ENC.length, lines.get(j).length)));
						}
					}
					response.setUa(ua);
				} else {
					// Any other line is a name and value pair on the colon; lines that do not
					// split into exactly two pieces are ignored.
					List<byte[]> paramList = ByteUtils.split(lineData, SOTPConstants.COLON);
					if (paramList != null && paramList.size() == 2) {
						response.putParam(paramList.get(0), new String(paramList.get(1)));
					}
				}
			}
			data = null;
			return response;
		}

		@Override
		public void run() {
			// Any received datagram counts as proof the network is back.
			if (!networkFlag) {
				networkFlag = true;
				callback.network();
			}
			try {
				// A malformed datagram is logged and dropped without an ACK.
				response = getResponse(data);
			} catch (RuntimeException e) {
				Log4jLog.e(LONG_TAG, "解析数据出错：" + e.getMessage());
				return;
			}
			// The ACK goes out before the duplicate check, so a repeated message is acknowledged
			// again as well.
			sendAck();
			if (repeatDataManager.checkRepeat(response)) {
				return;
			}
			// Clears the pending retransmit for an acknowledged sequence before dispatching.
			rewireDataManager.acceptACK(response);
			receiveData(response);
		}

		/**
		 * Writes directly on the channel from the worker thread, bypassing the send queue and its
		 * session and encryption handling.
		 */
		private void sendAck() {
			if (response.getNack() == 1) {
				SendData ackData = new SendData();
				ackData.setHeadType(SOTPConstants.ACK);
				ackData.setSeq(response.getSeq());
				try {
					channel.write(ByteBuffer.wrap(ackData.toBytes()));
				} catch (UnsupportedEncodingException e) {
					Log4jLog.e(LONG_TAG, "sendAck发送响应包UnsupportedEncodingException：" + e.getMessage());
				} catch (IOException e) {
					Log4jLog.e(LONG_TAG, "sendAck发送响应包IOException：" + e.getMessage());
				}
			}
		}
	}

	private class OverTimeRunnable implements Runnable {

		private final int OVER_TIMES = 15;

		@Override
		public void run() {
			// Keys are collected first and removed after the scan, so the map is never changed
			// while its key set is being walked.
			Vector<String> overList = new Vector<String>();
			while (isOpen) {
				synchronized (sendDatasOverTime) {
					if (!sendDatasOverTime.isEmpty()) {
						overList.clear();
						for (String key : sendDatasOverTime.keySet()) {
							SendData data = sendDatasOverTime.get(key);
							// Checked every 5 s against 15 s, so a call sent at t=0 is reported
							// between t=15 and t=20 s, once, then forgotten.
							if (data != null && System.currentTimeMillis() - data.getSendTime() >= OVER_TIMES * 1000) {
								callback.overTime(data);
								overList.add(key);
							}
						}
						for (String key : overList) {
							sendDatasOverTime.remove(key);
						}
					}
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 需要确认且未收到响应的报文，会开启该线程重新发送
	private class RewireRunnable implements Runnable {
		private SendData data;

		public RewireRunnable(SendData data) {
			this.data = data;
		}

		@Override
		public void run() {
			// 未超过时间，且未收到响应包
			while (System.currentTimeMillis() - data.getSendTime() < 3000) {
				// 客户端是否关闭，如果关闭终止
				if (!isOpen) {
					return;
				}
				// 是否收到响应包，如果收到，终止线程
				if (!rewireDataManager.getList().containsKey(data.getSeq())) {
					return;
				}
				sleep(1000);
			}
			for (int i = 1; i <= 4; i++) {
				// 服务器响应包未返回
				if (rewireDataManager.getList().containsKey(data.getSeq())) {
					// 重传报文
					data.setReSendTimes(data.getReSendTimes() + 1);
					send(data);
					// 延迟3秒
					sleep(3000);
				}
				// 重试4次，报文未收到，从重传机制的队列中清除这个报文
				if (data.getReSendTimes() >= 4) {
					rewireDataManager.getList().remove(data.getSeq());
				}
			}
		}
	}

}

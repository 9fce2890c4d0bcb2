/*
 * Builds one outgoing packet whose text is a "TYPE 1.0" head line, then Seq, NAck and each param
 * in insertion order. toBytes sends all of it as plain UTF-8. toEncryptBytes keeps the head line
 * readable and puts the rest, AES-encrypted, into an Sd block with its byte length. Each instance
 * takes its Seq from Seq.get when it is built; sendTime and reSendTimes are only stored here for
 * callers to set.
 */
package net.galvelix.sotp.entity;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.utils.AESEncrypt;
import net.galvelix.utils.ByteUtils;

/**
 * 待发送报文
 */
public class SendData {
	private String headType;
	private Map<String, String> params = new LinkedHashMap<String, String>();
	/**
	 * Seq.get wraps to 0 after 65536, so numbers come back after 65537 packets.
	 */
	private int seq = Seq.get();
	// 1：需要对方回ACK
	private int nack = 0;
	private long sendTime;
	private int reSendTimes = 0;

	public String getHeadType() {
		return headType;
	}

	public void setHeadType(String headType) {
		this.headType = headType;
	}

	public void putParam(String key, String value) {
		params.put(key, value);
	}

	public Map<String, String> getParams() {
		return params;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getNack() {
		return nack;
	}

	public void setNack(int nack) {
		this.nack = nack;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public int getReSendTimes() {
		return reSendTimes;
	}

	public void setReSendTimes(int reSendTimes) {
		this.reSendTimes = reSendTimes;
	}

	public byte[] toBytes() throws UnsupportedEncodingException {
		// Example: OPEN, Seq 5 and no params give "OPEN 1.0\nSeq: 5\nNAck: 0\n".
		return (headType + " 1.0\n" + lines()).getBytes("UTF-8");
	}

	/**
	 * 首行明文，其余行AES加密后放入Sd
	 */
	public byte[] toEncryptBytes(String pwd) throws UnsupportedEncodingException {
		byte[] sd = AESEncrypt.encrypt(lines().getBytes("UTF-8"), pwd);
		// The count is the ciphertext's byte length, which the parser checks; a count larger than
		// the bytes present throws IllegalArgumentException.
		byte[] head = (headType + " 1.0\nSd: " + sd.length + "\n").getBytes("UTF-8");
		// The newline after the ciphertext ends the Sd block, the same layout that StubServer's
		// sdLines writes.
		return ByteUtils.addBytes(ByteUtils.addBytes(head, sd), SOTPConstants.ENTER);
	}

	private String lines() {
		StringBuilder sb = new StringBuilder("Seq: " + seq + "\nNAck: " + nack + "\n");
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Values are written as they are, so a value must not contain a newline, or the
			// receiver reads the rest as a new line.
			sb.append(param.getKey()).append(": ").append(param.getValue()).append("\n");
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		// A short form for logs; Example prints it for overTime and sendErrorNetwork.
		return headType + " Seq:" + seq + " " + params;
	}
}

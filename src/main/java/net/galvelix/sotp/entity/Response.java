/*
 * Mutable record of one parsed packet: the parser fills it through the setters, and callbacks read
 * it. The head line gives type, version and code, and the Seq, NAck and Sd lines set their own
 * fields. Pv lines pile up in order, and At and Ua fill single fields. Any other "Name: value"
 * line goes into params.
 */
package net.galvelix.sotp.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 解析后的接收报文
 */
public class Response {
	private String headType;
	private String headVersion;
	// 首行无状态码时为0
	private int code;
	/**
	 * A value of 1 means the sender wants an ACK carrying this Seq.
	 */
	private int nack;
	private int seq;
	/**
	 * Raw bytes of the Sd block, for example the ciphertext in an encrypted reply.
	 */
	private byte[] sd;
	/**
	 * Being a HashMap, it keeps no line order, and a repeated name keeps only the last value.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	private List<PvParam> pvs = new ArrayList<PvParam>();
	private AtFile file;
	private Ua ua;
	/**
	 * RepeatDataManager ages entries from this time; the test backdates it to push a Seq out of
	 * the repeat window.
	 */
	private long receiveTime;

	public String getHeadType() {
		return headType;
	}

	public void setHeadType(String headType) {
		this.headType = headType;
	}

	public String getHeadVersion() {
		return headVersion;
	}

	public void setHeadVersion(String headVersion) {
		this.headVersion = headVersion;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getNack() {
		return nack;
	}

	public void setNack(int nack) {
		this.nack = nack;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public byte[] getSd() {
		return sd;
	}

	public void setSd(byte[] sd) {
		this.sd = sd;
	}

	/**
	 * Decoding the key as a String lets getParam("Cid") and CallBackUtilsSotp find a value stored
	 * from bytes.
	 */
	public void putParam(byte[] key, String value) {
		params.put(new String(key), value);
	}

	public String getParam(String key) {
		return params.get(key);
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void addPv(PvParam pv) {
		pvs.add(pv);
	}

	public List<PvParam> getPvs() {
		return pvs;
	}

	public AtFile getFile() {
		return file;
	}

	public void setFile(AtFile file) {
		this.file = file;
	}

	public Ua getUa() {
		return ua;
	}

	public void setUa(Ua ua) {
		this.ua = ua;
	}

	public long getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(long receiveTime) {
		this.receiveTime = receiveTime;
	}
}

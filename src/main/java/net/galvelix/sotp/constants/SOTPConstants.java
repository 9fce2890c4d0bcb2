/*
 * Holds the head types, parameter names and byte markers used to build and parse SOTP text
 * packets. The byte arrays come from getBytes() with the default charset, and their ASCII text
 * encodes the same under UTF-8. The arrays are public, so writing into one changes it for every
 * user.
 */
package net.galvelix.sotp.constants;

/**
 * SOTP协议常量
 */
public class SOTPConstants {
	// 报文头类型
	public static final String CALL = "CALL";
	public static final String ACTIVE = "ACTIVE";
	public static final String ACK = "ACK";
	// 参数名
	public static final String SID = "Sid";
	public static final String CID = "Cid";
	public static final String API = "Api";
	// 行标记，后接两个分隔字节": "
	public static final byte[] SEQ = "Seq".getBytes();
	public static final byte[] NACK = "NAck".getBytes();
	public static final byte[] SD = "Sd".getBytes();
	public static final byte[] PV = "Pv".getBytes();
	public static final byte[] AT = "At".getBytes();
	public static final byte[] UA = "Ua".getBytes();
	/**
	 * Unlike the markers above, these two prefix sub-fields inside a Ua line, as in "Ua:
	 * bob;pwd:secret;enc:md5".
	 */
	public static final byte[] PWD = "pwd:".getBytes();
	public static final byte[] ENC = "enc:".getBytes();
	// 分隔符
	public static final byte[] ENTER = "\n".getBytes();
	public static final byte[] SPACE = " ".getBytes();
	public static final byte[] SEMI_COLON = ";".getBytes();
	public static final byte[] COLON = ": ".getBytes();
}

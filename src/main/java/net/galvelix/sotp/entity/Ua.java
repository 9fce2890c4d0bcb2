/*
 * Holds an account, password and encoding from a "Ua:" line. For example, "Ua:
 * bob;pwd:secret;enc:md5" gives bob, secret and md5.
 */
package net.galvelix.sotp.entity;

/**
 * 帐号：Ua: account;pwd:密码;enc:编码
 */
public class Ua {
	private String account;
	private String passwd;
	private String encode;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getEncode() {
		return encode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}
}

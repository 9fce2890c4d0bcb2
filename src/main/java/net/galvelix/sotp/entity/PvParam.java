/*
 * Holds one typed parameter from a "Pv:" line, where pt picks one of the seven TYPE_ names. For
 * example, double gives a Double, int an Integer, float a Float, bigint a Long, stream a byte[],
 * string a String and boolean a Boolean.
 */
package net.galvelix.sotp.entity;

/**
 * Pv参数：Pv: name;pt:类型;pl:长度
 */
public class PvParam {
	public static final byte[] PT_FORM = "pt:".getBytes();
	public static final byte[] PL_FORM = "pl:".getBytes();
	public static final byte[] TYPE_DOUBLE = "double".getBytes();
	public static final byte[] TYPE_INT = "int".getBytes();
	public static final byte[] TYPE_FLOAT = "float".getBytes();
	public static final byte[] TYPE_BIGINT = "bigint".getBytes();
	public static final byte[] TYPE_STREAM = "stream".getBytes();
	public static final byte[] TYPE_STRING = "string".getBytes();
	public static final byte[] TYPE_BOOLEAN = "boolean".getBytes();

	private String name;
	// Double、Integer、Float、Long、byte[]、String或Boolean
	private Object value;

	/**
	 * The name bytes are decoded with the default charset, and the value is stored as given.
	 */
	public PvParam(byte[] name, Object value) {
		this.name = new String(name);
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}

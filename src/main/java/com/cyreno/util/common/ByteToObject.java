/*
 * Converts primitives, booleans and UTF-8 strings to and from byte arrays so that the bytes sort
 * in the same order as the values. Ints and longs use the big-endian HBase Bytes form with the
 * sign bit of the first byte flipped. Floats and doubles set that bit when positive and invert
 * every byte when negative. Each put and toBytes method applies the encoding after Bytes writes,
 * and each toX method copies the bytes and reverses it before Bytes reads, so values must be read
 * back with the matching method here, not with Bytes directly.
 */
package com.cyreno.util.common;

import com.cyreno.util.table.CyrenoTableColumnEnum;

import java.nio.charset.Charset;

import org.apache.hadoop.hbase.util.Bytes;

public class ByteToObject {

	static public final int SIZEOF_INT = Integer.SIZE / Byte.SIZE;
	static public final int SIZEOF_LONG = Long.SIZE / Byte.SIZE;

	static public final int SIZEOF_FLOAT = Float.SIZE / Byte.SIZE;
	static public final int SIZEOF_DOUBLE = Double.SIZE / Byte.SIZE;

	static public final int SIZEOF_BOOLEAN = Byte.SIZE / Byte.SIZE;
	static public final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	/**
	 * The encoded width of a fixed-size kind, as toBytes writes it; unknown kinds give 0.
	 */
	public static int lengthOfColumnEnum(CyrenoTableColumnEnum ColumnEnum) {
		if (ColumnEnum == CyrenoTableColumnEnum.INT) {
			return SIZEOF_INT;
		} else if (ColumnEnum == CyrenoTableColumnEnum.LONG) {
			return SIZEOF_LONG;
		} else if (ColumnEnum == CyrenoTableColumnEnum.FLOAT) {
			return SIZEOF_FLOAT;
		} else if (ColumnEnum == CyrenoTableColumnEnum.DOUBLE) {
			return SIZEOF_DOUBLE;
		} else if (ColumnEnum == CyrenoTableColumnEnum.BOOLEAN) {
			return SIZEOF_BOOLEAN;
		}
		return 0;
	}

	public static void putInt(byte[] byteArray, int offset, int value) {
		Bytes.putInt(byteArray, offset, value);
		// Only the first byte changes: 5 becomes 80 00 00 05 and -1 becomes 7F FF FF FF, so
		// negatives sort below positives in unsigned byte order.
		process_Long(byteArray, offset);
	}

	public static void putLong(byte[] byteArray, int offset, long value) {
		Bytes.putLong(byteArray, offset, value);
		process_Long(byteArray, offset);
	}

	public static void putFloat(byte[] byteArray, int offset, float value) {
		Bytes.putFloat(byteArray, offset, value);
		process_Double_toBytes(byteArray, offset, SIZEOF_FLOAT);
	}

	public static void putDouble(byte[] byteArray, int offset, double value) {
		Bytes.putDouble(byteArray, offset, value);
		process_Double_toBytes(byteArray, offset, SIZEOF_DOUBLE);
	}

	/**
	 * Writes -1 for true and 0 for false; toBoolean reads any non-zero byte as true.
	 */
	public static void putBoolean(byte[] byteArray, int offset, boolean value) {
		byteArray[offset] = (value ? (byte) -1 : (byte) 0);
	}

	public static byte[] toBytes(int value) {
		byte[] result = Bytes.toBytes(value);
		process_Long(result, 0);
		return result;
	}

	public static byte[] toBytes(long value) {
		byte[] result = Bytes.toBytes(value);
		process_Long(result, 0);
		return result;
	}

	public static byte[] toBytes(float value) {
		byte[] result = Bytes.toBytes(value);
		process_Double_toBytes(result, 0, SIZEOF_FLOAT);
		return result;
	}

	public static byte[] toBytes(double value) {
		byte[] result = Bytes.toBytes(value);
		process_Double_toBytes(result, 0, SIZEOF_DOUBLE);
		return result;
	}

	public static byte[] toBytes(String value) {
		return value.getBytes(UTF8_CHARSET);
	}

	public static byte[] toBytes(boolean value) {
		return new byte[] { (value ? (byte) -1 : (byte) 0) };
	}

	public static int toInt(byte[] value) {
		return toInt(value, 0);
	}

	/**
	 * Copies the 4 bytes first because process_Long edits in place and must not change the
	 * caller's array; an offset less than 4 bytes from the end makes arraycopy throw.
	 */
	public static int toInt(byte[] value, int offset) {
		byte[] result = new byte[SIZEOF_INT];
		System.arraycopy(value, offset, result, 0, result.length);
		process_Long(result, 0);
		return Bytes.toInt(result);
	}

	public static long toLong(byte[] value) {
		return toLong(value, 0);
	}

	public static long toLong(byte[] value, int offset) {
		byte[] result = new byte[SIZEOF_LONG];
		System.arraycopy(value, offset, result, 0, result.length);
		process_Long(result, 0);
		return Bytes.toLong(result);
	}

	public static float toFloat(byte[] value) {
		return toFloat(value, 0);
	}

	public static float toFloat(byte[] value, int offset) {
		byte[] result = new byte[SIZEOF_FLOAT];
		System.arraycopy(value, offset, result, 0, result.length);
		// Decodes with process_Double_toDouble, the inverse of the transform applied when writing.
		process_Double_toDouble(result, 0, result.length);
		return Bytes.toFloat(result);
	}

	public static double toDouble(byte[] value) {
		return toDouble(value, 0);
	}

	public static double toDouble(byte[] value, int offset) {
		byte[] result = new byte[SIZEOF_DOUBLE];
		System.arraycopy(value, offset, result, 0, result.length);
		process_Double_toDouble(result, 0, result.length);
		return Bytes.toDouble(result);
	}

	public static String toString(byte[] value) {
		return toString(value, 0, value.length);
	}

	public static String toString(byte[] value, int offset, int len) {
		return new String(value, offset, len, UTF8_CHARSET);
	}

	public static boolean toBoolean(byte[] value) {
		return toBoolean(value, 0);
	}

	public static boolean toBoolean(byte[] value, int offset) {
		return !(value[offset] == (byte) 0);
	}

	/**
	 * Adding or subtracting 0x80 is the same as XOR with 0x80, so the method is its own inverse
	 * and serves both encoding and decoding.
	 */
	static public void process_Long(byte[] result, int offset) {
		int first = 0xFF & result[offset];
		if (first >= 0x80) {
			first -= 0x80;
		} else {
			first += 0x80;
		}

		result[offset] = (byte) first;
	}

	/**
	 * A positive value gets its sign bit set; a negative one has every byte inverted, so larger
	 * magnitudes sort lower. Example: 1.0f is 3F 80 00 00 and becomes BF 80 00 00, while -1.0f is
	 * BF 80 00 00 and becomes 40 7F FF FF, which sorts below it.
	 */
	static public void process_Double_toBytes(byte[] result, int offset, int len) {
		int first = 0xFF & result[offset];
		if (first >= 0x80) {
			for (int i = offset; i < offset + len; i++) {
				int tmp = 0xFF & result[i];
				tmp = 0xFF - tmp;
				result[i] = (byte) tmp;
			}
		} else {
			first += 0x80;
			result[offset] = (byte) first;
		}
	}

	/**
	 * Undoes process_Double_toBytes: a first byte below 0x80 can only come from an inverted
	 * negative, so all bytes are inverted back; otherwise only the sign bit is cleared.
	 */
	static public void process_Double_toDouble(byte[] result, int offset, int len) {
		int first = 0xFF & result[offset];
		if (first < 0x80) {
			for (int i = offset; i < offset + len; i++) {
				int tmp = 0xFF & result[i];
				tmp = 0xFF - tmp;
				result[i] = (byte) tmp;
			}
		} else {
			first -= 0x80;
			result[offset] = (byte) first;
		}
	}
}

/*
 * Holds summed insert and delete counts and an XOR hash; toBytes serializes them as two
 * order-encoded longs followed by the hash bytes.
 */
package com.cyreno.util.common;

public class HashObject {
	public long insert_count = 0;
	public long delete_count = 0;
	public byte[] hash_code = new byte[8];

	public byte[] toBytes() {
		byte[] hash = new byte[16 + hash_code.length];
		ByteToObject.putLong(hash, 0, insert_count);
		ByteToObject.putLong(hash, 8, delete_count);
		System.arraycopy(hash_code, 0, hash, 16, hash_code.length);
		return hash;
	}

}

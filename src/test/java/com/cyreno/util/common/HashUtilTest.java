/*
 * Checks that HashUtil.merge_hash, given two serialized HashObjects, adds their insert and delete
 * counts and combines their hash codes so that one row key merged into both cancels out.
 */
package com.cyreno.util.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashUtilTest {

	@Test
	public void mergeAddsCountsAndCancelsARowKeyMergedTwice() {
		byte[] row = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		HashObject first = new HashObject();
		first.insert_count = 3;
		first.delete_count = 1;
		first.hash_code = HashUtil.merge_hash_code(first.hash_code, row);
		HashObject second = new HashObject();
		second.insert_count = 2;
		second.delete_count = 1;
		second.hash_code = HashUtil.merge_hash_code(second.hash_code, row);
		// One merge of the row into a new HashObject leaves hash_code equal to the row bytes.
		assertArrayEquals(row, first.hash_code);

		HashObject merged = HashUtil.Parse(HashUtil.merge_hash(first.toBytes(), second.toBytes()));
		// Counts add: inserts 3 + 2 = 5 and deletes 1 + 1 = 2.
		assertEquals(5, merged.insert_count);
		assertEquals(2, merged.delete_count);
		assertArrayEquals(new byte[10], merged.hash_code);
	}
}

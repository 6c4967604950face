/*
 * Checks that ByteToObject's int, long, float and double encodings decode back exactly. It also
 * checks that their bytes, compared with Bytes.compareTo, sort in the same order as the numbers,
 * which the row and index keys in the other tests depend on.
 */
package com.cyreno.util.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class ByteToObjectTest {

	@Test
	public void encodedNumbersSortLikeTheirValuesAndDecodeBack() {
		// Each array is in ascending order, with extremes and both signs, so comparing neighbours
		// i-1 and i covers the crossing from negative to positive.
		int[] ints = { Integer.MIN_VALUE, -300, -1, 0, 1, 300, Integer.MAX_VALUE };
		long[] longs = { Long.MIN_VALUE, -70000L, -1L, 0L, 1L, 70000L, Long.MAX_VALUE };
		float[] floats = { -1e9f, -2.5f, -0.25f, 0f, 0.25f, 2.5f, 1e9f };
		double[] doubles = { -1e300, -2.5, -0.25, 0d, 0.25, 2.5, 1e300 };
		for (int i = 0; i < ints.length; i++) {
			assertEquals(ints[i], ByteToObject.toInt(ByteToObject.toBytes(ints[i])));
			assertEquals(longs[i], ByteToObject.toLong(ByteToObject.toBytes(longs[i])));
			// A delta of 0 demands exact float and double equality.
			assertEquals(floats[i], ByteToObject.toFloat(ByteToObject.toBytes(floats[i])), 0f);
			assertEquals(doubles[i], ByteToObject.toDouble(ByteToObject.toBytes(doubles[i])), 0d);
			if (i > 0) {
				assertTrue(Bytes.compareTo(ByteToObject.toBytes(ints[i - 1]), ByteToObject.toBytes(ints[i])) < 0);
				assertTrue(Bytes.compareTo(ByteToObject.toBytes(longs[i - 1]), ByteToObject.toBytes(longs[i])) < 0);
				assertTrue(Bytes.compareTo(ByteToObject.toBytes(floats[i - 1]), ByteToObject.toBytes(floats[i])) < 0);
				assertTrue(Bytes.compareTo(ByteToObject.toBytes(doubles[i - 1]), ByteToObject.toBytes(doubles[i])) < 0);
			}
		}
	}
}

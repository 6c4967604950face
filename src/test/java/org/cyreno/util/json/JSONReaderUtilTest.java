/*
 * Writes JSON values to a file with JSONReaderUtil and reads each back equal, covering escapes,
 * nested arrays, null, empty containers and a top-level array. Writing a plain string must throw.
 */
package org.cyreno.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sagacloud.json.JSONValue;

import java.io.File;

import org.junit.Test;

public class JSONReaderUtilTest {

	@Test
	public void writesAndReadsBackObjectsAndArrays() throws Exception {
		File file = File.createTempFile("json", ".json");
		file.deleteOnExit();
		for (String json : new String[] { "{\"name\":\"x\\\"y\",\"list\":[1,2.5,[\"a\",null],{}],\"object\":{\"k\":true}}",
				"[{\"a\":1},[],\"b\"]" }) {
			Object value = JSONValue.parse(json);
			JSONReaderUtil.Instance().Write(value, file.getPath());
			assertEquals(value, JSONReaderUtil.Instance().Read(file));
		}
		// A bare string is neither object nor array, so Write must throw and fail is never
		// reached.
		try {
			JSONReaderUtil.Instance().Write("text", file.getPath());
			fail();
		} catch (Exception e) {
		}
	}
}

/*
 * Checks read_file_ini on a temporary file. Section headers, lines without an equals sign and
 * empty values are left out. A line is trimmed, then split at its first equals sign.
 */
package org.cyreno.util.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FileUtilTest {

	@Test
	public void readsIniLines() throws Exception {
		File ini = File.createTempFile("read_file_ini", ".ini");
		ini.deleteOnExit();
		FileWriter writer = new FileWriter(ini);
		writer.write("[section]\na=1\nb=x=y\nc=\nnovalue\n  k = v  \n");
		writer.close();
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("a", "1");
		expected.put("b", "x=y");
		// The line "  k = v  " trims to "k = v", so the key keeps its trailing space and the value
		// its leading one.
		expected.put("k ", " v");
		assertEquals(expected, FileUtil.read_file_ini(ini.getPath()));
	}
}

/*
 * Stand-in for com.sagacloud.json.JSONArray, which no package registry serves. It hands on to
 * json-simple's JSONArray (an ArrayList) and adds only writeFormatString, which the project calls.
 */
package com.sagacloud.json;

import java.io.IOException;
import java.io.Writer;

public class JSONArray extends org.json.simple.JSONArray {

	private static final long serialVersionUID = 1L;

	/**
	 * Writes this array as indented JSON text.
	 */
	public void writeFormatString(Writer out) throws IOException {
		JSONValue.writeFormat(this, out, "");
	}
}

/*
 * Stand-in for com.sagacloud.json.JSONObject, which no package registry serves. It hands on to
 * json-simple's JSONObject (a HashMap) and adds only writeFormatString, which the project calls.
 */
package com.sagacloud.json;

import java.io.IOException;
import java.io.Writer;

public class JSONObject extends org.json.simple.JSONObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Writes this object as indented JSON text.
	 */
	public void writeFormatString(Writer out) throws IOException {
		JSONValue.writeFormat(this, out, "");
	}
}

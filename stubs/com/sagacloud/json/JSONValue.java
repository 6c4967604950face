/*
 * Stand-in for com.sagacloud.json.JSONValue, which no package registry serves. Parsing hands on to
 * json-simple's JSONParser; objects and arrays come back as this package's JSONObject and
 * JSONArray, integers as Long and decimals as Double. Like json-simple, bad text gives null.
 */
package com.sagacloud.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;

public class JSONValue {

	private static final ContainerFactory containerFactory = new ContainerFactory() {
		public Map createObjectContainer() {
			return new JSONObject();
		}

		public List creatArrayContainer() {
			return new JSONArray();
		}
	};

	public static Object parse(String text) {
		try {
			return new JSONParser().parse(text, containerFactory);
		} catch (Exception e) {
			return null;
		}
	}

	public static Object parse(Reader in) {
		try {
			return new JSONParser().parse(in, containerFactory);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Indented JSON: one member or element a line, nested values one tab deeper.
	 */
	static void writeFormat(Object value, Writer out, String indent) throws IOException {
		if (value instanceof Map) {
			Iterator<Map.Entry> iter = ((Map) value).entrySet().iterator();
			out.write(iter.hasNext() ? "{\n" : "{");
			while (iter.hasNext()) {
				Map.Entry entry = iter.next();
				out.write(indent + "\t\"" + org.json.simple.JSONValue.escape(String.valueOf(entry.getKey())) + "\": ");
				writeFormat(entry.getValue(), out, indent + "\t");
				out.write(iter.hasNext() ? ",\n" : "\n" + indent);
			}
			out.write("}");
		} else if (value instanceof List) {
			Iterator iter = ((List) value).iterator();
			out.write(iter.hasNext() ? "[\n" : "[");
			while (iter.hasNext()) {
				out.write(indent + "\t");
				writeFormat(iter.next(), out, indent + "\t");
				out.write(iter.hasNext() ? ",\n" : "\n" + indent);
			}
			out.write("]");
		} else {
			out.write(org.json.simple.JSONValue.toJSONString(value));
		}
	}
}

/*
 * Formats numbers with a pattern the caller supplies. Each pattern's DecimalFormat is built on
 * first use and reused from a static map that all three methods share.
 */
package org.cyreno.util.format;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class FormatUtil {
private static Map<String, DecimalFormat> DecimalFormatMap = new HashMap<String, DecimalFormat>();
	
	public static String double2String(String format, Double number){
		// An invalid pattern makes the DecimalFormat constructor throw before anything is stored,
		// so the map holds only patterns that parsed.
		if(!DecimalFormatMap.containsKey(format)) {
			DecimalFormatMap.put(format, new DecimalFormat(format));
		}
		return DecimalFormatMap.get(format).format(number);
	}
	
	public static String int2String(String format, Integer number){
		if(!DecimalFormatMap.containsKey(format)) {
			DecimalFormatMap.put(format, new DecimalFormat(format));
		}
		return DecimalFormatMap.get(format).format(number);
	}
	
	public static String long2String(String format, Long number){
		if(!DecimalFormatMap.containsKey(format)) {
			DecimalFormatMap.put(format, new DecimalFormat(format));
		}
		return DecimalFormatMap.get(format).format(number);
	}
}

package org.cyreno.util.json;

import com.sagacloud.json.JSONArray;
import com.sagacloud.json.JSONObject;

/**
 * JSON比较工具类
 */
public class JSONCompareUtil {
	/**
	 * Created eagerly. The constructor is private, so Instance() is the only way to get one.
	 */
	private static JSONCompareUtil instance = new JSONCompareUtil();
	
	public static JSONCompareUtil Instance() {
		return instance;
	}
	
	private JSONCompareUtil() {
		
	}
	
	/**
	 * True when the array holds an object with the same content.
	 */
	public boolean Contain(JSONArray array, JSONObject object) {
		return array.contains(object);
	}
}

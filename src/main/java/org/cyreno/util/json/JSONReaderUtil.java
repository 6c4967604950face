/*
 * Reads a JSON file into a parsed value and writes JSON objects or arrays back to a file as
 * formatted text, through one shared instance returned by Instance(). Read passes a reader on the
 * file to JSONValue.parse. Write checks the value's runtime type and hands it to WriteObject or
 * WriteArray, which open the target path, write through writeFormatString, then close the writer
 * and then the stream.
 */
package org.cyreno.util.json;

import com.sagacloud.json.JSONArray;
import com.sagacloud.json.JSONObject;
import com.sagacloud.json.JSONValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * JSON读写工具类
 */
public class JSONReaderUtil {
	/**
	 * Created eagerly when the class loads; the private constructor leaves Instance() as the only
	 * way to obtain it.
	 */
	private static JSONReaderUtil instance = new JSONReaderUtil();
	
	public static JSONReaderUtil Instance() {
		return instance;
	}
	
	private JSONReaderUtil() {
		
	}
	
	/**
	 * 读取JSON文件内容，返回JSONArray或者JSONObject
	 * @param file 要读取的文件
	 * @return JSONObject/JSONArray
	 */
	public Object Read(File file) throws Exception{
		Object result = null;
		InputStream is = new FileInputStream(file);
		// With no charset given, this reader and the writers below use the platform default
		// encoding, so files read back as written only under the same default.
		Reader reader = new InputStreamReader(is);
		result = JSONValue.parse(reader);
		reader.close();
		is.close();
		return result;
	}
	
	/**
	 * 将JSONObject或JSONArray写入文件
	 * @param result 数据内容
	 * @param filepath 文件路径
	 * @throws Exception 
	 */
	public void Write(Object result, String filepath) throws Exception {
		if(result instanceof JSONObject) {
			WriteObject((JSONObject)result, filepath);
		}else if(result instanceof JSONArray) {
			WriteArray((JSONArray)result, filepath);
		}else {
			// Any other value, null included, ends in a plain Exception with no message, and
			// nothing is written.
			throw new Exception();
		}
	}
	
	/**
	 * 将JSONObject写入文件
	 * @param result 数据内容
	 * @param filepath 文件路径
	 * @throws Exception 
	 */
	public void WriteObject(JSONObject result, String filepath) throws Exception {
		// FileOutputStream creates the file, or truncates an existing one, before anything is
		// written.
		OutputStream os = new FileOutputStream(filepath);
		Writer writer = new OutputStreamWriter(os);
		result.writeFormatString(writer);
		// Closing the writer first flushes its buffered characters into the stream and closes it,
		// so the following os.close() acts on a stream that is already closed.
		writer.close();
		os.close();
	}
	
	/**
	 * 将JSONArray写入文件
	 * @param result 数据内容
	 * @param filepath 文件路径
	 * @throws Exception 
	 */
	public void WriteArray(JSONArray result, String filepath) throws Exception {
		OutputStream os = new FileOutputStream(filepath);
		Writer writer = new OutputStreamWriter(os);
		result.writeFormatString(writer);
		writer.close();
		os.close();
	}
}

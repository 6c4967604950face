/*
 * Deletes .json files from directory trees and reads text files, either as a list of lines or as
 * key=value pairs. read_file_ini builds on read_file, trimming each line and splitting it at the
 * first '='. delete_folder recurses into subdirectories but removes only files ending in .json, so
 * a directory is deleted only when nothing else is left in it.
 */
package org.cyreno.util.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileUtil {
	
	/*
	 * java DFS删除文件夹
	 */
    public static void delete_folder(String tmpPath){
        File file = new File(tmpPath);
        if(file.exists())//判断是否待删除目录是否存在
        {
            if (file.isDirectory()) {
                File[] items = file.listFiles();
                for (File item : items) {
                    if (item.isDirectory()) {
                    	delete_folder(item.getPath());
                    }else if(item.getName().endsWith(".json")) {
                        item.delete();
                    }
                }
            }
            // Also runs when the path names a plain file, which is then deleted whatever its
            // extension. A directory goes only once the loop above has emptied it; otherwise
            // File.delete returns false and that result is ignored.
            file.delete();
        }
    }
    
    public static void delete_children_file(String tmpPath){
        File file = new File(tmpPath);
        if(file.exists() && file.isDirectory())//判断是否待删除目录是否存在
        {
            File[] items = file.listFiles();
            for (File item : items) {
                // Only direct children are checked; subdirectories and files without the .json
                // suffix are left in place.
                if (!item.isDirectory() &&
                		item.getName().endsWith(".json")) {
                    item.delete();
                }
            }
        }
    }
    
    public static List<String> read_file(String filePath) throws Exception {
    	List<String> result = new ArrayList<String>();
    	
    	BufferedReader reader = new BufferedReader(new FileReader(new File(filePath)));
    	String temp = null;
		while((temp = reader.readLine()) != null) {
			result.add(temp);
		}
		reader.close();
    	
    	return result;
    }
    
    public static Map<String, String> read_file_ini(String filePath) throws Exception {
    	Map<String, String> result = new HashMap<String, String> ();
    	
    	List<String> lineList = read_file(filePath);
    	for(String line : lineList) {
    		String line_trim = line.trim();
    		// Trimmed lines shorter than three characters are skipped, since three is the fewest
    		// that hold a one-character key, '=' and a one-character value; for example, 'a=' has
    		// length 2 and is dropped.
    		if(line_trim.length() >= 3) {
    			int index = line_trim.indexOf('=');
    			// lines without '=' (e.g. section headers) are skipped
    			if(index < 0) {
    				continue;
    			}
    			// The split is at the first '=', so 'url=a=b' gives key 'url' and value 'a=b'.
    			// Spaces around the '=' are kept in key and value, and a later duplicate key
    			// replaces the earlier one.
    			String left = line_trim.substring(0, index);
    			String right = line_trim.substring(index+1);
    			result.put(left, right);
    		}
    		
    	}
    	return result;
    }
}

/*
 * Holds a query's JSON result rows, their count, and a failure reason.
 */
package com.cyreno.database.agent;

import com.sagacloud.json.JSONArray;

public class CyrenoQueryResult {
	public JSONArray content=new JSONArray();
	public long count=0;
	public String reason=null;
}

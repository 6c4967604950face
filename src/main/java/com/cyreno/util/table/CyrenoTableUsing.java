/*
 * Caller count and last release time, which CyrenoTableSchema changes under its own lock.
 */
package com.cyreno.util.table;

import java.util.Date;

public class CyrenoTableUsing {
	public int Count=0;
	public Date EndTime=null;
}

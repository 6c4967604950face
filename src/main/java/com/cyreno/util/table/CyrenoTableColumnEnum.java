/*
 * Lists the six value types a column's Type field may take.
 */
package com.cyreno.util.table;

public enum CyrenoTableColumnEnum {
	STRING,
	INT,
	LONG,
	FLOAT,
	DOUBLE,
	BOOLEAN
}

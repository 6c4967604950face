/*
 * Holds one column's name, value type (STRING unless set) and max_length.
 */
package com.cyreno.util.table;

public class CyrenoTableColumn {
	public String		Name					= null;
	public CyrenoTableColumnEnum	Type					= CyrenoTableColumnEnum.STRING;
	public int			max_length				= 0;

}

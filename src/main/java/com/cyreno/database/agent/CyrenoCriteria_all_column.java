/*
 * Pairs a criteria instance with a key flag, which defaults to true, and an index position.
 */
package com.cyreno.database.agent;

public class CyrenoCriteria_all_column {
	public CyrenoCriteria criteria = new CyrenoCriteria();
	public boolean isKey = true;
	public int index_index;
}

/*
 * Tags a HashObject with a split_month key so queued hashes can be grouped by month.
 */
package com.cyreno.util.common;

public class HashObjectWrapper {
	public HashObject hashObject = new HashObject();
	public String split_month;

	public HashObjectWrapper(){
	}
	public HashObjectWrapper(String split_month){
		this.split_month=split_month;
	}
}

/*
 * Adds elements to a list only when no element already in it is equal, so list1 behaves like an
 * insertion-ordered set. MergeList checks each element of list2 against list1 as it grows, so
 * repeats within list2 are also added only once.
 */
package org.cyreno.util.common;

import java.util.List;

public class ListUtil {

	public static void Merge(List list1, Object obj) {
		boolean exist = false;
		for(Object objInner : list1) {
			if(objInner.equals(obj)) {
				exist = true;
				break;
			}
		}
		if(!exist) {
			list1.add(obj);
		}
	}
	
	public static void MergeList(List list1, List list2){
		for(Object obj2 : list2) {
			boolean exist = false;
			for(Object objInner : list1) {
				if(objInner.equals(obj2)) {
					exist = true;
					break;
				}
			}
			if(!exist) {
				list1.add(obj2);
			}
		}
	}
}

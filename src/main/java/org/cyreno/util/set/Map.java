package org.cyreno.util.set;

import java.util.List;

public interface Map<K, V> {
	/**
	 * 判断Map中是否存在Key
	 * @param key key值
	 */
	boolean containsKey(Object key);
	
	/**
	 * 类似HashMap的get方法，获取对应Key值的Value值
	 * @param key key值
	 * @return Value
	 */
	V get(Object key);
	
	/**
	 * 类似HashMap的put方法，将key/Value加入到Map中
	 * @param key key值
	 * @param value Value值
	 */
	V put(K key, V value);
	
	/**
	 * 类似HashMap的clear方法，清空Map中所有数据
	 */
	void clear();
	
	/**
	 * Returns keys as a List, unlike java.util.Map, which returns a Set.
	 */
	List<K> keySet();
	
	/**
	 * Returns nothing, so the removed value is not reported back.
	 */
	void remove(K key);
	
	int size();
}

/*
 * Holds the table schemas of one namespace keyed by table name, along with a repository version
 * that reads -1 until SetVersion is called. Tables are added, replaced and dropped through the
 * map. Index operations look up the owning schema by name and edit its Indexes list in place.
 */
package com.cyreno.util.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SchemaRepository {
	public String namespace;
	public String node_path;
	private int version = -1;
	
	private Map<String, CyrenoTableSchema> tableSchemaMap;

	public int GetVersion() {
		return version;
	}

	public void SetVersion(int version) {
		this.version = version;
	}

	public SchemaRepository() {
		tableSchemaMap = new HashMap<String, CyrenoTableSchema>();
	}

	public List<String> TableList() {
		List<String> result = new ArrayList<String>();
		Iterator<String> iter = this.tableSchemaMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			result.add(key);
		}
		return result;
	}

	/**
	 * A schema with the same Name replaces the previous entry, and that entry's indexes go with
	 * it.
	 */
	public void AddTable(CyrenoTableSchema schema) {
		if (this.tableSchemaMap.containsKey(schema.Name)) {
			this.tableSchemaMap.remove(schema.Name);
		}
		this.tableSchemaMap.put(schema.Name, schema);
	}

	/**
	 * Returns the removed schema, or null when no table has that name.
	 */
	public CyrenoTableSchema DropTable(String tableName) {
		CyrenoTableSchema result = null;
		if (this.tableSchemaMap.containsKey(tableName)) {
			result = this.tableSchemaMap.remove(tableName);
		}
		return result;
	}

	public CyrenoTableSchema GetTable(String tableName) {
		CyrenoTableSchema result = null;
		if (this.tableSchemaMap.containsKey(tableName)) {
			result = this.tableSchemaMap.get(tableName);
		}
		return result;
	}

	/**
	 * Expects tableName to be registered already; the index is appended without checking for an
	 * existing index of the same name.
	 */
	public void AddIndex(String tableName, CyrenoTableIndex index) {
		CyrenoTableSchema value = this.tableSchemaMap.get(tableName);
		value.Indexes.add(index);
	}

	/**
	 * Removes only the first index whose Name matches; if nothing matches, the list stays
	 * unchanged.
	 */
	public void DropIndex(String tableName, String indexName) {
		CyrenoTableSchema value = this.tableSchemaMap.get(tableName);
		for (int i = 0; i < value.Indexes.size(); i++) {
			CyrenoTableIndex index = value.Indexes.get(i);
			if (index.Name.equals(indexName)) {
				value.Indexes.remove(index);
				break;
			}
		}
	}

	/**
	 * Returns a new list, so adding or removing entries does not change the schema's Indexes,
	 * though the index objects themselves are shared.
	 */
	public List<CyrenoTableIndex> GetIndex(String tableName) {
		List<CyrenoTableIndex> result = new ArrayList<CyrenoTableIndex>();
		CyrenoTableSchema value = this.tableSchemaMap.get(tableName);
		result.addAll(value.Indexes);
		return result;
	}

	/**
	 * An unknown table or index name yields null.
	 */
	public CyrenoTableIndex GetIndex(String tableName, String indexName) {
		CyrenoTableIndex result = null;
		CyrenoTableSchema value = this.tableSchemaMap.get(tableName);
		if (value == null)
			return result;
		for (int i = 0; i < value.Indexes.size(); i++) {
			CyrenoTableIndex index = value.Indexes.get(i);
			if (index.Name.equals(indexName)) {
				result = index;
				break;
			}
		}
		return result;
	}

	/**
	 * Sets the version of one table, which is separate from the repository-wide version field.
	 */
	public void SetTableVersion(String tableName, int version) {
		CyrenoTableSchema value = this.tableSchemaMap.get(tableName);
		value.version = version;
	}
}

/*
 * Holds lower and upper byte bounds, each with an inclusive flag, plus HBase single-column value
 * filters, a match counter, an all flag and key bytes.
 */
package com.cyreno.database.agent;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;

public class CyrenoCriteria {
    // compare criteria
    public byte[] bytes_gt;
    public boolean bytes_gt_include = false;

    public byte[] bytes_lt;
    public boolean bytes_lt_include = false;

    public int matched = 0;

    // other criteria -- hbase column/value filter
    public List<SingleColumnValueFilter> filterList = new ArrayList<SingleColumnValueFilter>();

    public boolean IsAll = false;

    public byte[] KeyBytes;
}

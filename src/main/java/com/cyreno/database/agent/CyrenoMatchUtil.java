/*
 * Turns a JSON query criteria object into HBase row-key byte bounds by prefix-matching its fields
 * against an ordered list of key or index column names. Leading fields with plain values become an
 * equality prefix (null is encoded as a single 0 byte), and a JSONObject of $lt/$lte/$gt/$gte
 * operators on the last matched column turns into a range. CriteriaMatch returns null unless the
 * criteria fields are exactly the leading columns. CriteriaMatch_all_column stops at the first
 * column missing from the criteria and turns every other criteria field into a
 * SingleColumnValueFilter on family "f". CriteriaMatch_all_column_best runs it on the primary key
 * and on each index and keeps the result with the most matched columns.
 */
package com.cyreno.database.agent;

import com.sagacloud.json.JSONObject;
import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.table.HTableUtil;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableColumnEnum;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class CyrenoMatchUtil {

	/**判断前缀是否匹配，如果匹配，返回前缀匹配数量及range，否则返回null
	 * 
	 * @param ColumnMap
	 * @param ColumnNames
	 * @param Criteria
	 * @param isKey
	 * @return
	 */
	public static CyrenoCriteria CriteriaMatch(Map<String,CyrenoTableColumn> ColumnMap, String [] ColumnNames,JSONObject Criteria,boolean isKey)
	{
		CyrenoCriteria result=null;		
		// More criteria fields than columns means some field cannot sit in the prefix, so the
		// criteria cannot be served by this column list.
		if(Criteria.size()>ColumnNames.length)
		{
			return result;
		}
		boolean match=true;
		boolean lastJSONObject=false;
		JSONObject lastObject=null;
		CyrenoTableColumn last_column=null;
		// One slot per criteria field. The slot of a final operator object stays null because its
		// bytes are built later, once per operator.
		byte[][] bytess=new byte[Criteria.size()][];
		for(int i=0;i<ColumnNames.length;i++)
		{
			String keyItem=ColumnNames[i];
			CyrenoTableColumn column=ColumnMap.get(keyItem);
			
			// Only the first Criteria.size() columns are checked, and each of them must be
			// present. Because the criteria has no more fields than that, matching means its keys
			// are exactly those leading columns.
			if(i>=Criteria.size())
			{
				//匹配完成啦
				break;
			}
			
			//如果Bson中没有，直接返回没有匹配
			if(Criteria.containsKey(keyItem)==false)
			{
				match=false;
				break;
			}
			
			//判断数据类型
			Object columnObject=Criteria.get(keyItem);
			//如果是null，匹配成功
			if(columnObject==null)
			{
				// A null value still matches and is encoded as the single byte 0.
				bytess[i]=new byte[1];
				bytess[i][0]=0;
			}else
			{
				// Only the final matched position may carry an operator object; it is remembered
				// so it can become a range instead of an equality prefix.
				if(i==Criteria.size()-1)
				{
					//该字段是最后一个字段
					if(columnObject instanceof JSONObject)
					{
						lastJSONObject=true;
						lastObject=(JSONObject) columnObject;
						last_column=column;							
					}else
					{
						// A null from GenerateKeyBytes means the value cannot be key-encoded, so
						// the whole match fails.
						bytess[i]=HTableUtil.GenerateKeyBytes(column, columnObject);
						if(bytess[i]==null)
						{
							//该字段值无法转换为bytes，匹配失败返回
							match=false;
							break;
						}
					}
				}else
				{
					//不是最后一个字段，必须能生成基本的keybytes，否则无法匹配
					if(columnObject instanceof JSONObject)
					{
						// An operator object before the last position would break the equality
						// prefix that the later columns depend on.
						match=false;
						break;
					}else
					{
						bytess[i]=HTableUtil.GenerateKeyBytes(column, columnObject);
						if(bytess[i]==null)
						{
							//该字段值无法转换为bytes，匹配失败返回
							match=false;
							break;
						}
					}
				}
			}
		}
		
		if(match)
		{
			//该配置完全匹配，可以使用
			if(lastJSONObject)
			{
				//最后一个字段可以生成range
				int bytes_count=0;
				// Length of the equality prefix, leaving out the last slot, which holds the range
				// column.
				for(int i=0;i<Criteria.size()-1;i++)
				{
					bytes_count=bytes_count+bytess[i].length;
				}
				
				// Only one or two operators produce a result. With zero or more than two, result
				// stays null even though match is true.
				if(lastObject.size()>=1&&lastObject.size()<=2)
				{
					// The default bounds are the prefix plus 0, inclusive, up to the prefix plus
					// 2, exclusive. For example, prefix {0x41} gives [{0x41,0x00}, {0x41,0x02}),
					// which covers keys whose byte after the prefix is 0 or 1.
					byte[] bytes_gte=new byte[bytes_count+1];
					byte[] bytes_lt=new byte[bytes_count+1];
					int bytes_index=0;
					for(int i=0;i<Criteria.size()-1;i++)
					{
						System.arraycopy(bytess[i], 0, bytes_gte, bytes_index, bytess[i].length);
						System.arraycopy(bytess[i], 0, bytes_lt, bytes_index, bytess[i].length);
						bytes_index=bytes_index+bytess[i].length;
					}									
					bytes_gte[bytes_gte.length-1]=0;
					bytes_lt[bytes_lt.length-1]=2;
					result=new CyrenoCriteria();
					result.matched=Criteria.size();
					result.bytes_gt=bytes_gte;
					result.bytes_gt_include=true;
					result.bytes_lt=bytes_lt;
					result.bytes_lt_include=false;
					// A full primary-key match uses the operator value's bytes directly as the
					// bound, with no trailing byte, and the inclusive flag follows the operator.
					if(isKey&&Criteria.size()==ColumnNames.length)
					{
						//判断是不是keySame
						Iterator<String> keyIter=lastObject.keySet().iterator();		
						while (keyIter.hasNext()){
							String fuhao=keyIter.next();
							Object columnObject=lastObject.get(fuhao);
							byte[] bytes_object=HTableUtil.GenerateKeyBytes(last_column, columnObject);
							byte[] bytes_inner=new byte[bytes_count+bytes_object.length];
							int bytes_index1=0;
							for(int i=0;i<Criteria.size()-1;i++)
							{
								System.arraycopy(bytess[i], 0, bytes_inner, bytes_index1, bytess[i].length);
								bytes_index1=bytes_index1+bytess[i].length;
							}
							System.arraycopy(bytes_object, 0, bytes_inner, bytes_index1, bytes_object.length);
							// Operators other than these four are ignored and leave the default
							// bound for that side.
							if(fuhao.equals("$lt"))
							{
								//这个是在keyDistinct中,等一下，可以使用equal了
								result.bytes_lt=bytes_inner;
								result.bytes_lt_include=false;
							}else if(fuhao.equals("$lte"))
							{
								//这个是在keyDistinct中,等一下，可以使用equal了
								result.bytes_lt=bytes_inner;
								result.bytes_lt_include=true;
							}else if(fuhao.equals("$gt"))
							{
								//这个是在keyDistinct中,等一下，可以使用equal了
								result.bytes_gt=bytes_inner;
								result.bytes_gt_include=false;
								
							}else if(fuhao.equals("$gte"))
							{
								//这个是在keyDistinct中,等一下，可以使用equal了
								result.bytes_gt=bytes_inner;
								result.bytes_gt_include=true;
							}
						}
						// Both bounds inclusive and byte-equal, as with {$gte:5,$lte:5}, pin a
						// single row, so the result becomes an exact key lookup.
						if(result.bytes_lt_include&&result.bytes_gt_include)
						{
							if(Bytes.compareTo(result.bytes_lt, result.bytes_gt)==0)
							{
								//这个值相等
								result.IsAll=true;
								result.KeyBytes=result.bytes_lt;
							}			
						}
					}else
					{
						//不是key查询
						//如果是相等的话，在key中找最后的列，范围这么大，筛选一把先吧
						//获取最后的那个列							
						//这几个顺序是有要求的, {'ShareInfo.Portfolio.AverageCostPrice': {u'$lt': 1.1, u'$gte': 0.0}}
						Iterator<String> keyIter=lastObject.keySet().iterator();		
						// Index or partial-key case: a trailing 0 or 2 after the value chooses
						// whether entries whose column equals the value fall inside the bound. $lt
						// ends at value+0, exclusive, which shuts them out. $lte ends at value+2,
						// exclusive, which lets in those followed by byte 0 or 1. $gt starts after
						// value+2, and $gte starts at value+0, inclusive.
						while (keyIter.hasNext()){
							String fuhao=keyIter.next();
							Object columnObject=lastObject.get(fuhao);
							byte[] bytes_object=HTableUtil.GenerateKeyBytes(last_column, columnObject);
							byte[] bytes_inner=new byte[bytes_count+bytes_object.length+1];
							int bytes_index1=0;
							for(int i=0;i<Criteria.size()-1;i++)
							{
								System.arraycopy(bytess[i], 0, bytes_inner, bytes_index1, bytess[i].length);
								bytes_index1=bytes_index1+bytess[i].length;
							}
							System.arraycopy(bytes_object, 0, bytes_inner, bytes_index1, bytes_object.length);
							if(fuhao.equals("$lt"))
							{
								bytes_inner[bytes_inner.length-1]=0;
								result.bytes_lt=bytes_inner;
								result.bytes_lt_include=false;
							}else if(fuhao.equals("$lte"))
							{
								bytes_inner[bytes_inner.length-1]=2;
								result.bytes_lt=bytes_inner;
								result.bytes_lt_include=false;
							}else if(fuhao.equals("$gt"))
							{
								bytes_inner[bytes_inner.length-1]=2;
								result.bytes_gt=bytes_inner;
								result.bytes_gt_include=false;
								
							}else if(fuhao.equals("$gte"))
							{
								bytes_inner[bytes_inner.length-1]=0;
								result.bytes_gt=bytes_inner;
								result.bytes_gt_include=true;
							}
						}
					}
				}
			}else
			{
				// No range column here, so every slot holds bytes and all of them are
				// concatenated.
				int bytes_count=0;
				for(int i=0;i<Criteria.size();i++)
				{
					bytes_count=bytes_count+bytess[i].length;
				}
				// Every key column given by equality means one exact row key. An index always
				// takes the range branch below, even when all its columns match.
				if(isKey&&Criteria.size()==ColumnNames.length)
				{
					byte[] get_key=new byte[bytes_count];
					int bytes_index=0;
					for(int i=0;i<Criteria.size();i++)
					{
						System.arraycopy(bytess[i], 0, get_key, bytes_index, bytess[i].length);
						bytes_index=bytes_index+bytess[i].length;
					}
					result=new CyrenoCriteria();
					result.matched=Criteria.size();
					result.IsAll=true;
					result.KeyBytes=get_key;					
				}else
				{
					// A partial equality prefix becomes the same [prefix+0, prefix+2) range as the
					// default above.
					byte[] bytes_gte=new byte[bytes_count+1];
					byte[] bytes_lt=new byte[bytes_count+1];
					int bytes_index=0;
					for(int i=0;i<Criteria.size();i++)
					{
						System.arraycopy(bytess[i], 0, bytes_gte, bytes_index, bytess[i].length);
						System.arraycopy(bytess[i], 0, bytes_lt, bytes_index, bytess[i].length);
						bytes_index=bytes_index+bytess[i].length;
					}									
					bytes_gte[bytes_gte.length-1]=0;
					bytes_lt[bytes_lt.length-1]=2;
					result=new CyrenoCriteria();
					result.matched=Criteria.size();
					result.bytes_gt=bytes_gte;
					result.bytes_gt_include=true;
					result.bytes_lt=bytes_lt;
					result.bytes_lt_include=false;
				}
			}
		}
		return result;
	}
	
	/**对主键和每个索引做前缀匹配，返回匹配列数最多的结果
	 * 
	 * @param schema
	 * @param Criteria
	 * @return
	 */
	public static CyrenoCriteria_all_column CriteriaMatch_all_column_best(CyrenoTableSchema schema,JSONObject Criteria)
	{
		// The primary key is tried first, so its result is the baseline that indexes must beat.
		CyrenoCriteria_all_column result=CriteriaMatch_all_column(schema.ColumnMap, schema.Key, Criteria);
		result.isKey=true;
		for(int i=0;i<schema.Indexes.size();i++)
		{
			CyrenoTableIndex index_tmp=schema.Indexes.get(i);
			CyrenoCriteria_all_column result_tmp=CriteriaMatch_all_column(schema.ColumnMap, index_tmp.Key, Criteria);
			result_tmp.isKey=false;
			// index_index records the index's position in schema.Indexes so the caller can find
			// which index won.
			result_tmp.index_index=i;
			// Strictly greater, so on a tie the earlier candidate stays, and the primary key wins
			// over an equally matched index.
			if(result_tmp.criteria.matched>result.criteria.matched)
			{
				result=result_tmp;
			}
		}
		return result;
	}
	
	
	/**前缀匹配，返回前缀匹配数量及range，其余列生成filterList
	 * 
	 * @param ColumnMap
	 * @param ColumnNames
	 * @param Criteria
	 * @return
	 */
	public static CyrenoCriteria_all_column CriteriaMatch_all_column(Map<String,CyrenoTableColumn> ColumnMap, String [] ColumnNames,JSONObject Criteria)
	{
		// Unlike CriteriaMatch, a result object is always returned; matched is 0 when the first
		// column is absent.
		CyrenoCriteria_all_column result=new CyrenoCriteria_all_column();		
		boolean lastJSONObject=false;
		JSONObject lastObject=null;
		CyrenoTableColumn last_column=null;
		List<byte[]> bytesList=new ArrayList<byte[]>();
		Map<String,Boolean> matchedColumnMap=new HashMap<String,Boolean>();
		for(int i=0;i<ColumnNames.length;i++)
		{
			String keyItem=ColumnNames[i];
			CyrenoTableColumn column=ColumnMap.get(keyItem);
			
			//如果Criteria中没有，前缀匹配结束
			if(Criteria.containsKey(keyItem)==false)
			{
				// The prefix ends at the first column the criteria does not name. Later columns,
				// even if present, are handled as filters.
				break;
			}else
			{
				// matched also counts a range column that ends the prefix, not just equality
				// columns.
				result.criteria.matched++;
				// Marks the column as covered by the key bounds so that the filter loop below
				// skips it.
				matchedColumnMap.put(keyItem, true);
			}
			
			//判断数据类型
			Object columnObject=Criteria.get(keyItem);
			//如果是null，匹配成功
			if(columnObject==null)
			{
				byte[] bytes=new byte[1];
				bytes[0]=0;
				bytesList.add(bytes);
			}else if(columnObject instanceof JSONObject)
			{
				lastJSONObject=true;
				lastObject=(JSONObject) columnObject;
				last_column=column;
				// A range column closes the prefix; no further columns can be used after it.
				break;
			}else
			{
				byte[] bytes=HTableUtil.GenerateKeyBytes(column, columnObject);
				bytesList.add(bytes);
			}
		}
		
		//新的匹配机制如下：最后一列是范围匹配，其他列都是EQ匹配
		if(lastJSONObject)
		{
			//最后一个字段可以生成range
			int bytes_count=0;
			for(int i=0;i<bytesList.size();i++)
			{
				byte[] bytes=bytesList.get(i);
				bytes_count=bytes_count+bytes.length;
			}
			
			// With zero or more than two operators, no bounds are set here. The column is still
			// counted as matched and is not filtered.
			if(lastObject.size()>=1&&lastObject.size()<=2)
			{
				byte[] bytes_gte=new byte[bytes_count+1];
				byte[] bytes_lt=new byte[bytes_count+1];
				int bytes_index=0;
				for(int i=0;i<bytesList.size();i++)
				{
					byte[] bytes=bytesList.get(i);
					System.arraycopy(bytes, 0, bytes_gte, bytes_index, bytes.length);
					System.arraycopy(bytes, 0, bytes_lt, bytes_index, bytes.length);
					bytes_index=bytes_index+bytes.length;
				}									
				bytes_gte[bytes_gte.length-1]=0;
				bytes_lt[bytes_lt.length-1]=2;
				result.criteria.bytes_gt=bytes_gte;
				result.criteria.bytes_gt_include=true;
				result.criteria.bytes_lt=bytes_lt;
				result.criteria.bytes_lt_include=false;
				// Here the full match is judged only by column count, with no primary-key check,
				// so an index whose columns all match also gets exact bounds with no trailing
				// byte.
				if(result.criteria.matched==ColumnNames.length)
				{
					//判断是不是keySame
					Iterator<String> keyIter=lastObject.keySet().iterator();		
					while (keyIter.hasNext()){
						String fuhao=keyIter.next();
						Object columnObject=lastObject.get(fuhao);
						byte[] bytes_object=HTableUtil.GenerateKeyBytes(last_column, columnObject);
						byte[] bytes_inner=new byte[bytes_count+bytes_object.length];
						int bytes_index1=0;
						for(int i=0;i<bytesList.size();i++)
						{
							byte[] bytes=bytesList.get(i);
							System.arraycopy(bytes, 0, bytes_inner, bytes_index1, bytes.length);
							bytes_index1=bytes_index1+bytes.length;
						}
						System.arraycopy(bytes_object, 0, bytes_inner, bytes_index1, bytes_object.length);
						if(fuhao.equals("$lt"))
						{
							//这个是在keyDistinct中,等一下，可以使用equal了
							result.criteria.bytes_lt=bytes_inner;
							result.criteria.bytes_lt_include=false;
						}else if(fuhao.equals("$lte"))
						{
							//这个是在keyDistinct中,等一下，可以使用equal了
							result.criteria.bytes_lt=bytes_inner;
							result.criteria.bytes_lt_include=true;
						}else if(fuhao.equals("$gt"))
						{
							//这个是在keyDistinct中,等一下，可以使用equal了
							result.criteria.bytes_gt=bytes_inner;
							result.criteria.bytes_gt_include=false;
							
						}else if(fuhao.equals("$gte"))
						{
							//这个是在keyDistinct中,等一下，可以使用equal了
							result.criteria.bytes_gt=bytes_inner;
							result.criteria.bytes_gt_include=true;
						}
					}
					if(result.criteria.bytes_lt_include&&result.criteria.bytes_gt_include)
					{
						if(Bytes.compareTo(result.criteria.bytes_lt, result.criteria.bytes_gt)==0)
						{
							//这个值相等
							result.criteria.IsAll=true;
							result.criteria.KeyBytes=result.criteria.bytes_lt;
						}			
					}
				}else
				{
					//不是key查询
					//如果是相等的话，在key中找最后的列，范围这么大，筛选一把先吧
					//获取最后的那个列							
					//这几个顺序是有要求的, {'ShareInfo.Portfolio.AverageCostPrice': {u'$lt': 1.1, u'$gte': 0.0}}
					Iterator<String> keyIter=lastObject.keySet().iterator();		
					// Same trailing-byte scheme as in CriteriaMatch: 0 or 2 after the value
					// decides whether entries equal to the value fall inside the bound.
					while (keyIter.hasNext()){
						String fuhao=keyIter.next();
						Object columnObject=lastObject.get(fuhao);
						byte[] bytes_object=HTableUtil.GenerateKeyBytes(last_column, columnObject);
						byte[] bytes_inner=new byte[bytes_count+bytes_object.length+1];
						int bytes_index1=0;
						for(int i=0;i<bytesList.size();i++)
						{
							byte[] bytes=bytesList.get(i);
							System.arraycopy(bytes, 0, bytes_inner, bytes_index1, bytes.length);
							bytes_index1=bytes_index1+bytes.length;
						}
						System.arraycopy(bytes_object, 0, bytes_inner, bytes_index1, bytes_object.length);
						if(fuhao.equals("$lt"))
						{
							bytes_inner[bytes_inner.length-1]=0;
							result.criteria.bytes_lt=bytes_inner;
							result.criteria.bytes_lt_include=false;
						}else if(fuhao.equals("$lte"))
						{
							bytes_inner[bytes_inner.length-1]=2;
							result.criteria.bytes_lt=bytes_inner;
							result.criteria.bytes_lt_include=false;
						}else if(fuhao.equals("$gt"))
						{
							bytes_inner[bytes_inner.length-1]=2;
							result.criteria.bytes_gt=bytes_inner;
							result.criteria.bytes_gt_include=false;
							
						}else if(fuhao.equals("$gte"))
						{
							bytes_inner[bytes_inner.length-1]=0;
							result.criteria.bytes_gt=bytes_inner;
							result.criteria.bytes_gt_include=true;
						}
					}
				}
			}
		}else
		{
			// With no criteria column matched, bytesList is empty and bytes_count is 0. The range
			// below is then [{0x00}, {0x02}).
			int bytes_count=0;
			for(int i=0;i<bytesList.size();i++)
			{
				byte[] bytes=bytesList.get(i);
				bytes_count=bytes_count+bytes.length;
			}
			// Every column matched by equality: the concatenated bytes form one exact key.
			if(result.criteria.matched==ColumnNames.length)
			{
				byte[] get_key=new byte[bytes_count];
				int bytes_index=0;
				for(int i=0;i<bytesList.size();i++)
				{
					byte[] bytes=bytesList.get(i);
					System.arraycopy(bytes, 0, get_key, bytes_index, bytes.length);
					bytes_index=bytes_index+bytes.length;
				}
				result.criteria.IsAll=true;
				result.criteria.KeyBytes=get_key;					
			}else
			{
				byte[] bytes_gte=new byte[bytes_count+1];
				byte[] bytes_lt=new byte[bytes_count+1];
				int bytes_index=0;
				for(int i=0;i<bytesList.size();i++)
				{
					byte[] bytes=bytesList.get(i);
					System.arraycopy(bytes, 0, bytes_gte, bytes_index, bytes.length);
					System.arraycopy(bytes, 0, bytes_lt, bytes_index, bytes.length);
					bytes_index=bytes_index+bytes.length;
				}									
				bytes_gte[bytes_gte.length-1]=0;
				bytes_lt[bytes_lt.length-1]=2;
				result.criteria.bytes_gt=bytes_gte;
				result.criteria.bytes_gt_include=true;
				result.criteria.bytes_lt=bytes_lt;
				result.criteria.bytes_lt_include=false;
			}
		}
		
		//下面对剩下的列生成filterList，如果有，必须处理
		//左边是字段名，右边是值
		Iterator<String> keyIter=Criteria.keySet().iterator();		
		while (keyIter.hasNext()){
			String key=keyIter.next();
			if(matchedColumnMap.containsKey(key))
			{
				//这一列已经查询过了，不再考虑
				continue;
			}
			Object columnObject=Criteria.get(key);
			CyrenoTableColumn column=ColumnMap.get(key);
			
			// A null value becomes an EQUAL filter against empty bytes. setFilterIfMissing(true)
			// also drops rows where the column is absent.
			if(columnObject==null)
			{
				//不存在这个列，所以此项，应该没有该列
				SingleColumnValueFilter filter=new SingleColumnValueFilter(ByteToObject.toBytes("f"), ByteToObject.toBytes(key), CompareFilter.CompareOp.EQUAL, new byte[]{});
				filter.setFilterIfMissing(true);
				result.criteria.filterList.add(filter);
			}else if(columnObject instanceof JSONObject)
			{
				//这是个map
				JSONObject columnJSON=(JSONObject) columnObject;
				Iterator<String> keyIterInner=columnJSON.keySet().iterator();		
				while (keyIterInner.hasNext()){
					String fuhao=keyIterInner.next();
					// GenerateBytes is used here rather than GenerateKeyBytes, since the filter
					// compares the stored cell value and not key bytes.
					byte[] bytes_object=HTableUtil.GenerateBytes(column, columnJSON.get(fuhao));
					// An empty string value is swapped for the single byte 0 before comparing.
					if(column.Type==CyrenoTableColumnEnum.STRING&&bytes_object!=null&&bytes_object.length==0)
					{
						byte[] column_bytesInner=new byte[1];
						column_bytesInner[0]=0;
						bytes_object=column_bytesInner;
					}
					// Each operator adds its own filter, so {$gte:a,$lt:b} yields two filters.
					// Operators other than these four add nothing.
					if(fuhao.equals("$lt"))
					{
						SingleColumnValueFilter filter=new SingleColumnValueFilter(ByteToObject.toBytes("f"), ByteToObject.toBytes(key), CompareFilter.CompareOp.LESS, bytes_object);
						filter.setFilterIfMissing(true);
						result.criteria.filterList.add(filter);
					}else if(fuhao.equals("$lte"))
					{
						SingleColumnValueFilter filter=new SingleColumnValueFilter(ByteToObject.toBytes("f"), ByteToObject.toBytes(key), CompareFilter.CompareOp.LESS_OR_EQUAL, bytes_object);
						filter.setFilterIfMissing(true);
						result.criteria.filterList.add(filter);
					}else if(fuhao.equals("$gt"))
					{
						SingleColumnValueFilter filter=new SingleColumnValueFilter(ByteToObject.toBytes("f"), ByteToObject.toBytes(key), CompareFilter.CompareOp.GREATER, bytes_object);
						filter.setFilterIfMissing(true);
						result.criteria.filterList.add(filter);
						
					}else if(fuhao.equals("$gte"))
					{
						SingleColumnValueFilter filter=new SingleColumnValueFilter(ByteToObject.toBytes("f"), ByteToObject.toBytes(key), CompareFilter.CompareOp.GREATER_OR_EQUAL, bytes_object);
						filter.setFilterIfMissing(true);
						result.criteria.filterList.add(filter);
					}
				}
			}else
			{
				//这是个单纯的值
				byte[] bytes_object=HTableUtil.GenerateBytes(column, columnObject);
				if(column.Type==CyrenoTableColumnEnum.STRING&&bytes_object!=null&&bytes_object.length==0)
				{
					byte[] column_bytesInner=new byte[1];
					column_bytesInner[0]=0;
					bytes_object=column_bytesInner;
				}
				
				// A plain value becomes a single EQUAL filter on that column.
				SingleColumnValueFilter filter=new SingleColumnValueFilter(ByteToObject.toBytes("f"), ByteToObject.toBytes(key), CompareFilter.CompareOp.EQUAL, bytes_object);
				filter.setFilterIfMissing(true);
				result.criteria.filterList.add(filter);
			}
		}
		return result;
	}

}

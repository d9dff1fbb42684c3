/*
 * Static helpers for batch BOM queries: one counts the rows of a DataSet as a string, one reads
 * the consumer queue parameter, and two strip display fields. deleteField builds the name set that
 * deleteDatasetField then removes, skipping names the DataSet lacks.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * @Description 	  物料清单_批量查询工具类
 */
public class BatchQueryUtils {
	 public static final long BATCHCOMPUTE_TIMELONG = 3600000L;

	private static final Log log = LogFactory.getLog(BatchQueryUtils.class);
	//返回记录条数
	public static String getDataSetRowCount(DataSet dataSet) {
		try{
			RowMeta rowMeta = dataSet.getRowMeta();
			String countField = "";
			// Counts on "id" when that field exists, otherwise on the alias of the first field.
			if(rowMeta.getFieldIndex("id", false) >=0){
				countField = "id";
			}else{
				countField = dataSet.getRowMeta().getFields()[0].getAlias();;
			}
			// Counts on a copy rather than on the passed DataSet itself.
			int size = dataSet.copy().count(countField, false);
			return String.valueOf(size);
		}catch(Exception e){
			// Any failure, such as a DataSet with no fields making index 0 invalid, is logged and
			// reported as "0".
			log.info("BizMetricsCount:" + e.getMessage());
			return "0";
		}
	}

	public static String getBatchConsumerQueue() {
		return PdmParamSetHelper.getStringParamValue("configBomExpand_ConsumerQueue");
	}

	//删除不需要显示的字段
	public static DataSet deleteDatasetField(DataSet ds , Set<String> fieldSet){
		RowMeta rowMeta = ds.getRowMeta();
		Set<String> hasfields = new HashSet<>(fieldSet.size());
		for(String field : fieldSet){
			// Only fields present in the row meta are collected, so removeFields never receives an
			// unknown name.
			if(rowMeta.getFieldIndex(field, false) >=0){
				hasfields.add(field);
			}
		}
		// With no matching fields, the DataSet is returned unchanged.
		if(!hasfields.isEmpty()){
			ds = ds.removeFields(hasfields.toArray(new String[0]));
		}
		return ds;
		
	}
	
	//需要删除的字段
	public static Set<String >deleteField(String reporttype) {
		
		Set<String> res = new HashSet<>(50);
		//固定删除条件
		res.add("entryId");
		res.add("entry_Id");
		res.add("longnumber");
		res.add("proMatId");
		res.add("ispercent");
		res.add("issolid");
		res.add("entryunitqty");
		res.add("convertrate");
		res.add("pcommonused");
		res.add("processentryid");
		res.add("processparent");
		res.add("operationno");
		res.add("operationdesc");
		res.add("processseqtype");
		
		// Constant-first equals treats a null reporttype as not "forward", giving only the
		// fourteen fixed names; "forward" adds six more.
		if("forward".equals(reporttype)) 
		{
			res.add("routeid");
			res.add("promaterdtbid");
			res.add("promaterdtbentryid");
			res.add("Workcenter");
			res.add("Workstation");
			res.add("Workentryqty");
		}
		return res;
	}

	
}

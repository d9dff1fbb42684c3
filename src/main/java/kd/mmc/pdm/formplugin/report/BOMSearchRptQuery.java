/*
 * Builds the data for a report that compares two manufacturing BOM structures side by side, one
 * read from the plain filter fields and one from the same fields with the suffix "1". query reads
 * both filter sets and builds one dataset per side. A side comes from the product configuration
 * list service when a config code is set and no matching BOM exists; otherwise it comes from
 * forward BOM expansion. query then left-joins the sides in both directions and unions the
 * unmatched right rows. Every helper builds field names with the shared suffix field no and reads
 * expandConfigMap and the demand counts, so query must set these before it works on each side.
 * getEntryDataSet expands one level per recursion and runs a DateSetTask per parent row on a
 * thread pool.
 */
package kd.mmc.pdm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMCompareFieldSetBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomUnitConvertBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BomForwardSearchBusinessParam;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.bom.BOMExplosion;
import kd.mmc.pdm.common.bom.BomRptHeadFilterHelper;
import kd.mmc.pdm.common.bom.bean.BOMBean;
import kd.mmc.pdm.common.bom.bean.BOMEntryBean;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.errorcode.PDMErrorCode;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.pdm.common.util.CommonUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;
import kd.mmc.pdm.formplugin.mftbom.report.reporthelper;

public class BOMSearchRptQuery extends AbstractReportListDataPlugin
{
	private static final Log logger=LogFactory.getLog(BOMSearchRptQuery.class);
	
	private static final String ENTITY_NAME = "pdm_mftbom";
	private static final String OP_NUMBER_QUERY = "bom_compare_query";
	
	private static String[] fields= {"entryqtynumerator","entryqtydenominator","entryvaliddate","entryinvaliddate","productMaterialId","entryisreplace","number","id","entryqtynumerator1","entryqtydenominator1","entryvaliddate1","entryinvaliddate1","productMaterialId1","entryisreplace1","number1","id1"};
	private static String[] field1= {"bomlevel","entrymaterialId","entrymaterialattr","entryversion","entryunit","entryqtytype","commonused commonusedleft","commonused1 commonusedright","entrymaterialId1 as isAdapt"};
	private static String[] field2={"bomlevel1 bomlevel","entrymaterialid1 entrymaterialid","entrymaterialattr1 entrymaterialattr","entryversion1 entryversion","entryunit1 entryunit","entryqtytype1 entryqtytype","commonused commonusedleft","commonused1 commonusedright","entrymaterialId as isAdapt"};
	
	/**
	 * Holds, under the key "lastLevel2", a copy of the deepest level getEntryDataSet has expanded
	 * so far; getDataSet reads it when only the last level is requested. It is synchronized
	 * because expansion code and worker tasks run on different threads.
	 */
	private Map<String,DataSet> lastDataSetMap=Collections.synchronizedMap(new Hashtable<String,DataSet>());
	/**
	 * Parent rows that DateSetTask found to have no usable children, which therefore end the
	 * structure. Worker threads add to it at the same time, which is why it is a synchronized
	 * list.
	 */
	private List<Row> lastDataSetList=Collections.synchronizedList(new ArrayList<Row>());
	/**
	 * Quantity-table rows keyed by BOM entry id, filled by getQtyEntry at the start of query and
	 * read by getQtyEntryCommonused from both the main thread and the worker tasks.
	 */
	Map<Long,List<DynamicObject>> qtyEntrymap=Collections.synchronizedMap(new Hashtable<Long,List<DynamicObject>>());
	/**
	 * Field-name suffix: "" while the left side is built and "1" while the right side is built.
	 * getSelectItems, getRowMeta, groupBy, oneLevel, the row readers and DateSetTask all append
	 * it, so it must be switched before each side is queried.
	 */
	private String no="";
	/**
	 * The showtype of the last query, kept so getColumns can drop the output-ratio and id columns
	 * when it is "B".
	 */
	private String showTypeTmp=null;
	/**
	 * Multiplier for the left side's quantities; it starts at 1 and query replaces it only with a
	 * positive filter value. getSelectItems writes it as a literal into the commonused expression.
	 */
	private BigDecimal demandCount=BigDecimal.ONE;
	private BigDecimal demandCount1=BigDecimal.ONE;
	/**
	 * Expansion configuration of the side being built. DateSetTask returns an empty child list
	 * when it is null, so query assigns it before each side's expansion.
	 */
	private Map<String, TreeMap<Integer, Object>> expandConfigMap;
	/**
	 * Depth limit for expansion; query overwrites it with the filter value "levelcount" on every
	 * call.
	 */
	private int levelCount=30;
	/**
	 * Field-set filter value. BOMCompareFieldSetBusiness turns it into the columns to select, join
	 * on, group by and hide.
	 */
	private String fieldset = "";
	/**
	 * Report entry point. It records a metrics sample and loads the quantity tables. It then
	 * builds the left side with no set to "" and the right side with no set to "1". It pads both
	 * sides to the same columns, joins them in both directions and applies the difference filter,
	 * the header filters and the sort, then hands the result to reporthelper. When either side
	 * cannot be built, it returns reporthelper's result for a null dataset.
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable{
		// The start time is taken before any query runs, so the metric covers the whole build; it
		// is reported either on the early empty return or after the final row count.
		IntellExceBizMetricsRecord queryRecord = new IntellExceBizMetricsRecord();
		queryRecord.setEntity(ENTITY_NAME);
		queryRecord.setNumber(OP_NUMBER_QUERY);
		queryRecord.recordStartTime();
		
		// Must run before any expansion, because firstLevelCommonUsed and DateSetTask look up
		// quantity ranges in qtyEntrymap.
		getQtyEntry();
		FilterInfo filterInfo=param.getFilter();
		CommonUtils.getDefautQFilter();
		List<QFilter> qFilters2=CommonUtils.getDefautQFilter();
		
		fieldset  = filterInfo.getString("fieldset");
		
		// Purchase expansion stays on when the filter form does not carry the "purchaseexpand"
		// property at all.
		boolean purExpand=true;
		if(filterInfo.containProp("purchaseexpand")){
			purExpand=filterInfo.getBoolean("purchaseexpand");
		}
		// "A" compares only the first level of each BOM, because levelCount is forced to 1 and
		// only the first dataset is kept. "B" compares the full expansion, grouped by the
		// comparison fields with commonused summed.
		String showtype=(String) filterInfo.getValue("showtype");
		showTypeTmp=showtype;
		Date searchDate=filterInfo.getDate("searchdate");
		Date searchDate1=filterInfo.getDate("searchdate1");
		// A null, zero or negative demand count leaves the current value in place. For example,
		// demandcount 0 keeps 1 on a fresh instance, while demandcount 2.5 makes every first-level
		// quantity 2.5 times its entry ratio.
		BigDecimal demandCountTmp=filterInfo.getBigDecimal("demandcount");
		BigDecimal demandCountTmp1=filterInfo.getBigDecimal("demandcount1");
		if(demandCountTmp!=null&&demandCountTmp.compareTo(BigDecimal.ZERO)>0){
			demandCount=demandCountTmp;
		}
		if(demandCountTmp1!=null&&demandCountTmp1.compareTo(BigDecimal.ZERO)>0){
			demandCount1=demandCountTmp1;
		}
		DynamicObject org1=filterInfo.getDynamicObject("org");
		DynamicObject org2=filterInfo.getDynamicObject("org1");
		DynamicObject material1=filterInfo.getDynamicObject("material");
		DynamicObject material2=filterInfo.getDynamicObject("material1");
		DynamicObject bomversion1 = filterInfo.getDynamicObject("bomversion");
		DynamicObject bomversion2 = filterInfo.getDynamicObject("bomversion1");
		
		DynamicObject configcode1=filterInfo.getDynamicObject("configcode");
		DynamicObject configcode2=filterInfo.getDynamicObject("configcode1");
		
		// Both material filters are read without a null check, so both must be filled before query
		// runs.
		Long productMaterialId1=material1.getLong("id");
		Long productMaterialId2=material2.getLong("id");
		// A replace number of 0 means no particular replacement set; getDataSet and DateSetTask
		// apply replace-number priority only when it is non-zero.
		long replaceId1 = filterInfo.getLong("replacenoid");
		long replaceId2 = filterInfo.getLong("replacenoid1");
		
		DynamicObject wbsObj1 = filterInfo.getDynamicObject("bomwbs");
		Long wbsId1 = PlatformUtils.getDynamicObjectId(wbsObj1);
		DynamicObject wbsObj2 = filterInfo.getDynamicObject("bomwbs1");
		Long wbsId2 = PlatformUtils.getDynamicObjectId(wbsObj2);
		
		DynamicObject expandconfig1=filterInfo.getDynamicObject("expandconfig");
		// -1 is passed when no expansion configuration is chosen, so BOMExpandConfigBusiness looks
		// up the configuration for that id.
		Map<String,TreeMap<Integer,Object>>  bomExpandMap1=BOMExpandConfigBusiness.getBomExpandConfig(expandconfig1==null?-1L:expandconfig1.getLong("id"));
		DynamicObject expandconfig2=filterInfo.getDynamicObject("expandconfig1");
		Map<String,TreeMap<Integer,Object>>  bomExpandMap2=BOMExpandConfigBusiness.getBomExpandConfig(expandconfig2==null?-1L:expandconfig2.getLong("id"));
		levelCount = filterInfo.getInt("levelcount");
		// Jump-level expansion stays on unless the form carries "jumplevelexpand" set to false;
		// with it on, rows past levelCount still expand if they are flagged entryisjumplevel.
		boolean jumplevelExpand=true;
		if(filterInfo.containProp("jumplevelexpand")){
			jumplevelExpand=filterInfo.getBoolean("jumplevelexpand");
		}
		// The purpose comes from the material and its config code. It selects which BOM types the
		// expansion configuration allows and is passed on to the forward search.
		// getExpandVerConfig gives the version rule, where "B" makes getDataSet pick the latest
		// version itself.
		String purpose1=BOMExpandConfigBusiness.getPurPose(material1,configcode1,0L);
		String purpose2=BOMExpandConfigBusiness.getPurPose(material2,configcode2,0L);
		Set<Long> bomTypeSet1=BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap1, purpose1);
	    String verConfig1=BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap1);
		Set<Long> bomTypeSet2=BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap2, purpose2);
	 	String verConfig2=BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap2);
	 	// A missing organisation becomes id 0 for the base-data filter and the forward search;
	 	// oneLevel uses -1 for the same case.
	 	long orgId1=(org1==null)?0L:org1.getLong("id");
	 	long orgId2=(org2==null)?0L:org2.getLong("id");
	 
	 	boolean ispurChaseMaterial1=false;
		boolean ispurChaseMaterial2=false;
		// The purchase check reads the material's manufacturing info and is done only when
		// purchase expansion is switched off.
		if(!purExpand){
			ispurChaseMaterial1=isPurChaseMaterial(productMaterialId1,orgId1);
			ispurChaseMaterial2=isPurChaseMaterial(productMaterialId2,orgId2);
		}
		boolean outputRatio=filterInfo.getBoolean("expandbycoproduct");
		
		// Version id 0 means "no fixed version"; getDataSet then applies the version rule.
		long bomVerId1=(bomversion1==null)?0L:bomversion1.getLong("id");
		long bomVerId2=(bomversion2==null)?0L:bomversion2.getLong("id");
		
		// These conditions hold for every BOM read for the left side: enabled, status "C", visible
		// to the organisation, and with an entry valid on the search date. Child levels use only
		// these, while the global filters below also pin the top BOM's type, material, an empty
		// config code and, if given, the version.
		QFilter[] allDataFilters1=new QFilter[]{new QFilter("enable", "=", "1"),new QFilter("status", "=", "C"),BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, orgId1),new QFilter("entry.entryvaliddate", "<=", searchDate),new QFilter("entry.entryinvaliddate", ">=", searchDate)};
		List<QFilter> globalDataFilterList1 = new ArrayList<>(10);
		Collections.addAll(globalDataFilterList1,allDataFilters1);
		globalDataFilterList1.add(new QFilter("type", "in", bomTypeSet1));
		globalDataFilterList1.add(new QFilter("materialid", "=", material1.getLong("id")));
		globalDataFilterList1.add(new QFilter("configuredcode", "=", 0L));
		if(bomversion1!=null){
			globalDataFilterList1.add(new QFilter("version", "=", bomVerId1));
		}
		QFilter[] globalDataFilters1 = globalDataFilterList1.toArray(new QFilter[]{});

		// Same filters as the left side, built from the right side's organisation and search date.
		QFilter[] allDataFilters2 = new QFilter[]{new QFilter("enable", "=", "1"),new QFilter("status", "=", "C"),BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, orgId2),new QFilter("entry.entryvaliddate", "<=", searchDate1),new QFilter("entry.entryinvaliddate", ">=", searchDate1)};
		List<QFilter> globalDataFilterList2 = new ArrayList<>(10);
		Collections.addAll(globalDataFilterList2,allDataFilters2);
		globalDataFilterList2.add(new QFilter("type", "in", bomTypeSet2));
		globalDataFilterList2.add(new QFilter("materialid", "=", material2.getLong("id")));
		globalDataFilterList2.add(new QFilter("configuredcode", "=", 0L));
		if(bomversion2!=null){
			globalDataFilterList2.add(new QFilter("version","=",bomVerId2));
		}
		QFilter[] globalDataFilters2 = globalDataFilterList2.toArray(new QFilter[]{});
		
		DataSet dataSet = null;
		DataSet dataSet1 = null;
		// Both sides in "B" run a full-depth expansion and are grouped so that each comparison key
		// appears once with its summed quantity.
		if (StringUtils.equals("B",showtype))
		{
			 // no and expandConfigMap must be set before getRowMeta, groupBy or the forward search
			 // run, because they build field names and pick BOM types from these fields.
			 no="";
			 expandConfigMap=bomExpandMap1;
			 // A config code with no plain BOM matching the global filters means the structure can
			 // only come from the product configuration list, so the expansion parameters are sent
			 // to that service as JSON instead.
			 if(configcode1!=null&&!QueryServiceHelper.exists(ENTITY_NAME, globalDataFilters1)){
				List<Long> list=new ArrayList<>();
				list.add(configcode1==null?-1L:configcode1.getLong("id"));
				JSONObject params=new JSONObject();
	  			params.put("searchTime", searchDate);
	  			params.put("isNeedProRoute", false);
	  			params.put("model", "model_pdm");
	  			params.put("configCodeList", list);
	  			params.put("org", orgId1);
	  			params.put("matId", material1==null?0L:material1.getLong("id"));
	  			params.put("bomVer", bomversion1==null?0L:bomversion1.getLong("id"));
	  			params.put("purchaseExpand", purExpand);
	  			params.put("wbs", wbsId1);
	  			params.put("num", demandCount);
	  			params.put("levelCount", levelCount);
	  			params.put("jumplevelExpand", jumplevelExpand);
	  			
	  			JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
	  			// The empty row meta from getRowMeta gives parseToDataSetFromJson the column
	  			// layout of a normal expansion, so both paths produce the same columns.
	  			RowMeta rowMeta=getRowMeta(showtype);
	  			
	  			long configCodeId=configcode1==null?0L:configcode1.getLong("id");
		        BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(no);
		        dataSet=business.parseToDataSetFromJson(rowMeta, retObj,configCodeId,false);
	        	// Grouped and summed like the expansion path, so a config-list side can be joined
	        	// on the same keys.
	        	dataSet =groupBy(dataSet).sum("commonused"+no).finish().orderBy(new String[]{"entrymaterialId"+no});
			}else{
				// Forward expansion of the actual BOM; getDataSet receives the child-level filters
				// and the top-level filters separately.
				BomForwardSearchBusinessParam paramclass=new BomForwardSearchBusinessParam();
				paramclass.setIsLeaf("false");
				paramclass.setDemandCount(demandCount);
				paramclass.setIssuperbom(false);
				paramclass.setBomExpandConfig(expandconfig1);
				paramclass.setPurexpand(purExpand);
				paramclass.setPurpose(purpose1);
				paramclass.setLevelCount(levelCount);
				paramclass.setJumpLevelExpand(jumplevelExpand);
				paramclass.setExpandCoByproduct(outputRatio);
				paramclass.setIsexpandbyroutebom(false);
				paramclass.setTopOrgId(orgId1);
				paramclass.setSearchDate(searchDate);
				paramclass.setConfigcodeid(configcode1==null?-1L:configcode1.getLong("id"));
				paramclass.setMaterialId(material1==null?0L:material1.getLong("id"));
				paramclass.setVersionId(bomversion1==null?0L:bomversion1.getLong("id"));
				paramclass.setWbsId(wbsId1);
				paramclass.setSourceType("A");
				paramclass.setShowtype(showtype);
				paramclass.setTopQuery(true);
				BomForwardSearchBusiness business=new BomForwardSearchBusiness(paramclass);
				dataSet=business.getDataSet(allDataFilters1,globalDataFilters1,showtype,false, searchDate, replaceId1, null,verConfig1,bomVerId1,wbsId1,true,0L);
			}
			// Every row carries the top material id as a constant column, so the joined report can
			// show which product each side belongs to.
			dataSet=dataSet.addField(String.valueOf(productMaterialId1), "productMaterialId");
			
			
			// From here on all suffixed names end in "1"; the config-list parser receives this
			// suffix in its constructor.
			no="1";
			expandConfigMap=bomExpandMap2;
			if(configcode2!=null&&!QueryServiceHelper.exists(ENTITY_NAME,globalDataFilters2)){
				List<Long> list=new ArrayList<>();
				list.add(configcode2==null?-1L:configcode2.getLong("id"));
				JSONObject params=new JSONObject();
	  			params.put("searchTime", searchDate1);
	  			params.put("isNeedProRoute", false);
	  			params.put("model", "model_pdm");
	  			params.put("configCodeList", list);
	  			params.put("org", orgId2);
	  			params.put("matId", material2==null?0L:material2.getLong("id"));
	  			params.put("bomVer", bomversion2==null?0L:bomversion2.getLong("id"));
	  			params.put("purchaseExpand", purExpand);
	  			params.put("num", demandCount1);
	  			params.put("wbs", wbsId2);
	  			params.put("levelCount", levelCount);
	  			params.put("jumplevelExpand", jumplevelExpand);
	  			  			 			
	  			JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
	  			RowMeta rowMeta=getRowMeta(showtype);
	  			long configCodeId=configcode2==null?0L:configcode2.getLong("id");
		        BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(no);
		        dataSet1=business.parseToDataSetFromJson(rowMeta, retObj,configCodeId,false);
	        	dataSet1 =groupBy(dataSet1).sum("commonused"+no).finish().orderBy(new String[]{"entrymaterialId"+no});
			}else{
				BomForwardSearchBusinessParam paramclass=new BomForwardSearchBusinessParam();
				paramclass.setIsLeaf("false");
				paramclass.setDemandCount(demandCount1);
				paramclass.setIssuperbom(false);
				paramclass.setBomExpandConfig(expandconfig2);
				paramclass.setPurexpand(purExpand);
				paramclass.setPurpose(purpose2);
				paramclass.setLevelCount(levelCount);
				paramclass.setJumpLevelExpand(jumplevelExpand);
				paramclass.setExpandCoByproduct(outputRatio);
				paramclass.setIsexpandbyroutebom(false);
				paramclass.setTopOrgId(orgId2);
				paramclass.setSearchDate(searchDate1);
				paramclass.setConfigcodeid(configcode2==null?-1L:configcode2.getLong("id"));
				paramclass.setMaterialId(material2==null?0L:material2.getLong("id"));
				paramclass.setVersionId(bomversion2==null?0L:bomversion2.getLong("id"));
				paramclass.setWbsId(wbsId2);
				paramclass.setShowtype(showtype);
				paramclass.setSourceType("A");
				paramclass.setTopQuery(true);
				BomForwardSearchBusiness business=new BomForwardSearchBusiness(paramclass);
				dataSet1=business.getDataSet(allDataFilters2,globalDataFilters2,showtype,false, searchDate1, replaceId2, null,verConfig2,bomVerId2,wbsId2,true,0L);
				
                // The forward search output is renamed column by column to alias plus "1". For
                // example, "entrymaterialId" becomes "entrymaterialId1", so the join keys and
                // selected fields of the right side do not clash with the left side. The trailing
                // comma is removed after the loop.
                RowMeta rowMeta = dataSet1.getRowMeta();
                StringBuilder selectFields = new StringBuilder(10);
                for (Field field : rowMeta.getFields()) {
                    String alias = field.getAlias();
                    selectFields.append(alias).append(' ').append(alias).append('1').append(',');
                }
                selectFields.deleteCharAt(selectFields.length() - 1);
                dataSet1 = dataSet1.select(selectFields.toString());
				
			}
			// The constant is added after the rename, so it is already named with the suffix.
			dataSet1=dataSet1.addField(String.valueOf(productMaterialId2), "productMaterialId1");
			
			
				
		}
		// One-level comparison: the same two-source choice as "B", but the expansion is limited to
		// one level and the rows are not grouped.
		if(StringUtils.equals("A",showtype)){
			
			no="";
			expandConfigMap=bomExpandMap1;
	 		// oneLevel reads the filter keys with the current suffix, so it has to be called after
	 		// no is set.
	 		List<QFilter> filter1=oneLevel(filterInfo,verConfig1);
			if(ispurChaseMaterial1){
				filter1.add(new QFilter("id","=",0L));
			}
			if(configcode1!=null&&!QueryServiceHelper.exists(ENTITY_NAME, globalDataFilters1)){
				List<Long> list=new ArrayList<>();
				list.add(configcode1==null?-1L:configcode1.getLong("id"));
				JSONObject params=new JSONObject();
	  			params.put("searchTime", searchDate);
	  			params.put("isNeedProRoute", false);
	  			params.put("model", "model_pdm");
	  			params.put("configCodeList", list);
	  			params.put("org", orgId1);
	  			params.put("matId", material1==null?0L:material1.getLong("id"));
	  			params.put("bomVer", bomversion1==null?0L:bomversion1.getLong("id"));
	  			params.put("purchaseExpand", purExpand);
	  			params.put("wbs", wbsId1);
	  			params.put("num", demandCount);
	  			params.put("levelCount", levelCount);
	  			params.put("jumplevelExpand", jumplevelExpand);
	  			
	  			JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
	  			RowMeta rowMeta=getRowMeta(showtype);
	  			long configCodeId=configcode1==null?0L:configcode1.getLong("id");
		        BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(no);
		        dataSet=business.parseToDataSetFromJson(rowMeta, retObj,configCodeId,false);
		        // Only the first level of the parsed configuration list is kept. A null randomId
		        // column is added because the expansion path carries one and both sides must
		        // expose the same fields.
		        dataSet=business.getFirstDataSet();
		        dataSet=dataSet.addNullField("randomId"+no);
			}else{
				BomForwardSearchBusinessParam paramclass=new BomForwardSearchBusinessParam();
				paramclass.setIsLeaf("false");
				paramclass.setDemandCount(demandCount);
				paramclass.setIssuperbom(false);
				paramclass.setBomExpandConfig(expandconfig1);
				paramclass.setPurexpand(purExpand);
				paramclass.setPurpose(purpose1);
				// Limits the forward search to the first level, while levelCount itself stays at
				// the filter value.
				paramclass.setLevelCount(1);
				paramclass.setJumpLevelExpand(jumplevelExpand);
				paramclass.setExpandCoByproduct(outputRatio);
				paramclass.setIsexpandbyroutebom(false);
				paramclass.setTopOrgId(orgId1);
				paramclass.setSearchDate(searchDate);
				paramclass.setConfigcodeid(configcode1==null?-1L:configcode1.getLong("id"));
				paramclass.setMaterialId(material1==null?0L:material1.getLong("id"));
				paramclass.setVersionId(bomversion1==null?0L:bomversion1.getLong("id"));
				paramclass.setWbsId(wbsId1);
				paramclass.setSourceType("A");
				paramclass.setShowtype(showtype);
				paramclass.setTopQuery(true);
				BomForwardSearchBusiness business=new BomForwardSearchBusiness(paramclass);
				dataSet=business.getDataSet(allDataFilters1,globalDataFilters1,"A",false, searchDate, replaceId1, null, verConfig1,bomVerId1,wbsId1,true,0L);
			}
			dataSet=dataSet.addField(String.valueOf(productMaterialId1), "productMaterialId");
			
			no="1";
			expandConfigMap=bomExpandMap2;
			List<QFilter> filter2=oneLevel(filterInfo,verConfig2);
			if(ispurChaseMaterial2){
				filter2.add(new QFilter("id","=",0L));
			}
			if(configcode2!=null&&!QueryServiceHelper.exists(ENTITY_NAME,globalDataFilters2)){
				List<Long> list2=new ArrayList<>();
				list2.add(configcode2==null?-1L:configcode2.getLong("id"));
				JSONObject params=new JSONObject();
	  			params.put("searchTime", searchDate1);
	  			params.put("isNeedProRoute", false);
	  			params.put("model", "model_pdm");
	  			params.put("configCodeList", list2);
	  			params.put("org", orgId2);
	  			params.put("matId", material2==null?0L:material2.getLong("id"));
	  			params.put("bomVer", bomversion2==null?0L:bomversion2.getLong("id"));
	  			params.put("purchaseExpand", purExpand);
	  			params.put("num", demandCount1);
	  			params.put("wbs", wbsId2);
	  			params.put("levelCount", levelCount);
	  			params.put("jumplevelExpand", jumplevelExpand);
	  			  			 			
	  			JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
	  			RowMeta rowMeta=getRowMeta(showtype);
		  			long configCodeId=configcode2==null?0L:configcode2.getLong("id");
			        BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(no);
			        dataSet1=business.parseToDataSetFromJson(rowMeta, retObj,configCodeId,false);
			        dataSet1=business.getFirstDataSet();
			        dataSet1=dataSet1.addNullField("randomId"+no);
			}else{
				BomForwardSearchBusinessParam paramclass=new BomForwardSearchBusinessParam();
				paramclass.setIsLeaf("false");
				paramclass.setDemandCount(demandCount1);
				paramclass.setIssuperbom(false);
				paramclass.setBomExpandConfig(expandconfig2);
				paramclass.setPurexpand(purExpand);
				paramclass.setPurpose(purpose2);
				paramclass.setLevelCount(1);
				paramclass.setJumpLevelExpand(jumplevelExpand);
				paramclass.setExpandCoByproduct(outputRatio);
				paramclass.setIsexpandbyroutebom(false);
				paramclass.setTopOrgId(orgId2);
				paramclass.setSearchDate(searchDate1);
				paramclass.setConfigcodeid(configcode2==null?-1L:configcode2.getLong("id"));
				paramclass.setMaterialId(material2==null?0L:material2.getLong("id"));
				paramclass.setVersionId(bomversion2==null?0L:bomversion2.getLong("id"));
				paramclass.setWbsId(wbsId2);
				paramclass.setShowtype(showtype);
				paramclass.setSourceType("A");
				paramclass.setTopQuery(true);
				BomForwardSearchBusiness business=new BomForwardSearchBusiness(paramclass);
				dataSet1=business.getDataSet(allDataFilters2,globalDataFilters2,"A",false, searchDate1, replaceId2, null,verConfig2,bomVerId2,wbsId2,true,0L);
                // Same rename to alias plus "1" as in the "B" branch, so the right side's columns
                // can be told apart after the join.
                RowMeta rowMeta = dataSet1.getRowMeta();
                StringBuilder selectFields = new StringBuilder(10);
                for (Field field : rowMeta.getFields()) {
                    String alias = field.getAlias();
                    selectFields.append(alias).append(' ').append(alias).append('1').append(',');
                }
                selectFields.deleteCharAt(selectFields.length() - 1);
                dataSet1 = dataSet1.select(selectFields.toString());
			}
			dataSet1=dataSet1.addField(String.valueOf(productMaterialId2), "productMaterialId1");
		}
				
		// Either side stays null when showtype is neither "A" nor "B"; the report is then built
		// from no data.
		if(dataSet==null||dataSet1==null) {
			queryRecord.setIdcount("0");
			IntellExceBizMetricsHelper.bizMetrics(queryRecord.getStartTime(), queryRecord.getLabels());
			return reporthelper.reportFilterServiceExt(null, param, "E");
		}
		
		// add missing fields so both sides can be joined
		String field = dataSet.getRowMeta().toString();
    	// The test is a substring match on the text of the row meta. A field is added only when no
    	// existing text contains that name, and once added it exists on both sides for the select
    	// lists and join keys.
    	if(!field.contains("commonused"))dataSet=dataSet.addNullField("commonused");
    	if(!field.contains("bomlevel"))dataSet=dataSet.addNullField("bomlevel");
    	if(!field.contains("outputpercent"))dataSet=dataSet.addNullField("outputpercent");
    	if(!field.contains("entryisreplace"))dataSet=dataSet.addNullField("entryisreplace");
    
    	// copentrytype defaults to the literal 'material' rather than null, so rows that lack it
    	// on both sides still match in the join on copentrytype.
    	if(!field.contains("copentrytype"))dataSet=dataSet.addField("'material'", "copentrytype");
    	if(!field.contains("varmaterialid"))dataSet=dataSet.addNullField("varmaterialid");
    	if(!field.contains("number"))dataSet=dataSet.addNullField("number");
    	if(!field.contains("id"))dataSet=dataSet.addNullField("id");
    	
    	
    	field = dataSet1.getRowMeta().toString();
    	if(!field.contains("commonused1"))dataSet1=dataSet1.addNullField("commonused1");
    	if(!field.contains("bomlevel1"))dataSet1=dataSet1.addNullField("bomlevel1");
    	if(!field.contains("outputpercent1"))dataSet1=dataSet1.addNullField("outputpercent1");
    	if(!field.contains("varmaterialid1"))dataSet1=dataSet1.addNullField("varmaterialid1");
    	if(!field.contains("entryisreplace1"))dataSet1=dataSet1.addNullField("entryisreplace1");

    	if(!field.contains("copentrytype1"))dataSet1=dataSet1.addField("'material'", "copentrytype1");
    	if(!field.contains("number1"))dataSet1=dataSet1.addNullField("number1");
    	if(!field.contains("id1"))dataSet1=dataSet1.addNullField("id1");
    	
    	
		// First pass: every left row is kept, with its right-side partner when all active key
		// pairs are equal.
		JoinDataSet joinDataSet = dataSet.leftJoin(dataSet1);
	  
		String[] field3=null;
		String[] field4=null;

		// The columns to output come from the field-set configuration for the unsuffixed side and
		// the current showtype.
		List<String> fieldList=BOMCompareFieldSetBusiness.getSelectField("", showtype, fieldset);
		field3 = fieldList.toArray(new String[fieldList.size()]);
		joinDataSet.select(field3);
		List<String> delFieldList = BOMCompareFieldSetBusiness.getDelField(fieldset);
		// Each key pair takes part in the join only when its field is not hidden by the field set,
		// so hiding a field also stops it from deciding a match.
		if(!delFieldList.contains("entrymaterialId"))joinDataSet.on("entrymaterialId","entrymaterialId1");
		if(!delFieldList.contains("entryversion"))joinDataSet.on("entryversion","entryversion1");
		if(!delFieldList.contains("entrymaterialattr"))joinDataSet.on("entrymaterialattr","entrymaterialattr1");
		if(!delFieldList.contains("entryauxproperty"))joinDataSet.on("entryauxproperty","entryauxproperty1");
		if(!delFieldList.contains("entryqtytype"))joinDataSet.on("entryqtytype","entryqtytype1");
		if(!delFieldList.contains("entryunit"))joinDataSet.on("entryunit","entryunit1");
		if(!delFieldList.contains("entryisreplace"))joinDataSet.on("entryisreplace","entryisreplace1");
		if(!delFieldList.contains("copentrytype"))joinDataSet.on("copentrytype","copentrytype1");
		if(!delFieldList.contains("featuretype"))joinDataSet.on("featuretype","featuretype1");
		
		DataSet dataBom1 =  joinDataSet.finish();
		
		
		// Second pass in the opposite direction with the same key list, used only to find right
		// rows that have no left partner.
		joinDataSet = dataSet1.leftJoin(dataSet);
		List<String> fieldList1=BOMCompareFieldSetBusiness.getSelectField("1", showtype, fieldset);
		field4 = fieldList1.toArray(new String[fieldList1.size()]);
		joinDataSet.select(field4);
		if(!delFieldList.contains("entrymaterialId"))joinDataSet.on("entrymaterialid1","entrymaterialid");
		if(!delFieldList.contains("entryversion"))joinDataSet.on("entryversion1","entryversion");
		if(!delFieldList.contains("entrymaterialattr"))joinDataSet.on("entrymaterialattr1","entrymaterialattr");
		if(!delFieldList.contains("entryauxproperty"))joinDataSet.on("entryauxproperty1","entryauxproperty");
		if(!delFieldList.contains("entryqtytype"))joinDataSet.on("entryqtytype1","entryqtytype");
		if(!delFieldList.contains("entryunit"))joinDataSet.on("entryunit1","entryunit");
		if(!delFieldList.contains("entryisreplace"))joinDataSet.on("entryisreplace1","entryisreplace");
		if(!delFieldList.contains("copentrytype"))joinDataSet.on("copentrytype1","copentrytype");
		if(!delFieldList.contains("featuretype"))joinDataSet.on("featuretype1","featuretype");
		
		DataSet dataBom2=joinDataSet.finish();
		// rows of the right side without a match on the left side
		DataSet retSet2 = dataBom2.filter("isAdapt=null");
		// Matched pairs come only from the first pass and right-only rows only from the second, so
		// each comparison row appears once in the union.
		DataSet set2=dataBom1.union(retSet2);
		// Every row starts with isexistdiff set to false.
		set2=set2.addField("false", "isexistdiff");
		Boolean isstandardqty = filterInfo.getBoolean("isstandardqty");
		Boolean isdisplaydiffer = filterInfo.getBoolean("isdisplaydiffer");
		String filter = "";
		// Rows with equal quantities are removed only when both "show differences" and "standard
		// quantity" are ticked; otherwise all rows remain.
		if(isdisplaydiffer && isstandardqty) {
			filter += "commonusedleft != commonusedright ";
		}
		
		if(filter.length()>0) {
			set2 = set2.filter(filter);
		}
		ReportQueryParam queryParam = this.getQueryParam();
		Map<String, String> fieldEntityMap = new HashMap<>(32);
		BomRptHeadFilterHelper.buildDefaultBaseDataMap(fieldEntityMap);
		// Column header filters from the report view are applied after the comparison, on the
		// joined columns.
		set2 = BomRptHeadFilterHelper.setHeadFilter(queryParam, set2, fieldEntityMap);

		String firstField = set2.getRowMeta().getFields()[0].getAlias();
		// The count runs on a copy, because counting consumes a dataset and set2 is still needed
		// for the sort and the return.
		queryRecord.setIdcount(String.valueOf(set2.copy().count(firstField, false)));
		IntellExceBizMetricsHelper.bizMetrics(queryRecord.getStartTime(), queryRecord.getLabels());

		// The sort chosen in the report view is applied last, so it also orders rows added by the
		// union.
		if(queryParam.getSortInfo() != null) {
			set2 = set2.orderBy(new String[] {queryParam.getSortInfo()});
		}

		return reporthelper.reportFilterServiceExt(set2, param, "E");
	}
	
	/**
	 * Builds the first-level query filters for the side selected by no. It reads the suffixed
	 * filter keys, for example "material1" when no is "1", and derives the allowed BOM types from
	 * that side's expansion configuration. A missing organisation becomes -1 and a missing
	 * material or config code becomes 0. The list returned is the one from getDefautQFilter with
	 * the type, validity-date, organisation, material and config conditions added.
	 */
	public List<QFilter> oneLevel(FilterInfo filterInfo,String verConfig){
		
		List<QFilter> qFilters=CommonUtils.getDefautQFilter();
		Date searchDate=filterInfo.getDate("searchdate"+no);
		DynamicObject org=filterInfo.getDynamicObject("org"+no);
		DynamicObject material=filterInfo.getDynamicObject("material"+no);
		DynamicObject configcode=filterInfo.getDynamicObject("configcode"+no);
		DynamicObject expandconfig=filterInfo.getDynamicObject("expandconfig"+no);
		Map<String,TreeMap<Integer,Object>>  bomExpandMap=BOMExpandConfigBusiness.getBomExpandConfig(expandconfig==null?-1L:expandconfig.getLong("id"));
		String purpose=BOMExpandConfigBusiness.getPurPose(material,configcode,0L);
		Set<Long> bomTypeSet=BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, purpose);
		long orgId=org==null?-1L:org.getLong("id");

		QFilter orgFilter=BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, orgId);
		QFilter bomTypeFilter=new QFilter("type", "in", bomTypeSet);
		QFilter materialFilter=new QFilter("materialid", "=", material==null?0L:material.getLong("id"));
		QFilter configFilter=new QFilter("configuredcode", "=", configcode==null?0L:configcode.getLong("id"));
        
        QFilter qFilterValid=new QFilter("entry.entryvaliddate", "<=", searchDate);
        QFilter qFilterinValid=new QFilter("entry.entryinvaliddate", ">=", searchDate);
        
        qFilters.add(bomTypeFilter);
        qFilters.add(qFilterValid);
        qFilters.add(qFilterinValid);
        qFilters.add(orgFilter);
        qFilters.add(materialFilter);
        qFilters.add(configFilter);
        
        return qFilters;
	}
	/**
	 * Turns a material filter into a SQL fragment of ids. If the comparison text contains "null",
	 * the result is the field plus that comparison. Otherwise the filter and its nested filters
	 * are pointed at "number", the entity is queried, and the matching ids are listed, for example
	 * "material in (5,7)" for ids 5 and 7. An empty string is returned when nothing matches. The
	 * passed filter is changed in place.
	 */
	public String getMaterialSql(QFilter qFilter,String entityName,String field) {
		StringBuilder partSql=new StringBuilder();
		if(qFilter.getCP().contains("null")){
			return field+" "+qFilter.getCP();
		}
		qFilter.__setProperty("number");
		List<QFilter.QFilterNest> nests=qFilter.getNests(true);
		if(nests!=null){
			qFilter.clearNests();
			for ( QFilter.QFilterNest qFilterNest:nests){
				QFilter filter=qFilterNest.getFilter();
				filter.__setProperty("number");
				qFilter.addFirstNest(filter,qFilterNest.getOp());
			}
		}
		// Only ids are read; they are collected as strings so they can be put straight into the
		// fragment.
		DynamicObjectCollection dynamicObject = QueryServiceHelper.query(entityName,"id", qFilter.toArray());
		Iterator<DynamicObject> iterator= dynamicObject.iterator();
		List<String> longs=new ArrayList<>();
		while (iterator.hasNext()){
			DynamicObject next = iterator.next();
			longs.add(next.getString("id"));
		}
		if(!longs.isEmpty()){
			partSql.append(field).append(" in (");
			if(longs.size()==1){
				partSql.append(longs.get(0));
			}else {
				for (String longId : longs) {
					partSql.append(longId).append(",");
				}
				partSql.deleteCharAt(partSql.length()-1);
			}
			partSql.append(')');
		}
		
		return partSql.toString();
	}
	
	/**
	 * Queries BOM rows with entries under the given filters, using the suffixed select list,
	 * ordered by entry sequence.
	 */
	public DataSet getLevelData(QFilter[] allDataFilter){
		String selectItems=getSelectItems("1");
		// One random value is shared by all rows of a call. Each row's randomId is that value
		// followed by the BOM version, which firstLevelCommonUsed and DateSetTask later replace
		// with per-row ids.
		String randomId= UUID.randomUUID().toString().replace("-", "");
		
		selectItems=selectItems+",concat('"+randomId+"',version) randomId"+no;
		return QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin",ENTITY_NAME, selectItems, allDataFilter, null).orderBy(new String[]{"entrySeq"+no});
	}
	
	/**
	 * Expands one side. It reads the top BOM rows and narrows them by WBS, type, version,
	 * replacement number and replacement group. It turns feature-type entries into materials and
	 * computes the first-level quantities. It then walks all lower levels on a thread pool. For
	 * "A" it returns the first level and all descendants in longnumber order; for "B" it returns
	 * the rows grouped by the comparison fields. The purExpand and jumpLevelExpand flags and wbsId
	 * are passed down to every level.
	 */
	public DataSet getDataSet (QFilter[] allDataFilter,QFilter[] globalDataFilter,String showType,boolean isshowlast,Date searchDate,long replaceNo,boolean purExpand,String purpose,String verConfig,long bomVerId,boolean jumpLevelExpand,Long wbsId) throws Exception{
		DataSet retDataSet=null;
		// Only the value of this filter is used later: DateSetTask parses it back into the
		// replacement number for every child level.
		QFilter insteadNum = new QFilter("newreplaceno" + no, "=", replaceNo);

		DataSet globalTmpSet = getLevelData(globalDataFilter);
		
		// The list conversion consumes its dataset, so it works on a copy while globalTmpSet keeps
		// the original rows.
		DataSet globalDataSet = globalTmpSet.copy();
		
		List<Map<String, Object>> firstLevelList = MMCUtils.parseToList(globalDataSet);
		boolean isFilterByWbs = false;
		boolean isFilterByReplace = false;
		
		// The priority filters run in a fixed order. A given WBS or replacement number is applied
		// first, then BOM type, then WBS if not yet applied, then version, then replacement number
		// if not yet applied, then replacement group. Changing this order changes which BOM wins
		// when several match.
		if(wbsId != null && !wbsId.equals(0L)) {
			firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(firstLevelList, expandConfigMap, wbsId, no);
			isFilterByWbs = true;
		}
		if(replaceNo != 0) {
			firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(firstLevelList, expandConfigMap, replaceNo, no);
			isFilterByReplace = true;
		}
		firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByType(firstLevelList, expandConfigMap, purpose, no);
		if(!isFilterByWbs) {
			firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(firstLevelList, expandConfigMap, wbsId, no);
		}
		// version filter
		if("B".equals(verConfig)&&bomVerId==0){
			long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(firstLevelList, searchDate, no);
			if (verId != 0 && !BOMVersionFilterBusiness.isVerEnable(verId, searchDate, no)) {
				verId = -1;
			}
			firstLevelList = BOMVersionFilterBusiness.versionFilter(firstLevelList, verId, searchDate, no);
		} else {
			// A chosen version that is not enabled on the search date is replaced by -1 before
			// filtering.
			if(bomVerId != 0) {
				if (!BOMVersionFilterBusiness.isVerEnable(bomVerId, searchDate, no)) {
					bomVerId = -1;
				}
			}
			firstLevelList = BOMVersionFilterBusiness.versionFilter(firstLevelList, bomVerId, searchDate, no);
		}
		if(!isFilterByReplace) {
			firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(firstLevelList, expandConfigMap, replaceNo, no);
		}

		firstLevelList = BOMExpandConfigBusiness.replaceGroupFilter(firstLevelList, searchDate, no);
		
		String repConfig = BOMExpandConfigBusiness.getExpandReplaceConfig(expandConfigMap);
		// Feature-type entries must become concrete materials before quantities are computed,
		// because the conversion rate set there multiplies commonused.
		firstLevelList = featureTypeToMat(firstLevelList);
		
		globalDataSet = firstLevelCommonUsed(firstLevelList, globalDataSet.getRowMeta());
		
		DataSet tmpDataSet = globalDataSet.copy();
		// When no first-level entry survives the filters, the empty first level is returned, and
		// no thread pool or deeper expansion is started.
		if(!tmpDataSet.hasNext()){
			return globalDataSet;
		}
		// Each call gets its own pool, named with a random id, and the finally block below shuts
		// it down.
		ExecutorService exec = ThreadPools.newCachedExecutorService("bomPool_foward_"+UUID.randomUUID());
		
		Algo algo = Algo.create(this.getClass().getName());
		// This builder gathers the rows of every lower level. It uses the first level's row meta,
		// so all levels must have the same columns.
		DataSetBuilder builder = algo.createDataSetBuilder(globalDataSet.getRowMeta());
		
        try
		{
          builder = getEntryDataSet(allDataFilter,builder, globalDataSet,exec,0,searchDate,insteadNum, purExpand, verConfig, repConfig,jumpLevelExpand,wbsId);
		} catch (MoreLevleException e1){
		  throw new KDBizException(e1,PDMErrorCode.BOM_SEARCH_DEAD,e1.getMessage());
		}
		finally
		{
			try {
				exec.shutdown();
				exec.awaitTermination(0, TimeUnit.MINUTES);
			} catch (Exception e) {
				logger.info(e.getMessage());
			}
			
		}
		DataSet searchDataSet = builder.build();
		
		if(StringUtils.equals("A",showType)){
			// In one-level mode the first level and its descendants are merged and sorted so that
			// children follow their parents.
			retDataSet=getShowData(globalDataSet,searchDataSet,searchDate);
			if("B".equals(verConfig)){
				retDataSet = syncParentBomVer(retDataSet);
			}
		}
		else
		{	
			if(StringUtils.equals("B",showType)){
				// Only-last-level mode: the rows recorded as having no children are combined with
				// the deepest level kept in lastDataSetMap. If neither exists, the first level is
				// used, and the rows are then grouped.
				if(isshowlast){
					DataSet lastLevelDataSet= lastDataSetMap.get("lastLevel2");
					
					Algo algo2 = Algo.create(this.getClass().getName());
					DataSetBuilder builder2 = algo2.createDataSetBuilder(globalDataSet.getRowMeta());
					
					DataSet lastLevelSet=null;
					for (int i = 0; i < lastDataSetList.size(); i++) {
						Row row = lastDataSetList.get(i);
						builder2.append(row);
						lastLevelSet= builder2.build();
					}
					
					if(lastLevelDataSet==null){
						lastLevelDataSet=lastLevelSet;
					}else{
						if(lastLevelSet!=null) {
							lastLevelDataSet=lastLevelDataSet.union(lastLevelSet);
						}
					}
					if(lastLevelDataSet==null){
						lastLevelDataSet = globalDataSet.copy();
					}
					retDataSet = groupBy(lastLevelDataSet).sum("commonused"+no).finish();
				} else {
					// Full mode: all levels are merged, child versions are copied up when the
					// version rule is "B", and rows are grouped so that repeated materials add up
					// their quantities.
					DataSet retDataSetTmp = getShowData(globalDataSet, searchDataSet,searchDate);
					if("B".equals(verConfig)){
						retDataSetTmp = syncParentBomVer(retDataSetTmp);
					}
					retDataSet = groupBy(retDataSetTmp).sum("commonused"+no).finish().orderBy(new String[] {"entrymaterialId"+no});
					retDataSetTmp.close();
				}
			}
		}
		return retDataSet;
	}
	
	/**
	 * Computes the common quantity of the first-level BOM entries.
	 */
	public DataSet firstLevelCommonUsed(List<Map<String, Object>> firstLevelList, RowMeta rowMeta) {
		// Each row gets a fresh randomId; the ids of all deeper rows are built from it. Quantities
		// depend on entryqtytype. "C" uses the entry's quantity table at the side's demand count. "B"
		// uses numerator divided by denominator, for example 2/4 gives 0.5, whatever the demand
		// count. Any other type keeps the commonused from the query, for example demand 10 with
		// 3/1 gives 30. The result is then multiplied by the conversion rate.
		List<Map<String, Object>> retList = new ArrayList<>();
		int size = firstLevelList.size();
		for (int i = 0; i < size; i++) {
			String randomId= UUID.randomUUID().toString().replace("-", "");
			Map<String, Object> firstLevelMap = firstLevelList.get(i);
			BigDecimal childEntryQtyNumerator = (BigDecimal) firstLevelMap.get("entryqtynumerator"+no);
			BigDecimal childEntryQtyDenominator = (BigDecimal) firstLevelMap.get("entryqtydenominator"+no);
			BigDecimal convertrate = (BigDecimal) firstLevelMap.get("convertrate"+no);
			
			long childEntryId = (Long) firstLevelMap.get("entry_Id"+no);
			
			String entryqtytype = (String) firstLevelMap.get("entryqtytype"+no);
			firstLevelMap.put("randomId"+no, randomId);
			
			BigDecimal childCommonused = BigDecimal.ZERO;
			if("C".equals(entryqtytype)) {
				Map<String, Object> retQtyMap = getQtyEntryCommonused(childEntryId, "1".equals(no)?demandCount1:demandCount, childEntryQtyNumerator, childEntryQtyDenominator);
				childEntryQtyNumerator = (BigDecimal)retQtyMap.get("entryNumerator");
				childEntryQtyDenominator = (BigDecimal)retQtyMap.get("entryDenominator");
				childCommonused = (BigDecimal)retQtyMap.get("childCommonused");
				// Type "C" keeps the numerator and denominator from the matching quantity range,
				// so the report shows the ratio that was actually used.
				childCommonused = MMCUtils.multiply(childCommonused, convertrate);
				
				firstLevelMap.put("entryqtynumerator"+no, childEntryQtyNumerator);
				firstLevelMap.put("entryqtydenominator"+no, childEntryQtyDenominator);
				firstLevelMap.put("commonused"+no, childCommonused);
				retList.add(firstLevelMap);
			}
			else
			if("B".equals(entryqtytype)) {
				childCommonused = MMCUtils.divide(childEntryQtyNumerator,childEntryQtyDenominator);
				childCommonused = MMCUtils.multiply(childCommonused, convertrate);
				
				firstLevelMap.put("entryqtynumerator"+no, childEntryQtyNumerator);
				firstLevelMap.put("entryqtydenominator"+no, childEntryQtyDenominator);
				firstLevelMap.put("commonused"+no, childCommonused);
				retList.add(firstLevelMap);
			}else {
				BigDecimal commonused = (BigDecimal) firstLevelMap.get("commonused"+no);
				commonused = MMCUtils.multiply(commonused, convertrate);
				
				firstLevelMap.put("commonused"+no, commonused);
				retList.add(firstLevelMap);
			}
		}
		// The updated maps are turned back into a dataset with the first level's original column
		// layout.
		return MMCUtils.parseToDataSet(this,retList, rowMeta);
	}
	
	/**
	 * longnumber for a child is its parent's longnumber followed by "-" and the child entry id.
	 * For example, "100" is followed by "100-205", and ordering ascending as text puts each parent
	 * before its subtree. Both inputs and the intermediate union are closed, so callers must not
	 * read them afterwards.
	 */
	public DataSet getShowData(DataSet globalDataSet,DataSet searchDataSet,Date searchDate){
		DataSet retDataSetTmp =searchDataSet.union(globalDataSet);
		DataSet retDataSet =  retDataSetTmp.orderBy(new String[]{"longnumber"+no+ " asc"});
		searchDataSet.close();
		globalDataSet.close();
		retDataSetTmp.close();
		return retDataSet;
	}
	
	/**
	 * Expands one level below the given parent rows and then calls itself with the new rows until
	 * nothing is left. Every child row is added to builder, which is returned. The level counter
	 * gives depth guards: more than 50 is treated as a loop, and levelCount stops expansion unless
	 * jump-level expansion is on. The parent dataset passed in is closed on every path.
	 */
	public DataSetBuilder getEntryDataSet(QFilter[] allDataFilter, DataSetBuilder builder,DataSet globalDataSet,ExecutorService exec,
			int level,Date searchDate,QFilter insteadNum,boolean purExpand, String verConfig, String repConfig, boolean jumpLevelExpand,Long wbsId


			) throws Exception
	{
		try{
			level++;
			if (level > 50)
				throw new MoreLevleException(ResManager.loadKDString("\u5c42\u7ea7\u8d85\u8fc750\u5c42\uff0c\u5c06\u88ab\u5224\u5b9a\u4e3a\u6b7b\u5faa\u73af\u3002", "BOMSearchRptQuery_0", "mmc-pdm-formplugin", new Object[0]));
			// Without jump-level expansion, reaching levelCount ends the walk; with it, the
			// per-row check below decides.
			if(level>=levelCount&&!jumpLevelExpand){
				return builder;
			}
			RowMeta rowMeta=globalDataSet.getRowMeta();
			List<FutureTask<List<Map<String, Object>>>> taskList = new ArrayList<>(64);
			DataSet tmpGLDataSet = globalDataSet.copy();
			Set<Long> mids=new HashSet<>(1024);
			Set<Long> bomVersionIds=new HashSet<>(64);
			while (tmpGLDataSet.hasNext()) {
				Row tmpRow =tmpGLDataSet.next();
				
				String entryType=tmpRow.getString("entrytype"+no);
				long entryMatId=tmpRow.getLong("entrymaterialId"+no);
				
				// isRepeatBom throws its own business error when the row's entry id appears twice
				// in its longnumber chain, so a cycle stops the report here.
				boolean repeatFlag=isRepeatBom(tmpRow);
				if(repeatFlag)
				{
					throw new MoreLevleException(ResManager.loadKDString("\u5c42\u7ea7\u8d85\u8fc750\u5c42\uff0c\u5c06\u88ab\u5224\u5b9a\u4e3a\u6b7b\u5faa\u73af\u3002", "BOMSearchRptQuery_0", "mmc-pdm-formplugin", new Object[0]));
				}
				
				// Rows past the level limit expand only if they are flagged as jump-level. With
				// purchase expansion off, rows whose attribute is "10040" are not expanded.
				if((jumpLevelExpand&&level>=levelCount&&!tmpRow.getBoolean("entryisjumplevel"+no))||(!purExpand&&"10040".equals(tmpRow.getString("entrymaterialattr"+no)))){
					continue;
				}
				
				// Feature-type rows ("B") with material id 0 are left out. All other rows add
				// their material, and their entry version if non-zero, to the batch query below.
				if(entryMatId>0||!"B".equals(entryType)) {
					mids.add(entryMatId);
					Long entryVersion=tmpRow.getLong("entryversion"+no);
					if(entryVersion!=null&&!entryVersion.equals(0L)){
						bomVersionIds.add(entryVersion);
					}
				}
			}
			tmpGLDataSet.close();
			if(mids.size()<=0){
				return builder;
			}
			QFilter material = new QFilter("materialid","in",mids);
			// A single query reads the BOMs of all parents' materials using only the child-level
			// filters. Version, type and replacement choices are left to DateSetTask, which
			// applies them per parent.
			DataSet levelData = getLevelData(ArrayUtils.add(allDataFilter, material));
			if(!levelData.hasNext()){
				levelData.close();
				return builder;
			}
			
			List<Map<String, Object>> childList=MMCUtils.parseToList(levelData);
			childList = featureTypeToMat(childList);
			// Child BOM rows are grouped by material, config code and aux property, the same key
			// the parent rows build below. The BOM versions found are added to bomVersionIds.
			Map<String,List<Map<String, Object>>>childDataMap=buildMap(childList, bomVersionIds);
			
			tmpGLDataSet = globalDataSet.copy();
			
			// Tasks are collected in batches of this size, and each full batch is waited for
			// before more are submitted; the modulo needs a positive value.
			int threadCount = PdmParamSetHelper.getIntParamValue("bomforwordsearch-thread-count");
			Algo algo = Algo.create(this.getClass().getName());
			DataSetBuilder  childLevelBuild = algo.createDataSetBuilder(rowMeta);
			DataSet childLevelData = childLevelBuild.build();
			
			// The set of versions enabled on the search date is computed once per level, and every
			// task of the level reads it.
			Set<Long> enableVersionIds=BOMVersionFilterBusiness.getIsEnableVersionIdSet(bomVersionIds, searchDate);
			
			try {
				while (tmpGLDataSet.hasNext()) {
					Row tmpRow =tmpGLDataSet.next();
					tmpRow.getString("entrymaterialattr"+no);
					if((!purExpand&&"10040".equals(tmpRow.getString("entrymaterialattr"+no)))||(jumpLevelExpand&&level>=levelCount&&!tmpRow.getBoolean("entryisjumplevel"+no))){
						continue;
					}
					
					long entrymaterialId=tmpRow.getLong("entrymaterialId"+no);
					long entryConfigCode=tmpRow.getLong("entryConfigCode"+no);
					long entryauxproperty=tmpRow.getLong("entryauxproperty"+no);
					// Parents without a matching child BOM are skipped, so they create no task.
					String keyString=buildKeyString(entrymaterialId,entryConfigCode,entryauxproperty);
					
					List<Map<String, Object>> subChildList=childDataMap.get(keyString);
					if(subChildList==null||subChildList.isEmpty()){
						continue;
					}
					// One task per parent row. The task gets this level number and raises it by
					// one for the children it builds.
					FutureTask<List<Map<String, Object>>> ft = new FutureTask<List<Map<String, Object>>>(
							new DateSetTask(subChildList,tmpRow,level,insteadNum,verConfig,repConfig,searchDate,enableVersionIds,wbsId));

					taskList.add(ft);
					exec.submit(ft);
					if (taskList.size() % threadCount == 0)
					{
						// getThreadResult blocks until the batch is done, adds its rows to the
						// all-level builder, and returns them as a dataset that is added to this
						// level's union.
						DataSet childTmpData = getThreadResult(taskList,rowMeta,builder);
						DataSet childLevelDataTmp =childLevelData.union(childTmpData);
						taskList.clear();
						childTmpData.close();
						
						childLevelData.close();
						childLevelData =childLevelDataTmp;
					
					}
					
				}
				
			} catch (Exception e) {
				// On failure the parent dataset is closed and the error is logged and rethrown;
				// the finally block still closes the working copy and the child query.
				globalDataSet.close();
				logger.info("\u67e5\u8be2\u4e0b\u5c42BOM\u51fa\u9519\uff1a"+e.getMessage());
				throw e;
			} finally {
				tmpGLDataSet.close();
				levelData.close();
			}
			// Collects the last, partial batch, which the modulo check in the loop did not reach.
			if (!taskList.isEmpty())
			{
				DataSet childTmpData = getThreadResult(taskList,rowMeta,builder);
				DataSet childLevelDataTmp =childLevelData.union(childTmpData);
				taskList.clear();
				childTmpData.close();
				
				childLevelData.close();
				childLevelData =childLevelDataTmp;
			
			}
			// No children at this level means the walk ends here, and builder already holds
			// everything found.
			if(!childLevelData.hasNext()){
				return builder;
			}
		  	
			DataSet nextLevelData=childLevelData.copy();
			if (childLevelData != null)
			{
				childLevelData.close();
			}
			try{
				boolean hasFinal = false;
				DataSet finalLevelSet = lastDataSetMap.get("lastLevel2");
				if (nextLevelData != null && nextLevelData.hasNext())
				{
					// A copy of the new level is stored before recursing. When the recursion
					// unwinds, lastLevel2 holds the deepest non-empty level, and the copy it
					// replaced is closed.
					lastDataSetMap.put("lastLevel2", nextLevelData.copy());
					hasFinal = true;
					builder = getEntryDataSet(allDataFilter, builder,nextLevelData,exec,level,searchDate,insteadNum, purExpand, verConfig, repConfig,jumpLevelExpand,wbsId);
				}
				
				if(hasFinal && finalLevelSet != null)
					finalLevelSet.close();
				
			} catch (Exception e) {
				StackTraceElement[] stackTrace = e.getStackTrace();
				logger.info("\u5faa\u73af\u65b9\u6cd5\u8c03\u7528\u5931\u8d25\uff1a"+Arrays.toString(stackTrace));
				throw  e;
			}
			finally
			{
				if (childLevelData != null)
					childLevelData.close();
			}
		}catch(Exception e){
			logger.info(e.getMessage());
			throw e;
		}finally{
			globalDataSet.close();
		}
		return builder;
	}
	/**
	 * Used when the version rule is "B". Each row's entryversion is replaced by the version of the
	 * BOM that was actually expanded beneath it. The first loop indexes rows by header material,
	 * aux property and config code, skipping duplicates of the same key, randomId and version. The
	 * second loop gives each row the version of the first indexed row that has the row's entry key
	 * and a longer randomId starting with the row's randomId. For example, parent "ab" matches
	 * child "ab-cd".
	 */
	private DataSet syncParentBomVer(DataSet bomDataSet) {
		// An empty input is returned unchanged, with no list conversion.
		if(bomDataSet.isEmpty()){
			return bomDataSet;
		}
		List<Map<String, Object>> bomList = MMCUtils.parseToList(bomDataSet);
		List<Map<String, Object>> retBomList = new ArrayList<>(bomList.size());
		
		int size = bomList.size();
		
		Map<String, List<Map<String,Object>>> childMaxVersionMap = new HashMap<>(64);

		Set<String> repeatSet = new HashSet<>(64);
		
		for(int k = 0 ; k < size; k++) {
			Map<String, Object> cBomMap = bomList.get(k);
			long cMatId = (Long)cBomMap.get("materialId"+no);
			long childVersionId = (Long)cBomMap.get("bomVer"+no);
			long cauxpId = (Long)cBomMap.get("auxproperty"+no);
			long cConfigCodeId = (Long)cBomMap.get("configCode"+no);
			String cRandom = (String)cBomMap.get("randomId"+no);
			String dataKey = String.valueOf(cMatId)+"_"+String.valueOf(cauxpId)+"_"+String.valueOf(cConfigCodeId);
			if(!repeatSet.add(dataKey+"_"+cRandom+"_"+childVersionId)) {
				continue;
			}
			List<Map<String, Object>> childMaxVersionList = childMaxVersionMap.get(dataKey);
			if(childMaxVersionList == null) {
				childMaxVersionList = new ArrayList<>(16);
			}
			childMaxVersionList.add(cBomMap);
			childMaxVersionMap.put(dataKey, childMaxVersionList);
		}
		for(int i = 0; i < bomList.size(); i++) {
			Map<String, Object> pBomMap = bomList.get(i);
			long pMatId = (Long)pBomMap.get("entrymaterialId"+no);
			long pauxpId = (Long)pBomMap.get("entryauxproperty"+no);
			long pConfigCodeId = (Long)pBomMap.get("entryConfigCode"+no);
			String pRandom = (String)pBomMap.get("randomId"+no);
			String dataKey = String.valueOf(pMatId)+"_"+String.valueOf(pauxpId)+"_"+String.valueOf(pConfigCodeId);
			// take the version of the child BOM that was expanded below this entry
			List<Map<String, Object>> childMaxVersionList = childMaxVersionMap.get(dataKey);
			if(childMaxVersionList != null && childMaxVersionList.size() > 0) {
				for (int k = 0; k < childMaxVersionList.size(); k++) {
					Map<String, Object> cBomMap = childMaxVersionList.get(k);
					long childVersionId = (Long)cBomMap.get("bomVer"+no);
					String cRandom = (String)cBomMap.get("randomId"+no);
					if(cRandom.startsWith(pRandom) && pRandom.length() < cRandom.length()) {
						pBomMap.put("entryversion"+no, childVersionId);
						break;
					}
				}
			}
			retBomList.add(pBomMap);
		}
		// The row meta of the input is reused, so the output keeps the same columns with the
		// versions replaced.
		return MMCUtils.parseToDataSet(this.getClass(), retBomList, bomDataSet.getRowMeta());
	}
	/**
	 * Keeps only the entries that are valid by ECN at the search date.
	 * @param dataSet
	 * @param searchDate
	 * @return
	 */
	public DataSet ECNValidate(DataSet dataSet,Date searchDate){
		// A null input gives null, so callers can pass an optional dataset straight through.
		if(dataSet == null) {
			return null;
		}
		// getBomDynamicObject closes the copy it receives, while the dataset itself is kept and
		// filtered by the entry ids it returns.
		Set<Long> bomEntryid=getBomDynamicObject(dataSet.copy(), searchDate);
		QFilter entryIdFilter = new QFilter("entry_Id"+no, "in",bomEntryid);
		String filterText=entryIdFilter.toString();
		// The filter is applied as the text form of a QFilter on the suffixed entry id column.
		return dataSet.filter(filterText);
	}
	
	/**
	 * Waits for the tasks in submission order; get blocks until each task finishes and rethrows
	 * its failure. A null result marks a parent with no usable children and adds nothing. Every
	 * other result is appended both to the shared all-level builder and to a new builder whose
	 * dataset is returned for this batch.
	 */
	private DataSet getThreadResult(List<FutureTask<List<Map<String, Object>>>> taskList,
			RowMeta rowMeta,DataSetBuilder builder) throws Exception
	{
		Algo algo = Algo.create(this.getClass().getName());
		DataSetBuilder curbuilder = algo.createDataSetBuilder(rowMeta);
		for (int i = 0; i < taskList.size(); i++)
		{
			FutureTask<List<Map<String, Object>>> futureTask =taskList.get(i);
			if (futureTask != null)
			{
				try
				{
					List<Map<String, Object>> childList = futureTask.get();
					if(childList != null) {
						curbuilder = unionDataChild(childList, rowMeta,builder,curbuilder);
					}
				}
				catch (Exception e)
				{
					throw e;
				
				}
			}
		}
		return curbuilder.build();
	}
	
	/**
	 * Each child map becomes an array in the row meta's field order, with null for keys the map
	 * does not have. The same array is appended to the builder of all levels and to the batch
	 * builder. The batch builder is returned so the caller keeps the same reference.
	 */
	public DataSetBuilder unionDataChild(List<Map<String, Object>> childList,RowMeta rowMeta,DataSetBuilder builder,DataSetBuilder curbuilder){
		if(!childList.isEmpty()){
			String[] names = rowMeta.getFieldNames();
			for(int i = 0; i < childList.size(); i++) {
				Map<String, Object> map = childList.get(i);
				Object[] objArray = new Object[map.size()];
				for(int k = 0; k < names.length;k++) {
					String fieldName = names[k];
					objArray[k] = map.get(fieldName);
				}
				builder.append(objArray);
				curbuilder.append(objArray);
			}
		}
		return curbuilder;
	}

	/**
	 * Builds the child rows under one parent row, running on the expansion pool. It reads the
	 * parent's quantity, level strings and ids, and keeps child BOMs whose type is allowed and
	 * whose header matches the parent entry. It computes each child's quantity and path fields,
	 * then narrows the list by WBS, BOM type, version, replacement number and replacement group.
	 * It returns null, and records the parent in lastDataSetList, when nothing survives or the
	 * chosen version is not enabled.
	 */
	private class DateSetTask implements Callable<List<Map<String, Object>>>
	{
		private Row row = null;
		private List<Map<String, Object>> childList = null;
		private int level = 0;
		private QFilter insteadNum = null;
		private String verConfig = null;
		private String repConfig = null;
		private Date searchDate = null;
		private Set<Long> enableVersionIds; 
		private Long wbsId=0L;
		/**
		 * Captures the parent row and the level and version state of the calling level; the
		 * instance fields no and expandConfigMap are read directly from the outer object.
		 */
		public DateSetTask(List<Map<String, Object>> childList, Row row, int level, QFilter insteadNum, String verConfig, String repConfig, Date searchDate, Set<Long> enableVersionIds, Long wbsId)
		{
			this.childList = childList;
			this.row = row;
			this.level = level;
			this.insteadNum = insteadNum;
			this.verConfig = verConfig;
			this.repConfig = repConfig;
			this.searchDate = searchDate;
			this.wbsId = wbsId;
			this.enableVersionIds = enableVersionIds; 
		}

		/**
		 * The level passed in is the parent's level; after the increment it is the children's
		 * level.
		 */
		@Override
		public List<Map<String, Object>> call() throws Exception
		{
			level++;
			String levelStr = "";

			StringBuilder levelBuilder = new StringBuilder();
			// The display level is one "--" per level above the first, followed by the number. For
			// example, level 3 gives "----3".
			for (int i = 0; i < level - 1; i++)
			{
				levelBuilder.append("--");
			}
			levelStr = levelBuilder.append(level).toString();

			row.getLong("materialId"+no).longValue();
			long entrymaterialId=row.getLong("entrymaterialId"+no);
			long entryversion=row.getLong("entryversion"+no); 
			String bomlevel=String.valueOf(row.get("bomlevel"+no));
			BigDecimal commonused=row.getBigDecimal("commonused"+no);
			String entryconfigproperties=row.getString("entryconfigproperties"+no);
			String longnumber=row.getString("longnumber"+no);
			long entryConfigCode=row.getLong("entryConfigCode"+no);
			long bomType=row.getLong("type"+no);
			long entryauxproperty=row.getLong("entryauxproperty"+no);
			String randomId=row.getString("randomId"+no);
			
			String childPurpose="A";
	 		// Without an expansion configuration no child BOM type is allowed, so the parent gets
	 		// an empty list rather than null and is not recorded as a last-level row.
	 		if(expandConfigMap == null) {
	 			return new ArrayList<>(1);
	 		}
	 		// Config properties "2" or "3" give purpose "B". Otherwise a non-zero config code
	 		// gives "C" and anything else gives "A". The purpose decides which BOM type has
	 		// priority below.
	 		if("2".equals(entryconfigproperties) || "3".equals(entryconfigproperties)) {
	 			childPurpose = "B";
	 		} else {
	 			childPurpose = "A";
	 			if(entryConfigCode != 0) {
	 				childPurpose = "C";
	 			}
	 		}
			
			Set<Long> replacenoSet = new HashSet<>(16);
			Set<String> replacegroupnoSet = new HashSet<>(16);
			Set<Long> bomVersionIdSet = new HashSet<>(16);
			Set<Long> bomTypeIdSet = new HashSet<>(16);
			Set<Long> expandConfigBomTypeIdSet = BOMExpandConfigBusiness.getBomType(expandConfigMap);
			Set<Long> wbsIdSet =  new HashSet<>(16);
			List<Map<String, Object>> retChildList = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
			int size = childList.size();
			for(int i = 0; i < size; i++) {
				Map<String, Object> childMap = childList.get(i);
				long childMaterialId = (Long)childMap.get("materialId"+no);
				((Long)childMap.get("bomVer"+no)).longValue();
				BigDecimal childEntryQtyNumerator = (BigDecimal) childMap.get("entryqtynumerator"+no);
				BigDecimal childEntryQtyDenominator = (BigDecimal) childMap.get("entryqtydenominator"+no);
				
				String childEntryId = (String) childMap.get("entryId"+no);
				String childEntrySeq = (String) childMap.get("entrySeq"+no);
				long childConfigCode = (Long) childMap.get("configCode"+no);
				long auxproperty = (Long) childMap.get("auxproperty"+no);
				long childBomType = (Long) childMap.get("type"+no);
				BigDecimal convertrate = (BigDecimal) childMap.get("convertrate"+no);
				// Child BOMs of a type not in the expansion configuration are ignored before any
				// quantity is computed.
				if(expandConfigBomTypeIdSet.contains(childBomType)) {
					String entryqtytype = (String) childMap.get("entryqtytype"+no);
					long entryId = (Long)childMap.get("entry_Id"+no);
					// The child BOM header must match the parent entry on material, config code
					// and aux property. Only then is it the BOM that expands this entry.
					if(entrymaterialId == childMaterialId && entryConfigCode == childConfigCode && entryauxproperty == auxproperty) {
						// The shared child map is copied, because several parents can use the same
						// child BOM at the same time on different threads.
						childMap = new HashMap<>(childMap);
						BigDecimal childCommonused = BigDecimal.ZERO;
						// The parent's already-scaled quantity drives the child. Type "C" uses the
						// quantity table range for that quantity. Type "B" is fixed at numerator
						// divided by denominator. Any other type is the parent quantity times the
						// ratio, for example parent 4 with 3/2 gives 6.
						if("C".equals(entryqtytype)) {
							Map<String, Object> retQtyMap = getQtyEntryCommonused(entryId, commonused, childEntryQtyNumerator, childEntryQtyDenominator);
							childEntryQtyNumerator = (BigDecimal) retQtyMap.get("entryNumerator");
							childEntryQtyDenominator = (BigDecimal) retQtyMap.get("entryDenominator");
							childCommonused = (BigDecimal) retQtyMap.get("childCommonused");
							
							childMap.put("entryqtynumerator"+no, childEntryQtyNumerator);
							childMap.put("entryqtydenominator"+no, childEntryQtyDenominator);
						} else if ("B".equals(entryqtytype)) {
							childCommonused = MMCUtils.divide(childEntryQtyNumerator,childEntryQtyDenominator);
						} else {
							childCommonused = MMCUtils.multiplyAndDivide(commonused, childEntryQtyNumerator, childEntryQtyDenominator);
						}
						
						String randomId2= UUID.randomUUID().toString().replace("-", "");
						// The child's randomId is the parent's id, a dash and a new random value,
						// so every descendant's id starts with its ancestor's. syncParentBomVer
						// depends on this prefix.
						String childRandomId=randomId+"-"+randomId2;
						

						childCommonused = convertrate.multiply(childCommonused);
					
						// bomlevel extends the parent's path with the child's entry sequence, for
						// example "1" and sequence 3 give "1-3". longnumber appends the
						// dash-prefixed entry id that getShowData sorts on.
						String childBomlevel = bomlevel+"-"+childEntrySeq;
						String childLongNumber = longnumber + childEntryId;
						childMap.put("commonused"+no, childCommonused);
						childMap.put("bomlevel"+no, childBomlevel);
						childMap.put("level", levelStr);
						childMap.put("longnumber"+no, childLongNumber);
						
						childMap.put("randomId"+no, childRandomId);
												
						retChildList.add(childMap);
						// These sets record which replacement numbers, groups, types, WBS and
						// versions occur, so the filters below run only when there is more than
						// one choice or the single value differs from the wanted one.
						replacenoSet.add((Long) childMap.get("newreplaceno"+no));
						String replaceGroup = (String)childMap.get("entryreplacegroup"+no);
						if(!StringUtils.isEmpty(replaceGroup)) {
							replacegroupnoSet.add(replaceGroup);
						}
						bomTypeIdSet.add(childBomType);
						wbsIdSet.add((Long)childMap.get("wbs"+no));
						bomVersionIdSet.add(BOMExpandConfigBusiness.getLongValue(childMap.get("bomVer"+no)));
					}
				}
			}
			
			boolean isFilterByWbs = false;
			boolean isFilterByReplace = false;
			// The replacement number comes back out of the level filter's value as text, so the
			// value must print as a plain long.
			long replaceNo = Long.parseLong(insteadNum.getValue()+"");
			if(wbsId != null && !wbsId.equals(0L)) {
				retChildList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(retChildList, expandConfigMap, wbsId, no);
				isFilterByWbs = true;
			}
		 	if(replaceNo != 0) {
		 		retChildList = filterByReplace(retChildList,no,replaceNo,repConfig);
		 		isFilterByReplace = true;
		 	}
			if(expandConfigMap != null) {
				// Picks the BOM type that wins for this parent's key and purpose. Filtering
				// happens only if the children have several types or just one type that is not the
				// winner.
				bomType = BOMExpandConfigBusiness.getPriorityBomType(retChildList, entrymaterialId,entryauxproperty,entryConfigCode,expandConfigMap,childPurpose,no);
			}
			int bomTypeIdSize = bomTypeIdSet.size();
			if(bomTypeIdSize > 1 || (bomTypeIdSize == 1 && !bomTypeIdSet.contains(bomType))) {
				retChildList = BOMExpandConfigBusiness.bomTypeFilter(retChildList, bomType,no);
			}
			if(!isFilterByWbs) {
				// An empty WBS set is treated as {0}, so with no WBS requested and none found no
				// filter runs.
				if(wbsIdSet.isEmpty()){wbsIdSet.add(0L);}
				int wbsSetSize=wbsIdSet.size();
				if(wbsSetSize > 1 || (wbsSetSize == 1 && !wbsIdSet.contains(wbsId))) {
					retChildList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(retChildList, expandConfigMap, wbsId,no); 
				}
			}
			// version filter
			long verId = entryversion;
			if("B".equals(verConfig)) {
				verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(retChildList, searchDate, no,enableVersionIds);
				if (verId != 0 && !enableVersionIds.contains(verId)) {
					// A version that is not enabled on the search date makes this parent a
					// last-level row; null tells getThreadResult to add nothing for it.
					lastDataSetList.add(row);
					return null;
				}
				int bomVersionIdSize = bomVersionIdSet.size();
				if(bomVersionIdSize > 1 || (bomVersionIdSize == 1 && !bomVersionIdSet.contains(verId))) {
					retChildList = BOMVersionFilterBusiness.versionFilter(retChildList, verId, searchDate, no);
				} 
			} else {
				if (verId != 0 && !enableVersionIds.contains(verId)) {
					lastDataSetList.add(row);
					return null;
				}
				int bomVersionIdSize = bomVersionIdSet.size();
				if(bomVersionIdSize > 1 || (bomVersionIdSize == 1 && !bomVersionIdSet.contains(verId))) {
					retChildList = BOMVersionFilterBusiness.versionFilter(retChildList, verId, searchDate, no);
				} 
			}
			if(!isFilterByReplace) {
				// An empty replacement set is treated as {0}. filterByReplace then runs only when
				// several numbers occur or the only number is not the one requested.
				if(replacenoSet.isEmpty()){replacenoSet.add(0L);}
				int replacenoSetSize=replacenoSet.size();
				if(replacenoSetSize > 1 || (replacenoSetSize == 1 && !replacenoSet.contains(replaceNo))) {
					retChildList = filterByReplace(retChildList,no,replaceNo,repConfig);
				}
			}
			if(!replacegroupnoSet.isEmpty()){
				retChildList=BOMExpandConfigBusiness.replaceGroupFilter(retChildList, searchDate, no);
			}
			// Replacement and version filters can remove every child; the parent is then treated
			// like a row without children.
			if(retChildList.isEmpty()) {
				lastDataSetList.add(row);
				return null;
			}
			return retChildList;
		}
		
	}
	
	/**
	 * Computes the child quantity from the entry's quantity table for the given parent quantity.
	 * @param entryId
	 * @param parentCommonused
	 * @return
	 */
	public Map<String,Object> getQtyEntryCommonused(long entryId,BigDecimal parentCommonused,BigDecimal entryNumerator,BigDecimal entryDenominator){
		// Returns the child quantity and the numerator and denominator that produced it. When the
		// entry has no quantity table the quantity is 1, and the entry's own ratio is returned
		// unchanged.
		BigDecimal childCommonused = BigDecimal.ONE;
		Map<String,Object> retMap = new HashMap<>();
		List<DynamicObject> list = qtyEntrymap.get(entryId);
		if(list == null) {
			retMap.put("childCommonused", childCommonused);
			retMap.put("entryNumerator", entryNumerator);
			retMap.put("entryDenominator", entryDenominator);
			return retMap;
		}
		
		DynamicObject bomQtyObj = null;
		for(int i = 0 ; i < list.size();i++) {
			DynamicObject bomObj = list.get(i);
			BigDecimal startqty = bomObj.getBigDecimal("qtyentrybatchstartqty");
			BigDecimal endqty = bomObj.getBigDecimal("qtyentrybatchendqty");
			// A range matches when start is at most the parent quantity and end is strictly
			// greater. For example, with ranges [0,100) and [100,500), a parent quantity of 100
			// picks the second.
			if(startqty.compareTo(parentCommonused) <= 0 && endqty.compareTo(parentCommonused) > 0) {
				bomQtyObj = bomObj;
				break;
			}
		}
		if(bomQtyObj == null) {
			// No matching range falls back to parent times the entry's own ratio, for example 10
			// with 1/2 gives 5.
			childCommonused = MMCUtils.multiplyAndDivide(parentCommonused, entryNumerator, entryDenominator);
			
			retMap.put("childCommonused", childCommonused);
			retMap.put("entryNumerator", entryNumerator);
			retMap.put("entryDenominator", entryDenominator);
			return retMap;
		}
		
		BigDecimal qtyentryqtynumerator = bomQtyObj.getBigDecimal("qtyentryqtynumerator");
		BigDecimal qtyentryqtydenominator = bomQtyObj.getBigDecimal("qtyentryqtydenominator");
		boolean isstepfix = bomQtyObj.getBoolean("qtyentryisstepfix");
		// A step-fixed range gives the range's ratio as the quantity whatever the parent quantity
		// is, for example 5/1 always gives 5.
		if(isstepfix) {
			childCommonused = MMCUtils.divide(qtyentryqtynumerator, qtyentryqtydenominator);
			retMap.put("childCommonused", childCommonused);
			retMap.put("entryNumerator", qtyentryqtynumerator);
			retMap.put("entryDenominator", qtyentryqtydenominator);
			return retMap;
		}
		// Otherwise the range's ratio scales the parent quantity, for example 50 with 2/5 gives
		// 20, and that ratio is reported back.
		childCommonused = MMCUtils.multiplyAndDivide(parentCommonused, qtyentryqtynumerator, qtyentryqtydenominator);
		retMap.put("childCommonused", childCommonused);
		retMap.put("entryNumerator", qtyentryqtynumerator);
		retMap.put("entryDenominator", qtyentryqtydenominator);
		return retMap;
	}
	
	/**
	 * Loads the quantity-table rows of the BOM entries, keyed by entry id.
	 */
	public void getQtyEntry(){
		// The query has no filter, so it reads the quantity rows of every entry of every BOM in
		// the entity. The rows are grouped by entry id so getQtyEntryCommonused can look them up
		// from any level or thread.
		StringBuilder field= new StringBuilder("entry.qtyentry.qtyentrybatchstartqty as qtyentrybatchstartqty");
		field.append(",entry.qtyentry.qtyentrybatchendqty as qtyentrybatchendqty");
		field.append(",entry.qtyentry.qtyentryisstepfix as qtyentryisstepfix");
		field.append(",entry.qtyentry.qtyentryqtynumerator as qtyentryqtynumerator");
		field.append(",entry.qtyentry.qtyentryqtydenominator as qtyentryqtydenominator");
		field.append(",entry.id as entryId");
		field.append(",id");
		DynamicObjectCollection bomCol = QueryServiceHelper.query(ENTITY_NAME, field.toString(), new QFilter[] {});
		for(int i = 0; i < bomCol.size();i++) {
			DynamicObject bomObj = bomCol.get(i);
			long entryId = bomObj.getLong("entryId");
			// Rows for an entry id that is already in the map are appended to its list.
			List<DynamicObject> list = qtyEntrymap.get(entryId);
			if(list == null) {
				list = new ArrayList<>();
			}
			list.add(bomObj);
			qtyEntrymap.put(entryId, list);
		}
	}
	
	/**
	 * Runs BOMExplosion on each row's BOM and collects the entry ids it keeps for the search date.
	 * Missing entry dates fall back to the search date. Entries without an ECN take the entry's
	 * own dates and ECN id 0. Any failure is rethrown as a business error with code
	 * mmc.pdm.bomCompareError, and both the copy and the passed dataset are closed.
	 */
	public Set<Long> getBomDynamicObject(DataSet dataSet ,Date searchDate){
		Set<Long> idSet = new HashSet<Long>();
		DataSet data = dataSet.copy();
		try {
			while (data.hasNext()) {
				Row row = data.next();
				BOMBean bom=new BOMBean(row.getLong("id"));
				bom.setNumber(row.getString("number"));
				bom.setMaterialid(row.getString("materialInfo"+no));
				bom.setBomvison(row.getLong("bomVer"+no));
				
				BOMEntryBean entryBean=new BOMEntryBean(bom,row.getLong("entry_Id"+no));
				entryBean.setMaterialid(row.getLong("entrymaterialInfo"+no));
				if(row.getString("entryauxproperty"+no).trim()!=null && !"".equals(row.getString("entryauxproperty"+no).trim())){
					entryBean.setMaterialaux(row.getLong("entryauxproperty"+no));
				}else{
					entryBean.setMaterialaux(0L);
				}
				entryBean.setBomvison(row.getLong("entryversion"+no));
				if(row.getDate("entryvaliddate"+no)==null){
					entryBean.setValiddate(searchDate);
				}else{
					entryBean.setValiddate(row.getDate("entryvaliddate"+no));
				}
				if(row.getDate("entryinvaliddate"+no)==null){
					entryBean.setInvaliddate(searchDate);
				}else{
					entryBean.setInvaliddate(row.getDate("entryinvaliddate"+no));
				}
				if(row.getLong("entryecn"+no)==0L){
					entryBean.setEcn_validdate(entryBean.getValiddate());
					entryBean.setEcn_invaliddate(entryBean.getInvaliddate());
					entryBean.setEcnid(0L);
					entryBean.setEcn_vison("0");
				}else{
					entryBean.setEcnid(row.getLong("entryecn"+no));
					entryBean.setEcn_vison(row.getString("ecnNumber"+no));
					entryBean.setEcn_validdate(row.getDate("entryecnvaliddate"+no));
					entryBean.setEcn_invaliddate(row.getDate("entryecninvaliddate"+no));
				}
				
				entryBean.setSeq(row.getLong("entrySeq"+no));
				
				BOMExplosion bomexplosion=new BOMExplosion(bom);
				Set<Long> bomEntryid=bomexplosion.filter(searchDate);
				
				idSet.addAll(bomEntryid);
			}
			
		} catch (Exception e) {
			ErrorCode errorCode = new ErrorCode("mmc.pdm.bomCompareError", ResManager.loadKDString("ECN\u8fc7\u6ee4\u5931\u8d25\u3002", "BOMSearchRptQuery_1", "mmc-pdm-formplugin", new Object[0]));
			throw new KDBizException(e,errorCode,e.getMessage());
		} finally {
			data.close();
			dataSet.close();
		}

		return idSet;
	}

	/**
	 * longnumber lists the entry ids from the top down to this row. If this row's entry id appears
	 * as a whole id before its last position, the path has returned to the same entry. For example,
	 * "100-205-100" has indexOf 0 and lastIndexOf 8. The material's number is then looked up and a
	 * business error naming that node is thrown. Otherwise false is returned.
	 */
	public boolean isRepeatBom(Row row) {
		boolean retFlag = false;
		long entryId = row.getLong("entry_Id" + no);
		String longnumber = row.getString("longnumber" + no);
		String path = "-" + longnumber + "-";
		String lastEntryId = "-" + entryId + "-";
		int lastEntryIndex = path.lastIndexOf(lastEntryId);
		if (path.indexOf(lastEntryId) < lastEntryIndex) {
			QFilter filter = new QFilter("id", "=", row.getLong("materialInfo" + no));
			DataSet materialMftDataSet = QueryServiceHelper.queryDataSet("BomFowordSearchReportTreePlugin", "bd_materialmftinfo", "id,masterid.number number,masterid.name name,masterid.modelnum modelnum", new QFilter[]
					{ filter }, null);
			if (materialMftDataSet.hasNext()) {
				Row tmpRow = materialMftDataSet.next();
				String number = tmpRow.getString("number");
				throw new KDBizException(String.format(ResManager.loadKDString("\u76ee\u6807\u5728\u8282\u70b9\u201c%s\u201d\u5904\u51fa\u73b0\u6b7b\u5faa\u73af\u3002", "BOMSearchRptQuery_2", "mmc-pdm-formplugin", new Object[0]), number));
			}
		}
		return retFlag;
	}

	/**
	 * Unchecked so it can leave the recursion and the task code without being declared; getDataSet
	 * turns it into a business error.
	 */
	private static class MoreLevleException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public MoreLevleException(String msg)
		{
			super(msg);
		}
	}
	
	/**
	 * Builds the BOM select list with every alias suffixed by no. The side's demand count is
	 * written as a literal factor, so demand 10 gives
	 * "10*entry.entryqtynumerator/entry.entryqtydenominator commonused". entryId is the entry id
	 * with a leading "-", which DateSetTask appends to longnumber. bomlevel and longnumber start
	 * from the entry's own sequence and id. convertrate starts at 1.0 until feature-type
	 * conversion changes it.
	 */
	public String getSelectItems(String bomLevel){
		BigDecimal count = BigDecimal.ONE;
		// The demand count is chosen by the current suffix, not by the argument, so getRowMeta and
		// getLevelData depend on no being set first.
		if("".equals(no)) {
			count = demandCount;
		}
		if("1".equals(no)) {
			count = demandCount1;
		}
		StringBuilder sb=new StringBuilder();
		sb.append("concat('',entry.seq) entrySeq").append(no);
		sb.append(","+"id");
		sb.append(","+"createorg createorg"+no);
		sb.append(","+"number");
		sb.append(","+"type type"+no);
		sb.append(","+"version bomVer"+no);
		sb.append(","+"replaceno replaceno"+no);
		sb.append(","+"headoutputpercent outputratio"+no);
		sb.append(","+"newreplaceno newreplaceno"+no);
		sb.append(","+"wbs wbs"+no);
		sb.append(","+"concat('-',entry.id) entryId"+no);
		sb.append(","+"entry.id entry_Id"+no);
		sb.append(","+"material materialInfo"+no);
		sb.append(","+"materialid materialId"+no);
		sb.append(","+"configuredcode configCode"+no);
		sb.append(","+"auxproperty auxproperty"+no);
		sb.append(","+"entry.entrytype entrytype"+no);
		sb.append(","+"entry.featuretype featuretype"+no);
		sb.append(","+"entry.entrymaterialattr entrymaterialattr"+no);
		sb.append(","+"entry.entryisjumplevel entryisjumplevel"+no);
		sb.append(","+"entry.entryversion entryversion"+no);
		sb.append(","+"entry.entryunit entryunit"+no);
		sb.append(","+"entry.entrymaterial entrymaterialInfo"+no);
		sb.append(","+"entry.entrymaterialid entrymaterialId"+no);
		sb.append(","+"entry.entryconfiguredcode entryConfigCode"+no);
		
		sb.append(","+"entry.entryqtynumerator entryqtynumerator"+no);
		sb.append(","+"entry.entryqtydenominator entryqtydenominator"+no);
		sb.append(","+"entry.entryqtytype entryqtytype"+no);
		sb.append(","+"entry.entryauxproperty entryauxproperty"+no);
		sb.append(","+"entry.entryvaliddate entryvaliddate"+no);
		sb.append(","+"entry.entryinvaliddate entryinvaliddate"+no);
		
		sb.append(","+"entry.configproperties entryconfigproperties"+no);
		
		sb.append(",");
		sb.append(count);
		sb.append("*entry.entryqtynumerator/entry.entryqtydenominator commonused" + no);
		sb.append(","+"concat('',entry.seq) bomlevel"+no);
		sb.append(","+"'1' level");
		sb.append(","+"concat('',entry.id) longnumber"+no);
		
		sb.append(","+"entry.entryisreplace as entryisreplace"+no);
		sb.append(","+"entry.entryreplaceplan as entryreplaceplan"+no);
		sb.append(","+"entry.entryisreplaceplanmm as entryisreplaceplanmm"+no);
		sb.append(","+"entry.entryreplacegroup as entryreplacegroup"+no);
		sb.append(","+"entry.reppriority as reppriority"+no);
		sb.append(","+"1.0 convertrate"+no);
		return sb.toString();
	}
	
	/**
	 * Groups by the comparison fields. An outputratio column of 0.0 is added first when the
	 * dataset lacks one, because the grouping list always includes it unless the field set hides
	 * it.
	 */
	private GroupbyDataSet groupBy(DataSet dataSet) {
		Set<String> fieldNames = Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).collect(Collectors.toSet());
		String outputRatioKey = "outputratio" + no;
		if(!fieldNames.contains(outputRatioKey)) {
			dataSet = dataSet.addField("0.0", outputRatioKey);
		}
		return dataSet.groupBy(getShowTogetherItems().split(","));
	}
	
	/**
	 * Comma-separated grouping fields with the current suffix. Each field hidden by the field set
	 * is left out, while featuretype is always the last field.
	 */
	public String getShowTogetherItems(){

		StringBuilder sb=new StringBuilder();

		List<String> delFieldList=BOMCompareFieldSetBusiness.getDelField(fieldset);
		if(!delFieldList.contains("entrymaterialId"))sb.append("entrymaterialId").append(no);
		if(!delFieldList.contains("entrymaterialattr"))sb.append(",entrymaterialattr").append(no);
		if(!delFieldList.contains("entryversion"))sb.append(",entryversion").append(no);
		if(!delFieldList.contains("entryunit"))sb.append(",entryunit").append(no);	
		if(!delFieldList.contains("entryqtytype"))sb.append(",entryqtytype").append(no);
		if(!delFieldList.contains("entryauxproperty"))sb.append(",entryauxproperty").append(no);
    	if(!delFieldList.contains("entryisreplace"))sb.append(",entryisreplace").append(no);
    	if(!delFieldList.contains("outputratio"))sb.append(",outputratio").append(no);
    	sb.append(",featuretype").append(no);		
		return sb.toString();
	}
	
	/**
	 * The same columns as getSelectItems in "as" form, used by getRowMeta for one-level layouts.
	 * true takes demandCount with no suffix, and false takes demandCount1 with suffix "1".
	 */
	public String getSelectFields(Boolean isFirst)
	{
		BigDecimal count = BigDecimal.ONE;
		if(isFirst) {
			count = demandCount;
		}
		if(!isFirst) {
			count = demandCount1;
		}
		String flag="";
		if(!isFirst) {
			flag="1";
		}
		StringBuilder sb=new StringBuilder();
		sb.append("concat(entry.seq,'') as bomlevel").append(flag);
		sb.append(",entry.entrymaterialid as entrymaterialId").append(flag);
		sb.append(",entry.entrymaterialattr as entrymaterialattr");
		sb.append(flag);
		sb.append(",entry.entryversion.id as entryversion").append(flag);
		sb.append(",entry.entryunit.id as entryunit").append(flag);
		sb.append(",");
		sb.append(count);
		sb.append("*entry.entryqtynumerator / entry.entryqtydenominator as commonused").append(flag);
		sb.append(",entry.entryqtynumerator as entryqtynumerator").append(flag);
		sb.append(",entry.entryqtydenominator as entryqtydenominator").append(flag);
		sb.append(",entry.entryqtytype as entryqtytype").append(flag);
		sb.append(",entry.entryauxproperty entryauxproperty").append(flag);
		sb.append(",entry.entryvaliddate as entryvaliddate").append(flag);
		sb.append(",entry.entryinvaliddate as entryinvaliddate").append(flag);
		sb.append(",entry.id entry_Id").append(flag);
		sb.append(",entry.entrytype entrytype").append(flag);
		sb.append(",entry.featuretype featuretype").append(flag);
		sb.append(",materialid productMaterialId").append(flag);
		sb.append(",type type").append(flag);
		sb.append(",version bomVer").append(flag);
		sb.append(",replaceno replaceno").append(flag);
		sb.append(",newreplaceno newreplaceno").append(flag);
		sb.append(",wbs wbs").append(flag);
		sb.append(",createorg createorg").append(flag);
		sb.append(",headoutputpercent outputratio").append(flag);
		sb.append(",entry.entryisreplace as entryisreplace").append(flag);
		sb.append(",entry.entryreplaceplan as entryreplaceplan").append(flag);
		sb.append(",entry.entryisreplaceplanmm as entryisreplaceplanmm").append(flag);
		sb.append(",entry.entryreplacegroup as entryreplacegroup").append(flag);
		sb.append(",entry.reppriority as reppriority").append(flag);
		sb.append(",1.0 convertrate").append(flag);
		return sb.toString();
	}
	
	/**
	 * Adjusts the report's columns. Quantity numerator, denominator and validity-date children are
	 * always removed from both entry field groups. Top-level columns named by the field set's
	 * hidden fields are removed. In "B" mode the output ratio, replacement material, number and id
	 * children are also removed. It reads fieldset and showTypeTmp, so it reflects the last query
	 * run on this instance.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		
		List<String> delFieldList=BOMCompareFieldSetBusiness.getDelField(fieldset);
		List<AbstractReportColumn> removeCol = new ArrayList<>(32);
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn reportCol = columns.get(i);
            // Columns are matched by the dataIndex of their created column. Children are collected
            // first and removed after the loop so the list is not changed while it is being read.
            String dataIndex = (String)reportCol.createColumn().get("dataIndex");
            if("entryfieldgroupap".equals(dataIndex)) {
            	ReportColumnGroup columnGroup = (ReportColumnGroup)reportCol;
            	List<AbstractReportColumn> childColumns = columnGroup.getChildren();
            	List<AbstractReportColumn> childRemoveCol = new ArrayList<>(32);
            	for (int j = 0 ; j < childColumns.size(); j++) {
            		AbstractReportColumn childReportCol = childColumns.get(j);
            		String childIndex = (String)childReportCol.createColumn().get("dataIndex");
            		if("entryqtynumerator".equals(childIndex) || "entryqtydenominator".equals(childIndex) || "entryvaliddate".equals(childIndex) || "entryinvaliddate".equals(childIndex)) {
            			childRemoveCol.add(childReportCol);
            		}
            	}
            	childColumns.removeAll(childRemoveCol);
            	
            } else if ("entryfieldgroupap1".equals(dataIndex)) {
            	ReportColumnGroup columnGroup = (ReportColumnGroup)reportCol;
            	List<AbstractReportColumn> childRemoveCol = new ArrayList<>(32);
            	List<AbstractReportColumn> childColumns = columnGroup.getChildren();
            	for (int j = 0 ; j < childColumns.size(); j++) {
            		AbstractReportColumn childReportCol = childColumns.get(j);
            		String childIndex = (String)childReportCol.createColumn().get("dataIndex");
            		if("entryqtynumerator1".equals(childIndex) || "entryqtydenominator1".equals(childIndex) || "entryvaliddate1".equals(childIndex) || "entryinvaliddate1".equals(childIndex)) {
            			childRemoveCol.add(childReportCol);
            		}
            	}
            	childColumns.removeAll(childRemoveCol);
            }
            
            if(delFieldList.contains(dataIndex)) {
            	removeCol.add(reportCol);
            }
        }
        columns.removeAll(removeCol);
        if ("B".equals(showTypeTmp)) {
        	removeOutputRatioColumn(columns);
        }
        return super.getColumns(columns);
	}
	
	/**
	 * Only children of column groups are checked; top-level columns with these keys are kept.
	 */
	private void removeOutputRatioColumn(List<AbstractReportColumn> columns) {
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumnGroup) {
				ReportColumnGroup reportColumnGroup = (ReportColumnGroup)column;
				reportColumnGroup.getChildren().removeIf(childColumn -> {
					if (childColumn instanceof ReportColumn) {
						ReportColumn reportColumn = (ReportColumn)childColumn;
						String fieldKey = reportColumn.getFieldKey();
						return "outputratioleft".equals(fieldKey) || "outputratioright".equals(fieldKey)
								|| "varmaterialid".equals(fieldKey) || "varmaterialid1".equals(fieldKey)
								|| "number".equals(fieldKey) || "number1".equals(fieldKey)
								|| "id".equals(fieldKey) || "id1".equals(fieldKey);
					}
					return false;
				});
			}
		}
	}
	
	/**
	 * Replaces feature-type entries by the materials of the product config schemes of that feature type.
	 * @param dataMapList
	 * @return
	 */
	private List<Map<String, Object>> featureTypeToMat( List<Map<String, Object>> dataMapList){
		// A null list is returned as is; an empty list goes on to the queries below.
		if(dataMapList == null) {
			return dataMapList;
		}
		// Collects the feature types and entry units of feature-type rows ("B"). A missing feature
		// type is recorded as 0.
		Set<Long> featureTypeSet = new HashSet<>(100);
		Set<Long> unitSet = new HashSet<>(dataMapList.size());
		for(int i = 0; i < dataMapList.size(); i++) {
			Map<String, Object> dataMap = dataMapList.get(i);
			String entryType = String.valueOf(dataMap.get("entrytype"+no));
			if("B".equals(entryType)) {
				Object featureTypeObj = dataMap.get("featuretype"+no);
				long entryunit = dataMap.get("entryunit"+no)==null?0:Long.parseLong(dataMap.get("entryunit"+no).toString());
				if(entryunit != 0) {
					unitSet.add(entryunit);
				}
				long featureTypeId = (featureTypeObj == null) ? 0L : Long.parseLong(featureTypeObj.toString());
				featureTypeSet.add(featureTypeId);
			}
		}
		QFilter filter = new QFilter("featureinfo.featuretype", "in",featureTypeSet);
		// Every product configuration scheme of those feature types gives one material per scheme.
		// The map links each feature type to its set of materials.
		DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin","pdm_proconfigscheme", "materielnum,featureinfo.featuretype featureTypeId", new QFilter[] { filter }, null);
		Set<Long> matIdSet = new HashSet<>(16);
		Map<Long, Set<Long>> map = new HashMap<>(4);
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			long material = row.getLong("materielnum");
			long featureTypeId = row.getLong("featureTypeId");
			Set<Long> set = map.get(featureTypeId);
			if(set == null) {
				set = new HashSet<>(100);
			}
			set.add(material);
			map.put(featureTypeId, set);
			matIdSet.add(material);
		}
		dataSet.close();
		Map<Long, Map<String,Object>> retMatMap = getFeatureTypeMaterial(matIdSet);
		
		return createFeatureTypeEntry(dataMapList,map,retMatMap,unitSet);
	}
	
	/**
	 * Reads number and base unit of the given enabled, audited materials.
	 * @param matIdSet
	 * @return
	 */
	private Map<Long, Map<String,Object>> getFeatureTypeMaterial(Set<Long> matIdSet) {
		// An empty id set returns an empty map without a query.
		if(matIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		Map<Long, Map<String, Object>> retMatMap = new HashMap<>(matIdSet.size());
		QFilter filter = new QFilter("id", "in", matIdSet);
		QFilter statusQFilter = new QFilter("status", "=","C");
		QFilter useQFilter = new QFilter("enable", "=","1");
		// Only materials with status "C" and enabled are read, and their number and base unit are
		// stored by id. try-with-resources closes the dataset even if reading fails.
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin","bd_material", "id,number,baseunit", new QFilter[] { filter.and(statusQFilter).and(useQFilter) }, null)) {
			while(dataSet.hasNext()) {
				Row row = dataSet.next();
				long matId = row.getLong("id");
				String matNum = row.getString("number");
				long baseUnit = row.getLong("baseunit");
				Map<String,Object> matMap = new HashMap<>(16);
				matMap.put("number", matNum);
				matMap.put("baseunit", baseUnit);
				retMatMap.put(matId, matMap);
			}
		}
		return retMatMap;
	}
	
	/**
	 * Replaces each feature-type entry by one entry per scheme material. Entries of other types
	 * pass through unchanged. A feature-type entry with no feature type is dropped, and one whose
	 * feature type has no scheme is kept as is. Scheme materials missing from matMap are skipped,
	 * so an entry can disappear entirely. Each new entry gets the material id, its base unit and
	 * the conversion rate from the old unit to that base unit.
	 */
	private List<Map<String, Object>> createFeatureTypeEntry(List<Map<String, Object>> dataMapList, Map<Long, Set<Long>> proSchemeMap,Map<Long, Map<String,Object>> matMap,Set<Long> unitSet) {
		List<Map<String, Object>> retList = Collections.synchronizedList(new ArrayList<Map<String, Object>>(100));
		if(dataMapList == null || dataMapList.isEmpty() || proSchemeMap== null) {
			return dataMapList;
		}
    	Set<Long> allMatIdset = matMap.keySet();
    	BomUnitConvertBusiness unitConvertImp = new BomUnitConvertBusiness();
		Map<String, DynamicObject> unitMap = new HashMap<>(allMatIdset.size());
    	// The general conversion rules for all entry units are loaded once, before the loop,
    	// rather than per material.
    	Map<String, DynamicObject> allCommonUnitMap =	unitConvertImp.getAllCommonConvertRule(unitSet);
		boolean isFirstLoad = true;
		int size = dataMapList.size();
		for(int i = 0; i < size; i++) {
			Map<String, Object> dataMap = dataMapList.get(i);
			String entryType = String.valueOf(dataMap.get("entrytype"+no));
			Object featureTypeObj = dataMap.get("featuretype"+no);
			long entryunit = dataMap.get("entryunit"+no)==null?0:Long.parseLong(dataMap.get("entryunit"+no).toString());
			BigDecimal convertrate = (BigDecimal)dataMap.get("convertrate"+no);
			if(!"B".equals(entryType)) {
				retList.add(dataMap);
			}else {
				long featureTypeId = (featureTypeObj == null) ? 0L : Long.parseLong(featureTypeObj.toString());
				// feature-type entries without a feature type are dropped
				if("B".equals(entryType) && featureTypeId == 0) {
					continue;
				}
				Set<Long> matSet = proSchemeMap.get(featureTypeId);
				if(matSet == null) {
					retList.add(dataMap);
					continue;
				}
				DynamicObject unitObj = null;
				int matSize = matSet.size();
				
				for(long entryMatId:matSet) {
					Map<String,Object> matObj = matMap.get(entryMatId);
					if(matObj == null) {
						continue;
					}
					long baseUnit = BOMExpandConfigBusiness.getLongValue(matObj.get("baseunit"));
					BigDecimal newConvertrate = convertrate;
					// convert the entry unit to the material's base unit
					if(baseUnit != entryunit) {
						// The conversion rule is found in three steps: a general rule from entry
						// unit to base unit, then a material-specific rule, and then the general
						// rule in the opposite direction, which is applied backwards. The
						// material-specific rules are loaded only on the first lookup.
						boolean isBackWard = false;
						unitObj = allCommonUnitMap.get(entryunit+"-"+baseUnit);
						if(unitObj == null) {
							unitObj = unitConvertImp.getMultiTypeUnit(entryMatId+"-"+entryunit,isFirstLoad,unitMap,allMatIdset,unitSet);
							isFirstLoad = false;
						}
						if(unitObj == null) {
							isBackWard = true;
							unitObj = allCommonUnitMap.get(baseUnit+"-"+entryunit);
						}
						newConvertrate = unitConvertImp.convert(unitObj,convertrate,isBackWard);
					}
					// With one scheme material the original map is reused. With several materials
					// each one gets its own copy, so they do not overwrite each other's material
					// and rate.
					Map<String, Object> newMap = matSize == 1 ? dataMap : mapCopy(dataMap);
					newMap.put("entrymaterialId"+no, entryMatId);
					newMap.put("convertrate"+no, newConvertrate);
					newMap.put("entryunit"+no, baseUnit);
					retList.add(newMap);
				}
				
			}
	
		}
		
		
		return retList;
	}

	/**
	 * Returns the column layout of a BOM query without reading rows, by filtering on id -1. Both
	 * no and the expansion type choose the select list: "A" uses getSelectFields, and its flag is
	 * false only for the right side.
	 */
	public RowMeta getRowMeta(String expandType)
	{
		String selectItems=getSelectItems("1");
		boolean flag=true;
		if("1".equals(no)) {
			flag=false;
		}
		if("A".equals(expandType)) {
			selectItems = getSelectFields(flag);
		}
		DataSet dataSet =QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin",ENTITY_NAME, selectItems, new QFilter[] { new QFilter("id", "=", -1L) },null).orderBy(new String[] { "entrySeq"+no });
		RowMeta rowMeta = dataSet.getRowMeta();
		dataSet.close();
		return rowMeta;
	}
	
	/**
	 * True only when the material's manufacturing info is found and its attribute is "10040"; when
	 * no info is found the result is false.
	 */
	private boolean isPurChaseMaterial(Long materialId,Long orgId){
		DynamicObject mft=MaterialMftQueryHelper.getDataCacheByMaterialID(materialId,orgId,null);
		if(mft!=null) {
			return "10040".equals(mft.getString("materialattr"));
		}
        return false;
	}
	
	/**
	 * Shallow copy of a map.
	 * @param dataMap
	 * @return
	 */
	private Map<String,Object> mapCopy(Map<String, Object> dataMap){
		// A null or empty input gives a new empty synchronized map, so callers always get a map
		// they can write to.
		Map<String,Object> retMap = Collections.synchronizedMap(new HashMap<>(100));
		if(dataMap == null || dataMap.isEmpty()) {
			return retMap;
		}
		Set<Map.Entry<String, Object>> set = dataMap.entrySet();
		for(Map.Entry<String, Object> entry : set ) {
			retMap.put(entry.getKey(),entry.getValue());
		}
		return retMap;
	}
	/**
	 * Groups child BOM rows by header material, config code and aux property, the same key
	 * buildKeyString makes from a parent entry. Every non-zero BOM version found is added to the
	 * caller's bomVersionIds set.
	 */
	private Map<String,List<Map<String, Object>>> buildMap(List<Map<String, Object>> childList,Set<Long> bomVersionIds){
		int size=childList.size();
		Map<String,List<Map<String, Object>>> dataMap=new HashMap<>(64);
		for(int i=0;i<size;i++){
			Map<String, Object> childMap=childList.get(i);
			long childMaterialId=(Long)childMap.get("materialId"+no);
			long childConfigCode=(Long)childMap.get("configCode"+no);
			long auxproperty=(Long) childMap.get("auxproperty"+no);
			String keyString=buildKeyString(childMaterialId,childConfigCode, auxproperty);
			List<Map<String, Object>> list=dataMap.get(keyString);
			if(list == null) {
				list = new ArrayList<>(16);
			}
			list.add(childMap);
			dataMap.put(keyString, list);
			long bomVerId=BOMExpandConfigBusiness.getLongValue(childMap.get("bomVer"+no));
			if(bomVerId!=0){
				bomVersionIds.add(bomVerId);
			}
		}
		return dataMap;
	}
	/**
	 * Joins the three ids with underscores, for example 100, 0 and 7 give "100_0_7"; parent and
	 * child keys must be built the same way to match.
	 */
	private String buildKeyString(Long childMaterialId,Long childConfigCode,Long auxproperty) {
		return childMaterialId+"_"+childConfigCode+"_"+auxproperty;
	}
	
	/**
	 * Splits the children into those with the requested replacement number and those with none
	 * (0). Config "A" keeps only the exact matches. Config "B" keeps the exact matches, or the
	 * unnumbered ones when a non-zero number finds no exact match. Any other config returns the
	 * list unchanged. For example, with children 5, 0, 0 and number 7, "A" gives [] and "B" gives
	 * both 0 entries.
	 */
	private List<Map<String, Object>> filterByReplace(List<Map<String, Object>> retChildList,String no,long replaceNo,String repConfig){
		int repSize=retChildList.size();
		List<Map<String, Object>> tmpChildList1 = new ArrayList<>(repSize);
 		List<Map<String, Object>> tmpChildList2 = new ArrayList<>(repSize);
 		for(int i = 0; i < repSize; i++) {
 			Map<String, Object> childMap = retChildList.get(i);
 			long childReplaceNo = (Long) childMap.get("newreplaceno"+no);
 			if(replaceNo == childReplaceNo) {
 				tmpChildList1.add(childMap);
 			}
 			if(childReplaceNo == 0) {
 				tmpChildList2.add(childMap);
 			}
 		}
 		// A: only the given replace number; B: fall back to entries without replace number
 		if("A".equals(repConfig)) {
 			retChildList = Collections.synchronizedList(tmpChildList1);
 		} else if ("B".equals(repConfig)) {
 			if(replaceNo == 0 || !tmpChildList1.isEmpty()) {
 				retChildList = tmpChildList1;
 			} else {
 				retChildList = tmpChildList2;
 			}
 		}
		return retChildList;
	}
		
}

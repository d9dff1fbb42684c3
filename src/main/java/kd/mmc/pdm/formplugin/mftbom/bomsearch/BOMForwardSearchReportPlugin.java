/*
 * Builds the data set for a BOM forward-search report. query reads the report filter and, when a
 * tree node is expanded, the node's JSON. From these it builds two filter arrays: common filters
 * that apply at every level, and first-level filters that add BOM type, material, version,
 * configuration code and auxiliary property. It passes both to BomForwardSearchBusiness, or, for a
 * configuration code with no matching BOM, sends the request to the product-configuration engine
 * and turns its JSON into a data set. query must run before getColumns, because it stores the show
 * type that getColumns reads to hide columns.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BomForwardSearchBusinessParam;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.pdm.formplugin.mftbom.bomsearch.batch.BatchQueryUtils;
import kd.mmc.pdm.formplugin.mftbom.report.reporthelper;
import kd.sdk.mmc.pdm.BomForwardSearchParamSdkExt;

public class BOMForwardSearchReportPlugin extends AbstractReportListDataPlugin {

	private static final Log log = LogFactory.getLog(BOMForwardSearchReportPlugin.class);
	private static final String METRICS_ENTITY_NAME = "pdm_bomforwardsearch";
	private static final String METRICS_OP_NUMBER = "pdm_bomforwardsearch_query";
	/**
	 * Written by query and read later by getColumns; stays null until query has run, so no columns
	 * are hidden before then.
	 */
	private String showTypeTmp=null;
	/**
	 * Never reassigned in this class, so at the configuration-code branch below only the BOM
	 * existence check decides the path.
	 */
	private String isLeaf = "false";
	/**
	 * Instance state, so a value set by one query call carries into the next call on the same
	 * plugin instance.
	 */
	private BigDecimal demandCount = BigDecimal.ONE;
	
	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {

		// The start time is taken before any filter is built, so the reported duration covers
		// filter building and loading as well.
		IntellExceBizMetricsRecord record = new IntellExceBizMetricsRecord();
		record.setEntity(METRICS_ENTITY_NAME);
		record.setNumber(METRICS_OP_NUMBER);
		record.recordStartTime();
		FilterInfo filterInfo = param.getFilter();
		Date searchDate = filterInfo.getDate("searchdate");
		DynamicObject materialObj = filterInfo.getDynamicObject("materialno");
		DynamicObject orgObj = filterInfo.getDynamicObject("org");
		DynamicObject bomVerObj = filterInfo.getDynamicObject("bomversion");
		DynamicObject bomExpandConfigObj = filterInfo.getDynamicObject("bomexpandconfig");
		DynamicObject configcodeObj = filterInfo.getDynamicObject("configcode");
		DynamicObject insteadObj = filterInfo.getDynamicObject("insteadnum");
		filterInfo.getString("replacenonum");
		Long insteadID = filterInfo.getLong("replacenoid");
		filterInfo.getString("replaceentity");
		DynamicObject wbsObj = filterInfo.getDynamicObject("bomwbs");
		String showtype = filterInfo.getString("showtype");
		BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");
		boolean expandbycoproduct = filterInfo.getBoolean("expandbycoproduct");
		// Only a positive count replaces the current value; null, zero or negative input leaves it
		// unchanged.
		if(demandCountTmp != null && demandCountTmp.compareTo(BigDecimal.ZERO) > 0) {
			demandCount = demandCountTmp;
		}
		int levelCount = filterInfo.getInt("levelcount");
		Long wbsId = PlatformUtils.getDynamicObjectId(wbsObj);
		showTypeTmp = showtype;
		boolean isshowlast = filterInfo.getBoolean("isshowlast");
		boolean purchaseexpand =true;
		if(filterInfo.containProp("purchaseexpand")) {
			purchaseexpand = filterInfo.getBoolean("purchaseexpand");
		}
		boolean jumplevelexpand = false;
		if(filterInfo.containProp("jumplevelexpand")) {
			jumplevelexpand = filterInfo.getBoolean("jumplevelexpand");
		}
 	 	boolean isshowreplace = filterInfo.getBoolean("isshowreplace");
		String materialIdStr = materialObj == null ? "0" : String.valueOf(materialObj.get("id"));
		String versionId = bomVerObj == null ? "0" : String.valueOf(bomVerObj.get("id"));
		String configcodeIdStr = configcodeObj == null ? "0" : String.valueOf(configcodeObj.get("id"));
		String auxPropertyIdStr = "0";
		String randomId ="";
		Long longorgid = orgObj == null ? 0L : orgObj.getLong("id");
		boolean expandByConfigBom = false;
		boolean isTopQuery = true;
		// A non-null obj is the JSON of an expanded node, and its material, version, count,
		// auxiliary property and random id replace the filter values. If the node material differs
		// from the filter material, the call is treated as a child expansion rather than the top
		// query.
		if(obj!=null) {
			JSONObject  nodeParams = JSONObject.parseObject(obj.toString());
			if(!materialIdStr.equals(nodeParams.getString("materialId"))) {
				isTopQuery = false;
			}
			materialIdStr = nodeParams.getString("materialId");
			versionId = nodeParams.getString("version");
			String nodeDemandCount = nodeParams.getString("demandCount");
			// An absent or empty node count keeps the earlier demand count instead of failing in
			// the BigDecimal constructor.
			if(nodeDemandCount!=null && !"".equals(nodeDemandCount)) {
				demandCount = new BigDecimal(nodeDemandCount);
			}
			auxPropertyIdStr = nodeParams.getString("auxproperty");
			randomId = nodeParams.getString("randomId");
			expandByConfigBom = nodeParams.getBoolean("expandByConfigBom");
			// When the node was expanded by configuration BOM, the filter's configuration code is
			// kept; otherwise the node's own code is used.
			if(!expandByConfigBom) {
				configcodeIdStr = nodeParams.getString("configureCodeId");
			}
		}

		// For any show type other than A, this overrides both earlier assignments with the raw
		// filter value, even null or zero. For example, type B with a filter count of 0 gives
		// demandCount 0.
		if (!"A".equals(showtype)) {
			demandCount = demandCountTmp;
		}
		// A value of -1 is passed when no expand configuration is chosen.
		Map<String, TreeMap<Integer, Object>> bomExpandMap = BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfigObj == null ? -1L :bomExpandConfigObj.getLong("id"));

		// The ids must be numeric strings; the defaults are "0" when no filter value or node value
		// was supplied.
		Long materialId = Long.valueOf(materialIdStr);
		Long configcodeId = Long.valueOf(configcodeIdStr);
		DynamicObject matObj = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material",
				"id,configproperties,isvariant,relconfigmaterial");
		// Read from the filter material, not the loaded matObj. Defaults to "1", which the
		// first-level filter treats as not configurable.
		String configproperties =  materialObj == null ? "1" : materialObj.getString("configproperties");
        String purpose = BOMExpandConfigBusiness.getPurPose(matObj, null, configcodeId);
        String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);
		Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, purpose);

		QFilter material = new QFilter("materialid", "=", materialId);
		
		QFilter bomType = new QFilter("type", "in", bomTypeSet);
		// A version id of 0 means no version was chosen. A chosen version that is not enabled on
		// the search date is replaced by -1, so that filter matches no BOM.
		long bomVerId = Long.parseLong(versionId);
		QFilter version = new QFilter("version", "=", bomVerId);
		if (bomVerId != 0L) {
		    boolean isVerEnable = BOMVersionFilterBusiness.isVerEnable(Long.parseLong(versionId), searchDate, "");
			if(!isVerEnable) { 
				version = new QFilter("version", "=", -1L);
			}
		}
		
		QFilter configCode = new QFilter("configuredcode", "=", configcodeId);
		QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
		QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
		QFilter enable = new QFilter("enable", "=", "1");
		QFilter status = new QFilter("status", "=", "C");
		// Because 1 != 1 never holds, the OR branch adds no rows and the combined filter keeps
		// status C.
		QFilter createorg = new QFilter("createorg", "=", longorgid);
		createorg.and(new QFilter("1", "!=", 1));
		status.or(createorg);

		QFilter auxPropertyFilter = null;
		// An auxiliary property filter is added only for a value that is not null, not empty and
		// not "0".
		if (auxPropertyIdStr != null && !"".equals(auxPropertyIdStr)&&!"0".equals(auxPropertyIdStr)) {
			auxPropertyFilter = new QFilter("auxproperty", "=", Long.parseLong(auxPropertyIdStr));
		}
		// Limits results to the BOMs the org can see as base data.
		QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", longorgid);

		// 公共过滤条件
		QFilter[] allDataFilter = new QFilter[] { status, enable, effect, invalid,ids };
		// When replacements are shown, entries flagged as replacements are left out at every
		// level.
		if(isshowreplace ) {
			QFilter isReplaceQf = new QFilter("entry.entryisreplace", "=", false);
			allDataFilter=ArrayUtils.add(allDataFilter, isReplaceQf);
		}
		// 仅第一层过滤条件
		QFilter[] globalDataFilter = null;
		
			// ArrayUtils.add returns a new array, so allDataFilter stays free of the
			// first-level-only conditions.
			globalDataFilter = ArrayUtils.add(allDataFilter, bomType);
			globalDataFilter = ArrayUtils.add(globalDataFilter, material);
			
			// The version is filtered only for the top query with a chosen version, or whenever
			// the expand configuration's version setting is A.
			if((isTopQuery && bomVerId != 0L) || "A".equals(verConfig)) {
				globalDataFilter = ArrayUtils.add(globalDataFilter, version);
			}
			
			// The configuration code is filtered only for a non-zero code on a material whose
			// config property is neither empty nor "1".
			if (configcodeId != null && !configcodeId.equals(0L) && !"".equals(configproperties)
					&&!"1".equals(configproperties)) {
				
				globalDataFilter = ArrayUtils.add(globalDataFilter, configCode);
			}
			if (auxPropertyFilter != null) {
				
				globalDataFilter = ArrayUtils.add(globalDataFilter, auxPropertyFilter);
			}
				this.setQueryFilterExt(param, obj, allDataFilter, globalDataFilter);
			
			// SDK extension parameters are appended here, after every built-in filter, to both
			// arrays.
			globalDataFilter = this.addFirstLevelFilterExt(globalDataFilter);
			allDataFilter = this.addCommonFilterExt(allDataFilter);
			
		Long replaceNo = insteadObj == null? 0L : insteadObj.getLong("id");
		BomForwardSearchBusinessParam paramclass = new BomForwardSearchBusinessParam();
		paramclass.setIsLeaf(isLeaf);
		paramclass.setDemandCount(demandCount);
		paramclass.setIssuperbom(false);
		paramclass.setBomExpandConfig(bomExpandConfigObj);
		paramclass.setPurexpand(purchaseexpand);
		paramclass.setPurpose(purpose);
		paramclass.setLevelCount(levelCount); 
		paramclass.setJumpLevelExpand(jumplevelexpand);
		paramclass.setExpandCoByproduct(expandbycoproduct);
		//是否按照工艺BOM展开
		paramclass.setIsexpandbyroutebom(false);
		paramclass.setTopOrgId(longorgid);
		paramclass.setSearchDate(searchDate);
		paramclass.setConfigcodeid (configcodeId);
		paramclass.setMaterialId(materialId);
		paramclass.setVersionId(bomVerId);
		paramclass.setWbsId(wbsId);
		paramclass.setReplaceNo(replaceNo);
		paramclass.setShowtype(showtype);
		paramclass.setTopQuery(isTopQuery);
		BomForwardSearchBusiness forwardBusiness = new BomForwardSearchBusiness(paramclass); 
		DataSet set;
		// With a configuration code, a BOM that already matches the first-level filter is searched
		// directly. Otherwise, or when the node came from a configuration BOM, the
		// product-configuration engine supplies the rows.
		if(configcodeObj != null) {
			if (!expandByConfigBom&& ("true".equals(isLeaf) || QueryServiceHelper.exists("pdm_mftbom", globalDataFilter))) {//当前配置
				set = forwardBusiness.getDataSet(allDataFilter, globalDataFilter,showtype,isshowlast,searchDate,insteadID,randomId,verConfig,bomVerId,wbsId,isTopQuery);
			} else {
				//在线引擎取数，返回json

				List<Long> list = new ArrayList<>();
				list.add(configcodeObj ==null ?-1L : configcodeObj.getLong("id"));

				// 封装参数json
				JSONObject params = new JSONObject();
				params.put("searchTime",searchDate);
				params.put("isNeedProRoute",false);
				params.put("model", "model_pdm");
				// 配置id
				params.put("configCodeList", list);
				// 组织id
				params.put("org", orgObj ==null ?-1L : orgObj.getLong("id"));
				// 物料id
				params.put("matId", materialId);
				// 版本id
				params.put("bomVer", Long.parseLong(versionId));
				// 此处假装只有一个替换料吧 
				params.put("replaceNo", insteadObj == null ? 0L:insteadObj.get("id"));
				// 设置是否采购件展开
				params.put("purchaseExpand", purchaseexpand);
				params.put("wbs", wbsId);
				// 用量
				params.put("num", demandCount);
				// 顶层
				params.put("isTopQuery", isTopQuery);
			    // 层级数
				params.put("levelCount", levelCount);
				params.put("jumplevelExpand", jumplevelexpand);
				JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
				//jsonObj转DataSet

				 RowMeta rowMeta = getRowMeta(forwardBusiness);
				long configCodeId = configcodeObj ==null ?0L : configcodeObj.getLong("id");
				BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
				set= business.parseToDataSetFromJson(rowMeta, retObj, configCodeId,false);
				// Type B sums commonused over the show-together columns and orders the result by
				// entrymaterialId.
				if("B".equals(showtype)) {
				String showItems = forwardBusiness.getShowTogetherItems();
				set = set.groupBy(showItems.split(",")).sum("commonused").finish().orderBy(new String[]{"entrymaterialId"});//数量汇总
				}
			}
		}else {

			set = forwardBusiness.getDataSet(allDataFilter, globalDataFilter,showtype,isshowlast,searchDate,insteadID,randomId,verConfig,bomVerId,wbsId,isTopQuery);
		}

		// The SDK parameters live on a shared instance, so they are cleared once both filter
		// arrays are built. This keeps them out of the next query.
		BomForwardSearchParamSdkExt.getInstance().getExtFirstPamras().clear();
		BomForwardSearchParamSdkExt.getInstance().getExtCommonPamras().clear();
		// 做报表的二次排序
        // 获取查询参数，参数中放着排序字段
        ReportQueryParam queryParam = getQueryParam();

        // The count is taken before sorting and final filtering, so the metric reflects the rows
        // the search returned.
        record.setIdcount(BatchQueryUtils.getDataSetRowCount(set));
        // 上报
        IntellExceBizMetricsHelper.bizMetrics(record.getStartTime(), METRICS_ENTITY_NAME,
            record.getLabels());

        // The sort info is used as a single orderBy field expression.
        if (queryParam.getSortInfo() != null) {
            set = set.orderBy(new String[] {queryParam.getSortInfo()});
        }
        return reporthelper.reportFilterServiceExt(set, queryParam, "A");
	}	
	
	
	/**
	 * Rewrites an is-null test as = "" and a not-null test as != "" on fieldName; any other
	 * comparison returns the filter's own string. The incoming strsql is always overwritten.
	 */
	private String getOperation(QFilter qfilter,String fieldName, String strsql) {
		
		if (qfilter.getCP().contains("is null")) {
			QFilter v = new QFilter(fieldName, "=", "");
			strsql = v.toString();
		}else if(qfilter.getCP().contains("not null")) {
			QFilter v = new QFilter(fieldName, "!=", "");
			strsql = v.toString();
		}else {
			strsql = qfilter.toString();
		}
		return strsql;
	}
	/**
	 * Keeps the operator and converts the value through double into BigDecimal, so "5" becomes
	 * 5.0. A null value returns strsql unchanged.
	 */
	private String getQtyHeadFilterSql(QFilter qfilter,String fieldName,String strsql) {
		
		if(qfilter.getValue() != null)
		{
			 QFilter v = new QFilter(fieldName, qfilter.getCP(), BigDecimal.valueOf(Double.parseDouble(qfilter.getValue().toString())));
			 strsql =  v.toString();
		}
		return strsql;
	}
	/**
	 * Turns a filter on a related entity into an id list for fieldName. An is-null test becomes "=
	 * 0" and a not-null test becomes "> 0". Otherwise, matching ids from entityName are queried,
	 * so ids 3 and 7 give "fieldName in (3,7)". No match returns an empty string.
	 */
	public String getMaterialSql(QFilter qfilter,String entityName,String fieldName,String parttype) {
		String strsql="";
		StringBuilder sbSql =new StringBuilder();
		if (qfilter.getCP().contains("is null")) {
			return fieldName+" = 0";
		}else if(qfilter.getCP().contains("not null")) {
			return fieldName+" > 0";
		}else {

			// The outer filter and every nested filter are moved onto parttype. Nests are cleared
			// and re-added with their own and/or, so all conditions test the same property.
			qfilter.__setProperty(parttype);//处理可能只选的父节点   
			List<QFilter.QFilterNest>	lnest = qfilter.getNests(true);
			if(lnest != null) {
				// 嵌套条件改用同一属性后重新加入
				qfilter.clearNests();
				for(QFilter.QFilterNest nest:lnest) {
					QFilter f = nest.getFilter();
					f.__setProperty(parttype);
					qfilter.addFirstNest(f, nest.getOp());
				}
			}
			DynamicObjectCollection dyc =  QueryServiceHelper.query(entityName, "id", qfilter.toArray());
			Iterator<DynamicObject> it = dyc.iterator();
			List<String > lId = new ArrayList<>();
			while (it.hasNext()) {
				DynamicObject dy= it.next();
				lId.add(dy.getString("id"));
			}
			if(!lId.isEmpty()) {
				sbSql.append(fieldName);
				sbSql.append(" in (");
				// With one id, there is no comma to strip.
				if(lId.size() == 1) {
					sbSql.append(lId.get(0));
					strsql = sbSql.toString();
				}else {
					for(String id:lId) {
						sbSql.append(id);
						sbSql.append(",");
					}
					strsql = sbSql.toString();
					// Removes the comma left after the last id.
					strsql =strsql.substring(0, strsql.length()-1);
				}		
				strsql+=")";
			}
		}
		return strsql;
	}

	/**
	 * Queries id = -1, which returns no rows, only to get column metadata. The select list is the
	 * business's own plus a randomId column, prefixed with a dash-free random UUID, and tmpver.
	 * The orderBy needs entrySeq in the selected items.
	 */
	public RowMeta getRowMeta(BomForwardSearchBusiness forwardBusiness) {
		String formNum = "pdm_mftbom";
		UUID uuid = UUID.randomUUID();
		String randomId= uuid.toString().replace("-", "");
		String selectItems = forwardBusiness.getSelectItems("1");
		selectItems += ",concat('" + randomId + "',version) randomId,version tmpver";
		
		DataSet querySet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", formNum, selectItems,
				new QFilter[] {new QFilter("id","=",-1L)}, null);
		DataSet dataSet = querySet.orderBy(new String[] { "entrySeq" });
		RowMeta rowMeta = dataSet.getRowMeta();
		dataSet.close();
		querySet.close();
		 return rowMeta;
	}
	
	/**
	 * Hides the type-B columns only when the last query used show type B, then lets the base class
	 * build the final column list.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        /*
         * 修改返回字段
         */
		List<AbstractReportColumn> hideCol = new ArrayList<AbstractReportColumn>(columns.size());
		int i=0;
		// 需要隐藏的字段
		Set<String> hideColName = new HashSet<String>(columns.size());
		if ("B".equals(showTypeTmp)) {
			hideColName.addAll(reporthelper.getBtypeHideColName());
		}
		hideCol = reporthelper.getHideColumns(columns,hideColName);
		if(!hideCol.isEmpty()) {
			columns.removeAll(hideCol);
		}
		return super.getColumns(columns);//取的默认报表的列
	}

	/**
	 * 
	* @Description:二开扩展点,默认返回true
	* @param queryParam
	* @param paramString
	* @param allDataFilter
	* @param globalDataFilter
	* @return boolean
	*
	 */
	public boolean setQueryFilterExt(ReportQueryParam queryParam,Object paramString, QFilter[] allDataFilter,
			QFilter[] globalDataFilter) {
		return true;
	}
	/**
	 * 
	* @Description:二开扩展点,添加第1层过滤条件
	* @param globalDataFilter
	* @return QFilter[]
	*
	 */
	public QFilter[] addFirstLevelFilterExt(QFilter[] globalDataFilter) {
		//数组添加单个元素 
		BomForwardSearchParamSdkExt sdkParamExt = BomForwardSearchParamSdkExt.getInstance();
		// Each extension entry becomes a field = value equality filter, added in the map's
		// iteration order.
		Map<String, Object > firstParams = sdkParamExt.getExtFirstPamras();
		Set<Map.Entry<String, Object>> firstSet = firstParams.entrySet();
		String field;
		Object val;
		 for (Map.Entry<String, Object> entry : firstSet) {
			 field = entry.getKey();
			 val = entry.getValue();
			 QFilter filter = new QFilter(field,"=",val);
			 globalDataFilter  =ArrayUtils.add(globalDataFilter, filter);
		 }
		return globalDataFilter;
	}
	/**
	 * Appends each common SDK extension parameter to the every-level filters as a field = value
	 * equality filter. query clears the parameters once this has run.
	 */
	public QFilter[] addCommonFilterExt(QFilter[] allDataFilter) {
		BomForwardSearchParamSdkExt sdkParamExt = BomForwardSearchParamSdkExt.getInstance();
		Map<String, Object > commonParams = sdkParamExt.getExtCommonPamras();
		Set<Map.Entry<String, Object>> commonSet = commonParams.entrySet();
		String field;
		Object val;
		 for (Map.Entry<String, Object> entry : commonSet) {
			 field = entry.getKey();
			 val = entry.getValue();
			 QFilter filter = new QFilter(field,"=",val);
			 allDataFilter  =ArrayUtils.add(allDataFilter, filter);
		 }
		return allDataFilter;
	}
}

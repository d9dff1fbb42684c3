/*
 * Runs a backward BOM search report, which finds the manufacturing BOMs that use a given material
 * or feature type. query reads the report filters, or the JSON of an expanded tree node, and
 * builds three QFilter arrays: BOM header conditions, material-matched entries and
 * feature-type-matched entries. It hands them to BomBackwardSearchBusiness for the result DataSet
 * and records query metrics. query also stores the query parameters and display type in instance
 * fields, so headFilter and getColumns rely on a query having run first. headFilter turns column
 * header filters into a filter string, using getMaterialSql to resolve numbers or names to ids.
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

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.pdm.formplugin.mftbom.bomsearch.batch.BatchQueryUtils;
import kd.mmc.pdm.formplugin.mftbom.report.reporthelper;

/**
 * 反查BOM报表插件
 */
public class BOMBackForwardSearchReportPlugin extends AbstractReportListDataPlugin {

    private static final Log log= LogFactory.getLog(BOMBackForwardSearchReportPlugin.class);

    /**
     * Kept as a string because it is copied from node JSON; it is only overwritten when a node
     * carries isLeaf, so it keeps the last node's value across calls on the same instance.
     */
    private String isLeaf = "false";
    /**
     * Display type copied in query and read later by getColumns to decide which columns to hide.
     */
    private String showTypeTmp = null;
    /**
     * Set at the end of query; headFilter reads its header filters and sort info, so calling
     * headFilter before any query throws a NullPointerException.
     */
    private ReportQueryParam reportQueryParam;
    /**
     * Quantity passed to the backward search; a missing or non-positive filter value leaves it
     * unchanged, so a fresh instance uses 1.
     */
    private BigDecimal demandCount=new BigDecimal("1");
    private static final String METRICS_ENTITY_NAME="pdm_bombacksearch";
   	private static final String METRICS_OP_NUMBER="pdm_bombacksearch_query";

    /**
     * e is null for the top-level query and holds a JSON node description when a tree node is
     * expanded; the node's values then replace the filter's material and version.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object e) throws Throwable {

    	// 统计组件改造 开始
        IntellExceBizMetricsRecord record = new IntellExceBizMetricsRecord();
		record.setEntity(METRICS_ENTITY_NAME);
		record.setNumber(METRICS_OP_NUMBER);
		// The start time is read back after the search, so the metric covers the whole query
		// including the row count.
		record.recordStartTime();
        // 统计组件改造 结束

        FilterInfo filterInfo = param.getFilter();
        Date searchDate = filterInfo.getDate("searchdate");//查询日期
        DynamicObject materialObj = filterInfo.getDynamicObject("materialno");//物料编码
        DynamicObject orgObj = filterInfo.getDynamicObject("org");//组织机构

        DynamicObject bomVerObj = filterInfo.getDynamicObject("bomversion");//BOM版本
        DynamicObject bomExpandConfigObj = filterInfo.getDynamicObject("bomexpandconfig");//BOM展开配置
        long replaceNoId = filterInfo.getLong("replacenoid");//替代组
        DynamicObject featureTypeObj = filterInfo.getDynamicObject("featuretypeid");
        DynamicObject wbsObj = filterInfo.getDynamicObject("bomwbs");//wbsobj;
        Long wbsId = PlatformUtils.getDynamicObjectId(wbsObj);
        BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");//需求数量
        // Zero or negative values are ignored; a demand of 0 keeps the previous quantity instead
        // of zeroing the computed usage.
        if(demandCountTmp!=null && demandCountTmp.compareTo(BigDecimal.ZERO)>0){
            demandCount=demandCountTmp;
        }
        int levelCount=filterInfo.getInt("levelcount");//反查层次
        String showtype=filterInfo.getString("showtype");//显示类型
        showTypeTmp=showtype;
        boolean isshowlast=filterInfo.getBoolean("isshowlast");//只显示最后一层

        //BOM展开配置
        Map<String, TreeMap<Integer, Object>> bomExpandMap = BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfigObj == null ? -1 : bomExpandConfigObj.getLong("id"));
        Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomType(bomExpandMap);


        long materialId = (materialObj == null ? 0L : materialObj.getLong("id"));//物料ID
        long versionId = (bomVerObj == null ? 0L : bomVerObj.getLong("id"));

        String auxproperty = "";
        String randomId = "";
        String nodeType="material";
        // objectId and version are parsed with Long.parseLong, so a node lacking either throws
        // NumberFormatException; a non-empty usesCount becomes the demand quantity.
        if (e != null) {
            JSONObject nodeParams = JSONObject.parseObject(e.toString());
            materialId = Long.parseLong(nodeParams.getString("objectId"));
            versionId = Long.parseLong(nodeParams.getString("version"));
            auxproperty = nodeParams.getString("auxproperty");
            nodeType =nodeParams.getString("nodeType");
            randomId =nodeParams.getString("childNum");
            String usesCount = nodeParams.getString("usesCount");
            if (usesCount != null && !"".equals(usesCount)) {
                demandCount = new BigDecimal(usesCount);
            }

            if(nodeParams.getString("isLeaf")!=null){
                isLeaf = nodeParams.getString("isLeaf");
            }

        }

        // A version not enabled at the search date becomes -1, which matches no entry version, so
        // those entries drop out rather than the version filter being dropped.
        if (versionId != 0) {
            if (!BOMVersionFilterBusiness.isVerEnable(versionId, searchDate, "")) {
                versionId = -1L;//使其为空
            }
        }

        QFilter ids = orgObj == null ? null : BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgObj.getLong("id"));
        QFilter material=new QFilter("entry.entrymaterialid", "=",  materialId);
        QFilter bomType = new QFilter("type", "in", bomTypeSet);
        QFilter version = new QFilter("entry.entryversion", "=", versionId);
        // Built with 0 for an empty auxiliary property, but only appended to the material filters
        // when auxproperty is non-empty.
        QFilter auxp = new QFilter("entry.entryauxproperty", "=", StringUtils.isEmpty(auxproperty) ? 0L : Long.parseLong(auxproperty));
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        // Header conditions shared by every search: status C, enabled, entry valid on the search
        // date, an allowed BOM type and the organization's base data scope.
        QFilter[] allDataFilter=new QFilter[0];
        if(orgObj!=null){
             allDataFilter = new QFilter[]{status,enable,effect,invalid,bomType,ids};
        }

		QFilter[] matDataFilter = null;
		QFilter[] featureDataFilter  = null;

		// The hook receives the array itself, so an override can replace its elements but not add
		// new ones; its return value is not used.
		setQueryFilterExt(param, e, allDataFilter);

		// The material array starts as the same array; ArrayUtils.add below builds new arrays, so
		// allDataFilter stays header-only.
		matDataFilter = allDataFilter;

        BomBackwardSearchBusiness backwardSearchBusiness = new BomBackwardSearchBusiness(isLeaf, demandCount, false, levelCount, bomExpandConfigObj);

		// A separate copy, so the feature type condition reaches only the feature search.
		featureDataFilter = allDataFilter.clone();

        Set<Long> matIdSet = new HashSet<>(16);
        Set<Long> featureTypeSet = new HashSet<>(16);
        // A chosen material also contributes its feature types, so BOMs that reference it through
        // a feature type are found as well.
        if (!(materialId == 0)) {
            matIdSet.add(materialId);
            Set<Long> featureTypeByMat = backwardSearchBusiness.getFeatureTypeByMat(matIdSet);
            if (featureTypeByMat != null && (!featureTypeByMat.isEmpty()))
                featureTypeSet.addAll(featureTypeByMat);
        }
        // Only a featureType node adds the filter's feature type and its materials to the search
        // sets.
        if (!"featureType".equals(nodeType)) {
            // do nothing
        } else {
            long featureTypeId = featureTypeObj == null ? 0L : featureTypeObj.getLong("id");
            if (!(featureTypeId == 0)) {
                Set<Long> matIdByFeature = backwardSearchBusiness.getFeatureTypeByMat(featureTypeId);
                featureTypeSet.add(featureTypeId);
                if (matIdByFeature != null && (!matIdByFeature.isEmpty()))
                    matIdSet.addAll(matIdByFeature);
            }
            String matId = materialObj == null ? null : materialObj.getString("id");
            // When the node's id differs from the filter material, the material filter is set to
            // -1 and matches nothing; e.g. filter material 100 and node objectId 200 give "200"
            // not equal to "100", leaving only feature-type matches.
            if (matId == null || (!(matId == null) && !(matId.equals(materialId + "")))) {
                material = new QFilter("entry.entrymaterialid", "=", -1L);
            }
        }

        QFilter featureType = new QFilter("entry.featuretype", "in", featureTypeSet);
        // An empty set would give an empty IN list; entry.id = -1 instead makes the feature search
        // return no rows.
        if (featureTypeSet.isEmpty()) {
            featureType = new QFilter("entry.id", "=", -1L);
        }

		// The material filters add material and version to the header conditions, and the feature
		// filters add the feature type set.
		matDataFilter = ArrayUtils.add(matDataFilter, material);
		matDataFilter = ArrayUtils.add(matDataFilter, version);

		if (!(auxproperty == null) && !"".equals(auxproperty)) {
			matDataFilter = ArrayUtils.add(matDataFilter, auxp);
		}

		featureDataFilter = ArrayUtils.add(featureDataFilter, featureType);

        DataSet set= backwardSearchBusiness.getDataSet(allDataFilter,matDataFilter, featureDataFilter,showtype,isshowlast,searchDate,replaceNoId,randomId,true,matIdSet,versionId,wbsId);

        
        //统计组件改造 开始
       	String rowCount=BatchQueryUtils.getDataSetRowCount(set);
   		record.setIdcount(rowCount);
   		IntellExceBizMetricsHelper.bizMetrics(record.getStartTime(), METRICS_ENTITY_NAME, record.getLabels());
   		//统计组件改造 结束
   		this.reportQueryParam = param;

        return reporthelper.reportFilterServiceExt(set, param, "B");
    }

    /**
     * 针对主表行列过滤
     * @param set
     * @return
     */
    public DataSet headFilter(DataSet set, String showtype) {
        // Reads the parameters stored by query.
        List<QFilter> headFilters = reportQueryParam.getFilter().getHeadFilters();
        String whereSql = "";
        boolean flag = false;
		if (!headFilters.isEmpty()) {
			for (QFilter headFilterItem : headFilters) {
				//过滤条件会过滤掉额外的BOM。
                String partSql = "";
				// Several fields are only handled when the display type is not C; for type C they
				// fall through with an empty part.
				String field = headFilterItem.getProperty();
				if ("materialattr".equals(field)) {
					partSql = headFilterItem.toString();
				} else if ("materialid".equals(field)) {
					partSql = getMaterialSql(headFilterItem, "bd_material", "materialid", "number");

				} else if ("entrymaterialid".equals(field) && !"C".equals(showtype)) {
					partSql = getMaterialSql(headFilterItem, "bd_material", "entrymaterialid", "number");
				}else if ("materialname".equals(field)) {
                    partSql = getMaterialSql(headFilterItem, "bd_material", "materialname", "name");
                } else if ("entrymaterialname".equals(field) && !"C".equals(showtype)) {
                    partSql = getMaterialSql(headFilterItem, "bd_material", "entrymaterialname", "name");
                }

				else if ("featuretype".equals(field) && !"C".equals(showtype)) {
					partSql = getMaterialSql(headFilterItem, "mpdm_featuretype", "featuretype", "number");
				}
				else if ("featuretypename".equals(field) && !"C".equals(showtype)) {
                    partSql = getMaterialSql(headFilterItem, "mpdm_featuretype", "featuretypename", "name");
                }
				else if ("entryqtytype".equals(field)) {
					partSql = headFilterItem.toString();
				}else if("level".equals(field) && !"C".equals(showtype)){
                    partSql = getOperation(headFilterItem, field, partSql);
                }else if ("wbs".equals(field)) {
                    partSql = getMaterialSql(headFilterItem, "bd_wbs", "wbs", "name");
                }else if ("outputratio".equals(field)) {
                    if(headFilterItem.getValue()!=null) {
                        // The value goes through Double to BigDecimal so the comparison is
                        // numeric; e.g. "1.5" becomes 1.5.
                        QFilter filter = new QFilter(field, headFilterItem.getCP(), BigDecimal.valueOf(Double.parseDouble(headFilterItem.getValue().toString())));
                        partSql = filter.toString();
                    }
                }
                else if("number".equals(field) && "A".equals(showtype)){
                   partSql =  getOperation(headFilterItem, field, partSql);
                }

                // An empty part means the field is not handled for this display type or its id
                // lookup found nothing.
                if ("".equals(partSql)) {
					flag = true;
					continue;
				} else {//查询过后没找组件就直接构不成报表
					if (!"".equals(whereSql)) {
						whereSql += " AND " + partSql;
					} else {
						whereSql = partSql;
					}
				}
            }
        }
        // For types other than C, any unresolved header filter replaces all the others with
        // materialid = 0; e.g. a material number matching no material gives "" from
        // getMaterialSql, sets flag, and keeps only rows with materialid 0. For type C, unresolved
        // parts are skipped.
        if (flag && !"C".equals(showtype)){
            set= set.filter("materialid = 0 ");
        }else if (!"".equals(whereSql)) {
			set = set.filter(whereSql);
		}

        // Sorting happens after filtering, using the query's single sort expression.
        if (reportQueryParam.getSortInfo() != null) {
            return set.orderBy(new String[] { reportQueryParam.getSortInfo() });
        }
        return set ;
    }

    /**
     * 判空
     * @param headFilterItem
     * @param field
     * @param partSql
     * @return
     */
    private String getOperation(QFilter headFilterItem, String field, String partSql) {
        // Null tests are rewritten as comparisons with the empty string; any other operator keeps
        // the filter's own text, so the incoming partSql is always overwritten.
        if (headFilterItem.getCP().contains("is null")) {
            QFilter filter = new QFilter(field, "=", "");
            partSql = filter.toString();
        } else if (headFilterItem.getCP().contains("not null")) {
            QFilter filter = new QFilter(field, "!=", "");
            partSql = filter.toString();
        } else {
            partSql = headFilterItem.toString();
        }
        return partSql;
    }

    /**
     * 获取对应物料的sql
     * @param qFilter
     * @param entityName
     * @param field
     * @return
     */
    public String getMaterialSql(QFilter qFilter,String entityName,String field,String filterField) {
        StringBuilder partSql = new StringBuilder();
        // Null tests return the column plus the operator, e.g. "materialid is null", without any
        // id lookup.
        if(qFilter.getCP().contains("null")) {
            return field+" "+qFilter.getCP();
        }
        // The caller's filter is changed in place: its property, and those of its nested filters,
        // are pointed at the lookup field (number or name) before ids are queried.
        qFilter.__setProperty(filterField);
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        // Nested conditions are removed and added again with the lookup field, each keeping its
        // own and/or.
        if(nests != null) {
            qFilter.clearNests();
            for(QFilter.QFilterNest qFilterNest:nests){
                QFilter filter = qFilterNest.getFilter();
                filter.__setProperty(filterField);
                qFilter.addFirstNest(filter,qFilterNest.getOp());
            }
        }
        DynamicObjectCollection idRows = QueryServiceHelper.query(entityName, "id", qFilter.toArray());
        Iterator<DynamicObject> iterator = idRows.iterator();
        List<String> ids = new ArrayList<>();
        while (iterator.hasNext()){
            DynamicObject next = iterator.next();
            ids.add(next.getString("id"));
        }
        // The ids become an IN list, e.g. ids 5 and 7 give "materialid in (5,7)"; no match returns
        // an empty string, which headFilter treats as unresolved.
        if(!ids.isEmpty()) {
            partSql.append(field).append(" in (");
            if (ids.size() == 1) {
                partSql.append(ids.get(0));
            } else {
                for (String id : ids) {
                    partSql.append(id).append(",");
                }
                partSql.deleteCharAt(partSql.length() - 1);
            }
            partSql.append(')');
        }
        return partSql.toString() ;
    }


    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Depends on showTypeTmp from the last query; before any query no extra columns are
        // hidden.
        List<AbstractReportColumn> hideCol = new ArrayList<>(columns.size());
        Set<String> hideColName = new HashSet<>(columns.size());
        if("C".equals(showTypeTmp)){
            hideColName.addAll(reporthelper.getCtypeHideColName());
        }
        // Type B hides only the number column.
        if ("B".equals(showTypeTmp)) {
            hideColName.add("number");
        }
        hideCol = reporthelper.getHideColumns(columns,hideColName);
        if (!hideCol.isEmpty()) {
            columns.removeAll(hideCol);
        }
        return super.getColumns(columns);
    }

	/**
	 * Extension hook; this implementation changes nothing and always returns true.
	 */
	public boolean setQueryFilterExt(ReportQueryParam queryParam, Object e, QFilter[] allDataFilter) {
		return true;
	}
}

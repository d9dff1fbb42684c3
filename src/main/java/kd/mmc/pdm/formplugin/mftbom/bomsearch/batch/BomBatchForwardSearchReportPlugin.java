/*
 * Builds the batch forward BOM search report from the rows in the "queryentry" custom parameter.
 * Each row becomes a parameter map. The map is either run at once through BomBatchSearchImpl, or,
 * when batch computation is switched on and there is more than one row, queued as an event on a
 * BatchTask and read back later by a per-row UUID key. Each result goes through buildDataSet,
 * which adds to one running DataSet, gathers extra sets to be unioned later and appends row-level
 * errors. The combined set then gets org handling, renaming and optional field removal before the
 * final report filter.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.BomBatchSearchImpl;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.batchtask.BomBatchSearchTaskEvent;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.pdm.common.util.PdmParamSetHelper;
import kd.mmc.pdm.formplugin.mftbom.report.reporthelper;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @desc 物料批量正查Report插件
 **/
public class BomBatchForwardSearchReportPlugin extends BomBatchSearchReportPlugin {
	private static final Log logger = LogFactory.getLog(BomBatchForwardSearchReportPlugin.class);

	/** 指标实体 名称 */
	private static final String METRICS_ENTITY_NAME = "pdm_batchbomforwardsearch";
	/** 指标操作 名称 */
	private static final String METRICS_OP_NUMBER = "pdm_batchbomforwardsearch_query";

	@SdkDeprecated
	public BomBatchForwardSearchReportPlugin() {
	}

	@Override
	public DataSet doQuery(ReportQueryParam param, Object obj) throws Throwable {
		// Timing starts before the filter is read, so the metric covers the whole query. It is
		// reported only on the normal path at the end; the empty-input and no-result returns skip
		// bizMetrics.
		IntellExceBizMetricsRecord record = new IntellExceBizMetricsRecord();
		record.setEntity(METRICS_ENTITY_NAME);
		record.setNumber(METRICS_OP_NUMBER);
		record.recordStartTime();

		FilterInfo filterInfo = param.getFilter();
		DynamicObject org = filterInfo.getDynamicObject("org"); // 组织
		Date searchDate = filterInfo.getDate("searchdate"); // 日期
		DynamicObject bomExpandConfigObj = filterInfo.getDynamicObject("bomexpandconfig");// 展开规则
		String showtype = filterInfo.getString("showtype"); // 展开方式
		boolean isshowlast = filterInfo.getBoolean("isshowlast");// 展开最末级
		boolean purchaseexpand = filterInfo.getBoolean("purchaseexpand");// 展开外购件


		boolean jumplevelexpand = filterInfo.getBoolean("jumplevelexpand"); //跳阶展开
		int levelCount = filterInfo.getInt("levelcount"); //层次个数

		boolean isshowreplace = filterInfo.getBoolean("isshowreplace");// 展开替换件
		boolean expandbycoproduct = filterInfo.getBoolean("expandbycoproduct"); // 根据联产品计算

		Map<String, Object> customParamMap = param.getCustomParam();
		// A missing custom-param map is treated the same as an empty row list.
		DynamicObjectCollection queryColl = customParamMap == null ? null : (DynamicObjectCollection) customParamMap.get("queryentry");
		// 如果选择的数据不存在，返回空结果集
		if (queryColl == null || queryColl.isEmpty()) {
			logger.error("--------------BomBatchForwardSearchReportPlugin------queryColl is null----");
			// The empty result still carries the normal column layout, so the report can render
			// with no rows.
			DataSet nullResult = buildNullResult(param, obj);
			return reporthelper.reportFilterServiceExt(nullResult, param, "C");
		}

		boolean isBatchCompute = isBatchCompute();
		StringBuilder errorSb = new StringBuilder(); //错误信息
		DataSet dataSet = null; //结果集
		List<DataSet> nextDataSetList = new ArrayList<>(16); //子集
		int querySize = queryColl.size();

		// Maps each row index to the UUID it was given, so the second pass can rebuild each row's
		// cache key in the same order.
		Map<Integer, String> uuidMap = new HashMap<>(16);
		// 批量分配UUId
		long[] uuids = genUUIds(querySize);
		String rowMsg = ResManager.loadKDString("第“%1$s”行分录物料“%2$s”。", "BomBatchForwardSearchReportPlugin_0", "mmc-pdm-formplugin", new Object[0]);
		// 批量大于1个才使用任务调度和redis缓存计算结果
		boolean isRedisCache = isBatchCompute && querySize > 1;
		// The task is created only in cached mode, with a one-hour timeout. With batch computation
		// enabled but a single row, isRedisCache is false and that row runs inline.
		BatchTask task = null;
		if (isRedisCache) {
			task = BatchTask.create(getTaskName());
			task.setQueueName(BatchQueryUtils.getBatchConsumerQueue());
			// 注册任务
			task.registBizClass(BomBatchSearchTaskEvent.class);
			// 设置任务超时时间
			task.setTimeOut(BatchQueryUtils.BATCHCOMPUTE_TIMELONG);
		}
		for (int i = 0; i < querySize; i++) {
			// 获取查询参数
			DynamicObject queryDy = queryColl.get(i);
			DynamicObject materialObj = queryDy.getDynamicObject("querymaterial"); // 物料对象
			DynamicObject bomVerObj = queryDy.getDynamicObject("querybomversion");// BOM版本
			DynamicObject configcodeObj = queryDy.getDynamicObject("queryconfigurecode");// 配置码
			DynamicObject wbsObj = queryDy.getDynamicObject("querybomwbs"); // 物料WBS对象
			String replacenoNum = queryDy.getString("queryreplacenonum"); // 替代件编号
			long insteadPk = queryDy.getLong("queryreplacenoid"); // 替代件ID
			BigDecimal demandCount = queryDy.getBigDecimal("queryqty"); //需求数量

			// 查询物料配置属性等信息
			String configproperties = materialObj.getString("configproperties"); // 物料配置属性
			boolean isEnableMaterialVersion = materialObj.getBoolean("isenablematerialversion"); // 是否启用物料版本

			// 行信息提示
			String rowMsgString = String.format(rowMsg, i + 1, materialObj.getString("number"));
			Map<String, Object> queryParamMap = new HashMap<>(32);
			// Each row gets its own id from the batch of querySize ids allocated above.
			String uuid = String.valueOf(uuids[i]);
			queryParamMap.put("uuid", uuid); // 当前任务uuid
			queryParamMap.put("querytype", "bombatchforwardsearch"); // 查询类型
			// Tells the executor whether to store its result for the later read-back loop rather
			// than only return it.
			queryParamMap.put("cacheredis", isRedisCache ? "true" : "false"); // 是否批量缓存查询结果
			// org and searchDate are dereferenced without null checks, so both filter fields must
			// be filled in.
			queryParamMap.put("orgid", Long.valueOf(org.getLong("id"))); // 组织
			// Absent optional objects are passed as id 0 rather than null.
			queryParamMap.put("bomexpandConfigId", bomExpandConfigObj == null ? Long.valueOf(0) : Long.valueOf(bomExpandConfigObj.getLong("id")));//展开规则
			queryParamMap.put("materialid", materialObj == null ? Long.valueOf(0) : Long.valueOf(materialObj.getLong("id"))); // 物料
			queryParamMap.put("bomversionid", bomVerObj == null ? Long.valueOf(0) : Long.valueOf(bomVerObj.getLong("id"))); // BOM版本
			queryParamMap.put("insteadnumid", insteadPk);// 替代料
			queryParamMap.put("insteadnumnum", replacenoNum);// 替代料编码
			queryParamMap.put("wbsid", wbsObj == null ? Long.valueOf(0) : Long.valueOf(wbsObj.getLong("id"))); // WBS
			queryParamMap.put("configurecodeid", configcodeObj == null ? Long.valueOf(0) : Long.valueOf(configcodeObj.getLong("id"))); // 配置码
			queryParamMap.put("configproperties", configproperties); // 配置属性
			queryParamMap.put("isenablematerialversion", isEnableMaterialVersion); // 是否启物料版本
			queryParamMap.put("showtype", showtype); // 展开方式
			queryParamMap.put("isshowlast", Boolean.valueOf(isshowlast)); // 展开最末级
			queryParamMap.put("purchaseexpand", Boolean.valueOf(purchaseexpand)); // 展开外购件
			queryParamMap.put("demandcount", demandCount); // 需求数量
			queryParamMap.put("searchdate", Long.valueOf(searchDate.getTime())); // 查询日期

			queryParamMap.put("levelcount", Integer.valueOf(levelCount)); //层次个数
			queryParamMap.put("jumplevelexpand", Boolean.valueOf(jumplevelexpand)); // 跳阶展开

			queryParamMap.put("isshowreplace", Boolean.valueOf(isshowreplace)); // 展开替换件
			queryParamMap.put("expandbycoproduct", Boolean.valueOf(expandbycoproduct)); // 根据联产品计算
			// Extension hook called last, so a subclass sees every standard key and may add or
			// replace entries in the returned map.
			queryParamMap = setQueryParamMapExt(param, obj, queryParamMap);
			// Inline mode: buildDataSet receives the DataSet built so far and returns the new
			// accumulated one, so rows are folded in input order.
			if (!isRedisCache) {
				//不缓存直接查询出结果
				JSONObject result = BomBatchSearchImpl.getInstance().exec(queryParamMap);
				//根据查询结果构建dataset
				dataSet = buildDataSet(result, errorSb, nextDataSetList, queryDy, dataSet, rowMsgString);
			} else {
				//缓存结果用于后续计算
				uuidMap.put(i, uuid);
				// In cached mode nothing runs here; events only queue until startTask.
				if (task != null) {
					task.addEvent(queryParamMap);
				}
			}
		}
		// The results loop below starts only after startTask has returned without an exception.
		if (isRedisCache && task != null) {
			boolean successful = true;
			long redisStartTime = System.currentTimeMillis();
			String errorMsg = "";
			try {
				logger.info("BomBatchForwardSearchReportPlugin_BatchTask分布式计算调度开始，共[" + querySize + "]个任务...");
				logger.info("BomBatchForwardSearchReportPlugin_BatchTask分布式计算调度开始，共[" + querySize + "]个任务...");
				task.startTask();
				logger.info("BomBatchForwardSearchReportPlugin_BatchTask分布式计算调度结束...");
				logger.info("BomBatchForwardSearchReportPlugin_BatchTask分布式计算调度结束...");
			} catch (Exception e) {
				logger.error("BomBatchForwardSearchReportPlugin_BatchTask分布式计算出错：" + e.getMessage(), e);
				logger.error("BomBatchForwardSearchReportPlugin_BatchTask分布式计算出错：" + e.getMessage(), e);
				successful = false;
				errorMsg = PlatformUtils.getExceptionString(e);
			} finally {
				// terminate runs whether the task succeeded or failed, so the task is always
				// closed before any exception is thrown.
				task.terminate();
			}
			// Any scheduling failure aborts the whole report; rows are never partly read from the
			// cache.
			if (!successful) {
				throw new KDBizException(String.format(ResManager.loadKDString("BOM进行分布式展开运算失败，请查看日志%1$s。", "BomBatchForwardSearchReportPlugin_1", "mmc-pdm-formplugin", new Object[0]), errorMsg));
			}
			// Elapsed milliseconds for scheduling plus execution, logged only on success.
			long costTime = System.currentTimeMillis() - redisStartTime;
			logger.info("BomBatchForwardSearchReportPlugin_BatchTask分布式计算完毕,querySize =" + querySize + ",cost:" + costTime + "ms");
			logger.info("BomBatchForwardSearchReportPlugin_BatchTask分布式计算完毕,querySize =" + querySize + ",cost:" + costTime + "ms");

			// 批量计算时使用缓存，直接去redis批量取出数据
			for (int i = 0; i < querySize; i++) {
				// 获取查询参数
				DynamicObject queryDy = queryColl.get(i);
				DynamicObject materialObj = queryDy.getDynamicObject("querymaterial"); // 物料对象
				// 行信息提示
				String rowMsgString = String.format(rowMsg, i + 1, materialObj.getString("number"));
				// The key prefix "bombatchforwardsearch_" matches the querytype value put into
				// each row's parameter map.
				String uuid = uuidMap.get(i);
				//取出缓存结果
				JSONObject result = getResultJsonObject("bombatchforwardsearch_" + uuid);
				//构建datatset,从redis里取出查询结果组建datatset
				dataSet = buildDataSet(result, errorSb, nextDataSetList, queryDy, dataSet, rowMsgString);
			}
		}
		// A null DataSet means no row produced a main result. Collected errors are still shown,
		// and side sets are closed before the empty layout is returned.
		if (dataSet == null) {
			if (errorSb != null && errorSb.length() > 0) {
				param.setMessage(errorSb.toString());
			}
			closeNextDatas(nextDataSetList);
			DataSet nullResult = buildNullResult(param, obj);
			return reporthelper.reportFilterServiceExt(nullResult, param, "C");
		}
		// The main set goes through mergeDataSetField first, then every collected side set is
		// unioned onto it in one call.
		if (nextDataSetList != null && !nextDataSetList.isEmpty()) {
			dataSet = mergeDataSetField(dataSet, nextDataSetList);
			DataSet[] nextDatas = new DataSet[nextDataSetList.size()];
			nextDatas = nextDataSetList.toArray(nextDatas);
			dataSet = dataSet.union(nextDatas);
		}
		// Side sets are closed after the union on every path that reaches here, including when the
		// list is empty.
		closeNextDatas(nextDataSetList);
		// Uses the org chosen in the filter as the org value for the whole result.
		dataSet = dealOrgField(dataSet, org.getLong("id"));
		dataSet = renameField(dataSet);
		// 在运算中去掉那些对象
		boolean deleteFields = PdmParamSetHelper.getBooleanParamValue("bombatchforwordsearchreport-deletefiled");
		// Field removal is controlled by a parameter switch; when it is off, all computed fields
		// stay in the report.
		if (deleteFields) {
			dataSet = BatchQueryUtils.deleteDatasetField(dataSet, BatchQueryUtils.deleteField("forward"));
		}
		// Row errors do not stop the report; they become the report message next to the partial
		// data.
		if (errorSb != null && errorSb.length() > 0) {
			param.setMessage(errorSb.toString());
			logger.error("--------------BomBatchForwardSearchReportPlugin----end-----errorSb :" + errorSb);
		}

		// The record's id count is set to the final row count, after all field processing.
		record.setIdcount(BatchQueryUtils.getDataSetRowCount(dataSet));
		IntellExceBizMetricsHelper.bizMetrics(record.getStartTime(), METRICS_ENTITY_NAME, record.getLabels());
		// Every return path ends in the same report filter call with mode "C".
		return reporthelper.reportFilterServiceExt(dataSet, param, "C");
	}

	@Override
	public Map<String, String> getRenamField() {
		// Maps query field names to report names, for example the BOM entry's "entry_Id" becomes
		// "bomentryid" and "createorg" becomes "org".
		Map<String, String> renameFieldMap = new HashMap<>(16);
		renameFieldMap.put("id", "bomid");
		renameFieldMap.put("entry_Id", "bomentryid");
		renameFieldMap.put("createorg", "org");
		return renameFieldMap;
	}

	/**
	 * 构建空结果集
	 */
	public DataSet buildNullResult(ReportQueryParam param, Object obj) {
		// param and obj are not used; the result has only the structure from getRowMeta and no
		// rows.
		Algo algo = Algo.create(getClass().getName());
		// A throwaway business object is used only to obtain the select list for layout "1".
		RowMeta rowMeta = getRowMeta(new BomForwardSearchBusiness("false", BigDecimal.ONE, false));
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		return builder.build();
	}

	private RowMeta getRowMeta(BomForwardSearchBusiness forwardBusiness) {
		// Runs a query on pdm_mftbom with id = -1, which matches no row, so only the column
		// structure is returned.
		String formNum = "pdm_mftbom";
		UUID uuid = UUID.randomUUID();
		String randomId = uuid.toString().replace("-", "");
		String selectItems = forwardBusiness.getSelectItems("1");
		// Adds the randomId column (a random 32-hex prefix joined to version) and tmpver, so the
		// empty layout has the same columns as real results.
		selectItems = selectItems + "," + "concat('" + randomId + "',version) randomId," + "version tmpver";
		RowMeta meta = null;
		// 以不存在的id查询，仅用于取得字段结构
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", formNum, selectItems,
				new QFilter[] { new QFilter("id", "=", Long.valueOf(-1L)) }, null)) {
			// try-with-resources closes the probe DataSet, while its RowMeta is kept for the
			// caller.
			meta = dataSet.getRowMeta();
		}
		return meta;
	}

	/**
	 * 是否批量化计算
	 */
	private boolean isBatchCompute() {
		// Global parameter switch; when false, every row runs inline no matter how many there are.
		return PdmParamSetHelper.getBooleanParamValue("BomBatchForwardSearch_IsBatchCompute");
	}

	/**
	 * 获取taskname
	 */
	public String getTaskName() {
		// Used as the BatchTask name; a subclass can override it to run under a different task.
		return "BomBatchForwardSearch";
	}

	/**
	 * Returns the metrics entity name, so the report entity matches the metrics entity.
	 */
	public String getReportEntity(ReportQueryParam queryParam) {
		return METRICS_ENTITY_NAME;
	}

	/**
	 * 扩展设置查询条件
	 */
	public Map<String, Object> setQueryParamMapExt(ReportQueryParam queryParam, Object obj, Map<String, Object> queryParamMap) {
		// Default hook returns the map unchanged.
		return queryParamMap;
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable  {
		// Columns are passed through to the parent unchanged.
		return super.getColumns(columns);
	}
}

/*
 * Runs a batch backward BOM search report: each input row from the "queryentry" custom parameter
 * becomes a parameter map, which is either executed at once through BomBatchSearchImpl or queued
 * as an event on a distributed BatchTask. Each row's JSON result goes through buildDataSet, which
 * threads one accumulated DataSet and an extra-dataset list; the extras are merged and unioned on
 * at the end. The combined set then gets its org field handled, its fields renamed, and optionally
 * some fields removed, before reporthelper applies the "D" filter. When there are no input rows or
 * no data, an empty DataSet with the backward-search row structure is returned instead.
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
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.BomBatchSearchImpl;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.batchtask.BomBatchSearchTaskEvent;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.pdm.common.util.PdmParamSetHelper;
import kd.mmc.pdm.formplugin.mftbom.report.reporthelper;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;

/**
 * Builds on BomBatchSearchReportPlugin, whose members such as buildDataSet, genUUIds,
 * getResultJsonObject and closeNextDatas this class calls.
 */
public class BomBatchBackSearchReportPlugin extends BomBatchSearchReportPlugin {

	private static final Log logger = LogFactory.getLog(BomBatchBackSearchReportPlugin.class);
	/**
	 * Same value as getReportEntity returns, so metrics and the report share one entity number.
	 */
	private static final String METRICS_ENTITY_NAME = "pdm_batchbombacksearch";
	private static final String METRICS_OP_NUMBER = "pdm_batchbombacksearch_query";

	// 查询数据
	@Override
	public DataSet doQuery(ReportQueryParam param, Object paramString) throws Throwable {

		// The parent's returned DataSet is discarded, so the call is made only for its effects.
		super.doQuery(param, paramString);

		// The start time is taken after the parent call, so the metric covers only this method's
		// own work.
		IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
		metricsRecord.setEntity(METRICS_ENTITY_NAME);
		metricsRecord.setNumber(METRICS_OP_NUMBER);
		metricsRecord.recordStartTime();

		FilterInfo filter = param.getFilter();
		// 获取查询参数
		// 组织
		DynamicObject org = filter.getDynamicObject("org");
		// 搜索日期
		Date searchdate = filter.getDate("searchdate");
		// 显示方式
		String showtype = filter.getString("showtype");
		// 默认展开Bom配置
		DynamicObject bomexpandconfig = filter.getDynamicObject("bomexpandconfig");
		int levelcount = filter.getInt("levelcount");
		Map<String, Object> customParams = param.getCustomParam();
		// 从单据中获取批量输入行列表
		DynamicObjectCollection queryColl = customParams == null ? null
				: (DynamicObjectCollection) customParams.get("queryentry");

		// An empty input still returns a correctly structured empty set through the same "D"
		// filter, so the report renders with no rows.
		if (queryColl == null || queryColl.isEmpty()) {
			logger.error("--------------BomBatchBackSearchReportPlugin------queryColl is null----");
			DataSet dataSet = buildNullResult(param, paramString);
			return reporthelper.reportFilterServiceExt(dataSet, param, "D");
		}

		// 是否批量计算
		boolean isBatchCompute = isBatchCompute();

		StringBuilder errorSb = new StringBuilder();
		// 所有数据汇总集合
		DataSet dataSet = null;
		// Filled by buildDataSet calls; every set here is unioned onto dataSet and then closed on
		// both exit paths.
		List<DataSet> nextDatas = new ArrayList<DataSet>(16);

		int querySize = queryColl.size();
		// Keyed by row index so the second pass finds the uuid under which each row's result was
		// cached.
		Map<Integer, String> uuidMap = new HashMap<Integer, String>(16);
		// 生成uuids
		long[] uuids = genUUIds(querySize);

		// Arguments are the 1-based row number and the material or feature type number; for
		// example, row index 0 is shown as row 1.
		String rowMsgMaterial = ResManager.loadKDString("第“%1$s”行分录物料“%2$s”。", "BomBatchBackSearchReportPlugin_0",
				"mmc-pdm-formplugin", new Object[0]);
		String rowMsgfeatureType = ResManager.loadKDString("第“%1$s”行分录特征类“%2$s”。", "BomBatchBackSearchReportPlugin_1",
				"mmc-pdm-formplugin", new Object[0]);
		// 是否支持redis缓存
		boolean isRedisCache = isBatchCompute && querySize > 1;

		// Distribution happens only when the system parameter is on and there are at least two
		// rows; a single row always runs inline.
		BatchTask bt = null;
		if (isRedisCache) {
			bt = BatchTask.create(getTaskName());
			bt.setQueueName(BatchQueryUtils.getBatchConsumerQueue());
			bt.registBizClass(BomBatchSearchTaskEvent.class);
			// BATCHCOMPUTE_TIMELONG is 3,600,000 ms, which is one hour.
			bt.setTimeOut(BatchQueryUtils.BATCHCOMPUTE_TIMELONG);// 执行计算60分钟
		}

		for (int row = 0; row < querySize; row++) {
			DynamicObject queryDy = queryColl.get(row);
			// 物料
			DynamicObject querymaterial = queryDy.getDynamicObject("querymaterial");
			// Bom版本
			DynamicObject querybomversion = queryDy.getDynamicObject("querybomversion");
			// 特征类型
			DynamicObject queryfeaturetype = queryDy.getDynamicObject("queryfeaturetype");
			// WBS
			DynamicObject querybomwbs = queryDy.getDynamicObject("querybomwbs");
			// 替代组id
			long queryreplacenoid = queryDy.getLong("queryreplacenoid");
			// 替代组编码
			String queryreplacenonum = queryDy.getString("queryreplacenonum");
			// 需求数量
			BigDecimal queryqty = queryDy.getBigDecimal("queryqty");
			// When there is no material, the feature type's number is used, so such a row needs a
			// feature type.
			String rowMsg = "";
			if (querymaterial != null) {
				rowMsg = String.format(rowMsgMaterial, row + 1, querymaterial.getString("number"));
			} else {
				rowMsg = String.format(rowMsgfeatureType, row + 1, queryfeaturetype.getString("number"));
			}
			Map<String, Object> queryParam = new HashMap<String, Object>(32);

			// The same value later forms the cache key "bombatchbacksearch_" + uuid in the second
			// pass.
			String uuid = String.valueOf(uuids[row]);
			queryParam.put("uuid", uuid);
			queryParam.put("querytype", "bombatchbacksearch");
			queryParam.put("cacheredis", isRedisCache ? "true" : "false");

			queryParam.put("orgid", org.getLong("id"));
			// Missing references are sent as 0L rather than null.
			queryParam.put("materialid", querymaterial == null ? 0L : querymaterial.getLong("id"));
			queryParam.put("bomversionid", querybomversion == null ? 0L : querybomversion.getLong("id"));
			queryParam.put("wbsid", querybomwbs == null ? 0L : querybomwbs.getLong("id"));
			queryParam.put("insteadnumid", queryreplacenoid);
			queryParam.put("insteadnumnum", queryreplacenonum);
			queryParam.put("featuretypeid", queryfeaturetype == null ? 0L : queryfeaturetype.getLong("id"));
			queryParam.put("showtype", showtype);
			queryParam.put("demandcount", queryqty);
			// Sent as epoch milliseconds; searchdate must be set in the filter.
			queryParam.put("searchdate", searchdate.getTime());

			queryParam.put("bomexpandConfigId", bomexpandconfig == null ? 0L : bomexpandconfig.getLong("id"));
			queryParam.put("levelcount", levelcount);
			// Extension hook; its returned map replaces the one built above.
			queryParam = setQueryParamMapExt(param, paramString, queryParam);
			// Inline mode: each row's result is folded into dataSet right away, in row order.
			if (!isRedisCache) {
				JSONObject result = BomBatchSearchImpl.getInstance().exec(queryParam);
				dataSet = buildDataSet(result, errorSb, nextDatas, queryDy, dataSet, rowMsg);
			} else {
				// Distributed mode only records the uuid and queues the map; results are read
				// after the task finishes.
				uuidMap.put(row, uuid);
				if (bt != null) {
					bt.addEvent(queryParam);
				}
			}
		}
		if (isRedisCache && bt != null) {
			boolean successful = true;
			long startTime = System.currentTimeMillis();
			String errorMsg = "";
			try {

				logger.info("BomBatchBackSearchReportPlugin_BatchTask分布式计算调度开始，共[" + querySize + "]个任务...");
				logger.info("BomBatchBackSearchReportPlugin_BatchTask分布式计算调度开始，共[" + querySize + "]个任务...");
				// Runs all queued events; any exception marks failure instead of propagating.
				bt.startTask();// 开始运行上述事件
				logger.info("BomBatchBackSearchReportPlugin_BatchTask分布式计算调度结束...");
				logger.info("BomBatchBackSearchReportPlugin_BatchTask分布式计算调度结束...");
			} catch (Exception e) {
				logger.error("BomBatchBackSearchReportPlugin_BatchTask分布式计算出错：" + e.getMessage(), e);
				logger.error("BomBatchBackSearchReportPlugin_BatchTask分布式计算出错：" + e.getMessage(), e);
				successful = false;
				errorMsg = PlatformUtils.getExceptionString(e);
			} finally {
				// Always terminated, including after a failure.
				bt.terminate();
			}
			// A failed run aborts the whole query, so no partial results are returned.
			if (!successful) {
				throw new KDBizException(String.format(ResManager.loadKDString("BOM进行分布式展开运算失败，请查看日志%1$s。",
						"BomBatchBackSearchReportPlugin_2", "mmc-pdm-formplugin", new Object[0]), errorMsg));
			}
			long costTime = System.currentTimeMillis() - startTime;
			logger.info("BomBatchBackSearchReportPlugin_BatchTask分布式计算完毕,querySize =" + querySize + ",cost:"
					+ costTime + "ms");
			logger.info("BomBatchBackSearchReportPlugin_BatchTask分布式计算完毕,querySize =" + querySize + ",cost:"
					+ costTime + "ms");

			// Second pass reads cached results back in input order and builds each rowMsg the same
			// way as the first pass.
			for (int row = 0; row < querySize; row++) {
				DynamicObject queryDy = queryColl.get(row);

				// 物料
				DynamicObject material = queryDy.getDynamicObject("querymaterial");
				// 特征类型
				DynamicObject queryfeaturetype = queryDy.getDynamicObject("queryfeaturetype");
				String rowMsg = "";
				if (material != null) {
					rowMsg = String.format(rowMsgMaterial, row + 1, material.getString("number"));
				} else {
					rowMsg = String.format(rowMsgfeatureType, row + 1, queryfeaturetype.getString("number"));
				}
				String uuid = uuidMap.get(row);
				JSONObject result = getResultJsonObject("bombatchbacksearch_" + uuid);

				dataSet = buildDataSet(result, errorSb, nextDatas, queryDy, dataSet, rowMsg);
			}
		}

		// No row produced data: collected messages are still shown, extras are closed, and an
		// empty structured set is returned.
		if (dataSet == null) {
			if (errorSb != null && errorSb.length() > 0) {
				param.setMessage(errorSb.toString());
			}
			closeNextDatas(nextDatas);
			DataSet resultDataSet = buildNullResult(param, paramString);
			return reporthelper.reportFilterServiceExt(resultDataSet, param, "D");
		}

		// mergeDataSetField is applied to dataSet before the extra sets are unioned onto it.
		if (!(nextDatas == null || nextDatas.isEmpty())) {
			// 合并dataSet字段
			dataSet = mergeDataSetField(dataSet, nextDatas);

			DataSet[] ds = nextDatas.toArray(new DataSet[nextDatas.size()]);
			dataSet = dataSet.union(ds);
		}

		closeNextDatas(nextDatas);

		// 处理组织字段
		dataSet = dealOrgField(dataSet, org.getLong("id"));
		// 重命名字段
		dataSet = renameField(dataSet);
		// A system parameter decides whether the field list returned by deleteField("back") is
		// dropped.
		boolean deleteFields = PdmParamSetHelper.getBooleanParamValue("bombatchbacksearchreport-deletefiled");
		if (deleteFields) {
			dataSet = BatchQueryUtils.deleteDatasetField(dataSet, BatchQueryUtils.deleteField("back"));
		}
		// 处理错误信息
		if (errorSb != null && errorSb.length() > 0) {
			param.setMessage(errorSb.toString());
			logger.error("--------------BomBatchBackSearchReportPlugin----end-----errorSb :" + errorSb);
		}
		// 指标日志
		metricsRecord.setIdcount(BatchQueryUtils.getDataSetRowCount(dataSet));
		// The row count comes from the final DataSet after renaming and any field removal.
		IntellExceBizMetricsHelper.bizMetrics(metricsRecord.getStartTime(), METRICS_ENTITY_NAME,
				metricsRecord.getLabels());

		return reporthelper.reportFilterServiceExt(dataSet, param, "D");
	}

	public String getReportEntity(ReportQueryParam queryParam) {
		return METRICS_ENTITY_NAME;
	}

	@Override
	public Map<String, String> getRenamField() {
		// Key is the original field name and value is the new one; for example, bomId becomes
		// bomid and createorg becomes org.
		Map<String, String> returnMap = new HashMap<String, String>(16);
		// 原字段名 = 新字段名
		returnMap.put("bomId", "bomid");
		returnMap.put("entry_Id", "bomentryid");
		returnMap.put("createorg", "org");
		return returnMap;
	}

	/**
	 * Both arguments are unused; only the column structure matters here.
	 */
	public DataSet buildNullResult(ReportQueryParam param, Object paramString) {
		Algo algo = Algo.create(this.getClass().getName());
		RowMeta rowMeta = getRowMeta(new BomBackwardSearchBusiness("false", BigDecimal.ONE, false));
		DataSetBuilder dsb = algo.createDataSetBuilder(rowMeta);
		return dsb.build();
	}

	/**
	 * Gets the structure from a pdm_mftbom query filtered on id = -1, adding constant columns
	 * randomId and isFixed, plus tmpver taken from entry.entryversion.
	 */
	private RowMeta getRowMeta(BomBackwardSearchBusiness bomBackwardSearchBusiness) {
		RowMeta rowMeta = null;
		String formNum = "pdm_mftbom";
		UUID uuid = UUID.randomUUID();
		String uuidString = uuid.toString();
		String id = uuidString.replace("-", "");
		String selectItems = bomBackwardSearchBusiness.getSelectItems("1");
		// The id is the random UUID with its four dashes removed, so it is 32 hex characters.
		selectItems = selectItems + ",'" + id + "' randomId,entry.entryversion tmpver,'0' isFixed";
		// 用不存在的id查询，只为取得字段结构
		try (DataSet set = QueryServiceHelper.queryDataSet("BOMBackSearchReportPlugin", formNum, selectItems,
				new QFilter[] { new QFilter("id", "=", -1L) }, null)) {
			// try-with-resources closes the query DataSet once its RowMeta has been read.
			rowMeta = set.getRowMeta();
		}

		return rowMeta;
	}

	private boolean isBatchCompute() {
		return PdmParamSetHelper.getBooleanParamValue("BomBatchBackSearch_IsBatchCompute");
	}

	/**
	 * Name passed to BatchTask.create; public so a subclass can supply its own.
	 */
	public String getTaskName() {
		return "BomBatchBackSearch";
	}

	/**
	 * 用于做扩展
	 */
	public Map<String, Object> setQueryParamMapExt(ReportQueryParam queryParam, Object paramString,
			Map<String, Object> queryParamMap) {
		// Default hook returns the map unchanged.
		return queryParamMap;
	}

}

/*
 * Runs a batch ECN change for the given BOM ids on a worker thread. It loads the BOMs with their
 * type fields and groups the ids by BOM type. Each type's ids are then sent in chunks of a
 * configured size to BatchBomToECNBusiness.doEcnmodify, along with a copy of param that adds
 * typePK and typeObj. The success counts returned by these calls add up to drive percentage
 * progress and the success and error totals in the parent page cache, and every call appends its
 * messages to one shared errorMsg buffer. The finally block publishes the final progress and
 * totals again, so the parent page gets them even when an exception is rethrown.
 */
package kd.mmc.pdm.formplugin.batchmftbom.progressbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;
import kd.mmc.pdm.formplugin.batchmftbom.BatchBomToECNBusiness;

/**
 * 批量变更
 */
public class BatchBomENCChange implements Runnable {

	private RequestContext rc;

	private String pageId;

	private String parentPageId;

	private Long[] bomids;

	private Map<String, Object> param;

	private IDataModel model;

	public BatchBomENCChange(RequestContext rc, String pageId, String parentPageId, Long[] bomids,
			Map<String, Object> param, IDataModel model) {
		this.rc = rc;
		this.pageId = pageId;
		this.parentPageId = parentPageId;
		this.bomids = bomids;
		this.param = param;
		this.model = model;
	}

	@Override
	public void run() {
		// doTask is not wrapped here, so its KDBizException leaves run.
		RequestContext.copyAndSet(this.rc);
		doTask();
	}

	private void doTask() {
		// The count is declared outside the try so the finally block can read it.
		int successTotal = 0;
		StringBuffer errorMsg = new StringBuffer();
		DynamicObject[] bomInfos = BusinessDataServiceHelper.load(BatchBOMUtils.BOM_ENTITY,
				"id,number,type.id,type.number,type.purpose,type.configtype", new QFilter[]{new QFilter("id", "in", this.bomids)});

		try {
			if (bomInfos == null || bomInfos.length == 0) {
				String msg = ResManager.loadKDString("未查到BOM信息。", "BatchBomENCChange_1", "mmc-pdm-formplugin");
				errorMsg.append(msg);
				PageCache parentPageCache = new PageCache(this.parentPageId);
				parentPageCache.put(ProgessBarCacheTagConst.SUCCESSNUM, successTotal + "");
				parentPageCache.put(ProgessBarCacheTagConst.ERRORNUM, this.bomids.length + "");
				parentPageCache.put(ProgessBarCacheTagConst.ERRORMSG, errorMsg.toString());

				if (!StringUtils.isEmpty(this.pageId)) {
					PageCache pageCache = new PageCache(this.pageId);
					pageCache.put(ProgessBarCacheTagConst.OPEXCEPTION, errorMsg.toString());

					pageCache.put(ProgessBarCacheTagConst.OPPROGRESSPRO, "100");
				}
				// The empty result is published first; the catch then rethrows, and the finally
				// block writes 0 successes and all ids as errors again.
				throw new KDBizException(msg);
			}

			if (!StringUtils.isEmpty(this.pageId)) {
				PageCache pageCache = new PageCache(this.pageId);
				pageCache.put(ProgessBarCacheTagConst.OPPROGRESSPRO, String.valueOf(0));
				pageCache.put(ProgessBarCacheTagConst.STEPTITLENAME, "");
			}

			// typeMap keeps the first type object seen for each type id, and bomToTypeMap lists
			// BOM ids per type in load order; for example, ids 1 and 2 of type 10 and id 3 of type
			// 20 give {10:[1,2], 20:[3]}.
			Map<Long, Object> typeMap = new HashMap<>(8);
			Map<Long, List<Object>> bomToTypeMap = new HashMap<>(8);
			for (int i = 0; i < bomInfos.length; i++) {
				DynamicObject bomInfo = bomInfos[i];
				long bomPkValue = bomInfo.getLong("id");
				long typePkValue = bomInfo.getLong("type.id");
				Object type = bomInfo.get("type");
				if (!typeMap.containsKey(Long.valueOf(typePkValue))) {
					typeMap.put(Long.valueOf(typePkValue), type);
				}
				List<Object> bomPkList = bomToTypeMap.getOrDefault(Long.valueOf(typePkValue), new ArrayList<>(16));
				bomPkList.add(Long.valueOf(bomPkValue));
				bomToTypeMap.put(Long.valueOf(typePkValue), bomPkList);
			}
			DynamicObjectCollection entryEntity = this.model.getEntryEntity("entry");

			if (!typeMap.isEmpty()) {
				int success = 0;
				Iterator<Map.Entry<Long, Object>> iterator = typeMap.entrySet().iterator();
				types:
				while (iterator.hasNext()) {
					Map.Entry<Long, Object> entry = iterator.next();
					Long typePk = entry.getKey();
					Object typeObj = entry.getValue();

					List<Object> bomPkList = bomToTypeMap.get(typePk);
					if (bomPkList == null) {
						continue;
					}
					// The list is cut into slices of batchSize; with 5 ids and a size of 2 the
					// slices are [0,2), [2,4) and [4,5).
					int batchSize = BatchBOMUtils.getParamBatchBOMEcoBatchSize();
					for (int i = 0; i < bomPkList.size(); i += batchSize) {
						List<Object> batchData = bomPkList.subList(i, Math.min(i + batchSize, bomPkList.size()));

						Long[] bomPks = batchData.toArray(new Long[batchData.size()]);
						// Each batch gets its own map so that typePK and typeObj never change the
						// shared param.
						Map<String, Object> branchParam = new HashMap<>(16);
						branchParam.putAll(this.param);
						branchParam.put("typePK", typePk);
						branchParam.put("typeObj", typeObj);
						success = BatchBomToECNBusiness.getInstance().doEcnmodify(this.model, bomPks, entryEntity, branchParam, errorMsg);

						successTotal += success;

						if (!StringUtils.isEmpty(this.pageId)) {
							PageCache pageCache = new PageCache(this.pageId);
							// Only successes move progress, so 4 successes out of 10 requested ids
							// gives 40.
							int stepProgress = successTotal * 100 / this.bomids.length;
							pageCache.put(ProgessBarCacheTagConst.OPPROGRESSPRO, String.valueOf(stepProgress));

							String stopFlag = pageCache.get(ProgessBarCacheTagConst.OPPROGRESSSTOP);
							if ("1".equals(stopFlag)) {
								// A stop leaves the chunk loop and the type loop.
								break types;
							}
						}
					}
				}
			}

			// The bar is raised to 100 at the end unless a stop was requested.
			int stepProgress = successTotal * 100 / this.bomids.length;
			if (stepProgress < 100) {
				stepProgress = 100;
				if (!StringUtils.isEmpty(this.pageId)) {
					PageCache pageCache = new PageCache(this.pageId);
					String stopFlag = pageCache.get(ProgessBarCacheTagConst.OPPROGRESSSTOP);
					if (!"1".equals(stopFlag)) {
						pageCache.put(ProgessBarCacheTagConst.OPPROGRESSPRO, String.valueOf(stepProgress));
					}
				}
			}

			PageCache parentPageCache = new PageCache(this.parentPageId);
			parentPageCache.put(ProgessBarCacheTagConst.SUCCESSNUM, successTotal + "");
			// Errors are the requested ids minus the successes, so ids that load did not find also
			// count as errors; for example, 10 requested with 7 successes gives 3.
			parentPageCache.put(ProgessBarCacheTagConst.ERRORNUM, this.bomids.length - successTotal + "");
			parentPageCache.put(ProgessBarCacheTagConst.ERRORMSG, errorMsg.toString());
		} catch (Exception e) {
			// The message is kept in errorMsg so that the finally block publishes it before the
			// rethrown exception leaves, and goes to the progress page's exception key so that the
			// progress form shows the failure, not completion.
			errorMsg.append(e.getMessage());
			if (!StringUtils.isEmpty(this.pageId)) {
				new PageCache(this.pageId).put(ProgessBarCacheTagConst.OPEXCEPTION, String.valueOf(e.getMessage()));
			}
			throw new KDBizException(e.getMessage());
		} finally {
			int stepProgress = successTotal * 100 / this.bomids.length;
			if (stepProgress < 100) {
				stepProgress = 100;
				if (!StringUtils.isEmpty(this.pageId)) {
					PageCache pageCache = new PageCache(this.pageId);
					String stopFlag = pageCache.get(ProgessBarCacheTagConst.OPPROGRESSSTOP);
					if (!"1".equals(stopFlag)) {
						pageCache.put(ProgessBarCacheTagConst.OPPROGRESSPRO, String.valueOf(stepProgress));
					}
				}
			}

			PageCache parentPageCache = new PageCache(this.parentPageId);
			parentPageCache.put(ProgessBarCacheTagConst.SUCCESSNUM, successTotal + "");
			parentPageCache.put(ProgessBarCacheTagConst.ERRORNUM, this.bomids.length - successTotal + "");
			parentPageCache.put(ProgessBarCacheTagConst.ERRORMSG, errorMsg.toString());
		}
	}
}

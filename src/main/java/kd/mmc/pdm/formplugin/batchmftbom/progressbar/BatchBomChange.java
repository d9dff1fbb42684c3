/*
 * Runs a batch change of manufacturing BOMs on a worker thread, following the rows of the model's
 * "entry" entity. The given plugin loads the BOMs, pre-checks them, edits each one, writes log
 * entries and keeps the success and error counters and the errorEntry buffer, all of which this
 * class reads and resets. Each BOM is changed in memory one at a time while percentage progress is
 * written to the page cache and a stop flag is checked. After the loop, all BOMs that succeeded
 * are saved in one call, the cache is refreshed, the change log is written, and costs are synced
 * for BOMs with status C. Mutex release and the final summary always run in the finally block.
 */
package kd.mmc.pdm.formplugin.batchmftbom.progressbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.bom.BomSyncCostUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.batchmftbom.MFTBOMLogEntry;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;
import kd.mmc.pdm.formplugin.batchmftbom.BatchMFTBomRangeEditPlugin;

public class BatchBomChange implements Runnable {

	private static final Log logger = LogFactory.getLog(BatchBomChange.class);
	private RequestContext rc;
	private String pageId;
	private String parentPageId;
	private Long[] bomIds;
	private IDataModel model;
	private BatchMFTBomRangeEditPlugin plugin;

	public BatchBomChange(RequestContext rc, String pageId, String parentPageId, Long[] bomIds, IDataModel model,
			BatchMFTBomRangeEditPlugin plugin) {
		this.rc = rc;
		this.pageId = pageId;
		this.parentPageId = parentPageId;
		this.bomIds = bomIds;
		this.model = model;
		this.plugin = plugin;
	}

	@Override
	public void run() {
		// The caller's request context is copied onto this worker thread so the services called
		// below see the same context as the form that started the run.
		RequestContext.copyAndSet(rc);
		try {
			doTask();
		} catch (Exception e) {
			// The failure is logged and its text goes to the progress page's exception key, which the
			// progress form shows in place of the progress.
			logger.error("批量变更BOM出现异常。", e);
			if (!StringUtils.isEmpty(this.pageId)) {
				new PageCache(this.pageId).put(ProgessBarCacheTagConst.OPEXCEPTION, e.toString());
			}
		}
	}

	private void doTask() {
		DynamicObjectCollection changeEntrys = model.getEntryEntity("entry");
		if (bomIds == null || changeEntrys == null) {
			return;
		}
		plugin.initChangeParams();
		List<DynamicObject> handleBom = new ArrayList<>(8);
		List<DynamicObject> lockBomList = new ArrayList<>(8);
		DynamicObjectCollection bomDOC = plugin.queryMFTBOM(bomIds);
		// With no BOMs found, the message and the plugin's current counts go to the parent page
		// cache keys that the progress form reads, and progress is set to 100 so the run shows as
		// finished.
		if (bomDOC == null || bomDOC.isEmpty()) {
			String msg = ResManager.loadKDString("未查到BOM信息。", "BatchBomChange_1", "mmc-pdm-formplugin");
			plugin.appendErMsg(msg);
			PageCache parentPageCache = new PageCache(this.parentPageId);
			parentPageCache.put(ProgessBarCacheTagConst.SUCCESSNUM, plugin.getSuccessCount() + "");
			parentPageCache.put(ProgessBarCacheTagConst.ERRORNUM, plugin.getErrorCount() + "");
			parentPageCache.put(ProgessBarCacheTagConst.ERRORMSG, plugin.getErMsg());
			if (!StringUtils.isEmpty(this.pageId)) {
				PageCache pageCache = new PageCache(this.pageId);
				pageCache.put(ProgessBarCacheTagConst.OPEXCEPTION, plugin.getErMsg());
				pageCache.put(ProgessBarCacheTagConst.OPPROGRESSPRO, "100");
			}
			return;
		}
		List<MFTBOMLogEntry> logEntryList = new ArrayList<>();
		// bom预检
		DynamicObjectCollection modifyBomDOC = plugin.preCheckBomData(bomDOC, logEntryList, lockBomList);
		try {
			StringBuilder syncCostBillNo = new StringBuilder();
			List<Object> syncCostBomIds = new ArrayList<>(2);
			List<DynamicObject> syncCostBoms = new ArrayList<>(2);
			// errorEntry is one buffer on the plugin that is reused for every BOM, so it is
			// cleared per BOM and copied into a new StringBuilder before it goes into a log entry.
			plugin.errorEntry = new StringBuffer();
			if (!StringUtils.isEmpty(this.pageId)) {
				PageCache pageCache = new PageCache(this.pageId);
				pageCache.put(ProgessBarCacheTagConst.OPPROGRESSPRO, String.valueOf(0));
				pageCache.put(ProgessBarCacheTagConst.STEPTITLENAME, "");
			}
			for (DynamicObject bomDO : modifyBomDOC) {
				if (bomDO == null) {
					continue;
				}
				String bomNumberStr = bomDO.getString("number");

				// A blank row of the entry's type is passed to writeLogEntry.
				DynamicObject obj = new DynamicObject(model.getEntryEntity("entry").getDynamicObjectType());
				logger.info(String.format("BOM（%s）开始执行变更。", bomNumberStr));
				DynamicObject bomTypeDO = bomDO.getDynamicObject("type");
				plugin.errorEntry.setLength(0);
				Set<Integer> bomReplaceRowSet = new HashSet<>(1);
				if (plugin.execBatchBOMHandle(changeEntrys, bomDO, bomTypeDO, bomNumberStr, bomReplaceRowSet)) {
					logEntryList.add(plugin.writeLogEntry(bomDO, obj, new StringBuilder(plugin.errorEntry), true));
					handleBom.add(bomDO);
					String bomStatus = MMCUtils.getDynamicObjectStringData(bomDO, "status");
					// Only BOMs whose status is "C" are collected for the cost sync, which runs
					// after the save.
					if (kd.bos.dataentity.utils.StringUtils.equals(bomStatus, "C") && bomDO != null) {
						syncCostBomIds.add(bomDO.getPkValue());
						syncCostBoms.add(bomDO);
						syncCostBillNo.append(bomNumberStr);
					}
					plugin.addSuccessCount();
					logger.info(String.format("BOM（%s）组件变更处理完成。", bomNumberStr));
				} else {
					if (!kd.bos.dataentity.utils.StringUtils.isBlank(plugin.errorEntry)) {
						logEntryList.add(plugin.writeLogEntry(bomDO, obj, new StringBuilder(plugin.errorEntry), false));
						plugin.appendErMsg(plugin.errorEntry.toString());
					}
					plugin.addErrorCount();
					logger.info(String.format("BOM（%s）组件变更处理失败。失败信息：%s", bomNumberStr, plugin.errorEntry.toString()));
				}
				if (StringUtils.isEmpty(this.pageId))
					continue;
				PageCache pageCache = new PageCache(this.pageId);
				// Progress counts handled BOMs against all requested ids with integer division, so
				// 3 done out of 12 gives 25.
				int stepProgress = (plugin.getSuccessCount() + plugin.getErrorCount()) * 100 / this.bomIds.length;
				pageCache.put(ProgessBarCacheTagConst.OPPROGRESSPRO, String.valueOf(stepProgress));
				// A value of "1" means a stop was requested; the loop ends after the current BOM,
				// and the BOMs already handled are still saved below.
				String stopFlag = pageCache.get(ProgessBarCacheTagConst.OPPROGRESSSTOP);
				if (!"1".equals(stopFlag))
					continue;
				break;
			}
			// Nothing is saved inside the loop, so successful BOMs are written together, and the
			// cost sync runs only after that save.
			if (!handleBom.isEmpty()) {
				SaveServiceHelper.save(handleBom.toArray(new DynamicObject[handleBom.size()]));
				EcoUtils.refreshBaseDataCache(BatchBOMUtils.BOM_ENTITY, plugin.changeOrg);
				logger.info(String.format("批量更新BOM成功。BOM信息：%s", handleBom.toArray()));
				plugin.writeChangeBomLog(changeEntrys, logEntryList, new Date(), plugin.changeOrg);
				logger.info("本次变更结束。");
				if (!syncCostBomIds.isEmpty()) {
					BomSyncCostUtils.syncCost(syncCostBoms.toArray(new DynamicObject[syncCostBoms.size()]));
				}
				return;
			}
			// With no successes, the log is still written so the failure entries are kept.
			plugin.writeChangeBomLog(changeEntrys, logEntryList, new Date(), plugin.changeOrg);
			logger.info("本次变更结束。");
			return;
		} finally {
			// The finally block runs after both returns and after any exception, so the mutexes
			// and the summary are handled on every path once the pre-check has run.
			BatchBOMUtils.batchReleaseMutex(modifyBomDOC);
			plugin.setFinallyInfo(this.parentPageId, this.bomIds.length, this.pageId);
			logger.info(String.format("释放BOM的互斥锁。BOM信息：%s", lockBomList == null ? "[]" : lockBomList.toArray()));
		}
	}

}

/*
 * Plug-in of the batch BOM edit form. The form holds the BOMs to change, the change parameters
 * and the change rows (entry "entry": a component and the new values of its fields). Its button
 * opens the progress form, which runs the change on a worker thread with a fresh instance of this
 * plug-in bound to this form: the change parameters, loading the BOMs, the pre-check with the
 * data mutexes, applying the change rows to one BOM in memory, the log entries and the change
 * log, the counts, and setFinallyInfo that publishes the results to this form's page cache.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.batchmftbom.MFTBOMLogEntry;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;
import kd.mmc.pdm.formplugin.batchmftbom.progressbar.ProgessBarCacheTagConst;

/**
 * State shared across one run: changeOrg, modifyField and changeTypeParam steer the change, while
 * erMsg and the counts gather results over all BOMs. initChangeParams resets these before a run,
 * and setFinallyInfo publishes them after it; errorEntry holds only the BOM in hand and is cleared
 * by the caller.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);

    /**
     * Also the action id of the close call-back, which is how closedCallBack recognises the
     * progress form closing.
     */
    private static final String PROGRESS_FORM = "pdm_batchbomprogressbar";
    /**
     * Entity saved by writeChangeBomLog.
     */
    private static final String LOG_ENTITY = "pdm_batchbomlog";
    /**
     * Key of the edit form's change rows and also of the log's rows.
     */
    private static final String ENTRY = "entry";
    /**
     * Key of the BOM's component entry; it has the same value as ENTRY but names a different
     * entity's entry.
     */
    private static final String BOM_ENTRY = "entry";
    /**
     * Field present on both change rows and BOM rows; execBatchBOMHandle matches them by the pk of
     * this material.
     */
    private static final String KEY_MATERIAL = "entrymaterialid";

    /** Change types: modify the component's fields, add the component, delete it. */
    private static final String CHANGE_MODIFY = "A";
    private static final String CHANGE_ADD = "B";
    /**
     * An unknown type is reported only when a change row's component is found in the BOM;
     * execBatchBOMHandle then returns false at once.
     */
    private static final String CHANGE_DELETE = "C";

    /**
     * Pk of the org the change log records; null or 0 makes initChangeParams read it from the
     * form's changeorg field.
     */
    public Long changeOrg;

    /**
     * Fields copied from a change row to a BOM row; each must exist on both entries, or copyFields
     * fails. With an empty list, add and modify copy nothing beyond the component.
     */
    public List<String> modifyField;

    /**
     * One of the change type codes; blank makes initChangeParams take it from the form.
     */
    public String changeTypeParam;

    /** The failure reasons of the BOM being handled. */
    public StringBuffer errorEntry = new StringBuffer();

    /**
     * Messages of all BOMs of the run, joined with no separator.
     */
    private final StringBuffer erMsg = new StringBuffer();

    /**
     * Raised only through addSuccessCount; setFinallyInfo derives the failure count from it.
     */
    private int successCount;

    /**
     * Raised by preCheckBomData for each rejected BOM and by addErrorCount.
     */
    private int errorCount;

    /**
     * Without this registration click never fires for btnchange.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnchange");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnchange".equals(((Control) evt.getSource()).getKey())) {
            showProgressForm();
        }
    }

    /**
     * Packs the form's selection into the progress form's custom parameters; the key spellings,
     * such as modifyFileds, are the ones BatchBomToECNBusiness.doEcnmodify reads.
     */
    private void showProgressForm() {
        JSONArray bomIds = new JSONArray();
        DynamicObjectCollection boms = (DynamicObjectCollection) getModel().getValue("boms");
        for (DynamicObject row : boms) {
            // Each row of the multi-basedata field holds the BOM under fbasedataid; only its pk is
            // passed on.
            bomIds.add(row.getDynamicObject("fbasedataid").getPkValue());
        }
        JSONArray fields = new JSONArray();
        String modifyFields = (String) getModel().getValue("modifyfields");
        // The text is split on commas and trimmed, so "qty, scrap" becomes ["qty","scrap"]; blank
        // text leaves the list empty.
        if (StringUtils.isNotBlank(modifyFields)) {
            for (String f : modifyFields.split(",")) {
                fields.add(f.trim());
            }
        }
        DynamicObject org = (DynamicObject) getModel().getValue("changeorg");
        FormShowParameter param = new FormShowParameter();
        param.setFormId(PROGRESS_FORM);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("bomidArr", bomIds);
        param.setCustomParam("updatetype", getModel().getValue("updatetype"));
        param.setCustomParam("changeOrg", org == null ? null : org.getPkValue());
        param.setCustomParam("modifyFileds", fields);
        param.setCustomParam("changetype", getModel().getValue("changetype"));
        // The action id set here is the one closedCallBack compares against.
        param.setCloseCallBack(new CloseCallBack(this, PROGRESS_FORM));
        getView().showForm(param);
    }

    /**
     * The counts are read from this form's page cache, where setFinallyInfo stored them under this
     * page id; if nothing was stored, String.format prints "null" in their place.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (PROGRESS_FORM.equals(e.getActionId())) {
            IPageCache cache = getPageCache();
            getView().showMessage(String.format(ResManager.loadKDString("批量变更完成：成功%1$s条，失败%2$s条。",
                    "BatchMFTBomRangeEditPlugin_0", "mmc-pdm-formplugin"),
                    cache.get(ProgessBarCacheTagConst.SUCCESSNUM), cache.get(ProgessBarCacheTagConst.ERRORNUM)),
                    cache.get(ProgessBarCacheTagConst.ERRORMSG), MessageTypes.Default);
        }
    }

    /** Resets the counts and takes the parameters not passed in from the form. */
    public void initChangeParams() {
        // Zeroed here so that a second run on the same instance starts from nothing.
        successCount = 0;
        errorCount = 0;
        erMsg.setLength(0);
        // 0 counts as unset as well as null; with no org on the form the value becomes 0.
        if (changeOrg == null || changeOrg == 0L) {
            DynamicObject org = (DynamicObject) getModel().getValue("changeorg");
            changeOrg = org == null ? 0L : (Long) org.getPkValue();
        }
        if (modifyField == null) {
            modifyField = new ArrayList<>();
        }
        if (StringUtils.isBlank(changeTypeParam)) {
            changeTypeParam = (String) getModel().getValue("changetype");
        }
    }

    /** The whole BOMs (with their entries), to be changed and saved. */
    public DynamicObjectCollection queryMFTBOM(Long[] bomIds) {
        // Full objects with their entries are loaded, since execBatchBOMHandle edits the rows and
        // the caller saves them.
        DynamicObject[] boms = BusinessDataServiceHelper.load(bomIds,
                EntityMetadataCache.getDataEntityType(BatchBOMUtils.BOM_ENTITY));
        // Wrapped without a parent, in the order the load returned.
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(BatchBOMUtils.BOM_ENTITY), null,
                java.util.Arrays.asList(boms));
    }

    /**
     * Lets through the BOMs that may be changed: not submitted for audit, not disabled, and not
     * locked by another operation; their mutex is taken here. The others are counted as errors
     * with their reason.
     */
    public DynamicObjectCollection preCheckBomData(DynamicObjectCollection boms, List<MFTBOMLogEntry> logEntryList,
            List<DynamicObject> lockBomList) {
        DynamicObjectCollection passed = new DynamicObjectCollection(boms.getDynamicObjectType(), null);
        for (DynamicObject bom : boms) {
            String number = bom.getString("number");
            StringBuilder msg = new StringBuilder();
            // The checks run in order and only the first failing reason is recorded; the mutex is
            // tried only when both earlier checks pass, so a rejected BOM never takes a lock.
            if ("B".equals(MMCUtils.getDynamicObjectStringData(bom, "status"))) {
                msg.append(String.format(ResManager.loadKDString("BOM（%s）已提交，不允许批量变更。",
                        "BatchMFTBomRangeEditPlugin_1", "mmc-pdm-formplugin"), number));
            } else if ("0".equals(MMCUtils.getDynamicObjectStringData(bom, "enable"))) {
                msg.append(String.format(ResManager.loadKDString("BOM（%s）已禁用，不允许批量变更。",
                        "BatchMFTBomRangeEditPlugin_2", "mmc-pdm-formplugin"), number));
            } else {
                StringBuilder err = new StringBuilder();
                // The mutex is taken under the batchmodify operation; lockBomList gathers the BOMs
                // whose mutex this run took, which BatchBOMUtils.batchReleaseMutex releases by pk.
                if (BatchBOMUtils.requireMutex(bom, err)) {
                    lockBomList.add(bom);
                    passed.add(bom);
                    continue;
                }
                msg.append(String.format(ResManager.loadKDString("BOM（%1$s）正在被其他操作锁定：%2$s",
                        "BatchMFTBomRangeEditPlugin_3", "mmc-pdm-formplugin"), number, err));
            }
            // A rejected BOM gets a failure log entry with a blank change row, its reason in
            // erMsg, and one error count.
            logEntryList.add(writeLogEntry(bom, newEntryRow(), msg, false));
            appendErMsg(msg.toString());
            addErrorCount();
        }
        return passed;
    }

    /**
     * A blank row of the form's change-entry type, not added to the model.
     */
    private DynamicObject newEntryRow() {
        return new DynamicObject(getModel().getEntryEntity(ENTRY).getDynamicObjectType());
    }

    /**
     * Applies every change row to the BOM in memory. A row names a component (entrymaterialid);
     * the change type modifies the fields in modifyField of the BOM rows with that component,
     * adds the component with those fields, or deletes its rows. False, with the reasons in
     * errorEntry, when a row cannot be applied.
     */
    public boolean execBatchBOMHandle(DynamicObjectCollection changeEntrys, DynamicObject bom, DynamicObject bomType,
            String bomNumber, Set<Integer> bomReplaceRowSet) {
        // Rows are changed in place on the given BOM; nothing is saved here.
        DynamicObjectCollection bomRows = bom.getDynamicObjectCollection(BOM_ENTRY);
        boolean ok = true;
        for (int i = 0; i < changeEntrys.size(); i++) {
            DynamicObject change = changeEntrys.get(i);
            DynamicObject material = change.getDynamicObject(KEY_MATERIAL);
            // A change row with no component is skipped and not counted as an error.
            if (material == null) {
                continue;
            }
            // Several BOM rows may carry the same component; all of them are collected.
            List<DynamicObject> hits = new ArrayList<>();
            for (DynamicObject row : bomRows) {
                DynamicObject m = row.getDynamicObject(KEY_MATERIAL);
                if (m != null && m.getPkValue().equals(material.getPkValue())) {
                    hits.add(row);
                }
            }
            String matNumber = material.getString("number");
            // Add is checked before the hit test, because it needs the component to be absent.
            if (CHANGE_ADD.equals(changeTypeParam)) {
                if (!hits.isEmpty()) {
                    errorEntry.append(String.format(ResManager.loadKDString("第%1$s行：BOM（%2$s）已有组件%3$s。",
                            "BatchMFTBomRangeEditPlugin_4", "mmc-pdm-formplugin"), i + 1, bomNumber, matNumber));
                    ok = false;
                    continue;
                }
                DynamicObject row = bomRows.addNew();
                row.set(KEY_MATERIAL, material);
                // A copy failure makes the whole result false, but the added row stays in the
                // in-memory BOM.
                ok &= copyFields(change, row, i, bomNumber);
                // The new row is last, so its index is size minus one.
                bomReplaceRowSet.add(bomRows.size() - 1);
                continue;
            }
            // Modify and delete need the component present; a missing one is an error, but later
            // change rows are still applied.
            if (hits.isEmpty()) {
                errorEntry.append(String.format(ResManager.loadKDString("第%1$s行：BOM（%2$s）没有组件%3$s。",
                        "BatchMFTBomRangeEditPlugin_5", "mmc-pdm-formplugin"), i + 1, bomNumber, matNumber));
                ok = false;
            } else if (CHANGE_DELETE.equals(changeTypeParam)) {
                // Every row with that component is removed, not just the first.
                bomRows.removeAll(hits);
            } else if (CHANGE_MODIFY.equals(changeTypeParam)) {
                for (DynamicObject row : hits) {
                    ok &= copyFields(change, row, i, bomNumber);
                    // The index is taken after any earlier deletes in this call; hits at 0 and 2
                    // add 0 and 2.
                    bomReplaceRowSet.add(bomRows.indexOf(row));
                }
            } else {
                errorEntry.append(String.format(ResManager.loadKDString("变更类型%s无效。",
                        "BatchMFTBomRangeEditPlugin_6", "mmc-pdm-formplugin"), changeTypeParam));
                return false;
            }
        }
        logger.info(String.format("BOM（%s）类型%s变更结果：%s", bomNumber,
                bomType == null ? "" : bomType.getString("number"), ok));
        return ok;
    }

    /**
     * Copies the fields in modifyField order; the first field missing on either side stops with
     * false, leaving earlier fields already copied. With ["qty","foo"] and foo missing, qty is set
     * and foo is reported.
     */
    private boolean copyFields(DynamicObject change, DynamicObject bomRow, int index, String bomNumber) {
        for (String field : modifyField) {
            if (change.getDynamicObjectType().getProperty(field) == null
                    || bomRow.getDynamicObjectType().getProperty(field) == null) {
                errorEntry.append(String.format(ResManager.loadKDString("第%1$s行：BOM（%2$s）的字段%3$s不能批量变更。",
                        "BatchMFTBomRangeEditPlugin_7", "mmc-pdm-formplugin"), index + 1, bomNumber, field));
                return false;
            }
            // The value is set as is, so a basedata field gets the same object reference.
            bomRow.set(field, change.get(field));
        }
        return true;
    }

    public MFTBOMLogEntry writeLogEntry(DynamicObject bom, DynamicObject blankEntryRow, StringBuilder msg,
            boolean success) {
        // An empty message stands for success and is replaced by the default success text.
        String text = msg.length() > 0 ? msg.toString()
                : ResManager.loadKDString("变更成功。", "BatchMFTBomRangeEditPlugin_8", "mmc-pdm-formplugin");
        return new MFTBOMLogEntry(bom, blankEntryRow, text, success);
    }

    /** Saves the change log: the change, and one line per BOM with its result. */
    public void writeChangeBomLog(DynamicObjectCollection changeEntrys, List<MFTBOMLogEntry> logEntries, Date when,
            Long changeOrg) {
        // Uses the org passed in, not the changeOrg field.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("changeorg", changeOrg);
        log.set("changetime", when);
        log.set("changetype", changeTypeParam);
        StringBuilder content = new StringBuilder();
        for (DynamicObject change : changeEntrys) {
            DynamicObject material = change.getDynamicObject(KEY_MATERIAL);
            if (material == null) {
                continue;
            }
            // Builds text such as "M001 qty=2; M002 qty=2", one part per change row with a
            // component.
            content.append(content.length() > 0 ? "; " : "").append(material.getString("number"));
            for (String field : modifyField) {
                // Only fields present on the change row are written; others are left out silently.
                if (change.getDynamicObjectType().getProperty(field) != null) {
                    content.append(' ').append(field).append('=').append(change.get(field));
                }
            }
        }
        log.set("changecontent", content.toString());
        DynamicObjectCollection rows = log.getDynamicObjectCollection(ENTRY);
        // One log row per entry, in list order, so rejected and changed BOMs are both listed.
        for (MFTBOMLogEntry entry : logEntries) {
            DynamicObject row = rows.addNew();
            row.set("bom", entry.getBom());
            row.set("success", entry.isSuccess());
            row.set("message", entry.getMessage());
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /** Publishes the counts and messages to the batch edit form and ends the progress. */
    public void setFinallyInfo(String parentPageId, int total, String pageId) {
        // Writes to the batch edit form's cache by page id, which is how a worker thread hands
        // results to closedCallBack.
        PageCache parentPageCache = new PageCache(parentPageId);
        parentPageCache.put(ProgessBarCacheTagConst.SUCCESSNUM, String.valueOf(successCount));
        // Failures are total minus successes, not errorCount: total 10 with 7 successes gives 3.
        parentPageCache.put(ProgessBarCacheTagConst.ERRORNUM, String.valueOf(total - successCount));
        parentPageCache.put(ProgessBarCacheTagConst.ERRORMSG, getErMsg());
        // The progress form is told it is at 100 only when its page id is given.
        if (StringUtils.isNotEmpty(pageId)) {
            new PageCache(pageId).put(ProgessBarCacheTagConst.OPPROGRESSPRO, "100");
        }
    }

    public void appendErMsg(String msg) {
        erMsg.append(msg);
    }

    public String getErMsg() {
        return erMsg.toString();
    }

    public int getSuccessCount() {
        return successCount;
    }

    /**
     * Not used by setFinallyInfo, which derives failures from the total.
     */
    public int getErrorCount() {
        return errorCount;
    }

    public void addSuccessCount() {
        successCount++;
    }

    public void addErrorCount() {
        errorCount++;
    }
}

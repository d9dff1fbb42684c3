/*
 * Checks and runs a batch operation that applies a component replacement plan to BOM entries, for
 * a form view. The flow is: validate the selected plan and its materials, lock the plan, fetch the
 * grouped BOM entry ids the plan can affect, validate the chosen entries, then log the run and
 * start it in the background. Every failed check shows a tip on formView and returns false. The
 * page cache carries the grouped entry ids as JSON from getPPBomDataEntryIdSet to execUpdateOp, so
 * both must use the same page. After the run starts, a pooled task polls the log's run status and
 * then frees the plan's mutex.
 */
package kd.mmc.pdm.formplugin.mftbom.report;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bd.mpdm.formplugin.bombasedata.ReplacePlanUpdateBomRunner;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class CopyCodeFromReplacePlanUtils {
    private IPageCache pageCache;
    private IFormView formView;

    public CopyCodeFromReplacePlanUtils(IPageCache pageCache, IFormView formView) {
        this.pageCache = pageCache;
        this.formView = formView;
    }


    /**
     * Returns true only when exactly one id is given and it is neither null nor 0L. For example,
     * {5L} passes, {} gets the first tip, and {5L, 6L} gets the second tip.
     */
    public boolean checkSelectDataSize(Object[] pkIds) {
        // 判断需要选中一行主数据
        if (pkIds == null || pkIds.length < 1 || pkIds[0] == null || pkIds[0].equals(0L)) {
            formView.showTipNotification(
                    ResManager.loadKDString("请选择一行组件替代方案数据。", "CopyCodeFromReplacePlanUtils_01",
                            "mmc-pdm-formplugin"));
            return false;
        }
        // 判断不能选择多行数据
        if ((pkIds != null) && pkIds.length > 1) {
            formView.showTipNotification(
                    ResManager.loadKDString("只允许选择一行组件替代方案数据。", "CopyCodeFromReplacePlanUtils_02",
                            "mmc-pdm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 复用组件替代方案的应用逻辑
     *
     * @param id
     * @return
     */
    public boolean checkReplacePlanData(Long id) {
        // Only the fields built by getReplacePlanSelectProperties are loaded, so any field read
        // below must appear in that list.
        DynamicObject replacePlan = BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_replaceplan",
                getReplacePlanSelectProperties());
        if (!"1".equals(replacePlan.getString("enable"))) {
            formView.showTipNotification(
                    String.format(
                            ResManager.loadKDString("替代方案“%1$s”不是可用状态，不允许操作。",
                                    "CopyCodeFromReplacePlanUtils_03", "mmc-pdm-formplugin"),
                            replacePlan.getString("number")));
            return false;
        }
        if (!"C".equals(replacePlan.getString("status"))) {
            formView.showTipNotification(
                    String.format(
                            ResManager.loadKDString("替代方案“%1$s”不是已审核状态，不允许操作。",
                                    "CopyCodeFromReplacePlanUtils_04", "mmc-pdm-formplugin"),
                            replacePlan.getString("number")));
            return false;
        }
        DynamicObjectCollection mainMaterEntryColl = replacePlan.getDynamicObjectCollection("mainmaterentry");
        if (mainMaterEntryColl == null || mainMaterEntryColl.isEmpty()) {
            formView.showTipNotification(
                    String.format(ResManager.loadKDString("替代方案“%1$s”没有设置主物料分录数据。",
                                    "CopyCodeFromReplacePlanUtils_05", "mmc-pdm-formplugin"),
                            replacePlan.getString("number")));
            return false;

        }
        DynamicObjectCollection repMaterEntryColl = replacePlan.getDynamicObjectCollection("repmaterentry");
        if (repMaterEntryColl == null || repMaterEntryColl.isEmpty()) {
            formView.showTipNotification(
                    String.format(ResManager.loadKDString("替代方案“%1$s”没有设置替代物料分录数据。",
                                    "CopyCodeFromReplacePlanUtils_06", "mmc-pdm-formplugin"),
                            replacePlan.getString("number")));
            return false;
        }
        // A flagged row sets the flag, but the loop keeps going so that the material id of every
        // row, flagged or not, goes into the set.
        boolean hasReplace = false;
        // Holds the pk values of the entries' material fields; checkMaterialValidData looks them
        // up as bd_materialmftinfo ids. A material that appears in both collections is kept once.
        Set<Object> materialMftIdSet = new HashSet<>(16);
        for (int i = 0; i < mainMaterEntryColl.size(); i++) {
            if (mainMaterEntryColl.get(i).getBoolean("isreplace")) {
                hasReplace = true;
            }
            materialMftIdSet.add(mainMaterEntryColl.get(i).getDynamicObject("material").getPkValue());
        }
        if (!hasReplace) {
            formView.showTipNotification(
                    String.format(ResManager.loadKDString("替代方案“%1$s”的主物料分录中没有设置“替代主料”勾选项。",
                                    "CopyCodeFromReplacePlanUtils_07", "mmc-pdm-formplugin"),
                            replacePlan.getString("number")));
            return false;
        }
        // The flag is reset and reused for the replacement entries.
        hasReplace = false;
        for (int i = 0; i < repMaterEntryColl.size(); i++) {
            if (repMaterEntryColl.get(i).getBoolean("isrep")) {
                hasReplace = true;
            }
            materialMftIdSet.add(repMaterEntryColl.get(i).getDynamicObject("repmaterial").getPkValue());
        }
        if (!hasReplace) {
            formView.showTipNotification(
                    String.format(
                            ResManager.loadKDString("替代方案“%1$s”的替代物料分录中没有设置“替代主料”勾选项。",
                                    "CopyCodeFromReplacePlanUtils_08", "mmc-pdm-formplugin"),
                            replacePlan.getString("number")));
            return false;
        }
        if (!materialMftIdSet.isEmpty()) {
            if (!checkMaterialValidData(materialMftIdSet, replacePlan, this.formView)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断组件替代方案分录中的物料是否符合要求
     *
     * @param materialMftIdSet 需要校验的，物料生产信息材料的id值
     * @param replacePlan      方案
     * @param formView         界面
     * @return
     */
    private static boolean checkMaterialValidData(Set<Object> materialMftIdSet, DynamicObject replacePlan,
                                                  IFormView formView) {
        // Each loaded production-info record must have status "C" and enable "1", and so must its
        // masterid material. The first record failing either check shows a tip with the plan and
        // material number and stops. Ids that load no record are absent from the map and are not
        // checked. The map's iteration order decides which failure is reported.
        String sp = "id,status,enable,masterid.number,masterid.status,masterid.enable";
        Map<Object, DynamicObject> mftMap = getDataBySelectProperties(materialMftIdSet, sp);

        for (Map.Entry<Object, DynamicObject> mftEntry : mftMap.entrySet()) {
            DynamicObject mft = mftEntry.getValue();
            DynamicObject material = mft.getDynamicObject("masterid");
            if (!"C".equals(mft.getString("status")) || !"1".equals(mft.getString("enable"))) {
                formView.showTipNotification(
                        String.format(
                                ResManager.loadKDString("替代方案“%1$s”的物料“%2$s”对应的物料生产信息不处于可用或审核状态。",
                                        "CopyCodeFromReplacePlanUtils_09", "mmc-pdm-formplugin"),
                                replacePlan.getString("number"), material.get("number")));
                return false;
            }
            if (!"C".equals(material.getString("status")) || !"1".equals(material.getString("enable"))) {
                formView.showTipNotification(
                        String.format(
                                ResManager.loadKDString("替代方案“%1$s”的物料“%2$s”不处于可用或审核状态。",
                                        "CopyCodeFromReplacePlanUtils_10", "mmc-pdm-formplugin"),
                                replacePlan.getString("number"), material.get("number")));
                return false;
            }
        }
        return true;
    }


    /**
     * 根据ID集合查询数据（id in ids）
     *
     * @param idSet
     * @param sp
     * @return 结果
     */
    public static Map<Object, DynamicObject> getDataBySelectProperties(Set<Object> idSet, String sp) {
        if (idSet == null || idSet.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter qfilter = new QFilter("id", "in", idSet);
        return BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", sp, new QFilter[]{qfilter});
    }

    /**
     * Produces
     * "id,number,enable,status,createorg,mainmaterentry.material,mainmaterentry.isreplace,repmaterentry.repmaterial,repmaterentry.repauxpty,repmaterentry.isrep".
     * Entry fields are addressed as entry.field.
     */
    private String getReplacePlanSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",").append("number");
        sb.append(",").append("enable");
        sb.append(",").append("status");
        sb.append(",").append("createorg");

        // 主物料分录
        sb.append(",").append("mainmaterentry").append(".")
                .append("material");
        sb.append(",").append("mainmaterentry").append(".")
                .append("isreplace");

        // 替代物料分录
        sb.append(",").append("repmaterentry").append(".")
                .append("repmaterial");
        sb.append(",").append("repmaterentry").append(".")
                .append("repauxpty");
        sb.append(",").append("repmaterentry").append(".")
                .append("isrep");

        return sb.toString();
    }

    /**
     * ReplacePlanBusiness returns BOM entry ids grouped under string keys. The whole grouping is
     * cached, and then flattened into one set, skipping null or empty groups. For example,
     * {"g1":[11,12],"g2":[]} caches both groups and returns {11,12}. When no groups come back, an
     * empty set is returned and the cache keeps whatever an earlier call stored.
     */
    public Set<Long> getPPBomDataEntryIdSet(Long replacePlanId, boolean isAdd, Long bizOrgId) {
        // 根据选中的组件替代方案ID，获取符合要求的BOM分录集合
        ReplacePlanBusiness impl = new ReplacePlanBusiness();
        Map<String, Set<Long>> maps = impl.getEffectBomEntryIdSet(bizOrgId, replacePlanId, isAdd);
        if (maps == null || maps.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Long> allBomEntryIdSet = new HashSet<>(64);
        // The grouping is cached before flattening because execUpdateOp later matches the user's
        // selection against these groups, not against the flat set.
        setCacheBomEntryData(maps);
        for (Map.Entry<String, Set<Long>> group : maps.entrySet()) {
            // 判断没有相关BOM分录数据，直接继续下一个
            Set<Long> bomEntryIdSet = group.getValue();
            if (bomEntryIdSet == null || bomEntryIdSet.isEmpty()) {
                continue;
            }
            allBomEntryIdSet.addAll(bomEntryIdSet);
        }
        return allBomEntryIdSet;
    }

    /**
     * 缓存各分组中对应的BOM分录id数据
     *
     * @param maps
     */
    private void setCacheBomEntryData(Map<String, Set<Long>> maps) {
        // fastjson writes each Set as a JSON array, so reading it back yields lists;
        // getMapBySelectIdSet handles that.
        pageCache.put("bomEntryIdMaps", JSON.toJSONString(maps));
    }

    /**
     * 根据组织ID，获取组织名称
     *
     * @param bizOrgId 组织ID
     * @return 组织名称
     */
    public String getOrgName(Long bizOrgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(bizOrgId, "bos_org",
                "name");
        return org.getString("name");
    }

    /**
     * 弹出BOM界面的标题
     *
     * @param operateKey 操作编码
     * @return 标题
     */
    public String getBomF7Caption(String operateKey) {
        // Uses an exact, case-sensitive match on the two operation keys, unlike the
        // equalsIgnoreCase checks in validBomData. Any other key gets an empty caption.
        if ("addbomdata".equals(operateKey)) {
            return ResManager.loadKDString("批量新增替代", "CopyCodeFromReplacePlanUtils_18",
                    "mmc-pdm-formplugin");

        } else if ("updatebomdata"
                .equals(operateKey)) {
            return ResManager.loadKDString("批量更新替代", "CopyCodeFromReplacePlanUtils_19",
                    "mmc-pdm-formplugin");
        }
        return "";
    }

    /**
     * 校验选中的BOM分录数据
     *
     * @param bomentryIdSet
     * @param opKey
     * @return
     */
    public boolean validBomData(Set<Long> bomentryIdSet, String opKey) {
        // Unlike the plan checks, this collects every problem into one message with "\r\n" between
        // lines, shows it once, and returns false. It returns true only when nothing was appended.
        Set<Long> bomIdSet = new HashSet<>(16);
        Set<Long> materialIdSet = new HashSet<>(16);
        Map<Long, DynamicObject> bomentryMap = new HashMap<>(16);
        // Each row carries entryid, bomid, entrymaterialid, entryseq, entryinvaliddate,
        // entryisjumplevel and entryreplaceplan, which are read below.
        DynamicObjectCollection coll = ReplaceUpdateBomUtils.queryBomEntryById(bomentryIdSet);
        for (DynamicObject bomentry : coll) {
            Long bomentryId = bomentry.getLong("entryid");
            Long bomId = bomentry.getLong("bomid");
            bomIdSet.add(bomId);
            bomentryMap.put(bomentryId, bomentry);
            // 主物料ID
            Long materialId = bomentry.getLong("entrymaterialid");
            materialIdSet.add(materialId);
        }
        // 查询BOM信息并判断
        Map<Long, String> bomNumberMap = new HashMap<>(16);
        StringBuilder errorSb = new StringBuilder();
        // Every BOM whose enable is not "1" adds its own error line. The id-to-number map built
        // here labels the entry messages below.
        Map<Object, DynamicObject> bomMap = BusinessDataServiceHelper.loadFromCache(
                "pdm_mftbom",
                "number,enable,id",
                new QFilter[]{
                        new QFilter("id", "in", bomIdSet)
                });
        for (Map.Entry<Object, DynamicObject> boms : bomMap.entrySet()) {
            DynamicObject bom = boms.getValue();
            bomNumberMap.put(bom.getLong("id"),
                    bom.getString("number"));
            if (!"1".equals(bom.getString("enable"))) {
                errorSb.append(String.format(
                        ResManager.loadKDString("BOM“%1$s”不处于可用状态，不允许进行替代操作。%2$s",
                                "CopyCodeFromReplacePlanUtils_21", "mmc-pdm-formplugin"),
                        bom.getString("number"), "\r\n"));
            }
        }
        // The current time is taken once, so every entry is compared against the same instant.
        Date currentDate = new Date();
        Map<Long, String> materialMap = getMaterialNumberMap(materialIdSet);
        // The loop walks the requested ids, not the query rows, so an id with no row is reported
        // as deleted instead of being skipped.
        for (Long bomentryId : bomentryIdSet) {
            DynamicObject bomentry = bomentryMap.get(bomentryId);
            if (bomentry == null) {
                errorSb.append(String.format(
                        ResManager.loadKDString("BOM分录ID“%1$s”已经不存在于系统，可能已被删除，请退出重试。%2$s",
                                "CopyCodeFromReplacePlanUtils_22", "mmc-pdm-formplugin"),
                        bomentryId, "\r\n"));
                // 直接进入下一个
                continue;
            }
            String bomNumber = bomNumberMap.get(bomentry.getLong("bomid"));
            int seq = bomentry.getInt("entryseq");
            Date entryinvaliddate = bomentry.getDate("entryinvaliddate");
            boolean isJumpLevel = bomentry.getBoolean("entryisjumplevel");
            Long replacePlanId = bomentry.getLong("entryreplaceplan");
            Long materialId = bomentry.getLong("entrymaterialid");
            String materialNumber = materialMap.get(materialId);
            // A jump-level entry is rejected for both operations, and its other checks are
            // skipped.
            if (isJumpLevel) {
                errorSb.append(String.format(
                        ResManager.loadKDString("BOM“%1$s”的第“%2$s”行分录组件“%3$s”为跳层件，不允许进行替代操作。%4$s",
                                "CopyCodeFromReplacePlanUtils_23", "mmc-pdm-formplugin"),
                        bomNumber, seq, materialNumber, "\r\n"));
                // 直接进入下一个
                continue;
            }
            if ("addbomdata".equalsIgnoreCase(opKey)) {
                if (entryinvaliddate.compareTo(currentDate) < 0) {
                    errorSb.append(String.format(
                            ResManager.loadKDString(
                                    "BOM“%1$s”的第“%2$s”行分录组件“%3$s”失效日期小于当前时间，不允许进行批量新增替代操作。%4$s",
                                    "CopyCodeFromReplacePlanUtils_24", "mmc-pdm-formplugin"),
                            bomNumber, seq, materialNumber, "\r\n"));
                    // 直接进入下一个
                    continue;
                }
            }

            // A null or 0L plan id means the entry has no plan. Update needs an existing plan and
            // add needs none. For example, add with plan 0 passes, add with plan 7 gets error 26,
            // update with plan 0 gets error 25, and update with plan 7 passes.
            if (replacePlanId == null || replacePlanId.equals(0L)) {
                if ("updatebomdata"
                        .equalsIgnoreCase(opKey)) {
                    errorSb.append(String.format(
                            ResManager.loadKDString(
                                    "BOM“%1$s”的第“%2$s”行分录组件“%3$s”不存在替代方案，不允许进行批量更新替代操作。%4$s",
                                    "CopyCodeFromReplacePlanUtils_25", "mmc-pdm-formplugin"),
                            bomNumber, seq, materialNumber, "\r\n"));
                }
            } else if ("addbomdata".equalsIgnoreCase(opKey)) {
                errorSb.append(String.format(
                        ResManager.loadKDString(
                                "BOM“%1$s”的第“%2$s”行分录组件“%3$s”已存在替代方案，不允许进行批量新增替代操作。%4$s",
                                "CopyCodeFromReplacePlanUtils_26", "mmc-pdm-formplugin"),
                        bomNumber, seq, materialNumber, "\r\n"));
            }
        }
        // 校验提示
        if (errorSb.length() > 1) {
            this.formView.showTipNotification(errorSb.toString());
            return false;
        }
        return true;
    }

    /**
     * Maps material ids to numbers for the messages. An id with no bd_material row maps to null
     * and prints as such.
     */
    private Map<Long, String> getMaterialNumberMap(Set<Long> materialIdSet) {
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_material", "id,number",
                new QFilter[]{new QFilter("id", "in", materialIdSet)});
        Map<Long, String> materialMap = new HashMap<>(16);
        for (DynamicObject material : coll) {
            materialMap.put(material.getLong("id"),
                    material.getString("number"));
        }
        return materialMap;
    }

    /**
     * 对当前单据加互斥锁，防止重复操作
     *
     * @param pkId
     * @return true-加锁成功，false-加锁失败。
     */
    public boolean addDataMutex(Long pkId) {
        // Takes the mutex on this mpdm_replaceplan record under the operation key "releasemutex".
        // In this class, release() frees it from doRelease once the background run is no longer in
        // status "B".
        StringBuilder errMsg = new StringBuilder();
        // 对单据加互斥锁
        if (!MutexHelper.require("mpdm_replaceplan", pkId,
                "releasemutex", true,
                errMsg)) {
            this.formView.showErrorNotification(
                    ResManager.loadKDString("该替代方案存在正在执行的数据，请稍候再执行。",
                            "CopyCodeFromReplacePlanUtils_28", "mmc-pdm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 执行最终的运算
     *
     * @param bomEntryIdSelectSet 选中的BOM分录数据
     * @param replacePlanId       组件替代方案ID
     * @param orgId               组织Id
     * @param opKey               操作编码
     * @return true-执行成功，false-执行失败
     */
    public boolean execUpdateOp(Set<Long> bomEntryIdSelectSet, Long replacePlanId, Long orgId, String opKey) {
        // 选中的BOM分录数据不能为空
        if (bomEntryIdSelectSet == null || bomEntryIdSelectSet.isEmpty()) {
            this.formView.showTipNotification(ResManager.loadKDString("未选择任何BOM分录数据。",
                    "CopyCodeFromReplacePlanUtils_12", "mmc-pdm-formplugin"));
            return false;
        }
        // An empty result means getMapBySelectIdSet has already shown its own tip, so no further
        // message is shown here.
        Map<String, Set<Long>> bomentryIdMap = getMapBySelectIdSet(bomEntryIdSelectSet, opKey);
        if (bomentryIdMap == null || bomentryIdMap.isEmpty()) {
            return false;
        }
        // 新建日志
        ReplacePlanBusiness impl = new ReplacePlanBusiness();
        // The selected groups are passed with the log insert, and the runner gets only the log id.
        // A null or 0L id means no log exists, so nothing is started.
        Long logId = impl.insertExecLogByOne(replacePlanId, bomentryIdMap, orgId, opKey);
        if (logId == null || logId.equals(0L)) {
            this.formView.showTipNotification(ResManager.loadKDString("未生成运算日志信息。",
                    "CopyCodeFromReplacePlanUtils_13", "mmc-pdm-formplugin"));
            return false;
        }
        // 后台异步处理更新
        ThreadPools.executeOnceIncludeRequestContext(
                "MMC-ReplacePlanUpdateBom-logId-" + logId,
                new ReplacePlanUpdateBomRunner(RequestContext.get(), logId));
        // 打开日志界面，并释放锁
        this.showLogForm(logId, replacePlanId);
        return true;

    }

    /**
     * 显示日志单据
     *
     * @param logId           日志ID
     * @param replacePlanId   实际操作的组件替代方案单据ID
     */
    private void showLogForm(Long logId, Long replacePlanId) {
        // Opens the log bill read-only in a new main tab, passing the log id both as the pk and as
        // the custom parameter "id".
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("mpdm_replaceplan_log");
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setPkId(logId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("id", logId);
        this.formView.showForm(formShowParameter);
        // 释放互斥锁
        ThreadPools.executeOnce("MMC-ReplacePlanUpdateBom",
                () -> this.doRelease(logId, replacePlanId));
    }

    private void doRelease(Long logId, Long replacePlanId) {
        // Polls the log's runstatus every 3 seconds while it stays "B". A missing log returns ""
        // and ends the loop at once. The counter breaks after 10001 polls, about 30,003 seconds or
        // roughly 8.3 hours, and then the lock is released anyway.
        String status = this.getCalcStatus(logId);
        int i = 0;
        while ("B".equals(status)) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            i++;
            status = this.getCalcStatus(logId);
            // 轮询次数超过上限，直接释放互斥锁
            if (i > 10000) {
                break;
            }
        }
        this.release(replacePlanId);
    }

    /**
     * Uses the same entity and operation key as addDataMutex, with the id passed as a string.
     */
    public void release(Long pkID) {
        MutexHelper.release("mpdm_replaceplan",
                "releasemutex", String.valueOf(pkID));
    }

    /**
     * Returns "" when no log row matches, which doRelease treats as finished.
     */
    private String getCalcStatus(Long id) {

        // 查找单据上的状态
        String status = "";
        DynamicObject logRow = QueryServiceHelper.queryOne(
                "mpdm_replaceplan_log",
                "runstatus",
                new QFilter[]{new QFilter("id", "=", id)});

        if (logRow != null) {
            status = logRow.getString("runstatus");
        }
        return status;
    }


    /**
     * 根据选中的分录ID，从缓存中获取对应的组件替代分组和分录组的号关系
     *
     * @param bomEntryIdSelectSet 选中的分录ID
     * @param opKey               操作编码
     * @return <key-组件替代分组，value-分录组集合信心>
     */
    private Map<String, Set<Long>> getMapBySelectIdSet(Set<Long> bomEntryIdSelectSet, String opKey) {
        Map<String, Set<Long>> cacheBomEntryIdMap = getCacheBomEntryData();
        if (cacheBomEntryIdMap.isEmpty()) {
            formView.showTipNotification(ResManager.loadKDString("获取匹配的BOM分录缓存信息失败，请重新操作。",
                    "CopyCodeFromReplacePlanUtils_14", "mmc-pdm-formplugin"));
            return Collections.emptyMap();
        }
        Map<String, Set<Long>> selectMap = new HashMap<>(16);
        for (Long bomentryId : bomEntryIdSelectSet) {
            boolean isFind = false;
            for (Map.Entry<String, Set<Long>> group : cacheBomEntryIdMap.entrySet()) {
                String replaceGroupNo = group.getKey();
                Object bomEntryIdsObject = group.getValue();
                if (bomEntryIdsObject == null) {
                    continue;
                }
                Set<Long> bomEntryIdSet = new HashSet<>(16);
                // Values read back from the JSON cache arrive as lists, so they are copied into a
                // HashSet for the membership test. Other values are used as they are.
                if (bomEntryIdsObject instanceof ArrayList) {
                    bomEntryIdSet = new HashSet<>(group.getValue());
                } else {
                    bomEntryIdSet = group.getValue();
                }

                // 判断选中的分录数据，是否属于该分组信息
                if (!bomEntryIdSet.contains(bomentryId)) {
                    continue;
                }
                isFind = true;
                // 存在则表示已经找到，直接跳过，不需要再继续执行。
                if (selectMap.containsKey(replaceGroupNo)) {
                    break;
                }
                // 判断批量新增替代功能下，分组内必须全部存在
                if ("addbomdata".equalsIgnoreCase(opKey)) {
                    Set<Long> intersectBomEntryIdSet = getIntersection(bomEntryIdSet, bomEntryIdSelectSet);
                    if (intersectBomEntryIdSet.size() != bomEntryIdSet.size()) {
                        formView.showTipNotification(ResManager.loadKDString(
                                "您所选择的数据无法与替代方案的主物料进行匹配（新增替代模式下，BOM分录所选择的组件与替代方案的主物料必须完全一致）。",
                                "CopyCodeFromReplacePlanUtils_20", "mmc-pdm-formplugin"));
                        return Collections.emptyMap();
                    }
                }
                selectMap.put(replaceGroupNo, bomEntryIdSet);
                break;
            }
            if (!isFind) {
                formView.showTipNotification(String.format(ResManager
                        .loadKDString("BOM分录ID“%1$s”无法在匹配缓存中找到对应的数据，请重新操作。",
                                "CopyCodeFromReplacePlanUtils_15", "mmc-pdm-formplugin"), bomentryId));
                return Collections.emptyMap();
            }
        }
        return selectMap;
    }


    /**
     * 从缓存中获取对应的BOM分录组数据
     *
     * @return Map<key-组件替代分组， value-分录组集合信息>
     */
    private Map<String, Set<Long>> getCacheBomEntryData() {
        // A missing or empty cache string returns an empty map, which getMapBySelectIdSet reports
        // as a cache failure.
        String cacheJsonString = pageCache.get("bomEntryIdMaps");
        if (StringUtils.isEmpty(cacheJsonString)) {
            return Collections.emptyMap();
        }
        return SerializationUtils.fromJsonString(cacheJsonString, Map.class);
    }

    /**
     * 集合交集
     *
     * @param setA
     * @param setB
     * @return
     */
    private Set<Long> getIntersection(Set<Long> setA, Set<Long> setB) {
        // Copies setA and keeps only the elements also in setB, leaving both inputs unchanged. For
        // example, {11,12} and {11,13} give {11}.
        HashSet<Long> resSet = new HashSet<>(16);
        resSet.addAll(setA);
        resSet.retainAll(setB);
        return resSet;
    }
}

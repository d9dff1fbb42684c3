/*
 * Creates a production org's initialisation rows, warns about unselected ones, and runs the
 * selected ones into preset internal procedures, one per row. getInitItemData adds any preset
 * number the org lacks, with status A. getTipMsg and execInitData then read those rows.
 * execInitData builds each procedure through newProcedure, which takes its name and flags from the
 * same PRESETS table as presetName. It records each outcome on its row and saves all loaded rows
 * together at the end.
 */
package kd.mmc.pdm.business.init;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 初始化数据工具
 *
 * The initialisation items of a production org are the rows of pdm_initdata: one row per preset
 * internal procedure (pdm_internalprocedure) the org is to get. Each row keeps its status
 * (A not initialised, B initialised, C failed) and the result of its last run.
 */
public class InitDataUtils {

    /**
     * Used only when a run in execInitData throws.
     */
    private static final Log logger = LogFactory.getLog(InitDataUtils.class);

    public static final String ENTITY = "pdm_initdata";

    /**
     * Written into each row's initentity, and searched by number and createorg to find a procedure
     * the org already has.
     */
    public static final String PROCEDURE = "pdm_internalprocedure";

    private static final String STATUS_NOT = "A";

    private static final String STATUS_DONE = "B";

    private static final String STATUS_FAILED = "C";

    /** The preset internal procedures: number and the flags set on it. */
    private static final String[][] PRESETS = {
        {"110"},
        {"120", "autostartup"},
        {"130", "autocompletion", "autobackflush", "autowarehousing"},
        {"150", "autobackflush"},
        {"180"}};

    private InitDataUtils() {
    }

    /**
     * Maps a preset number to its localized name, so row names and procedure names match; every
     * number other than 110, 120, 130 and 150 falls to the default, so 180 and any unknown number
     * get the last name.
     */
    private static String presetName(String number) {
        switch (number) {
            case "110":
                return ResManager.loadKDString("排队", "InitDataUtils_0", "mmc-pdm-formplugin");
            case "120":
                return ResManager.loadKDString("加工", "InitDataUtils_1", "mmc-pdm-formplugin");
            case "130":
                return ResManager.loadKDString("完工", "InitDataUtils_2", "mmc-pdm-formplugin");
            case "150":
                return ResManager.loadKDString("工废", "InitDataUtils_3", "mmc-pdm-formplugin");
            default:
                return ResManager.loadKDString("料废", "InitDataUtils_4", "mmc-pdm-formplugin");
        }
    }

    /**
     * 可初始化数据的组织：生产组织
     */
    public static Set<Long> getOrgIdSet() {
        // LinkedHashSet keeps the query order and drops duplicate ids.
        Set<Long> orgIds = new LinkedHashSet<>(16);
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("fisproduce", "=", Boolean.TRUE)})) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /**
     * 获取组织的初始化项目：缺少的项目按预置数据补齐，已有的项目保持不变
     */
    public static void getInitItemData(Long orgId) {
        // These are the numbers the org already has; their rows are never touched, so a rerun only
        // adds what is missing (an org with 110 and 130 gets new rows 120, 150 and 180).
        Set<String> numbers = new LinkedHashSet<>(16);
        for (DynamicObject item : QueryServiceHelper.query(ENTITY, "number", new QFilter[] {new QFilter("org", "=", orgId)})) {
            numbers.add(item.getString("number"));
        }
        List<DynamicObject> items = new ArrayList<>(PRESETS.length);
        for (String[] preset : PRESETS) {
            if (numbers.contains(preset[0])) {
                continue;
            }
            DynamicObject item = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            item.set("org", orgId);
            item.set("number", preset[0]);
            item.set("name", presetName(preset[0]));
            item.set("initentity", PROCEDURE);
            item.set("initstatus", STATUS_NOT);
            items.add(item);
        }
        // Skips the save when the org already has every preset.
        if (!items.isEmpty()) {
            SaveServiceHelper.save(items.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 未选择且未初始化的项目提示，没有则为空
     */
    public static String getTipMsg(Long orgId, List<Long> selectedIds) {
        StringBuilder names = new StringBuilder();
        QFilter filter = new QFilter("org", "=", orgId);
        for (DynamicObject item : QueryServiceHelper.query(ENTITY, "id,number,name,initstatus", new QFilter[] {filter}, "number")) {
            // Rows that are done or selected need no warning; failed (C) and not-yet-run (A) rows
            // that are not selected are listed.
            if (STATUS_DONE.equals(item.getString("initstatus")) || selectedIds.contains(item.getLong("id"))) {
                continue;
            }
            // Rows come sorted by number and are joined as "number name" with '、', e.g. unselected
            // 120 and 150 give "120 加工、150 工废".
            names.append(names.length() == 0 ? "" : "、").append(item.getString("number")).append(' ').append(item.getString("name"));
        }
        // The empty string tells the caller there is nothing to warn about.
        if (names.length() == 0) {
            return "";
        }
        return String.format(ResManager.loadKDString("以下初始化项目未选择：%s", "InitDataUtils_5", "mmc-pdm-formplugin"), names);
    }

    /**
     * 执行初始化：为选中的项目创建对应的预置数据，结果记录在项目上；有失败时返回false
     */
    public static boolean execInitData(Long orgId, List<Long> selectedIds) {
        boolean success = true;
        // Filtering on the org as well drops any selected id that belongs to another org.
        DynamicObject[] items = BusinessDataServiceHelper.load(ENTITY, "id,number,name,initstatus,result",
                new QFilter[] {new QFilter("id", "in", selectedIds), new QFilter("org", "=", orgId)});
        for (DynamicObject item : items) {
            // Done rows are not run again, and they keep their earlier result.
            if (STATUS_DONE.equals(item.getString("initstatus"))) {
                continue;
            }
            String number = item.getString("number");
            try {
                // If a procedure with this number already exists in the org, the row fails and the
                // existing procedure is left as it is.
                if (QueryServiceHelper.exists(PROCEDURE, new QFilter[] {new QFilter("number", "=", number), new QFilter("createorg", "=", orgId)})) {
                    item.set("initstatus", STATUS_FAILED);
                    item.set("result", String.format(ResManager.loadKDString("编码%s的内部工序已存在。", "InitDataUtils_6", "mmc-pdm-formplugin"), number));
                    success = false;
                    continue;
                }
                // Each procedure is saved on its own, so a failure on one row does not stop the
                // others; the row is marked done only after the save returns.
                SaveServiceHelper.save(new DynamicObject[] {newProcedure(orgId, number)});
                item.set("initstatus", STATUS_DONE);
                item.set("result", ResManager.loadKDString("初始化成功", "InitDataUtils_7", "mmc-pdm-formplugin"));
            } catch (RuntimeException e) {
                logger.error(e);
                item.set("initstatus", STATUS_FAILED);
                item.set("result", e.getMessage());
                success = false;
            }
        }
        // A single save writes every loaded row, including the done rows that were skipped.
        SaveServiceHelper.save(items);
        // This is false when any row failed in this run.
        return success;
    }

    /**
     * Builds an unsaved procedure for the number.
     */
    private static DynamicObject newProcedure(Long orgId, String number) {
        DynamicObject procedure = BusinessDataServiceHelper.newDynamicObject(PROCEDURE);
        procedure.set("number", number);
        procedure.set("name", presetName(number));
        for (String[] preset : PRESETS) {
            // The loop test includes the number match, so only the matching preset row sets
            // anything; for 130 it sets autocompletion, autobackflush and autowarehousing to true.
            for (int i = 1; preset[0].equals(number) && i < preset.length; i++) {
                procedure.set(preset[i], Boolean.TRUE);
            }
        }
        // The current user is recorded as creator, submitter and auditor.
        String userId = RequestContext.get().getUserId();
        procedure.set("enable", "1");
        procedure.set("createorg", orgId);
        procedure.set("status", "C");
        procedure.set("preset", Boolean.TRUE);
        procedure.set("ctrlstrategy", "7");
        procedure.set("creator", userId);
        procedure.set("createtime", new Date());
        procedure.set("submiter", userId);
        procedure.set("submittime", new Date());
        procedure.set("auditor", userId);
        procedure.set("audittime", new Date());
        return procedure;
    }
}

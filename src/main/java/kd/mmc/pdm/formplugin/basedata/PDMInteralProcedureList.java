/*
 * Adds two behaviours to the internal procedure list. After the initdata operation, it seeds five
 * preset procedures for the organization held in the page cache. It first checks add permission
 * there and looks for existing records with those numbers. Only if none exist does it build, save,
 * uncache and show the records. Before eight batch operations, it reads the preset flag from the
 * database for the selected rows and cancels if any are preset.
 */
package kd.mmc.pdm.formplugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 内部工序列表插件
 */
public class PDMInteralProcedureList extends AbstractListPlugin {

    /**
     * Entity key shared by the existence query, the new objects, the permission check and the
     * preset guard, so all of them act on the same entity.
     */
    public static final String ENTITY = "pdm_internalprocedure";

    /**
     * 初始化数据的按钮点击事件监听
     *
     * @param e 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        String useOrgId = "";
        // Every other operation key falls through with only the base handling.
        if ("initdata".equals(operateKey)) {
            // The organization is read from the page cache under useOrg, a key this class never
            // writes. An empty string stops here with a message.
            useOrgId = getPageCache().get("useOrg");
            if ("".equals(useOrgId)) {
                this.getView().showMessage(ResManager.loadKDString("当前组织不是生产组织，无法进行操作。","PDMInteralProcedureList_11",
                        "mmc-pdm-formplugin"));
                return;
            }
            StringBuilder error = new StringBuilder();
            boolean flag = false;
            // 校验当前组织下的新增权限
            if (!this.checkFunctionPermission(useOrgId, PDMInteralProcedureList.ENTITY, "47156aff000000ac")) {
                flag = true;
                error.append(ResManager.loadKDString("无当前组织下内部工序新增权，请联系管理员。", "PDMInteralProcedureList_13", "mmc-pdm-formplugin"));
            }
            // Only the permission check writes to error, so a non-empty buffer means the user
            // lacks add rights.
            if (error.length() != 0) {
                getView().showTipNotification(error.toString());
                return;
            }
            // These numbers also drive the switch below. A number added here without a matching
            // case would still produce a record, with enable, status and audit fields set but no
            // number or name.
            ArrayList<String> numberList = new ArrayList<>();
            numberList.add("110");// 排队
            numberList.add("120");// 加工
            numberList.add("130");// 完工
            numberList.add("150");// 工废
            numberList.add("180");// 料废
            // 判断组织下内部工序是否存在
            QFilter filter = new QFilter("number", "in", numberList);
            // Existence is judged per creating organization, so each organization gets its own
            // five records. Long.valueOf requires useOrgId to be numeric.
            QFilter createOrgFilter = new QFilter("createorg.id", "=", Long.valueOf(useOrgId));
            QFilter[] filters = { filter, createOrgFilter };
            // 查询内部工序数据 校验用
            DynamicObjectCollection existingProcedures =
                    QueryServiceHelper.query(PDMInteralProcedureList.ENTITY, "id,name,createorg", filters, "id");
            // Seeding is all-or-nothing: if even one of the five numbers already exists for this
            // organization, nothing is created and no message appears.
            if (existingProcedures.size() == 0) {
                // 定义批量插入的数量
                DynamicObject[] dataEntities = new DynamicObject[numberList.size()];
                for (int i = 0; i < numberList.size(); i++) {
                    // 新建单据实体
                    DynamicObject internalprocedure = BusinessDataServiceHelper.newDynamicObject(PDMInteralProcedureList.ENTITY);
                    // Each case sets the number and a localized name. 120 adds automatic start-up,
                    // 130 adds automatic completion, backflush and warehousing, 150 adds only
                    // backflush, and 110 and 180 add no flags.
                    switch (numberList.get(i)) {
                        case "110":
                            internalprocedure.set("number", "110");
                            internalprocedure.set("name", ResManager.loadKDString("排队", "PDMInteralProcedureList_2",
                                    "mmc-pdm-formplugin"));
                            break;
                        case "120":
                            internalprocedure.set("number", "120");
                            internalprocedure.set("name", ResManager.loadKDString("加工", "PDMInteralProcedureList_3",
                                    "mmc-pdm-formplugin"));
                            //流程管理-系统自动启动
                            internalprocedure.set("autostartup", Boolean.TRUE);
                            break;
                        case "130":
                            internalprocedure.set("number", "130");
                            internalprocedure.set("name", ResManager.loadKDString("完工",
                                    "PDMInteralProcedureList_4",  "mmc-pdm-formplugin"));
                            //流程管理-系统自动完工
                            internalprocedure.set("autocompletion", Boolean.TRUE);
                            //系统自动倒扣料（流程管理）
                            internalprocedure.set("autobackflush", Boolean.TRUE);
                            //系统自动入库（流程管理）
                            internalprocedure.set("autowarehousing", Boolean.TRUE);
                            break;
                        case "150":
                            internalprocedure.set("number", "150");
                            internalprocedure.set("name", ResManager.loadKDString("工废", "PDMInteralProcedureList_6",
                                    "mmc-pdm-formplugin"));
                            //系统自动倒扣料（流程管理）
                            internalprocedure.set("autobackflush", Boolean.TRUE);
                            break;
                        case "180":
                            internalprocedure.set("number", "180");
                            internalprocedure.set("name", ResManager.loadKDString("料废", "PDMInteralProcedureList_9",
                                    "mmc-pdm-formplugin"));
                            break;
                        default:
                            break;
                    }
                    // 是否启用
                    internalprocedure.set("enable", "1");
                    // 创建组织
                    internalprocedure.set("createorg", useOrgId);
                    // 数据状态
                    internalprocedure.set("status", "C");
                    // 系统预置
                    internalprocedure.set("preset", Boolean.TRUE);
                    //管控策略
                    internalprocedure.set("ctrlstrategy", "7");
                    // Creator, submitter and auditor are all the current user. Each timestamp is
                    // its own new Date(), so the three times can differ by milliseconds.
                    internalprocedure.set("creator", RequestContext.get().getUserId());
                    internalprocedure.set("createtime", new Date());
                    internalprocedure.set("submiter", RequestContext.get().getUserId());
                    internalprocedure.set("submittime", new Date());
                    internalprocedure.set("auditor", RequestContext.get().getUserId());
                    internalprocedure.set("audittime", new Date());
                    dataEntities[i] = internalprocedure;
                }

                // All five records are saved in one call. The base-data cache is then cleared for
                // each one, and the list is refreshed before the success notice.
                SaveServiceHelper.save(dataEntities);
                // 清除缓存
                for (int i = 0; i < dataEntities.length; i++) {
                    BaseDataServiceHelper.clearCache(dataEntities[i]);
                }
                getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("初始化成功",
                        "PDMInteralProcedureList_10", "mmc-pdm-formplugin"));
            }
        }

    }

    /**
     * 操作类型过滤，预置数据不允许操作.
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        final FormOperate operate = (FormOperate)args.getSource();
        final ListSelectedRowCollection listSelectedRowCollection = ((IListView)this.getView()).getSelectedRows();
        final String operateKey = operate.getOperateKey();
        // Only these eight keys are guarded, and only when at least one row is selected. Any other
        // operation, or an empty selection, passes through untouched.
        if (("delete".equals(operateKey) || "disable".equals(operateKey) || "enable".equals(operateKey)
                || "submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey)
                || "unaudit".equals(operateKey) || "copy".equals(operateKey)) && listSelectedRowCollection.size() > 0) {
            final List<Long> nodeList = new ArrayList<>(4);
            for (int i = 0; i < listSelectedRowCollection.size(); ++i) {
                // Primary keys go through String.valueOf and then Long.valueOf, so they must be
                // numeric.
                final String selectNode = String.valueOf(listSelectedRowCollection.get(i).getPrimaryKeyValue());
                nodeList.add(Long.valueOf(selectNode));
            }
            final QFilter filter = new QFilter("id", "in", nodeList);
            // Preset is matched against the character '1', so the query returns only the selected
            // rows that are flagged as preset.
            final QFilter preSetFilter = new QFilter("preset", "=", '1');
            // The DataSet is closed by try-with-resources. Each returned row shows its own message
            // and cancels, so selecting three preset rows gives three messages and a single
            // cancellation.
            try (final DataSet queryDataSet =
                         QueryServiceHelper.queryDataSet(this.getClass().getName(),
                                 PDMInteralProcedureList.ENTITY, "id,number,preset", new QFilter[] { filter, preSetFilter }, null)) {
                for (final Row row : queryDataSet) {
                    final String message =
                            String.format(ResManager.loadKDString("编码%s为预置数据，不允许操作。", "PDMInteralProcedureList_12", "mmc-pdm-formplugin"),
                                    row.getString("number"));
                    this.getView().showMessage(message);
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Returns true only when the permission service answers 1; any other code counts as denied.
     * The user id from the request context and useOrgId are both parsed as long.
     */
    private boolean checkFunctionPermission(final String useOrgId, final String formId, final String permItem) {
        final int result = PermissionServiceHelper.checkFunctionPermission(Long.parseLong(RequestContext.get().getUserId()),
                Long.parseLong(useOrgId), formId, permItem);
        return result == 1;
    }
}

/*
 * Runs the initialization-data list. It restricts organization filters to the set
 * InitDataUtils.getOrgIdSet returns, and gates two operations on exactly one selected main
 * organization plus a permission check. getinititemdata, once it succeeds, calls
 * InitDataUtils.getInitItemData for that organization and refreshes. initdata first asks
 * InitDataUtils for a tip about items left out. If a tip comes back, the operation is cancelled
 * and a Yes/No confirm decides. Otherwise initialization runs after the operation succeeds. Both
 * routes end in invokeInitOp, which reports the outcome and refreshes.
 */
package kd.mmc.pdm.formplugin.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.business.init.InitDataUtils;

/**
 * 初始化数据列表插件
 *
 */
public class PdmInitDataListFormPlugin extends AbstractListPlugin {

    /**
     * 日志
     */
    private static Log logger = LogFactory.getLog(PdmInitDataListFormPlugin.class);

    /**
     * filter 容器初始化事件
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // orgPks is declared outside the loop. The loop breaks after the first matching column, so
        // it only ever holds that column's organizations.
        List<Object> orgPks = new ArrayList<Object>(16);

        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn columnFilter = (CommonFilterColumn)filterColumn;
            // Only the first common filter column whose field name starts with org is rebuilt. The
            // break at the end leaves any later org columns as they were.
            if (!columnFilter.getFieldName().startsWith("org")) {
                continue;
            }
            // 移除所有项目
            columnFilter.getComboItems().clear();

            // 过滤相关数据参与主体的组织
            List<ComboItem> comboItems = new ArrayList<ComboItem>(16);
            Set<Long> orgIds = InitDataUtils.getOrgIdSet();

            // 加载相关数据参与主体的组织
            Map<Object, DynamicObject> orgMap =
                    BusinessDataServiceHelper.loadFromCache("bos_org", "name", new QFilter[] {new QFilter("id", "in", orgIds)});

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bos_org");
            // The map values are wrapped in a collection typed as bos_org, so the fallback default
            // below can take element 0.
            DynamicObjectCollection orgColl = new DynamicObjectCollection(mainEntityType, null);
            if (orgMap != null) {
                orgColl.addAll(orgMap.values());
            }

            // 添加项目
            for (DynamicObject org : orgColl) {
                Object orgPk = org.getPkValue();
                orgPks.add(orgPk);
                // Each item shows the localized name and carries the primary key as a string
                // value, which is why the default values below are strings too.
                comboItems.add(new ComboItem(new LocaleString(org.getLocaleString("name").getLocaleValue()), orgPk.toString()));
            }

            // 设置所有项目
            columnFilter.setComboItems(comboItems);

            // 设置默认参与主体的值：当前组织
            List<Object> defaultOrg = new ArrayList<Object>(16);

            long currentOrgId = RequestContext.get().getOrgId();

            // Keys are compared as Long after toString, so the match does not depend on the key's
            // runtime numeric type.
            boolean match = orgPks.stream().map(org -> Long.valueOf(org.toString())).anyMatch(org -> org.equals(currentOrgId));

            // 相关数据参与主体的组织中没有当前登录组织则默认取第一个组织
            if (!match && !ObjectUtils.isEmpty(orgColl)) {
                defaultOrg.add(String.valueOf(orgColl.get(0).getPkValue()));
            } else {
                defaultOrg.add(String.valueOf(currentOrgId));
            }

            columnFilter.setDefaultValues(defaultOrg);

            break;
        }
    }

    /**
     * filter F7 元素选择事件
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        // This matches any field name containing org, a wider test than the startsWith used above.
        // Existing filters are discarded and replaced by the allowed-organization filter.
        if (field != null && field.contains("org")) {
            Set<Long> orgIds = InitDataUtils.getOrgIdSet();
            QFilter orgFilter = new QFilter("id", "in", orgIds);
            List<QFilter> qFilters = args.getQfilters();
            qFilters.clear();
            qFilters.add(orgFilter);

            args.setQfilters(qFilters);
        }
    }

    /**
     * Exactly one selected main organization is required; zero or several give the same tip. Any
     * permission answer other than 1 counts as denied. Both failures cancel the operation and
     * return false, and the caller must stop.
     */
    private boolean checkUseOrg(List<Long> selectedMainOrgIds, BeforeDoOperationEventArgs args) {
        if (selectedMainOrgIds.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择生产组织。", "PdmInitDataListFormPlugin_01", "mmc-pdm-formplugin"));
            args.setCancel(true);
            return false;
        }

        Long useOrgId = selectedMainOrgIds.get(0);
        long userId = RequestContext.get().getCurrUserId();
        int check = PermissionServiceHelper.checkPermission(userId, useOrgId, "pdm", "pdm_initdata", "40ANFWHX7BDE");
        if (check != 1) {
            getView().showTipNotification(ResManager.loadKDString("您没有本生产组织初始化数据的权限。", "PdmInitDataListFormPlugin_05", "mmc-pdm-formplugin"));
            args.setCancel(true);
            return false;
        }

        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        String key = op.getOperateKey();
        IListView listView = (IListView)this.getView();
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        // 初始化配置项、初始化， 校验使用组织
        if (StringUtils.equalsIgnoreCase(key, "getinititemdata") || StringUtils.equalsIgnoreCase(key, "initdata")) {
            // Returning here matters, because the initdata branch below reads
            // selectedMainOrgIds.get(0) and relies on exactly one organization.
            if (!checkUseOrg(selectedMainOrgIds, args)) {
                return;
            }
        }

        if (StringUtils.equalsIgnoreCase(key, "initdata")) {
            // 初始化数据时，校验少初始化的项目
            Long useOrgId = selectedMainOrgIds.get(0);
            // getTipMsg receives the organization and the selected row ids. An empty message lets
            // initdata proceed, and initialization then runs in afterDoOperation.
            String msg = InitDataUtils.getTipMsg(useOrgId, getPkValues());
            if (!kd.bos.util.StringUtils.isEmpty(msg)) {
                String tipMsg = String.format(
                        ResManager.loadKDString("%1$s\r\n您确定要继续执行初始化操作吗？", "PdmInitDataListFormPlugin_03", "mmc-pdm-formplugin"),
                        msg);

                // The callback id is the operate key, which confirmCallBack compares with
                // initdata. Cancelling now leaves the initialization to the user's answer.
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(key, this);
                confirmCallBack.setView(getView());

                getView().showConfirm(tipMsg, MessageBoxOptions.YesNo, confirmCallBack);
                args.setCancel(true);
            }
        }
    }

    /**
     * 选中行主键集合
     */
    private List<Long> getPkValues() {
        IListView listView = (IListView)this.getView();

        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        List<Long> ids = new ArrayList<Long>(selectedRows.size());
        for (ListSelectedRow rowPk : selectedRows) {
            // Each primary key is cast directly to Long, so the list rows must carry Long keys.
            Long id = (Long)rowPk.getPrimaryKeyValue();
            ids.add(id);
        }
        return ids;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes answer to the initdata confirm starts initialization; No leaves the operation
        // cancelled.
        if (e.getResult() == MessageBoxResult.Yes) {
            if ("initdata".equals(e.getCallBackId())) {
                invokeInitOp();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String key = e.getOperateKey();
        // Both follow-up actions run only when the operation itself reported success.
        if (StringUtils.equalsIgnoreCase(key, "getinititemdata") && e.getOperationResult().isSuccess()) {
            invokeInitConfigOp();
        } else if (StringUtils.equalsIgnoreCase(key, "initdata") && e.getOperationResult().isSuccess()) {
            invokeInitOp();
        }
    }

    /**
     * 获取初始化配置项
     */
    private void invokeInitConfigOp() {
        IListView listView = (IListView)this.getView();
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        // With no selected organization, nothing is loaded and no refresh happens.
        if (selectedMainOrgIds.isEmpty()) {
            return;
        }

        InitDataUtils.getInitItemData(selectedMainOrgIds.get(0));
        getView().invokeOperation("refresh");
    }

    /**
     * 执行初始化
     */
    private void invokeInitOp() {
        IListView listView = (IListView)this.getView();
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        // Row ids are read again at this point, after any confirm, instead of being carried over
        // from beforeDoOperation.
        List<Long> ids = getPkValues();

        // Without an organization the initialization is skipped, but the list still refreshes.
        if (!selectedMainOrgIds.isEmpty()) {
            Long useOrgId = selectedMainOrgIds.get(0);
            boolean isSuccessful = InitDataUtils.execInitData(useOrgId, ids);
            if (isSuccessful) {
                getView().showSuccessNotification(ResManager.loadKDString("初始化成功。", "PdmInitDataListFormPlugin_02", "mmc-pdm-formplugin"));
            } else {
                // A false result is reported as a partial failure that points to the
                // initialization results.
                getView().showTipNotification(ResManager.loadKDString("初始化存在失败，请在初始化结果中查看。", "PdmInitDataListFormPlugin_04", "mmc-pdm-formplugin"));
            }
        }

        getView().invokeOperation("refresh");
    }
}

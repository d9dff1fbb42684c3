/*
 * Backs a report form that lists engineering change application bills (pdm_ecnapply) as rows of
 * the entryentitys grid, and lets the user edit, save, submit, withdraw, audit, unaudit, delete
 * and push them from the list. Header and row lookups get their F7 filters in beforeF7Select, and
 * propertyChanged passes edits on between applicant, department, BOM type, BOM, route and
 * material. Each bill operation goes through beforeDoOperation, which checks the billstatus of
 * every selected row. It then goes through afterDoOperation, which either writes the selected rows
 * back into the loaded bills or runs the named operation on their billid set, then refreshes.
 * Querying and paging are handed to EcoApplyPlatFormHelper, and the page cache key count_cache
 * holds the total row count that the back and atlast buttons need.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoApplyPlatFormHelper;
import kd.mmc.pdm.common.bom.ecoplatform.EcoApplyPlatformConst;

/**
 * 工程变更申请平台查询插件
 */
public class EcoApplyPlatFormQueryPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,
        AfterF7SelectListener, HyperLinkClickListener {

    /**
     * Wires this plugin as the F7 listener for the filtered lookups and turns off F7 batch fill on
     * the grid lookups. It also hooks the four paging buttons and the grid's hyperlinks. Every
     * handler below only fires for controls registered here, so a new filtered field needs a
     * listener added in this method as well as a branch in beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 申请部门
        BasedataEdit applyDept = this.getView().getControl("applydept");
        applyDept.addBeforeF7SelectListener(this);
        //申请人
        BasedataEdit applyUser = this.getView().getControl("applyuser");
        applyUser.addBeforeF7SelectListener(this);

        // 申请单据体动态过滤，变更组织
        BasedataEdit changeOrg = this.getView().getControl("pentrychangeorg");
        changeOrg.addBeforeF7SelectListener(this);
        // 申请单据体动态过滤，bom变更类型
        BasedataEdit bomType = this.getView().getControl("pentrybomtype");
        bomType.addBeforeF7SelectListener(this);
        ((BasedataEdit) getControl("pentrybomtype")).setF7BatchFill(false);// 关闭F7基础资料单据体批录
        // 申请单据体动态过滤，bom编码
        BasedataEdit bomId = this.getView().getControl("pentrybomid");
        bomId.addBeforeF7SelectListener(this);
        // Only the BOM lookup also gets an after-select listener, which afterF7Select uses to drop
        // grid rows left without a matching picked BOM.
        bomId.addAfterF7SelectListener(this);
        ((BasedataEdit) getControl("pentrybomid")).setF7BatchFill(false);// 关闭F7基础资料单据体批录
        // 申请单据体动态过滤，工艺路线编码
        BasedataEdit routeId = this.getView().getControl("pentryroute");
        routeId.addBeforeF7SelectListener(this);
        ((BasedataEdit) getControl("pentryroute")).setF7BatchFill(false);// 关闭F7基础资料单据体批录
        ((BasedataEdit) getControl("pentrymaterial")).setF7BatchFill(false);// 关闭F7基础资料单据体批录
        ((BasedataEdit) getControl("pentrymaterialid")).setF7BatchFill(false);// 关闭F7基础资料单据体批录

        ((BasedataEdit) getControl("pentryecotype")).setF7BatchFill(false);// 关闭F7基础资料单据体批录
        ((BasedataEdit) getControl("pentryecoreason")).setF7BatchFill(false);// 关闭F7基础资料单据体批录

        // 分页事件
        this.addClickListeners("head", "front", "back", "atlast");

        EntryGrid grid = this.getControl("entryentitys");
        // Hyperlink clicks are only registered when the grid control is present in the layout.
        if (grid != null) {
            grid.addHyperClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // Pre-fills the organisation filter when the form data is created, so
        // initDefaultQueryParam finds a value and runs the first search. getCurrentDefaultOrg
        // yields 0L when no usable organisation is found.
        this.getModel().setValue("applyorg_filter", getCurrentDefaultOrg());

    }

    /**
     * 获取当前所选组织(先取当前登录组织，其次第一个有权限的组织)
     *
     * @return 当前所属组织
     */
    private Long getCurrentDefaultOrg() {
        // 获取当前登录上下文的组织
        Long currentOrgId = RequestContext.get().getOrgId();
        // 获取当前登录用户
        Long userId = RequestContext.get().getCurrUserId();
        String appId = "pdm";
        String permItemId = "47150e89000000ac";
        // Asks the permission service which organisations the current user holds for the
        // pdm_eco_applyplatform form, under this app and permission item, in org view 15.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper
                .getAllPermOrgs(userId, "15", appId, "pdm_eco_applyplatform", permItemId);
        // 从权限服务获取生产组织分配组织
        Long firstOrgId;
        // Without all-org permission, the returned list is used directly. With it, every unfrozen
        // organisation in view 15 serves as the permitted set. Either way the login org wins when
        // it is in the list: for list [101, 205], login org 205 gives 205 and login org 300 gives
        // 101.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            // 从权限服务查询到的有权限的组织结果
            List<Long> orgIdList = hasPermOrgResult.getHasPermOrgs();
            firstOrgId = getFirstOrgId(orgIdList, currentOrgId);
        } else {
            // 此处表示，有全组织的权限，需要查询当前视图下的所有组织，作为权限来用
            DynamicObjectCollection orgCol = queryOrgDatas(15L, null);
            List<Long> productOrgIdList = orgCol.stream().map(p -> p.getLong("orgid")).collect(Collectors.toList());
            firstOrgId = getFirstOrgId(productOrgIdList, currentOrgId);
        }
        return firstOrgId;
    }

    /**
     * 查询组织结构
     *
     * @param viewId  组织视图
     * @param qfilter 过滤条件
     * @return 组织结构列表
     */
    private static DynamicObjectCollection queryOrgDatas(Long viewId, QFilter qfilter) {
        // Restricts rows to the given view and ANDs the caller's extra filter only when one is
        // passed.
        QFilter viewFilter = new QFilter("view", "=", viewId);
        if (qfilter != null) {
            viewFilter = viewFilter.and(qfilter);
        }
        // A null isfreeze counts like "0", so organisations with no freeze flag set are still
        // returned.
        QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
        QFilter nullFreezeFilter = new QFilter("isfreeze", "is null", null);
        freezeFilter = freezeFilter.or(nullFreezeFilter);
        // The two array filters are combined with AND. The org id is aliased as orgid, which
        // getCurrentDefaultOrg reads. No sort order is given, so which org comes first depends on
        // the query's natural order.
        return QueryServiceHelper.query("bos_org_structure", "org.id orgid",
                new QFilter[] { viewFilter, freezeFilter }, "");
    }

    /**
     * 获取组织第一个可用组织id
     *
     * @param orgIdList 组织服务里多组织查询的权限的组织
     * @param defOrgId  默认组织
     * @return 第一个可用组织id
     */
    private static Long getFirstOrgId(List<Long> orgIdList, Long defOrgId) {
        // 0L is what an empty list yields, and getCurrentDefaultOrg passes it on unchanged as the
        // default org.
        Long firstOrgId = 0L;
        if (!orgIdList.isEmpty()) {
            // contains compares with Long.equals, so a null or missing login org falls through to
            // the first listed org.
            if (orgIdList.contains(defOrgId)) {
                firstOrgId = defOrgId;
            } else {
                firstOrgId = orgIdList.get(0);
            }
        }
        return firstOrgId;
    }

    /* F7 begin */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // One handler serves every lookup registered in registerListener. Applicant, department
        // and change org are forced to single selection, then per-field filters are added. Fields
        // not matched below keep the lookup's default filters.
        final String propertyName = beforeF7SelectEvent.getProperty().getName();
        if ((StringUtils.equals("applydept", propertyName) || StringUtils.equals("applyuser", propertyName)
                || StringUtils.equals("pentrychangeorg", propertyName))) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setMultiSelect(false);
        }
        if (StringUtils.equals("applydept", propertyName)) {
            setApplyDeptF7(beforeF7SelectEvent);
        } else if (StringUtils.equals("pentrybomtype", propertyName)) {
            // BOM变更类型
            setBomTypeF7(beforeF7SelectEvent);
        } else if (StringUtils.equals("pentrybomid", propertyName)) {
            // BOM编码
            setBomIdF7(beforeF7SelectEvent);
        } else if (StringUtils.equals("pentryroute", propertyName)) {
            // 工艺路线编码
            setRouteIdF7(beforeF7SelectEvent);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Reconciles grid rows after a BOM pick. With batch fill the picked BOMs sit in the rows
        // starting at the current row, one row per picked BOM; without it (as registerListener
        // sets) only the current row takes a BOM. The loop walks exactly the rows filled.
        Object source = afterF7SelectEvent.getSource();
        if (!(source instanceof BasedataEdit)) {
            return;
        }
        if (!StringUtils.equalsIgnoreCase(((BasedataEdit) source).getKey(), "pentrybomid")) {
            // 若不是BOM，则直接返回
            return;
        }
        ListSelectedRowCollection listSelectedRowCollection = afterF7SelectEvent.getListSelectedRowCollection();
        // 转成set，加快索引速度 取被选择BOM的id集合
        Set<Object> selectedBomIds = listSelectedRowCollection.stream().map(o -> o.getPrimaryKeyValue())
                .collect(Collectors.toSet());
        // 获取当前选择F7单据体行索引
        int currentRowIndex = afterF7SelectEvent.getCurrentRowIndex();
        List<Integer> removeIndex = new ArrayList<>(listSelectedRowCollection.size());
        // For example, with batch fill, current row 3 and picked BOMs {X, Y}, rows 3 and 4 are
        // scanned. If both rows hold X, row 3 keeps X (X leaves the set) and row 4 is queued for
        // deletion.
        // Empty rows and rows repeating a BOM are dropped this way.
        int filledRows = ((BasedataEdit) source).isF7BatchFill() ? listSelectedRowCollection.size() : 1;
        for (int i = currentRowIndex; i < filledRows + currentRowIndex; i++) {
            DynamicObject bomDym = (DynamicObject)this.getModel().getValue("pentrybomid", i);
            // 行上BOM属于本次选择且未重复时保留该行，否则记录为待删除行
            if (bomDym != null && selectedBomIds.contains(bomDym.getPkValue())) {
                selectedBomIds.remove(bomDym.getPkValue());
            } else {
                removeIndex.add(i);
            }
        }
        // 倒序删除待删除的单据体行
        for (int i = removeIndex.size() - 1; i >= 0; i--) {
            this.getModel().deleteEntryRow("entryentitys", removeIndex.get(i));
        }
    }

    /**
     * 过滤申请单据头申请部门
     *
     * @param beforeF7SelectEvent 按钮F7
     */
    private void setApplyDeptF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Leaves the department lookup unfiltered while the header org is empty. This lookup sets
        // its filter through setFilter, whereas the row lookups below append to the existing
        // getQFilters list.
        QFilter qFilter = null;
        Object value = getModel().getValue("org");
        if (value instanceof DynamicObject) {
            DynamicObject applyOrg = (DynamicObject) value;
            // 从组织关系派生出来的组织集
            List<Long> orgDepts = OrgUnitServiceHelper.getAdminOrgRelation(Collections
                    .singletonList((Long) applyOrg.getPkValue()), true);
            // The related-org list from the org service is extended in place. The header org joins
            // it only when it is itself administrative, and each dpt_id from the applicant's
            // entryentity rows is appended after it. The pick list is therefore the related orgs
            // plus those departments.
            if (orgDepts != null && orgDepts.size() > 0) {
                if (applyOrg.getBoolean("fisadministrative")) {
                    // 当前组织是行政组织，将其当前组织也加入到orgDepts中
                    orgDepts.add(applyOrg.getLong("id"));
                }
                //将申请人员工副职部门加入到orgDepts中进行过滤
                DynamicObject applyUser = (DynamicObject) this.getModel().getValue("applyuser");
                if (applyUser != null) {
                    DynamicObjectCollection deptCol = applyUser.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dept : deptCol) {
                        orgDepts.add(dept.getLong("dpt_id"));
                    }
                }
                qFilter = new QFilter("id", "in", orgDepts);
            } else {
                // 过滤行政组织
                qFilter = new QFilter("fisadministrative", "=", true);
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 过滤单据体BOM变更类型
     *
     * @param beforeF7SelectEvent 按钮F7
     */
    private void setBomTypeF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only BOM types flagged isecnupdate are offered, the same rule setBomIdF7 applies through
        // type.isecnupdate.
        QFilter qFilter = new QFilter("isecnupdate", "=", Boolean.TRUE);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 过滤单据体BOM，应用场景-变更组织;物料编码;BOM变更类型
     *
     * @param beforeF7SelectEvent 按钮F7
     */
    private void setBomIdF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Appends to the lookup's existing filters rather than replacing them. It narrows by the
        // change org, material and BOM type of the row whose lookup is opened, each only when set.
        // The type.isecnupdate filter always applies.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> bomIdQf = showParameter.getListFilterParameter().getQFilters();
        // The row index comes from the F7 event.
        int selectRowIndex = beforeF7SelectEvent.getRow();
        Object changeOrg = this.getModel().getValue("pentrychangeorg", selectRowIndex);
        Object material = this.getView().getModel().getValue("pentrymaterialid", selectRowIndex);
        Object bomType = this.getView().getModel().getValue("pentrybomtype", selectRowIndex);

        if ((changeOrg instanceof DynamicObject)) {
            bomIdQf.add(new QFilter("createorg", "=", ((DynamicObject) changeOrg).getLong("id")));
        }
        if ((material instanceof DynamicObject)) {
            bomIdQf.add(new QFilter("materialid", "=", ((DynamicObject) material).getLong("id")));
        }
        if ((bomType instanceof DynamicObject)) {
            bomIdQf.add(new QFilter("type", "=", ((DynamicObject) bomType).getLong("id")));
        }
        bomIdQf.add(new QFilter("type.isecnupdate", "=", Boolean.TRUE));
    }

    /**
     * 过滤单据体工艺路线编码，应用场景-变更组织;物料编码
     *
     * @param beforeF7SelectEvent 按钮F7
     */
    private void setRouteIdF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> routeIdQf = showParameter.getListFilterParameter().getQFilters();
        int selectRowIndex = beforeF7SelectEvent.getRow();
        Object changeOrg = this.getModel().getValue("pentrychangeorg", selectRowIndex);
        Object material = this.getView().getModel().getValue("pentrymaterialid", selectRowIndex);

        // Only routes of process type A are offered, further narrowed by the row's
        // material and change org when these are present.
        routeIdQf.add(new QFilter("processtype", "=", "A"));
        if ((material instanceof DynamicObject)) {
            routeIdQf.add(new QFilter("material", "=", ((DynamicObject) material).getLong("id")));
        }
        if ((changeOrg instanceof DynamicObject)) {
            routeIdQf.add(new QFilter("createorg", "=", ((DynamicObject) changeOrg).getLong("id")));
        }
    }
    /* F7 end */

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Checks the status of the selected rows for every bill operation except add and
        // pushandsave, which pass without checks. doBeforeVerify cancels the event when nothing
        // usable is selected or any row fails, which stops the operation from going on.
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        if ("saveecoapply".equalsIgnoreCase(operateKey)) {
            // 执行操作前校验单据状态，不符合时取消操作
            doBeforeVerify("saveecoapply", e);
        } else if ("deleteecoapply".equalsIgnoreCase(operateKey)) {
            // 执行操作前校验单据状态，不符合时取消操作
            doBeforeVerify("deleteecoapply", e);
        } else if ("submitecoapply".equalsIgnoreCase(operateKey)) {
            // 执行操作前校验单据状态，不符合时取消操作
            doBeforeVerify("submitecoapply", e);
        } else if ("unsubmitecoapply".equalsIgnoreCase(operateKey)) {
            // 执行操作前校验单据状态，不符合时取消操作
            doBeforeVerify("unsubmitecoapply", e);
        } else if ("auditecoapply".equalsIgnoreCase(operateKey)) {
            // 执行操作前校验单据状态，不符合时取消操作 - 审核
            doBeforeVerify("auditecoapply", e);
        } else if ("unauditecoapply".equalsIgnoreCase(operateKey)) {
            // 执行操作前校验单据状态，不符合时取消操作 - 反审核
            doBeforeVerify("unauditecoapply", e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Does the actual work once the form operation has run. Add opens a modal bill, save
        // writes the rows back, and delete first asks for confirmation. The remaining keys run the
        // matching pdm_ecnapply operation on the selected bill ids.
        String operateKey = e.getOperateKey();
        if ("addecoapply".equalsIgnoreCase(operateKey)) {
            // 新增
            addEcoApply();
        } else if ("saveecoapply".equalsIgnoreCase(operateKey)) {
            // 保存
            saveEcoApply("saveecoapply");
        } else if ("deleteecoapply".equalsIgnoreCase(operateKey)) {
            // 删除
            deleteEcoApplyConfirm();
        } else if ("submitecoapply".equalsIgnoreCase(operateKey)) {
            // 提交
            boolean saveRes = saveEcoApply("submitecoapply");
            // Submit saves the grid edits first and submits only when that save succeeded, so the
            // submitted bills carry the values edited on the platform.
            if(saveRes) {
                //保存成功，进一步提交
                opEcoApply("submit");
            }
        } else if ("unsubmitecoapply".equalsIgnoreCase(operateKey)) {
            // 撤销
            opEcoApply("unsubmit");
        } else if ("auditecoapply".equalsIgnoreCase(operateKey)) {
            // 审核
            opEcoApply("audit");
        } else if ("unauditecoapply".equalsIgnoreCase(operateKey)) {
            // 反审核
            opEcoApply("unaudit");
        } else if ("pushandsave".equalsIgnoreCase(operateKey)) {
            // 下推
            opEcoApply("pushandsave");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 同时关闭父界面
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.invokeOperation("close");
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 新增工程变更申请
     */
    private void addEcoApply() {
        // Opens a new pdm_ecnapply bill modally and passes the filter org as the custom parameter
        // org. The close callback id matches the one closedCallBack checks, so the grid refreshes
        // after the bill is closed.
        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId("pdm_ecnapply");
        // 弹出界面
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>(1);
        DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("applyorg_filter");
        if (applyOrg != null) {
            params.put("org", applyOrg.getPkValue());
        }
        fsp.setCustomParams(params);
        // 增加关闭的回调
        fsp.setCloseCallBack(new CloseCallBack(this, "addecoapplyclosecallback"));
        this.getView().showForm(fsp);
    }

    /**
     * 保存工程变更申请，将平台中的信息同步到工程变更申请单
     */
    private boolean saveEcoApply(String operateKey) {
        // Copies the edited header and entry fields from the selected grid rows onto the stored
        // bills and saves them, returning whether the save succeeded. Each grid row carries billid
        // (bill header) and entryid (bill entry), so two maps are built: one from bill id to a row
        // for header fields, one from entry id to its row for entry fields.
        EntryGrid entryGrid = this.getView().getControl("entryentitys");
        int[] selectRows = entryGrid.getSelectRows();
        // 平台分录
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentitys");
        Set<Long> applyIds = new HashSet<>(selectRows.length);
        Map<Long, DynamicObject> idToDyn = new HashMap<>(applyIds.size());
        Map<Long, DynamicObject> entryIdToDyn = new HashMap<>(entryEntity.size());
        for (int selectRow : selectRows) {
            DynamicObject rowDym = entryEntity.get(selectRow);
            // 工程变更申请单头ID
            long id = rowDym.getLong("billid");
            // id与平台分录行映射
            idToDyn.put(id, rowDym);
            applyIds.add(id);
            // 获取每行上存的申请单分录id（供查找申请单分录用）
            long entryId = rowDym.getLong("entryid");
            entryIdToDyn.put(entryId, rowDym);
        }
        // Loading is limited to these properties, and every field written back below is among
        // them.
        String queryData = "id,billno,applydept,applyuser,changetype,pentryentity,pentryentity.pentrychangeorg,pentryentity.pentrybomid.version,"
                + "pentryentity.pentrymaterialid,pentryentity.pentrymaterial,pentryentity.pentrybomtype,pentryentity.pentrybomid,"
                + "pentryentity.pentryroute,pentryentity.pentryauxproperty,pentryentity.pentryecotype,pentryentity.pentryecoreason,"
                + "pentryentity.pentryremark,pentryentity.pentryrowstatus";
        // 加载被选中行对应的工程变更申请单
        DynamicObject[] applyBills = BusinessDataServiceHelper.load("pdm_ecnapply",
                queryData, new QFilter[] { new QFilter("id", "in", applyIds) });
        // 将平台中对应的字段值，同步赋值给申请单
        for (DynamicObject applyBill : applyBills) {
            long id = applyBill.getLong("id");
            // 对应平台某行分录
            DynamicObject platFormDyn = idToDyn.get(id);
            // Header values come from the single grid row that idToDyn kept for this bill.
            applyBill.set("applydept", platFormDyn.get("applydept"));
            applyBill.set("applyuser", platFormDyn.get("applyuser"));
            DynamicObjectCollection collection = applyBill.getDynamicObjectCollection("pentryentity");
            // 申请单单据分录
            for (DynamicObject col : collection) {
                // 若申请单的该分录id在平台中存在，则赋值
                long entryId = col.getLong("id");
                // Entry lines that no selected grid row refers to keep their stored values.
                if (entryIdToDyn.containsKey(entryId)) {
                    // 对应平台某行分录
                    DynamicObject platFormEntryDyn = entryIdToDyn.get(entryId);
                    col.set("pentrymaterialid", platFormEntryDyn.get("pentrymaterialid"));
                    col.set("pentrymaterial", platFormEntryDyn.get("pentrymaterial"));
                    col.set("pentrybomtype", platFormEntryDyn.get("pentrybomtype"));
                    col.set("pentrybomid", platFormEntryDyn.get("pentrybomid"));
                    col.set("pentryroute", platFormEntryDyn.get("pentryroute"));
                    col.set("pentryauxproperty", platFormEntryDyn.get("pentryauxproperty"));
                    col.set("pentryecotype", platFormEntryDyn.get("pentryecotype"));
                    col.set("pentryecoreason", platFormEntryDyn.get("pentryecoreason"));
                    col.set("pentryremark", platFormEntryDyn.get("pentryremark"));
                }
            }
        }
        // All selected bills are saved in one call, so the result and any error messages cover
        // them together.
        OperationResult saveOperate = SaveServiceHelper.saveOperate("pdm_ecnapply", applyBills,
                OperateOption.create());
        if (saveOperate.isSuccess()) {
            // 仅保存操作提示成功并刷新列表
            if (StringUtils.equals("saveecoapply", operateKey)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "EcoApplyPlatFormQueryPlugin_1", "mmc-pdm-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        } else {
            // Joins every error or validation message with no separator. When there are none, the
            // result's overall message is shown instead.
            StringBuilder errStr = new StringBuilder();
            List<IOperateInfo> allErrorOrValidateInfo = saveOperate.getAllErrorOrValidateInfo();
            if (allErrorOrValidateInfo != null) {
                allErrorOrValidateInfo.forEach(o -> errStr.append(o.getMessage()));
            }
            if (errStr.length() > 0) {
                this.getView().showTipNotification(String.valueOf(errStr));
            } else {
                this.getView().showTipNotification(saveOperate.getMessage());
            }
        }
        return saveOperate.isSuccess();
    }

    /**
     * 确认是否删除单据
     */
    private void deleteEcoApplyConfirm() {
        String msg = ResManager.loadKDString("您确定要执行本次删除操作吗？", "EcoApplyPlatFormQueryPlugin_2",
                "mmc-pdm-formplugin", new Object[0]);
        // The answer arrives in confirmCallBack under the id deleteData; nothing is deleted here.
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteData"));
    }

    /**
     * 工程变更申请操作
     */
    private void opEcoApply(String opKey) {
        // 获取选中行对应的申请单id
        Set<Long> applyIds = getDoOperateData();
        // Runs the named operation on the distinct bill ids of the selected rows in one call. On
        // success it shows a message matching the key and refreshes; otherwise showOperationResult
        // presents the result.
        OperationResult res = OperationServiceHelper.executeOperate(opKey, "pdm_ecnapply",
                applyIds.toArray(), OperateOption.create());
        if (res.isSuccess()) {
            String successStr;
            // The default branch gives a generic success text for any key not listed.
            switch (opKey) {
                case "submit":
                    successStr = ResManager.loadKDString("提交成功。", "EcoApplyPlatFormQueryPlugin_3",
                            "mmc-pdm-formplugin", new Object[0]);
                    break;
                case "unsubmit":
                    successStr = ResManager.loadKDString("撤销成功。", "EcoApplyPlatFormQueryPlugin_4",
                            "mmc-pdm-formplugin", new Object[0]);
                    break;
                case "audit":
                    successStr = ResManager.loadKDString("审核成功。", "EcoApplyPlatFormQueryPlugin_5",
                            "mmc-pdm-formplugin", new Object[0]);
                    break;
                case "unaudit":
                    successStr = ResManager.loadKDString("反审核成功。", "EcoApplyPlatFormQueryPlugin_18",
                            "mmc-pdm-formplugin", new Object[0]);
                    break;
                case "pushandsave":
                    successStr = ResManager.loadKDString("下推成功。", "EcoApplyPlatFormQueryPlugin_19",
                            "mmc-pdm-formplugin", new Object[0]);
                    break;
                default:
                    successStr = ResManager.loadKDString("操作成功。", "EcoApplyPlatFormQueryPlugin_20",
                            "mmc-pdm-formplugin", new Object[0]);
                    break;
            }
            this.getView().showSuccessNotification(successStr);
            this.getView().invokeOperation("refresh");
        } else {
            this.getView().showOperationResult(res);
        }
    }

    /**
     * 执行操作获取工程变更申请单需要操作的数据
     *
     * @return 需要操作的数据
     */
    private Set<Long> getDoOperateData() {
        EntryGrid entryGrid = this.getView().getControl("entryentitys");
        int[] selectRows = entryGrid.getSelectRows();
        // 平台分录
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentitys");
        // A set drops duplicates: rows from bills 7, 7 and 9 give {7, 9}.
        Set<Long> applyIds = new HashSet<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject rowDym = entryEntity.get(selectRow);
            // 工程变更申请单头ID
            long id = rowDym.getLong("billid");
            applyIds.add(id);
        }
        return applyIds;

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the add form's callback id triggers a refresh, so a newly created bill appears in
        // the grid.
        if (StringUtils.equals(actionId, "addecoapplyclosecallback")) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 删除二次确认回调消息框
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 消息框标识
        String callBackID = messageBoxClosedEvent.getCallBackId();
        // 点击的按钮类型
        MessageBoxResult mbr = messageBoxClosedEvent.getResult();

        // Deletes only for the deleteData prompt and only when the returned result is Yes.
        if (StringUtils.equals(callBackID, "deleteData") && MessageBoxResult.Yes == mbr) {
            // 删除工程变更申请单据
            deleteEcoApply();
        }

    }

    /**
     * 删除工程变更申请单据
     */
    private void deleteEcoApply() {
        // Runs delete on the selected rows' bill ids in one call. Success notifies and refreshes;
        // failure shows the joined errors or the overall message, as saveEcoApply does.
        Set<Long> applyIds = getDoOperateData();
        OperationResult res = OperationServiceHelper.executeOperate("delete",
                "pdm_ecnapply", applyIds.toArray(),
                OperateOption.create());
        if (res.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EcoApplyPlatFormQueryPlugin_6",
                    "mmc-pdm-formplugin", new Object[0]));
            // 触发刷新工程变更申请单列表
            this.getView().invokeOperation("refresh");
        } else {
            StringBuilder errStr = new StringBuilder();
            List<IOperateInfo> allErrorOrValidateInfo = res.getAllErrorOrValidateInfo();
            if (allErrorOrValidateInfo != null) {
                allErrorOrValidateInfo.forEach(o -> errStr.append(o.getMessage()));
            }
            if (errStr.length() > 0) {
                this.getView().showTipNotification(String.valueOf(errStr));
            } else {
                this.getView().showTipNotification(res.getMessage());
            }
        }
    }

    /**
     * 执行操作前校验，不符合条件时取消操作
     *
     * @param opKey 操作类型
     * @param e     单据操作参数
     */
    private void doBeforeVerify(String opKey, BeforeDoOperationEventArgs e) {
        // Cancels when no selected row has a non-zero billid. When the grid selection is empty,
        // getSelectBillIdSet has already shown the select-at-least-one tip.
        Set<Long> idSet = getSelectBillIdSet();
        if (idSet == null || idSet.isEmpty()) {
            // 若无被选择的id，则直接停止后续操作
            e.setCancel(true);
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("entryentitys");
        // 要操作的行集合
        int[] selectRows = entryGrid.getSelectRows();
        // 保存与提交要求单据为暂存状态
        if ("saveecoapply".equals(opKey)
                || "submitecoapply".equals(opKey)) {
            if (!verifyData(selectRows, "saveecoapply")) {
                e.setCancel(true);
            }
        } else if ("auditecoapply".equals(opKey)) {
            // 审核操作时操作
            if (!verifyData(selectRows, "auditecoapply")) {
                e.setCancel(true);
            }
        } else if ("unsubmitecoapply".equals(opKey)) {
            // 撤销提交操作校验
            if (!verifyData(selectRows, "unsubmitecoapply")) {
                e.setCancel(true);
            }
        } else if ("deleteecoapply".equals(opKey)) {
            // 删除校验
            if (!verifyData(selectRows, "deleteecoapply")) {
                e.setCancel(true);
            }
        } else if ("unauditecoapply".equals(opKey)) {
            // 反审核操作校验
            if (!verifyData(selectRows, "unauditecoapply")) {
                e.setCancel(true);
            }
        }
    }

    /**
     * Checks every selected row instead of stopping at the first failure, so one tip lists all
     * rows that fail. Returns false when any row fails.
     */
    private boolean verifyData(int[] selectRows, String opKey) {
        // 校验信息
        StringBuilder message = new StringBuilder();
        // 逐行校验单据状态，汇总不满足条件的行
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            // 序号 从1开始
            int realSeq = rowIndex + 1;
            // With dy null, checkStatus reads billstatus from this grid row rather than from a
            // loaded bill.
            if (checkStatus(null, rowIndex, opKey)) {

                continue;
            }
            Object billNoObj = this.getModel().getValue("billno", rowIndex);
            // A bill number that is not a String is shown as an empty string in the message.
            String billNo = (billNoObj instanceof String) ? billNoObj.toString() : "";
            if ("saveecoapply".equals(opKey)
                    || "submitecoapply".equals(opKey)
                    || "deleteecoapply".equals(opKey)) {
                message.append(String.format(
                        ResManager.loadKDString("第“%1$s”行单据“%2$s”不是暂存状态。", "EcoApplyPlatFormQueryPlugin_7",
                                "mmc-pdm-formplugin", new Object[0]),
                        realSeq, billNo));
            } else if (("auditecoapply".equals(opKey)
                    || "unsubmitecoapply".equals(opKey))) {
                message.append(String.format(
                        ResManager.loadKDString("第“%1$s”行单据“%2$s”不是提交状态。", "EcoApplyPlatFormQueryPlugin_8",
                                "mmc-pdm-formplugin", new Object[0]),
                        realSeq, billNo));
            }else if ("unauditecoapply".equals(opKey)) {
                message.append(String.format(
                        ResManager.loadKDString("第“%1$s”行单据“%2$s”不是审核状态。", "EcoApplyPlatFormQueryPlugin_17",
                                "mmc-pdm-formplugin", new Object[0]),
                        realSeq, billNo));
            }
        }

        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * 检查单据状态是否符合要求
     *
     * @param dy       数据包，当dy不为空时，优先使用dy进行单据状态判断
     * @param rowIndex 被检查数据行，当dy为空时，使用rowindex进行单据状态判断
     * @param opKey    操作key，用于判断校验的功能点
     * @return true或false
     */
    private boolean checkStatus(DynamicObject dy, int rowIndex, String opKey) {
        // Maps each operation key to the one status it needs, and unknown keys fail. Save, delete
        // and submit need A, unsubmit and audit need B, and unaudit needs C.
        String needStatus;
        switch (opKey) {
            case "saveecoapply":
                // 保存  提交
            case "deleteecoapply":
                // 删除操作
            case "submitecoapply":
                needStatus = "A";// 暂存
                break;
            case "unsubmitecoapply":
                // 撤销
            case "auditecoapply":
                // 审核
                needStatus = "B";// 已提交
                break;
            case "unauditecoapply":
                // 反审核
                needStatus = "C";// 已审核
                break;
            default:
                return false;
        }
        if (dy != null) {
            // A supplied object is compared ignoring case, while the grid path below compares
            // exactly.
            return needStatus.equalsIgnoreCase(dy.getString("billstatus"));
        }

        Object status = this.getModel().getValue("billstatus", rowIndex);
        // A null or non-String status becomes empty and so never matches, because every needed
        // status is a non-empty letter.
        String billStatus = (status instanceof String) ? status.toString() : "";
        return needStatus.equals(billStatus);
    }

    /**
     * @return 获取被选中分录的单据id
     */
    private Set<Long> getSelectBillIdSet() {
        // Returns an empty set rather than null when nothing is selected, after showing the tip.
        EntryGrid entryGrid = this.getView().getControl("entryentitys");
        if (entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选中一条变更单数据。", "EcoApplyPlatFormQueryPlugin_13",
                    "mmc-pdm-formplugin", new Object[0]));
            return Collections.emptySet();
        }
        int[] selectRows = entryGrid.getSelectRows();
        return getIdSet(selectRows, "billid");
    }

    /**
     * 根据被选择的行和对应字段，获取id集合
     *
     * @param selectRows  被选择的行
     * @param fieldNumber 单据上的字段
     * @return id集合
     */
    private Set<Long> getIdSet(int[] selectRows, String fieldNumber) {
        Set<Long> idSet = new HashSet<>(selectRows.length);
        for (int row = 0; row < selectRows.length; row++) {
            int rowIndex = selectRows[row];
            // Rows whose billid is null or 0 are skipped, so selecting only such rows yields an
            // empty set and the operation is cancelled.
            Long id = getLongValue(fieldNumber, rowIndex);
            if (id.equals(0L)) {
                continue;
            }
            idSet.add(id);
        }
        return idSet;
    }

    private Long getLongValue(String field, int rowIndex) {
        Object obj = this.getModel().getValue(field, rowIndex);
        // Null maps to 0L and a Long is returned as is. Anything else is parsed from its string
        // form, so a non-numeric value throws NumberFormatException.
        return obj == null ? 0L : (obj instanceof Long) ? (Long) obj : Long.parseLong(obj.toString());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取改变字段名称
        String name = e.getProperty().getName();
        // 获取改变集合
        ChangeData[] changeDatas = e.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            if(StringUtils.equals("changetype_filter",name)){
                //变更类型改变事件处理
                String changeTypes = (String)newValue;
                this.changeTypeValueChange(changeTypes);
            }else if (StringUtils.equals("applyuser",name)) {
                //申请人改变事件
                this.setApplyDept(newValue,rowIndex);
            }else if (StringUtils.equals("pentrybomtype",name)) {
                //BOM变更类型改变事件
                this.cleanBomId(newValue,rowIndex);
            }else if (StringUtils.equals("pentrybomid",name)) {
                //BOM编码改变事件
                this.setBomTypeAndMaterialByBom(newValue,rowIndex);
            }else if (StringUtils.equals("pentryroute",name)) {
                //工艺路线编码改变事件
                this.setMaterialByRoute(newValue,rowIndex);
            }else if (StringUtils.equals("pentrymaterialid",name)) {
                //物料编码
                this.setMaterialMftinfo(newValue,rowIndex);
                // BOM and route are cleared only when a material was already set, so entering a
                // first material leaves the row's BOM and route in place.
                if (changeData.getOldValue() != null) {
                    //物料编码存在原值时修改为其他值，BOM与工艺路线字段需要清空
                    this.cleanBomIdAndRouteId(rowIndex);
                }
            } else if ("pageindex".equals(name)) {
                // 翻页
                EcoApplyPlatFormHelper.toPageIndex(this.getView(), (AbstractFormDataModel) this.getModel(),
                        (Integer) this.getModel().getValue("pageindex"));
            } else if ("pagesize".equals(name)) {
                if (newValue != null) {
                    // The page size arrives as a string and is parsed to an int. A null new value
                    // skips the reload.
                    int pagesize = Integer.parseInt((String) newValue);
                    EcoApplyPlatFormHelper.toPageSize(this.getView(), (AbstractFormDataModel) this.getModel(), pagesize);
                }
            } else if ("createtimeselect".equals(name)) {
                String dataType = (String) newValue;
                // Only option D resets the creation date range; any other choice leaves the range
                // unchanged.
                if ("D".equals(dataType)) {
                    this.initCreateRange();
                }
            }
        }
    }

    /**
     * 当创建类型选择为日期时，起止日期默认为当前日期
     */
    private void initCreateRange(){
        DateRangeEdit createRangeEdit = this.getView().getControl("createtime_filter");
        String key_createdatestart = createRangeEdit.getStartDateFieldKey();
        String key_createdateend = createRangeEdit.getEndDateFieldKey();
        // Both ends of the range receive the same current date and time.
        Date now = new Date();
        this.getModel().setValue(key_createdatestart,now);
        this.getModel().setValue(key_createdateend,now);
    }

    /**
     * 申请人改变后将申请人主部门带出给申请部门
     */
    private void setApplyDept(Object newValue, int rowIndex) {
        // 申请人
        if (newValue instanceof DynamicObject) {
            // 申请用户
            DynamicObject applyUser = (DynamicObject)newValue;
            // Only a positive main org id is written to applydept; otherwise the department keeps
            // its value.
            long mainOrgId = UserServiceHelper.getUserMainOrgId(applyUser.getLong("id"));
            if(mainOrgId > 0){
                this.getModel().setValue("applydept", mainOrgId,rowIndex);
            }
        }
    }

    /**
     * BOM变更类型改变后，与BOM编码的类型不一致时清除BOM编码
     */
    private void cleanBomId(Object newValue, int rowIndex) {
        // Keeps the BOM only when a new type is set and the row's BOM already has that type. For
        // example, a BOM of type 11 stays when the new type is 11 and is cleared when it is 12.
        // Clearing the type also clears the BOM.
        if (newValue instanceof DynamicObject) {
            Object bomId = this.getModel().getValue("pentrybomid",rowIndex);
            if (bomId instanceof DynamicObject) {
                DynamicObject bomDyn = (DynamicObject)bomId;
                long bomTypeId = bomDyn.getLong("type.id");
                DynamicObject changeBomType = (DynamicObject)newValue;
                long changeBomTypeId = changeBomType.getLong("id");
                if(bomTypeId == changeBomTypeId){
                    //BOM编码与bom变更类型一致
                    return;
                }
            }
        }
        this.getModel().setValue("pentrybomid", null,rowIndex);
    }

    /**
     * 选择BOM编码，自动带出bom变更类型、物料编码
     */
    private void setBomTypeAndMaterialByBom(Object newValue, int rowIndex) {
        if (newValue instanceof DynamicObject) {
            DynamicObject bom = (DynamicObject) newValue;
            // Copies the picked BOM's type and material onto the row, so both agree with the BOM.
            this.getModel().setValue("pentrybomtype", bom.get("type"),rowIndex);
            this.getModel().setValue("pentrymaterialid", bom.get("materialid"),rowIndex);
        }
    }

    /**
     * 选择工艺路线编码，自动带出物料编码
     */
    private void setMaterialByRoute(Object newValue, int rowIndex) {
        if (newValue instanceof DynamicObject) {
            DynamicObject route = (DynamicObject) newValue;
            Object  material = route.get("material");
            // The route's material replaces the row material, including when the route has none.
            this.getModel().setValue("pentrymaterialid", material,rowIndex);
        }
    }

    /**
     * 根据物料编码带出物料生产信息，物料为空时清空
     */
    private void setMaterialMftinfo(Object newValue, int rowIndex) {
        if(newValue instanceof DynamicObject){
            // Looks up the manufacturing info record whose masterid is the picked material. If
            // none exists, pentrymaterial keeps its previous value, while clearing the material
            // clears it.
            DynamicObject mat = QueryServiceHelper.queryOne("bd_materialmftinfo", "id",
                    new QFilter[]{new QFilter("masterid", "=", ((DynamicObject) newValue).getLong("id"))} );
            if(mat != null){
                this.getModel().setValue("pentrymaterial", mat.get("id"),rowIndex);
            }
        }else{
            this.getModel().setValue("pentrymaterial", null,rowIndex);
        }

    }

    /**
     * 物料编码变更后清除BOM编码与工艺路线编码
     */
    private void cleanBomIdAndRouteId(int rowIndex) {
        this.getModel().setValue("pentrybomid", null,rowIndex);
        this.getModel().setValue("pentryroute", null,rowIndex);
    }

    /**
     * 变更类型值改变事件
     */
    private void changeTypeValueChange(String changeType) {
        // The value is a comma-separated list such as ",A,B,". An empty value returns before any
        // visibility change.
        if(kd.bos.util.StringUtils.isEmpty(changeType)){
            return;
        }
        Set<String> types = Arrays.stream(changeType.split(",")).filter(kd.bos.util.StringUtils::isNotEmpty).
                collect(Collectors.toSet());
        // Empty parts are dropped only to test for any entry. Visibility is then decided by a
        // substring search on the raw string: A shows the BOM field group and B shows the route
        // field group.
        if(!types.isEmpty()){
            //变更类型包含BOM字段的显示
            this.getView().setVisible(changeType.contains("A"),EcoApplyPlatformConst.BOMCHANGETYPE_FIELDS);
            //变更类型包含工艺字段的显示
            this.getView().setVisible(changeType.contains("B"),EcoApplyPlatformConst.ROUTECHANGETYPE_FIELDS);
        }
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        //如果申请组织字段为空则不加载数据
        if(!this.verifyOrgIsNull()){
            ReportFilter rptFilter = this.getControl("reportfilterap");
            rptFilter.search();
        }
    }

    /**
     * 判断申请组织是否为空
     */
    private boolean verifyOrgIsNull() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("applyorg_filter");
        return org == null;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Every report query is redirected to EcoApplyPlatFormHelper.querydata, which fills the
        // grid through this view and model.
        this.querydata();
    }

    /**
     * 查询按钮查询重写
     */
    private void querydata() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        IReportView view = this.getView();
        EcoApplyPlatFormHelper.querydata(view,model);
    }

    /**
     * 分页按钮点击事件
     *
     * @param evt 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String btnKey = source.getKey();
        IDataModel model = this.getModel();
        // head and front need no total. back and atlast need the total row count from the page
        // cache and do nothing while count_cache is absent.
        switch (btnKey) {
            case "head":
                EcoApplyPlatFormHelper.atFirst(model);
                break;
            case "front":
                EcoApplyPlatFormHelper.toFront(model);
                break;
            case "back":
                // 总记录数缓存可能尚未生成
                if (this.getPageCache().get("count_cache") != null) {
                    EcoApplyPlatFormHelper.toBack(model, Integer.parseInt(this.getPageCache().get("count_cache")));
                }
                break;
            case "atlast":
                // 总记录数缓存可能尚未生成
                if (this.getPageCache().get("count_cache") != null) {
                    EcoApplyPlatFormHelper.toLast(model, Integer.parseInt(this.getPageCache().get("count_cache")));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the billno column opens a bill; other hyperlink columns are ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 获取超链接字段名称
        String fieldName = hyperLinkClickEvent.getFieldName();
        //工程变更申请号
        if("billno".equals(fieldName)){
            this.toEcoApplyBillView(hyperLinkClickEvent);
        }
    }

    private void toEcoApplyBillView(HyperLinkClickEvent e){
        int rowIndex = e.getRowIndex();
        // An empty message at the end means the bill was opened; every other path sets a tip.
        String message = "";
        // 获取单据分录数据包
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentitys",rowIndex);
        if (dynamicObject == null) {
            message = ResManager.loadKDString("查询分录对象为空，无数据，请核对。",
                    "EcoApplyPlatFormQueryPlugin_14","mmc-pdm-formplugin", new Object[]{});
        } else {
            Long billId = dynamicObject.getLong("billid");
            if (billId != null && !billId.equals(0L)) {
                // Checks the database again, because a grid row can outlive the bill it shows.
                boolean isExists = QueryServiceHelper.exists("pdm_ecnapply", billId);
                if (!isExists) {
                    //变更单据已删除，不能点击进入，刷新再重试
                    message = ResManager.loadKDString("工程变更申请已不存在,请刷新重试。",
                            "EcoApplyPlatFormQueryPlugin_15","mmc-pdm-formplugin", new Object[]{});
                }else {
                    OperationStatus openStatus = OperationStatus.EDIT;
                    // 如果是审核状态则打开为查看状态
                    if("C".equals(dynamicObject.getString("billstatus"))){
                        openStatus = OperationStatus.VIEW;
                    }
                        openBillInfoShowPage("pdm_ecnapply", billId, this.getView(),openStatus);

                }
            } else {
                message = ResManager.loadKDString("无法查询变更申请ID为空的分录行。","EcoApplyPlatFormQueryPlugin_16",
                        "mmc-pdm-formplugin", new Object[]{});
            }
        }
        if(!kd.bos.util.StringUtils.isEmpty(message)){
            this.getView().showTipNotification(message);
        }
    }

    /**
     * 打开指定单据详情页
     * @param billNumber 单据标识
     * @param billId 单据id
     * @param view 打开的form
     * @param openStatus 打开状态
     */
    private static void openBillInfoShowPage(String billNumber, Long billId, IReportView view, OperationStatus openStatus){
        // Opens the bill by primary key in a new main tab with no close callback, so closing it
        // does not refresh this grid.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(billNumber);
        showParameter.setPkId(billId);
        // 新标签页
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(openStatus);
        view.showForm(showParameter);
    }
}

/*
 * Controls the edit form of an ECO application bill. It narrows the F7 lookup lists for the header
 * department and for the product-entry change type, standard BOM and standard route. It fills in
 * or clears dependent fields when header or entry values change, and it sets a default change org
 * on new entry rows. registerListener attaches this plugin to the lookup controls, and
 * beforeF7Select then routes each lookup to a filter builder that reads the row whose lookup
 * is opened. propertyChanged routes each change to a helper whose setValue calls raise further change
 * events, so one edit can set off a chain of updates. changeTypeConfirm and confirmCallBack share
 * state through the page cache keys "changeTypeOldVal" and "changeTypeByConfirm".
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @Describe ECO申请单编辑插件
 */
public class ECOApplyEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Lookup listeners must be attached here, before any F7 opens. The BOM field gets both a
     * before listener and an after listener, because its multi-select result is pruned in
     * afterF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 申请部门
        BasedataEdit applyDept = this.getView().getControl("applydept");
        applyDept.addBeforeF7SelectListener(this);
        // 物料变更-》变更类型
        BasedataEdit bomType = this.getView().getControl("pentrybomtype");
        bomType.addBeforeF7SelectListener(this);
        // 物料变更-》标准BOM
        BasedataEdit bomId = this.getView().getControl("pentrybomid");
        bomId.addBeforeF7SelectListener(this);
        // 相同标准BOM去重
        bomId.addAfterF7SelectListener(this);
        // 物料变更-》标准工艺
        BasedataEdit routeId = this.getView().getControl("pentryroute");
        routeId.addBeforeF7SelectListener(this);
    }

    /**
     * Dispatches on the field key that opened the lookup; any other field keeps its list
     * unfiltered.
     */
    @Override // 字段F7选择前事件监听
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 当前选择的字段key值
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals("applydept", propertyName)) {
            // 申请部门
            setApplyDeptF7(beforeF7SelectEvent);
        } else if (StringUtils.equals("pentrybomtype", propertyName)) {
            // 变更类型
            setBomTypeF7(beforeF7SelectEvent);
        } else if (StringUtils.equals("pentrybomid", propertyName)) {
            // 标准BOM
            setBomIdF7(beforeF7SelectEvent);
        } else if (StringUtils.equals("pentryroute", propertyName)) {
            // 标准工艺
            setRouteIdF7(beforeF7SelectEvent);
        }
    }

    /**
     * A multi-select on the BOM lookup fills one entry row per selected BOM, starting at the
     * current row. This pass removes rows in that range whose BOM is empty or repeats an earlier
     * row. Example: A and B are selected at row 2, and rows 2 and 3 both hold A. Row 2 keeps A and
     * takes it out of the set, so row 3 fails the check and is deleted.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // 触发事件的控件
        Object source = afterF7SelectEvent.getSource();
        // bom
        if (source instanceof BasedataEdit && StringUtils.equalsIgnoreCase(((BasedataEdit) source).getKey(), "pentrybomid")) {
            // 获取所选BOM的主键
            ListSelectedRowCollection listSelectedRowCollection = afterF7SelectEvent.getListSelectedRowCollection();
            // Each key is removed from this set on its first match, so a later duplicate no longer
            // passes the contains check.
            Set<Object> selectedBomIds = listSelectedRowCollection.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toSet());
            // 删除新增行中BOM为空或重复的行
            int currentRowIndex = afterF7SelectEvent.getCurrentRowIndex();
            List<Integer> removeIndex = new ArrayList<>(listSelectedRowCollection.size());
            // Assumes the filled rows are contiguous from currentRowIndex and that there is
            // exactly one row per selected entry.
            for (int i = currentRowIndex; i < listSelectedRowCollection.size() + currentRowIndex; i++) {
                DynamicObject bomDym = (DynamicObject) this.getModel().getValue("pentrybomid", i);
                if (bomDym == null || !selectedBomIds.contains(bomDym.getPkValue())) {
                    removeIndex.add(i);
                } else {
                    selectedBomIds.remove(bomDym.getPkValue());
                }
            }
            // Deletes from the highest index down, so removing one row does not shift the indexes
            // of rows still waiting to be deleted.
            for (int i = removeIndex.size() - 1; i >= 0; i--) {
                this.getModel().deleteEntryRow("pentryentity", removeIndex.get(i));
            }
        }
    }

    /**
     * 申请部门
     *
     * @param beforeF7SelectEvent
     */
    private void setApplyDeptF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        // No filter is applied when the header org is empty.
        Object value = this.getModel().getValue("org");
        if (value instanceof DynamicObject) {
            DynamicObject applyOrg = (DynamicObject) value;
            QFilter qFilter = null;
            // Fetches the administrative units related to the applying org; the second argument is
            // passed as true.
            List<Long> orgDepts = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList((Long) applyOrg.getPkValue()), true);
            if (orgDepts != null && orgDepts.size() > 0) {
                // An administrative applying org may also be picked as the department itself.
                if (applyOrg.getBoolean("fisadministrative")) {
                    orgDepts.add(applyOrg.getLong("id"));
                }
                // 通过申请人，获取所属部门信息
                DynamicObject applyUser = (DynamicObject) this.getModel().getValue("applyuser");
                if (applyUser != null) {
                    // Adds each department on the applicant's department entries, matched through
                    // "dpt_id". This only happens when the org relation list is non-empty.
                    DynamicObjectCollection deptCol = applyUser.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dept : deptCol) {
                        orgDepts.add(dept.getLong("dpt_id"));
                    }
                }
                qFilter = new QFilter("id", "in", orgDepts);
            } else {
                // With no related units, any administrative org is offered, and the applicant's
                // departments are not added.
                qFilter = new QFilter("fisadministrative", "=", true);
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // This builder sets the list filter through setFilter, whereas the entry-row builders
            // append to the QFilters list.
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 设置ECN变更类型F7过滤
     *
     * @param beforeF7SelectEvent
     */
    private void setBomTypeF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only change types flagged isecnupdate can be chosen.
        QFilter qFilter = new QFilter("isecnupdate", "=", Boolean.TRUE);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 设置标准bom过滤
     *
     * @param beforeF7SelectEvent
     */
    private void setBomIdF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The filters are appended to the existing list, so they all combine. Change org, material
        // and type each narrow the list only when filled on the lookup's row. The BOM's type must
        // always carry isecnupdate.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> bomIdQf = showParameter.getListFilterParameter().getQFilters();
        // The row whose lookup is opened, from the F7 event.
        int selectRowIndex = beforeF7SelectEvent.getRow();
        Object changeOrg = this.getModel().getValue("pentrychangeorg", selectRowIndex);
        Object material = this.getModel().getValue("pentrymaterialid", selectRowIndex);
        Object bomType = this.getModel().getValue("pentrybomtype", selectRowIndex);
        // 创建组织
        if (changeOrg instanceof DynamicObject) {
            bomIdQf.add(new QFilter("createorg", "=", ((DynamicObject) changeOrg).getLong("id")));
        }
        // 物料
        if (material instanceof DynamicObject) {
            bomIdQf.add(new QFilter("materialid", "=", ((DynamicObject) material).getLong("id")));
        }
        // 变更类型
        if (bomType instanceof DynamicObject) {
            bomIdQf.add(new QFilter("type", "=", ((DynamicObject) bomType).getLong("id")));
        }
        // 仅允许ECN更新的BOM类型
        bomIdQf.add(new QFilter("type.isecnupdate", "=", Boolean.TRUE));
    }

    /**
     * 设置标准工艺过滤
     *
     * @param beforeF7SelectEvent
     */
    private void setRouteIdF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Always restricts routes to process type "A". It narrows by material and create org only
        // when those fields are filled on the lookup's row.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> routeIdQf = showParameter.getListFilterParameter().getQFilters();
        int selectRowIndex = beforeF7SelectEvent.getRow();
        Object changeOrg = this.getModel().getValue("pentrychangeorg", selectRowIndex);
        Object material = this.getModel().getValue("pentrymaterialid", selectRowIndex);
        
        // 工艺类型
        routeIdQf.add(new QFilter("processtype", "=", "A"));
        // 物料
        if (material instanceof DynamicObject) {
            routeIdQf.add(new QFilter("material", "=", ((DynamicObject) material).getLong("id")));
        }
        // 创建组织
        if (changeOrg instanceof DynamicObject) {
            routeIdQf.add(new QFilter("createorg", "=", ((DynamicObject) changeOrg).getLong("id")));
        }
    }

    /**
     * When the opener passes an "org" custom parameter, the header org is forced to it and locked,
     * and the bar_push button is hidden.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取传递值
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object org = customParams.get("org");
        // 重新赋值
        if (org != null) {
            this.getModel().setValue("org", org);
            // Pushes the new value to the client before the field is disabled.
            this.getView().updateView("org");
            this.getView().setEnable(false, "org");
            this.getView().setVisible(false, "bar_push");
        }
    }


    /**
     * Fills the applying department from the default applicant's first department entry not
     * flagged ispartjob. If every entry is part-time, nothing is set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 申请人主部门自动带入申请部门
        DynamicObject user = (DynamicObject) this.getModel().getValue("applyuser");
        if (user != null) {
            DynamicObjectCollection deptCol = user.getDynamicObjectCollection("entryentity");
            for (DynamicObject dept : deptCol) {
                // 跳过兼职部门
                if (dept.getBoolean("ispartjob")) {
                    continue;
                }
                // 取第一个非兼职部门
                this.getModel().setValue("applydept", dept.get("dpt"));
                break;
            }
        }
    }

    /**
     * Handles every ChangeData in the set, one per changed row. Helper setValue calls re-enter
     * this method for their target field. So a BOM choice sets the type and material, a route sets
     * the material, a material sets the manufacturing info, and a change org clears the material
     * and what depends on it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 变更的属性
        String key = e.getProperty().getName();
        // 变更数据集合
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            Object newVal = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            if (StringUtils.equals("applyuser", key)) {
                // 通过申请人反写申请部门;
                setApplyDept(newVal, rowIndex);
            } else if (StringUtils.equals("pentrybomtype", key)) {
                // BOM类型不一致时清空标准BOM
                cleanBomId(newVal, rowIndex);
            } else if (StringUtils.equals("pentrybomid", key)) {
                // 根据标准BOM，带出BOM类型和物料
                setBomTypeAndMaterialByBom(newVal, rowIndex);
            } else if (StringUtils.equals("pentryroute", key)) {
                // 根据工艺路线，带出物料
                setMaterialByRoute(newVal, rowIndex);
            } else if (StringUtils.equals("pentrymaterialid", key)) {
                // 通过物料，带出物料生产信息
                setMaterialMftinfo(newVal, rowIndex);
                // The BOM and route are cleared only when an existing material is replaced.
                // Filling an empty row's material from a BOM or route therefore keeps the BOM or
                // route that supplied it.
                if (changeData.getOldValue() != null) {
                    // 物料变更时，清除标准BOM、标准工艺值
                    cleanBomIdAndRouteId(rowIndex);
                }
            } else if (StringUtils.equals("changetype", key)) {
                // 变更类型触发修改变更对象提示信息确认
                changeTypeConfirm(changeData.getOldValue());
            } else if (StringUtils.equals("pentrychangeorg", key)) {
                // 当变更组织值修改时，清空分录字段
                cleanEntryCol(rowIndex);
            }
        }
    }

    /**
     * Clearing the material goes back through propertyChanged. That resets pentrymaterial and,
     * since the old material was non-null, also clears the BOM and route of the row.
     */
    private void cleanEntryCol(int rowIndex) {
        this.getModel().setValue("pentrymaterialid", null, rowIndex);
        this.getModel().setValue("pentryecotype", null, rowIndex);
        this.getModel().setValue("pentryecoreason", null, rowIndex);
    }

    /**
     * Looks up the bd_materialmftinfo record whose masterid equals the chosen material id and
     * stores its id in pentrymaterial. If no record is found, pentrymaterial is left as it was. A
     * null material clears it.
     */
    private void setMaterialMftinfo(Object newVal, int rowIndex) {
        if (newVal instanceof DynamicObject) {
            // 修改值设置
            DynamicObject mat = QueryServiceHelper.queryOne("bd_materialmftinfo", "id",
                    new QFilter[]{new QFilter("masterid", "=", ((DynamicObject) newVal).getLong("id"))});
            if (mat != null) {
                this.getModel().setValue("pentrymaterial", mat.get("id"), rowIndex);
            }
        } else {
            this.getModel().setValue("pentrymaterial", null, rowIndex);
        }
    }

    /**
     * 根据申请人的主组织，设置申请部门
     *
     * @param newVal
     * @param rowIndex
     */
    private void setApplyDept(Object newVal, int rowIndex) {
        if (newVal instanceof DynamicObject) {
            // 获取用户主组织
            DynamicObject applyUser = (DynamicObject) newVal;
            // Only a positive main org id is written; a zero or negative id leaves applydept
            // unchanged.
            long mainOrgId = UserServiceHelper.getUserMainOrgId(applyUser.getLong("id"));
            if (mainOrgId > 0) {
                // 赋值时不触发值改变事件
                this.getModel().beginInit();
                this.getModel().setValue("applydept", mainOrgId, rowIndex);
                this.getModel().endInit();
                this.getView().updateView("applydept");
            }
        }
    }

    /**
     * BOM类型变化时，若与当前标准BOM的类型不一致则清空标准BOM
     *
     * @param newVal
     * @param rowIndex
     */
    private void cleanBomId(Object newVal, int rowIndex) {
        // Keeps the current BOM only when the new type id equals the BOM's "type.id". Example: the
        // BOM has type 10 and the new type is 10, so it returns early; a new type of 11 clears the
        // BOM. A null type or an empty BOM also clears it.
        if (newVal instanceof DynamicObject) {
            Object bomId = this.getModel().getValue("pentrybomid", rowIndex);
            if (bomId instanceof DynamicObject) {
                DynamicObject bomDyn = (DynamicObject) bomId;
                long bomTypeId = bomDyn.getLong("type.id");
                DynamicObject changeBomType = (DynamicObject) newVal;
                long changeBomTypeId = changeBomType.getLong("id");
                if (bomTypeId == changeBomTypeId) {
                    return;
                }
            }
        }
        this.getModel().setValue("pentrybomid", null, rowIndex);
    }

    /**
     * 选择工艺路线后自动带出物料
     *
     * @param newVal
     * @param rowIndex
     */
    private void setMaterialByRoute(Object newVal, int rowIndex) {
        // Copies the route's material into the row; clearing the route leaves the material
        // untouched.
        if (newVal instanceof DynamicObject) {
            DynamicObject route = (DynamicObject) newVal;
            Object material = route.get("material");
            this.getModel().setValue("pentrymaterialid", material, rowIndex);
        }
    }

    /**
     * 根据标准BOM带出BOM类型、物料
     *
     * @param newVal
     * @param rowIndex
     */
    private void setBomTypeAndMaterialByBom(Object newVal, int rowIndex) {
        if (newVal instanceof DynamicObject) {
            DynamicObject bom = (DynamicObject) newVal;
            getPageCache().put("sameBomId", bom.getString("id"));
            // Setting the type raises cleanBomId, which finds the type matching this BOM and keeps
            // it.
            this.getModel().setValue("pentrybomtype", bom.get("type"), rowIndex);
            this.getModel().setValue("pentrymaterialid", bom.get("materialid"), rowIndex);
        }
    }

    /**
     * 清除变更对象行上标准BOM、标准工艺值
     *
     * @param rowIndex
     */
    private void cleanBomIdAndRouteId(int rowIndex) {
        // Clears both references on the row; each setValue raises its own change event.
        this.getModel().setValue("pentrybomid", null, rowIndex);
        this.getModel().setValue("pentryroute", null, rowIndex);
    }

    /**
     * 变更类型触发修改变更对象提示信息确认
     *
     * @param oldVal
     */
    private void changeTypeConfirm(Object oldVal) {
        // The flag is set by confirmCallBack just before it reverts the value. That revert
        // re-enters this method, which consumes the flag so the user is not asked a second time.
        String changeTypeByConfirm = getPageCache().get("changeTypeByConfirm");
        if (StringUtils.equals(changeTypeByConfirm, "true")) {
            getPageCache().remove("changeTypeByConfirm");
        } else {
            // 检查是否录入变更对象数据
            if (this.getView().getModel().getEntryRowCount("pentryentity") > 0) {
                // Keeps the previous value as a string so that confirmCallBack can restore it; an
                // empty previous value leaves no entry, and is restored as empty.
                getPageCache().put("changeTypeOldVal", oldVal == null ? null : oldVal.toString());
                String msg = ResManager.loadKDString("修改“变更对象”将自动删除产品分录的数据，是否确定修改？",
                        "ECOApplyEditPlugin_1", "mmc-pdm-formplugin");
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("checkchangetype"));
            }
        }
    }


    /**
     * On Yes, every product entry row is deleted. Any other result sets the bypass flag first and
     * then restores the old changetype. The order matters, because setValue synchronously calls
     * changeTypeConfirm again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackID = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult mbr = messageBoxClosedEvent.getResult();
        if (StringUtils.equals(callBackID, "checkchangetype")) {
            if (MessageBoxResult.Yes == mbr) {
                this.getModel().deleteEntryData("pentryentity");
            } else {
                getPageCache().put("changeTypeByConfirm", "true");
                this.getModel().setValue("changetype", this.getPageCache().get("changeTypeOldVal"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 操作标识
        String key = afterDoOperationEventArgs.getOperateKey();
        // After an insertentry operation, the default change org goes to the first selected row.
        if ("insertentry".equals(key)) {
            int rowIndex = getSelectRowIndex();
            setDefaultChangeOrg(rowIndex);
        }
    }

    /**
     * Applies the default change org to every row added to pentryentity; rows of other entries are
     * ignored.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entityName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            int rowIndex = rowDataEntity.getRowIndex();
            if ("pentryentity".equals(entityName)) {
                setDefaultChangeOrg(rowIndex);
            }
        }
    }

    /**
     * 申请单组织为生产组织时，默认带出为变更组织
     *
     * @param rowIndex
     */
    private void setDefaultChangeOrg(int rowIndex) {
        // Copies the header org into the row only when that org has fisproduce set; otherwise the
        // row is left alone. Setting pentrychangeorg triggers cleanEntryCol on the same row.
        Object value = this.getModel().getValue("org");
        if (value instanceof DynamicObject) {
            DynamicObject applyOrg = (DynamicObject) value;
            boolean fisproduce = applyOrg.getBoolean("fisproduce");
            if (fisproduce) {
                this.getModel().setValue("pentrychangeorg", value, rowIndex);
            }
        }
    }

    /**
     * Returns the first index in the grid's selection array, or -1 when nothing is selected.
     */
    private int getSelectRowIndex() {
        EntryGrid entryGrid = this.getView().getControl("pentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return -1;
        }
        return entryGrid.getSelectRows()[0];
    }
}

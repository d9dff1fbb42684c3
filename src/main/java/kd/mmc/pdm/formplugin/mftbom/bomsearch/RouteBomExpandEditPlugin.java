/*
 * Drives the filter panel of the route BOM expansion report. On a new report it fills the use
 * organization from the request context and sets a default expand configuration. It rejects
 * queries that lack a date, expand configuration, organization or a positive demand count. It adds
 * the selected auxiliary property's id to the filter as auxpropertyId, which
 * RouteBOMExpandReportPlugin reads. F7 pickers are narrowed by the current organization and
 * material. A change of material clears the fields that depend on it and copies the material's
 * base unit.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.ORGAndPermissionUtils;

public class RouteBomExpandEditPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, IDataModelChangeListener {

    /**
     * Runs when the report builds its default query parameters, using the organization and user of
     * the current request.
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);

        // 新增时，取当前组织、默认展开配置
        RequestContext rc = RequestContext.get();
        long orgId = rc.getOrgId();
        long userId = rc.getCurrUserId();
        initOrg(orgId, userId);
        // 默认展开配置
        getModel().setValue("bomexpandconfig", Long.valueOf(1637711947497568256L));
    }

    /**
     * 设置使用组织默认值
     *
     * @param orgId
     * @param userId
     */
    public void initOrg(Long orgId, Long userId) {
        IReportView view = this.getView();
        IDataModel model = view.getModel();

        // An organization id of 0 clears the org field instead of resolving one through the
        // permission lookup.
        if (orgId == 0) {
            model.setValue("org", 0L);
        } else {
            // 默认展开使用组织属性赋值

            String entityNum = model.getDataEntityType().getName();
            String appId = model.getDataEntityType().getAppId();

            // The lookup is given the report entity's name and app id so the organization is
            // resolved for this report under the current user.
            Long orgByUserOrg = ORGAndPermissionUtils.getOrgByUserOrg(userId, orgId, entityNum, appId, "47150e89000000ac", "04");
            model.setValue("org", orgByUserOrg);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // 绑定F7选择监听

        BasedataEdit bomVersionText = this.getView().getControl("bomversion");
        BasedataEdit configCodeText = this.getView().getControl("configcode");

        BasedataEdit materialnoText = this.getView().getControl("materialno");
        BasedataEdit bomNoText = this.getView().getControl("bomno");
        BasedataEdit orgText = this.getView().getControl("org");
        BasedataEdit routeVersionText = this.getView().getControl("routeversion");
        routeVersionText.addBeforeF7SelectListener(this);
        bomVersionText.addBeforeF7SelectListener(this);
        if (configCodeText != null) {
            configCodeText.addBeforeF7SelectListener(this);
        }
        materialnoText.addBeforeF7SelectListener(this);
        orgText.addBeforeF7SelectListener(this);
        bomNoText.addBeforeF7SelectListener(this);
    }

    /**
     * Checks run in a fixed order (date, expand configuration, organization, demand count); the
     * first failure shows its tip and stops the query.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        // 日期、使用组织、展开配置、需求数量 判空
        FilterInfo filterInfo = queryParam.getFilter();

        Date searchDate = filterInfo.getDate("searchdate");

        DynamicObject org = filterInfo.getDynamicObject("org");
        DynamicObject bomexpandconfig = filterInfo.getDynamicObject("bomexpandconfig");
        BigDecimal demandcount = filterInfo.getBigDecimal("demandcount");

        if (searchDate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写查询时间。", "BOMBackSearchPlugin_1", "mmc-pdm-formplugin", new Object[0]));
            return false;
        }

        if (bomexpandconfig == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写BOM展开设置。", "BOMBackSearchPlugin_4", "mmc-pdm-formplugin", new Object[0]));
            return false;
        }

        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写使用组织。", "BOMBackSearchPlugin_5", "mmc-pdm-formplugin", new Object[0]));
            return false;
        }

        // Zero and negative counts get different tips; for example -1 fails the zero check, then
        // compareTo returns 1 and shows the "must be greater than 0" tip.
        if (BigDecimal.ZERO.compareTo(demandcount) == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写需求数量。", "BOMBackSearchPlugin_6", "mmc-pdm-formplugin", new Object[0]));
            return false;
        }

        if (BigDecimal.ZERO.compareTo(demandcount) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("需求数量必须大于0。", "BOMBackSearchPlugin_7", "mmc-pdm-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 更新参数，将前端选择的辅助属性转为ID放入过滤条件
     *
     * @param queryParam
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        // The auxiliary property's primary key goes into the filter as auxpropertyId, or 0L when
        // the field is empty, so the data plugin's getLong always finds a value.
        DynamicObject auxProperty = (DynamicObject) getModel().getValue("auxproperty");
        queryParam.getFilter().addFilterItem("auxpropertyId", auxProperty == null ? 0L : auxProperty.getPkValue());

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 获取待绑定数据的字段、前台模型、活动数据、过滤条件数据
        IDataEntityProperty srcDEP = e.getProperty();
        String srcDEPName = srcDEP == null ? null : srcDEP.getName();
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        FormShowParameter fsp = e.getFormShowParameter();
        // Only list-style pickers with a filter parameter are adjusted; any other picker opens
        // unchanged.
        if (fsp == null) {
            return;
        }
        ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
        ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
        if (lsp == null) {
            return;
        }
        if (lfp == null) {
            return;
        }
        List<QFilter> qFilterList;
        if ("materialno".equalsIgnoreCase(srcDEPName)) {
            DynamicObject orgObj = (DynamicObject) model.getValue("org");
            // Throwing here stops the material picker from opening until a use organization is
            // chosen.
            if (orgObj == null) {
                throw new KDBizException(ResManager.loadKDString("请填写使用组织。", "BOMBackSearchPlugin_5", "mmc-pdm-formplugin", new Object[0]));
            }
        }
        qFilterList = new ArrayList<>();
        if ("bomversion".equalsIgnoreCase(srcDEPName) || "routeversion".equalsIgnoreCase(srcDEPName)) {
            DynamicObject materialInfoObj = (DynamicObject) model.getValue("materialno");
            if (materialInfoObj != null) {
                // Versions are matched on the material's masterid, not its id.
                long materialId = materialInfoObj.getLong("masterid");
                qFilterList.add(new QFilter("material", "=", materialId));
            }
        }
        // Filters are set only when a condition was built, so pickers other than the two version
        // fields keep their own filters.
        if (!MMCUtils.isEmptyList(qFilterList)) {
            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            e.setFormShowParameter(lsp);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        // A material change clears bomversion, routeversion, insteadnum and, when its control
        // exists, configcode, since these depend on the chosen material.
        String propertyName = e.getProperty().getName();

        // 物料改变，清空BOM版本、工艺版本、配置号、替代料编号，带出单位
        if ("materialno".equals(propertyName)) {

            BasedataEdit configCodeText = this.getView().getControl("configcode");

            model.setValue("bomversion", null);
            model.setValue("routeversion", null);
            if (configCodeText != null) {
                model.setValue("configcode", null);
            }
            model.setValue("insteadnum", null);

            // 取基本单位带出
            DynamicObject materialObj = (DynamicObject) model.getValue("materialno");
            // When the material was cleared, the method returns before copying a unit and
            // refreshing the view.
            if (materialObj == null) {
                return;
            }
            DynamicObject baseUnit = (DynamicObject) materialObj.get("baseunit");
            model.setValue("matunit", baseUnit);
            // The view is refreshed so the cleared fields and the copied unit are shown at once.
            view.updateView();
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // Only these columns get sort and filter turned on, matched by exact, case-sensitive name;
        // all other columns keep their defaults.
        Set<String> set = new TreeSet<>(Arrays.asList("materialattr", "materialid", "bomid", "entrymaterialid", "routeid", "entrymaterialattr", "bomlevel", "level"));
        for (SortAndFilterEvent sort : allColumns) {
            if (set.contains(sort.getColumnName())) {
                sort.setSort(true);
                sort.setFilter(true);
            }
        }
    }
}

/*
 * Drives the BOM forward-search and backward-search report forms. It seeds default filter values,
 * restricts F7 pickers, validates the filter before a query runs and reacts to changes in the
 * filter fields. The form id "pdm_bombacksearch" switches between backward and forward behaviour
 * in several methods. Clicking the replacement-number field opens a modal picker; its close
 * callback writes four related fields, and blanking the number clears all four again. beforeQuery
 * caches the material and feature-type numbers in the page cache, and setExcelName later reads
 * them to name exported files.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.BomTypeUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.ORGAndPermissionUtils;
import kd.mmc.pdm.formplugin.mftbom.report.reporthelper;

public class BOMBackSearchPlugin extends AbstractReportFormPlugin
        implements HyperLinkClickListener, BeforeF7SelectListener, IDataModelChangeListener {
    /**
     * Entity and operation numbers stamped on every metrics record that beforeQuery creates.
     */
    private static final String METRICS_ENTITY_NAME = "pdm_bombacksearch";
    private static final String METRICS_OP_NUMBER = "pdm_bomsearch_verify";

    /**
     * Hides bomno only on the backward-search form and always hides isshowlast at start;
     * propertyChanged later toggles isshowlast from showtype. It also presets bomexpandconfig to a
     * fixed id, so the required-field check in verifyQuery passes unless the user clears it.
     */
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        String formId = this.getView().getFormShowParameter().getFormId();
        super.initDefaultQueryParam(queryParam);
        if ("pdm_bombacksearch".equals(formId)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bomno"});//如果是反查 默认不显示bom
        }
        getView().setVisible(Boolean.FALSE, new String[] {"isshowlast"});//不显示
        getModel().setValue("bomexpandconfig", 1637711947497568256L);//bom展开设置!!!
    }

    /**
     * Takes the current org and user from the request context and hands them to initOrg, so a new
     * form starts with a default use organization.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        RequestContext rc = RequestContext.get();
        long orgId = rc.getOrgId();
        long userId = rc.getCurrUserId();

        initOrg(orgId, userId);
    }

    /**
     * An org id of 0 sets org to 0 and skips the permission lookup. Otherwise
     * ORGAndPermissionUtils picks the org from the user, the current org, this form's entity and
     * app, and fixed permission arguments, and the result is written into org.
     */
    public void initOrg(Long orgId, Long userId) {
        IReportView view = this.getView();
        IDataModel model = view.getModel();
        if (orgId == 0) {
            model.setValue("org", 0L);
            return;
        }
        String entityNum = model.getDataEntityType().getName();

        String appId = model.getDataEntityType().getAppId();

        Long orgByUserOrg = ORGAndPermissionUtils.getOrgByUserOrg(userId, orgId, entityNum, appId, "47150e89000000ac",
                "04");

        model.setValue("org", orgByUserOrg);
    }

    /**
     * The bomversion, materialno and org controls are cast and used without a null check, so both
     * forms must contain them; configcode, replacenonum and the report grid are optional. bomno
     * gets an F7 listener only on the forward form, because the backward form hides it.
     */
    public void registerListener(EventObject e) {
        // 获取单据的表单标识，反查时需要屏蔽bom字段
        String formId = this.getView().getFormShowParameter().getFormId();
        BasedataEdit bomVersionText = this.getView().getControl("bomversion");
        BasedataEdit configCodeText = this.getView().getControl("configcode");
        BasedataEdit materialnoText = this.getView().getControl("materialno");
        BasedataEdit bomNoText = this.getView().getControl("bomno");
        BasedataEdit orgText = this.getView().getControl("org");
        bomVersionText.addBeforeF7SelectListener(this);
        if (configCodeText != null) {
            configCodeText.addBeforeF7SelectListener(this);
        }
        materialnoText.addBeforeF7SelectListener(this);
        orgText.addBeforeF7SelectListener(this);
        if (!"pdm_bombacksearch".equals(formId)) {
            bomNoText.addBeforeF7SelectListener(this);
        }
        // 绑定替代号点击事件
        TextEdit replaceNoNum = this.getView().getControl("replacenonum");
        if (replaceNoNum != null) {
            replaceNoNum.addClickListener(this);
        }
        // Hyperlink clicks in the report grid are routed to hyperLinkClick.
        ReportList grid = getControl("reportlistap");
        if (grid != null)
            grid.addHyperClickListener(this);
    }

    /**
     * Only clicks on replacenonum are acted on; other sources go no further than the superclass.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickKey = source.getKey();
        if ("replacenonum".equals(clickKey)) {// 点击 bom替代号维护-替代号
            this.showBomReplaceNo();
        }
    }

    // bom替代号维护
    private void showBomReplaceNo() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 创建组织
        DynamicObject createOrg = dataEntity.getDynamicObject("org");
        Long createOrgPk = createOrg != null ? createOrg.getLong("id") : 0L;
        DynamicObject bomExpandConfig = dataEntity.getDynamicObject("bomexpandconfig");
        Long bomExpandPk = bomExpandConfig == null ? 0L : bomExpandConfig.getLong("id");
        Set<String> entityNums = BomTypeUtils.getReplaceEntitySet(bomExpandPk);
        // 参数处理
        Map<String, Object> params = new HashMap<>(4);
        params.put("entity", entityNums);
        params.put("createorgid", createOrgPk);
        this.showPage(params);
    }

    /**
     * Opens mpdm_bomreplaceno_f7 as a modal form. The callback action id set here must match the
     * one checked in closedCallBack, or the picked value is never written back.
     */
    private void showPage(Map<String, Object> customParams) {
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mpdm_bomreplaceno_f7");
        showParameter.setCaption(
                ResManager.loadKDString("BOM替代号维护", "BOMCompareRptPlugin_24", "mmc-pdm-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(customParams);
        // 返回值处理
        showParameter.setCloseCallBack(new CloseCallBack(this, "mpdmbomreplacenof7"));
        view.showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        String actionId = event.getActionId();
        // Only returns from this picker that carry data are handled; a close without data leaves
        // the fields unchanged.
        if ("mpdmbomreplacenof7".equals(actionId) && returnData != null) {
            this.setReplaceNoInfo(returnData);
        }
    }

    // 回写替代号信息
    private void setReplaceNoInfo(Object returnData) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        JSONArray replaceNoDatas = (JSONArray) returnData;
        JSONObject replaceNoData = replaceNoDatas.getJSONObject(0);
        // 1 替代号实体类型
        model.setValue("replaceentity", replaceNoData.getString("entitytypenum"));
        // 2 替代号
        model.setValue("replacenonum", replaceNoData.getString("datanumber"));
        // 3 替代号名称
        model.setValue("replacenoname", replaceNoData.getString("dataname"));
        // 4 替代号ID
        model.setValue("replacenoid", replaceNoData.getLong("dataid"));
        // 视图处理
        view.updateView("replaceentity");
        view.updateView("replacenonum");
        view.updateView("replacenoname");
        view.updateView("replacenoid");
    }

    // 清空替代号信息
    private void clearReplaceNoInfo() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 1 替代号实体类型
        model.setValue("replaceentity", "");
        // 2 替代号
        model.setValue("replacenonum", "");
        // 3 替代号名称
        model.setValue("replacenoname", "");
        // 4 替代号ID
        model.setValue("replacenoid", 0L);
        // 视图处理
        view.updateView("replaceentity");
        view.updateView("replacenonum");
        view.updateView("replacenoname");
        view.updateView("replacenoid");
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows a tip and returns
     * false. The order is show type, search date, material (forward form only), material or
     * feature type (backward form), expansion setting, org, demand quantity, then level count.
     * True is returned only when every check passes.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        String formId = this.getView().getFormShowParameter().getFormId();
        FilterInfo filterInfo = queryParam.getFilter();
        Date searchDate = filterInfo.getDate("searchdate");
        DynamicObject materialObj = filterInfo.getDynamicObject("materialno");
        DynamicObject bomTypeObj = filterInfo.getDynamicObject("bomtype");
        DynamicObject org = filterInfo.getDynamicObject("org");
        DynamicObject configObj = filterInfo.getDynamicObject("configcode");
        DynamicObject bomExpandConfig = filterInfo.getDynamicObject("bomexpandconfig");
        BigDecimal demandcount = filterInfo.getBigDecimal("demandcount");
        String showtype = filterInfo.getString("showtype");

        if (showtype == null || "".equals(showtype)) {// 没选展开方式
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择展开方式。", "BOMBackSearchPlugin_0", "mmc-pdm-formplugin", new Object[0]));
            return false;
        } else {
            if (searchDate == null) {// 没输入查询时间
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写查询时间。", "BOMBackSearchPlugin_1", "mmc-pdm-formplugin", new Object[0]));
                return false;
            } else {
                // On the forward form the material is mandatory; the backward form skips this and
                // uses the either-or check below instead.
                if (materialObj == null && !"pdm_bombacksearch".equals(formId)) {// 物料编码为空
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请填写物料编码。", "BOMBackSearchPlugin_2",
                                    "mmc-pdm-formplugin", new Object[0]));
                    return false;
                } else {
                    if ("pdm_bombacksearch".equals(formId)) {// 反查时物料编码和特征类至少填写一个
                        DynamicObject featureType = filterInfo.getDynamicObject("featuretypeid");
                        if (featureType == null && materialObj == null) {// 两个都没填
                            this.getView()
                                    .showTipNotification(ResManager.loadKDString("请填写物料编码或特征类。", "BOMBackSearchPlugin_3",
                                            "mmc-pdm-formplugin", new Object[0]));
                            return false;
                        }
                    }

                    if (bomExpandConfig == null) {// 没选bom展开设置
                        this.getView().showTipNotification(ResManager.loadKDString("请填写BOM展开设置。",
                                "BOMBackSearchPlugin_4", "mmc-pdm-formplugin", new Object[0]));
                        return false;
                    } else {
                        if (org == null) {// 没选使用组织
                            this.getView().showTipNotification(ResManager.loadKDString("请填写使用组织。", "BOMBackSearchPlugin_5",
                                    "mmc-pdm-formplugin", new Object[0]));
                            return false;
                        } else {
                            // A demand quantity of exactly zero gets the "please fill in" message;
                            // a negative one falls through to the next check. For example, -2
                            // makes ZERO.compareTo(-2) return 1, which triggers the "must be
                            // greater than 0" tip.
                            if (BigDecimal.ZERO.compareTo(demandcount) == 0) {// 没填需求数量
                                this.getView().showTipNotification(ResManager.loadKDString("请填写需求数量。",
                                        "BOMBackSearchPlugin_6", "mmc-pdm-formplugin", new Object[0]));
                                return false;
                            } else {
                                if (BigDecimal.ZERO.compareTo(demandcount) > 0) {// 需求数量必须大于0
                                    this.getView().showTipNotification(ResManager.loadKDString("需求数量必须大于0。",
                                            "BOMBackSearchPlugin_7", "mmc-pdm-formplugin", new Object[0]));
                                    return false;
                                } else {
                                    // The level count must lie in the closed range [1, 30]. For
                                    // example, 0 and 31 are rejected, while 1 and 30 are accepted.
                                    int levelCount = filterInfo.getInt("levelcount");
                                    if (levelCount < 1 || levelCount > 30) {// 显示层数必填,而且是在[1-30]之间
                                        this.getView().showTipNotification(ResManager.loadKDString(
                                                "显示层数必须在[1，30]范围内。", "BOMBackSearchPlugin_11", "mmc-pdm-formplugin",
                                                new Object[0]));
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
    }

    /**
     * Acts only on list-style F7 dialogs that carry a list filter parameter; any other dialog is
     * left untouched. Filters gathered for the triggering field replace the dialog's filter list,
     * and that happens only when at least one filter was collected.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 当前单据的属性
        IDataEntityProperty srcDEP = e.getProperty();
        String srcDEPName = srcDEP == null ? null : srcDEP.getName();

        // 界面属性
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        // F7对话框的参数
        FormShowParameter fsp = e.getFormShowParameter();
        if (fsp == null)
            return;

        // List对话框
        ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
        // 列表过滤参数
        ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
        if (lsp == null)
            return;
        if (lfp == null)
            return;

        // The material picker cannot open before a use organization is chosen; the thrown business
        // exception stops the dialog and shows the message.
        if ("materialno".equalsIgnoreCase(srcDEPName)) {
            DynamicObject orgObj = (DynamicObject) model.getValue("org");
            if (orgObj == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请填写使用组织。", "BOMBackSearchPlugin_5", "mmc-pdm-formplugin", new Object[0]));
            }
        }
        List<QFilter> qFilterList = new ArrayList<>();
        if ("bomversion".equalsIgnoreCase(srcDEPName)) {
            DynamicObject materialInfoObj = (DynamicObject) model.getValue("materialno");
            if (materialInfoObj != null) {
                // BOM versions are matched on the selected material's masterid, not its id.
                long materialId = materialInfoObj.getLong("masterid");
                qFilterList.add(new QFilter("material", "=", materialId));
            }

        }
        // Configuration codes are listed without extra filtering; because of the else-if, the org
        // branch is reached only for the org field.
        if ("configcode".equalsIgnoreCase(srcDEPName)) {
            // 配置代码不追加过滤
        } else if ("org".equals(srcDEPName)) {
            RequestContext requestContext = RequestContext.get();
            // The user id in the request context is a string and is parsed to long here, whereas
            // afterCreateNewData uses getCurrUserId.
            long userID = Long.parseLong(requestContext.getUserId());
            String formId = this.getView().getFormShowParameter().getFormId();
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(userID),
                    BizAppServiceHelp.getAppIdByAppNumber("pdm"), formId, "47150e89000000ac");
            // Users with rights on every org see the unfiltered list; otherwise the org picker is
            // limited to the org ids the permission service returns for this app, form and
            // permission item.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgIds = hasPermOrgResult.getHasPermOrgs();
                qFilterList.add(new QFilter("id", "in", orgIds));
            }
        }
        if (!MMCUtils.isEmptyList(qFilterList)) {
            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            e.setFormShowParameter(lsp);
        }
    }

    /**
     * Dispatches on the changed property name; each branch updates the fields or layout that
     * depend on that property.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();

        String propertyName = e.getProperty().getName();
        if ("bomtype".equals(propertyName)) {
            // 获取到物料清单类别
            DynamicObject value = (DynamicObject) model.getValue("bomtype");
        } else if ("materialno".equals(propertyName)) {
            // 清空 bom版本计数器

            BasedataEdit configCodeText = this.getView().getControl("configcode");

            // A new material invalidates the BOM version, the configuration code (cleared only if
            // that control exists) and insteadnum. When the material is cleared, processing stops
            // after these resets.
            model.setValue("bomversion", null);
            if (configCodeText != null) {
                model.setValue("configcode", null);
            }

            model.setValue("insteadnum", null);
            DynamicObject materialObj = (DynamicObject) model.getValue("materialno");
            if (materialObj == null)
                return;
            // The material's base unit is copied into matunit. A material without a base unit
            // raises a business exception instead.
            DynamicObject baseUnit = (DynamicObject) materialObj.get("baseunit");
            if (baseUnit == null) {
                // 基本单位将与该物料关联的基本单位字段信息带过来
                throw new KDBizException(
                        ResManager.loadKDString("物料对应的基本单位为空。", "BOMBackSearchPlugin_8", "mmc-pdm-formplugin", new Object[0]));
            }
            model.setValue("matunit", baseUnit);
            view.updateView();
        } else if ("showtype".equals(propertyName)) {
            // 展开方式为A时隐藏是否显示最后一级
            String showType = (String) model.getValue("showtype");
            // Show type "A" hides the show-last-level option; any other value, including empty,
            // shows it.
            if ("A".equals(showType)) {
                view.setVisible(Boolean.FALSE, new String[] {"isshowlast"});
                view.updateView();
            } else {
                view.setVisible(Boolean.TRUE, new String[] {"isshowlast"});
                view.updateView();
            }
        } else if ("org".equals(propertyName)) {
            // Changing the use organization re-runs the bomno click through initSelectBomNo.
            this.initSelectBomNo(view);
        } else if ("showtree".equals(propertyName)) {
            // 切换 BOM 树显示
            Object showTree = e.getChangeSet()[0].getNewValue();
            boolean isShowTree = (Boolean) showTree;
            setTreeDisplay(isShowTree);// 设置bom树显示
            if (isShowTree) {
                ReportFilter rptFilter = getControl("reportfilterap");
                rptFilter.search();
            }
        } else if ("defaultconfigcode".equals(propertyName)) {// 默认配置代码
            // When checked, the current material's default configuration code is loaded, which is
            // null if no material is selected. When unchecked, the code is cleared; either way the
            // field is redrawn.
            DynamicObject material = (DynamicObject) this.getModel().getValue("materialno");
            Object defaultConfigCode = e.getChangeSet()[0].getNewValue();
            boolean isDefaultConfigCode = (Boolean) defaultConfigCode;
            if (isDefaultConfigCode) {// 如果为true，带出对应
                DynamicObject configCode = getDefaultConfigCode(material);
                this.getModel().setValue("configcode", configCode);
            } else {// false，将配置代码置空
                this.getModel().setValue("configcode", null);
            }
            getView().updateView("configcode");
        } else if ("replacenonum".equals(propertyName)) {// bom替代号编码
            // Only a blank number clears the linked fields; a typed non-blank value is left as
            // entered, without an id or entity type.
            Object propertyValueObj = e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(propertyValueObj)) {
                this.clearReplaceNoInfo();// 清空替代号信息
            }
        }
    }

    /**
     * 带出物料默认的配置代码
     *
     * @param material 物料
     * @return DynamicObject
     */
    private DynamicObject getDefaultConfigCode(DynamicObject material) {
        if (material == null) {
            return null;
        }
        long matId = material.getLong("id");
        QFilter matfilter = new QFilter("material", "=", matId);
        QFilter isDefault = new QFilter("isdefault", "=", "1");
        return BusinessDataServiceHelper.loadSingleFromCache("bd_configuredcode",
                new QFilter[] {matfilter, isDefault});
    }

    /**
     * Hiding the tree collapses the left panel and drops the sub-container minimums to 0; showing
     * it restores the panel with 300 as minimum width and height.
     */
    private void setTreeDisplay(boolean isShowTree) {// 设置bom树显示
        SplitContainer splitc = getControl("splitcontainerap");
        if (!isShowTree) {
            splitc.hidePanel(SplitDirection.left, true);
            splitc.setSubContainerMinWidth(0);
            splitc.setSubContainerMinHeight(0);
        } else {
            splitc.hidePanel(SplitDirection.left, false);
            splitc.setSubContainerMinWidth(300);
            splitc.setSubContainerMinHeight(300);
        }
    }

    /**
     * Loads only id, status and enable of the BOM type with the same id from cache; the argument
     * must not be null, because its id is read directly.
     */
    public DynamicObject getBomType(DynamicObject bomtypeObj) {
        long id = bomtypeObj.getLong("id");
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomtype", "id,status,enable",
                new QFilter[] {new QFilter("id", "=", id)});
    }

    /**
     * Only the forward-search entity applies the stored showtree value when data is bound, so the
     * tree panel matches the checkbox from the first display.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String entityId = this.getView().getEntityId();
        if ("pdm_bomforwardsearch".equals(entityId)) {// 如果是BOM正查 才触发该事件
                                                      // 初始化bom树显示事件
            IReportView view = this.getView();
            IDataModel model = view.getModel();
            boolean isShowTree = (Boolean) model.getValue("showtree");
            setTreeDisplay(isShowTree);
        }

    }

    /**
     * Simulates a click on the bomno control by sending a one-action JSON batch, containing the
     * key, the click method and empty args and post data, to FormService.batchInvokeAction for
     * this page id. The view is refreshed afterwards so that any resulting changes appear.
     */
    public void initSelectBomNo(IFormView view) {
        // 调用FormService的batchInvokeAction方法执行点击事件：
        String clickParams =
                "[{\"key\":\"bomno\",\"methodName\":\"click\",\"args\":[],\"postData\":[{},[]]}]";

        String result = (String) DispatchServiceHelper.invokeBOSServiceByAppId("pdm", "FormService", "batchInvokeAction",
                new Object[] {this.getView().getPageId(), clickParams});
        if (!result.contains("showErrMsg")) {
        }

        view.updateView();
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    /**
     * Builds the export name from a localized prefix plus the numbers that beforeQuery cached,
     * where a single space marks a missing value. For example, on the backward form, material
     * "M001" with feature type "F01" gives prefix + "M001-F01", and material "M001" with no
     * feature type gives prefix + "M001".
     */
    @Override
    public void setExcelName(List<String> list) {// 起导出excel表格名字
        String entityId = this.getView().getEntityId();
        String name = "";
        if ("pdm_bomforwardsearch".equals(entityId)) {// 如果是正查
            name = ResManager.loadKDString("BOM正查_", "BOMBackSearchPlugin_9", "mmc-pdm-formplugin", new Object[0]);
            name = name + this.getPageCache().get("materialno");
        } else if ("pdm_bombacksearch".equals(entityId)) {// 如果是bom反查
            name = ResManager.loadKDString("BOM反查_", "BOMBackSearchPlugin_10", "mmc-pdm-formplugin", new Object[0]);
            String materialno = this.getPageCache().get("materialno");
            String featuretypeid = this.getPageCache().get("featuretypeid");
            if (!" ".equals(materialno) && !" ".equals(featuretypeid)) {
                name = name + materialno + "-" + featuretypeid;
            } else if (" ".equals(materialno)) {
                name = name + featuretypeid;
            } else if (" ".equals(featuretypeid)) {
                name = name + materialno;
            }
        }
        list.add(name);
        super.setExcelName(list);
    }

    /**
     * Records one metrics sample per query and then prepares the query. Show type "B" drops any
     * front-end sort, and the material number (or a single space when empty) is cached for
     * setExcelName. The backward form caches the feature-type number the same way.
     */
    public void beforeQuery(ReportQueryParam queryParam) {

        // 所有埋点写在此处
        IntellExceBizMetricsRecord record = new IntellExceBizMetricsRecord();
        record.setEntity(METRICS_ENTITY_NAME);
        record.setNumber(METRICS_OP_NUMBER);
        record.recordStartTime();
        this.getView().getEntityId();

        // 一个数量
        record.setIdcount("1");
        IntellExceBizMetricsHelper.bizMetrics(record.getStartTime(), METRICS_ENTITY_NAME, record.getLabels());

        String showType = (String) this.getModel().getValue("showtype");
        if ("B".equals(showType)) {// 展开方式为B时，前端列表清空排序
            queryParam.setSortInfo(null);
        }
        // The cache is written on every query, so the export name always reflects the filter of
        // the most recent search.
        DynamicObject materialno = queryParam.getFilter().getDynamicObject("materialno");
        if (materialno != null) {
            this.getPageCache().put("materialno", materialno.getString("number"));
        } else {
            this.getPageCache().put("materialno", " ");
        }
        if ("pdm_bombacksearch".equals(this.getView().getEntityId())) {// 反查
            DynamicObject featuretypeid = queryParam.getFilter().getDynamicObject("featuretypeid");
            if (featuretypeid != null) {
                this.getPageCache().put("featuretypeid", featuretypeid.getString("number"));
            } else {
                this.getPageCache().put("featuretypeid", " ");
            }
        }
        super.beforeQuery(queryParam);
    }

    /**
     * Reacts only to the number column on a real row (index 0 or higher). The row id is made
     * positive before the BOM is opened, so -123 opens BOM 123, while an id of 0 opens nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        String key = event.getFieldName();
        if (StringUtils.equals(key, "number") && rowIndex >= 0) {
            ReportList reportList = this.getView().getControl("reportlistap");
            if (reportList != null) {
                DynamicObject rowData = reportList.getReportModel().getRowData(rowIndex);
                long bomid = rowData.getLong("id");
                if (bomid < 0) {
                    bomid = (-1) * bomid;
                }
                if (rowData != null && bomid > 0) {
                    reporthelper.showBom(this.getView(), bomid);
                }
            }
        }
    }
}

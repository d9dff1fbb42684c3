/*
 * Drives a report form that compares two BOMs side by side: BOM one uses the plain field keys and
 * BOM two the same keys with a "1" suffix, each with its own organisation, material, version,
 * configuration code, expansion configuration and replacement number. At load it fills default
 * organisations and expansion configurations, registers selector and click listeners, and seeds
 * the summary of compared fields. Selector lists are narrowed by permitted organisations or by the
 * chosen material, and verifyQuery gathers every bad filter into one message before the query
 * runs. processRowData computes each row's quantity difference and sets the isexistdiff flag that
 * setCellStyleRules colours red. Modal pop-ups for field selection and replacement numbers report
 * back through closedCallBack, keyed by action id.
 */
package kd.mmc.pdm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.BomTypeUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.pdm.common.util.CommonUtils;
import kd.mmc.pdm.common.util.ConvertUtils;
import kd.mmc.pdm.formplugin.mftbom.report.reporthelper;

public class BOMCompareRptPlugin extends AbstractReportFormPlugin
		implements HyperLinkClickListener, BeforeF7SelectListener, AfterF7SelectListener {
	/**
	 * Key of the text field that shows the compared field names; it serves both to look up the
	 * control in registerListener and to recognise its clicks in click.
	 */
	private static String FIELD_SET_SHOW = "fieldsetshow";
	/**
	 * Entity label written into the metrics record when a query passes verifyQuery.
	 */
	private static final String ENTITY_NAME = "pdm_mftbom";
	/**
	 * Operation label for the same metrics record in verifyQuery.
	 */
	private static final String OP_NUMBER_VERIFY = "bom_compare_verify";
	/**
	 * 初始化默认参数
	 *
	 * @param queryParam 查询条件
	 */
	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
	    RequestContext rc =  RequestContext.get();
	    // A zero org id makes initOrg leave the organisation empty instead of loading an org
	    // record.
	    long orgId = rc.getOrgId();
		initOrg(orgId);
		// Both sides get the same fixed expansion configuration, so both BOMs expand alike unless
		// the user changes one of them; verifyQuery rejects an empty value here.
		getModel().setValue("expandconfig",1637711947497568256L);
		getModel().setValue("expandconfig1",1637711947497568256L);
	}

	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		// Hyperlinks on this grid's number columns are handled by hyperLinkClick, which opens the
		// BOM of the clicked row.
		ReportList reportList = this.getControl("reportlistap");
		reportList.addHyperClickListener(this);
		BasedataEdit mater1 = this.getControl("material");
		BasedataEdit mater2 = this.getControl("material1");

		// Each control is checked for null, so a layout without one of these fields still
		// registers listeners for the rest.
		if(mater1!=null){
			mater1.addBeforeF7SelectListener(this);
			mater1.addAfterF7SelectListener(this);
		}
		if(mater2!=null){
			mater2.addBeforeF7SelectListener(this);
			mater2.addAfterF7SelectListener(this);
		}

		// Organisation selectors get only the before-select hook, which beforeF7Select uses to
		// limit them to permitted organisations.
		BasedataEdit org = this.getControl("org");
		BasedataEdit org1 = this.getControl("org1");
		if(org!=null){
			org.addBeforeF7SelectListener(this);
		}
		if(org1!=null){
			org1.addBeforeF7SelectListener(this);
		}

		// Version selectors are narrowed in beforeF7Select to BOMs of the material chosen on the
		// same side.
		BasedataEdit version = this.getControl("bomversion");
		BasedataEdit version1 = this.getControl("bomversion1");
		if(version!=null){
			version.addBeforeF7SelectListener(this);
		}if(version1!=null){
			version1.addBeforeF7SelectListener(this);
		}

		// Configuration code selectors get only the shared check that the side's organisation is
		// filled.
		BasedataEdit configcode = this.getControl("configcode");
		BasedataEdit configcode1 = this.getControl("configcode1");
		if(configcode!=null){
			configcode.addBeforeF7SelectListener(this);
		}
		if(configcode1!=null){
			configcode1.addBeforeF7SelectListener(this);
		}


		// A click on this field opens the compared-field form through click and showConfigSetForm.
		TextEdit text = this.getControl(FIELD_SET_SHOW);
		text.addClickListener(this);
		// Replacement numbers are picked through a click-opened pop-up, not a base data selector,
		// so these text fields need click listeners.
		TextEdit replacenonum=this.getView().getControl("replacenonum");
		if(replacenonum!=null){
		    replacenonum.addClickListener(this);
		}
		TextEdit replacenonum1=this.getView().getControl("replacenonum1");
		if(replacenonum1!=null){
		    replacenonum1.addClickListener(this);
		}


	}
	/**
	 * 绑定数据事件
	 *
	 * @param event 事件对象
	 */
	public void afterBindData(EventObject event) {
		super.afterBindData(event);
		// Runs after binding so the full default set of compared fields replaces whatever the
		// bound model held.
		initCompareField();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String key = event.getProperty().getName();

		DynamicObject org = null;
		String orgErrMsg = "";
		// The side is chosen by whether the property key contains "1", so "material1",
		// "bomversion1" and "org1" all read BOM two's organisation.
		if (key.contains("1")) {
			org = (DynamicObject) getModel().getValue("org1");
			orgErrMsg = ResManager.loadKDString("BOM二 : 使用组织不能为空。","BOMCompareRptPlugin_0", "mmc-pdm-formplugin", new Object[0]);
		} else {
			org = (DynamicObject) getModel().getValue("org");
			orgErrMsg = ResManager.loadKDString("BOM一 : 使用组织不能为空。","BOMCompareRptPlugin_1", "mmc-pdm-formplugin", new Object[0]);
		}

		// Every selector except the two organisation selectors needs the organisation of its own
		// side first, or the selection is cancelled with a side-tagged error.
		if (CommonUtils.isNull(org) && !StringUtils.equals(key, "org") && !StringUtils.equals(key, "org1")) {
			this.getView().showErrorNotification(orgErrMsg);
			event.setCancel(true);
		}

		// The selector is expected to open a list; filters added to this list narrow the rows it
		// offers.
		ListShowParameter fParameter = (ListShowParameter) event.getFormShowParameter();
		ListFilterParameter filterParameter = fParameter.getListFilterParameter();
		List<QFilter> qList = filterParameter.getQFilters();

		// Organisation selectors show only organisations the current user holds the fixed
		// permission item for on this form in the "pdm" app; a user with all-org permission gets
		// no extra filter.
		if (StringUtils.equals(key, "org") || StringUtils.equals(key, "org1")) {

			RequestContext requestContext = RequestContext.get();
			long userID = Long.parseLong(requestContext.getUserId());
			String formId = this.getView().getFormShowParameter().getFormId();
			HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(userID),
					BizAppServiceHelp.getAppIdByAppNumber("pdm"), formId, "47150e89000000ac");
			if (!hasPermOrgResult.hasAllOrgPerm()) {
				List<Long> orgIds = hasPermOrgResult.getHasPermOrgs();
				qList.add(new QFilter("id", "in", orgIds));
			}

		} else {
			// Version lists keep only BOMs whose material equals the one chosen on the same side;
			// with no material the selection is cancelled and no filter is added.
			if (StringUtils.equals(key, "bomversion")) {
				DynamicObject material = (DynamicObject) getModel().getValue("material");
				if (material == null) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("BOM一: 请先填写产品编码。","BOMCompareRptPlugin_2", "mmc-pdm-formplugin", new Object[0]));
					event.setCancel(true);
					return;
				}

				// The material key is read through its string form, so a numeric key of any boxed
				// type becomes a long here.
				long matId = Long.parseLong(material.getPkValue().toString());
				qList.add(new QFilter("material", "=", Long.valueOf(matId)));
			} else if (StringUtils.equals(key, "bomversion1")) {
				DynamicObject material = (DynamicObject) getModel().getValue("material1");
				if (material == null) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("BOM二: 请先填写产品编码。","BOMCompareRptPlugin_3", "mmc-pdm-formplugin", new Object[0]));

					event.setCancel(true);
					return;
				}

				long matId = Long.parseLong(material.getPkValue().toString());
				qList.add(new QFilter("material", "=", Long.valueOf(matId)));
			}

		}

	}


	/**
	 * With org id 0 only the first organisation is cleared and the method returns. Otherwise the
	 * org record is read from cache and its fisproduce flag decides: "true" fills both sides with
	 * the user's organisation, anything else clears both to 0.
	 */
	public void initOrg(Long orgId){
		IReportView view = this.getView();
		IDataModel model = view.getModel();
		if (orgId == 0L) {
			model.setValue("org", 0L);
			return;
		}
		DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org",
				"fisproduce,id");
		String isproduce = orgObj.getString("fisproduce");
		if (("true").equals(isproduce)) {
			model.setValue("org", orgId);
			model.setValue("org1", orgId);
		} else {
			model.setValue("org", 0L);
			model.setValue("org1", 0L);
		}
	}

	/**
	 * 超链接点击事件
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// A negative row index is ignored, so only clicks on real data rows open a BOM.
		int rowIndex = event.getRowIndex();
		String key = event.getFieldName();
		if ((StringUtils.equals(key, "number") || StringUtils.equals(key, "number1")) && rowIndex >= 0) {
			ReportList reportList = this.getView().getControl("reportlistap");
			if (reportList != null) {
				DynamicObject rowData = reportList.getReportModel().getRowData(rowIndex);
				// "number" opens the BOM in the id column and "number1" the one in id1; a BOM id
				// of 0 or less opens nothing.
				long bomid = rowData.getLong("id");
				if (StringUtils.equals(key, "number1")) {
					bomid = rowData.getLong("id1");
				}
				if (bomid > 0) {
					reporthelper.showBom(getView(), bomid);
				}

			}
		}

	}

	/**
	 * 校验查询条件
	 *
	 * @param queryParam 查询条件
	 * @return 校验结果
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Every failed rule appends one line to a single buffer, tagged with the BOM one or BOM
		// two label where it belongs to a side, so the user sees all problems in one message.
		FilterInfo filterInfo = queryParam.getFilter();

		StringBuilder error = new StringBuilder();
		String tag1 = ResManager.loadKDString("BOM一 : ","BOMCompareRptPlugin_4", "mmc-pdm-formplugin", new Object[0]);
		String tag2 = ResManager.loadKDString("BOM二 : ","BOMCompareRptPlugin_5", "mmc-pdm-formplugin", new Object[0]);
		BigDecimal demandcount = filterInfo.getBigDecimal("demandcount");
		BigDecimal demandcount1 = filterInfo.getBigDecimal("demandcount1");
		Boolean flag = Boolean.valueOf(true);
		if (CommonUtils.isNull(filterInfo.getValue("org")))
			error.append(tag1).append(ResManager.loadKDString("使用组织不能为空。","BOMCompareRptPlugin_6", "mmc-pdm-formplugin", new Object[0])).append('\n');
		if (CommonUtils.isNull(filterInfo.getValue("material"))) {
			error.append(tag1).append(ResManager.loadKDString("产品编码不能为空。","BOMCompareRptPlugin_7", "mmc-pdm-formplugin", new Object[0])).append('\n');
		}
		if(CommonUtils.isNull(filterInfo.getValue("expandconfig"))){
			error.append(tag1).append(ResManager.loadKDString("BOM展开设置不能为空。","BOMCompareRptPlugin_8", "mmc-pdm-formplugin", new Object[0])).append('\n');
		}
		// compareTo above 0 means the demand count is below zero, so -1 is flagged while 0 passes
		// this rule.
		if (BigDecimal.ZERO.compareTo(demandcount) > 0) {
			error.append(tag1).append(ResManager.loadKDString("需求数量必须大于0。","BOMCompareRptPlugin_9", "mmc-pdm-formplugin", new Object[0])).append('\n');
		}
		if (CommonUtils.isNull(filterInfo.getValue("org1")))
			error.append(tag2).append(ResManager.loadKDString("使用组织不能为空。","BOMCompareRptPlugin_6", "mmc-pdm-formplugin", new Object[0])).append('\n');
		if (CommonUtils.isNull(filterInfo.getValue("material1"))) {
			error.append(tag2).append(ResManager.loadKDString("产品编码不能为空。","BOMCompareRptPlugin_7", "mmc-pdm-formplugin", new Object[0])).append('\n');
		}
		if(CommonUtils.isNull(filterInfo.getValue("expandconfig1"))){
			error.append(tag2).append(ResManager.loadKDString("BOM展开设置不能为空。","BOMCompareRptPlugin_8", "mmc-pdm-formplugin", new Object[0])).append('\n');
		}
		if (BigDecimal.ZERO.compareTo(demandcount1) > 0) {
			error.append(tag2).append(ResManager.loadKDString("需求数量必须大于0。","BOMCompareRptPlugin_9", "mmc-pdm-formplugin", new Object[0])).append('\n');
		}
		if (CommonUtils.isNull(filterInfo.getValue("searchdate"))) {
			error.append(ResManager.loadKDString("查询日期不能为空。","BOMCompareRptPlugin_10", "mmc-pdm-formplugin", new Object[0])).append('\n');
		}
		String showtype = filterInfo.getString("showtype");
		if (showtype == null||"".equals(showtype)) {
			error.append(ResManager.loadKDString("请选择展开方式。","BOMCompareRptPlugin_11", "mmc-pdm-formplugin", new Object[0])).append('\n');
		}

		// The expansion depth must lie from 1 to 30, so 0 or 31 adds an error.
		int levelCount = filterInfo.getInt("levelcount");
		if (levelCount < 1 || levelCount > 30) {
            error.append(ResManager.loadKDString("展开层数必须在[1，30]范围内。","BOMCompareRptPlugin_23","mmc-pdm-formplugin", new Object[0])).append('\n');
        }
		// Asking to show only differences with none of standard quantity, valid date or invalid
		// date chosen is rejected, since there would be nothing to compare.
		if(!filterInfo.getBoolean("isstandardqty")&&!filterInfo.getBoolean("isvaliddate")
				&&!filterInfo.getBoolean("isinvaliddate")&&filterInfo.getBoolean("isdisplaydiffer")){
			error.append(ResManager.loadKDString("仅显示差异时，请至少选择一项比较内容。","BOMCompareRptPlugin_12", "mmc-pdm-formplugin", new Object[0])).append('\n');
		}
		// One combined message is shown and the local flag fails the query.
		if (error.length() > 0) {
			this.getView().showMessage(
					ResManager.loadKDString("请按提示进行操作。","BOMCompareRptPlugin_13", "mmc-pdm-formplugin", new Object[0]),
					error.toString(), MessageTypes.Default);
			flag = Boolean.FALSE;
		}
		// The query runs only if both the base check and these rules pass, and only then is a
		// metrics record made, with the expansion depth as its id count.
		boolean result = super.verifyQuery(queryParam) && flag.booleanValue();
		if(result){
			IntellExceBizMetricsRecord verifyRecord = new IntellExceBizMetricsRecord();
			verifyRecord.setEntity(ENTITY_NAME);
			verifyRecord.setNumber(OP_NUMBER_VERIFY);
			verifyRecord.recordStartTime();
			verifyRecord.setIdcount(String.valueOf(levelCount));
			IntellExceBizMetricsHelper.bizMetrics(verifyRecord.getStartTime(), verifyRecord.getLabels());
		}

		return result;

	}




	@Override
	public void afterF7Select(AfterF7SelectEvent event) {


	}


	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		super.propertyChanged(event);
		String key = event.getProperty().getName();
		IDataModel model = this.getModel();
		// Configuration code, replacement number and version depend on the old material, so they
		// are cleared first; a cleared material stops there.
		if (StringUtils.equals(key, "material")) {
			model.setValue("configcode", null);
			clearReplaceNoInfo("replacenonum");
			model.setValue("bomversion", null);
			DynamicObject materialObj = (DynamicObject) model.getValue("material");
			if (materialObj == null) {
				return;
			}
			// The material's base unit becomes the side's unit, and a material without one raises
			// a business error.
			DynamicObject baseUnit = (DynamicObject) materialObj.get("baseunit");
			if (baseUnit == null) {
				throw new KDBizException(ResManager.loadKDString("物料对应的基本单位为空。","BOMCompareRptPlugin_14", "mmc-pdm-formplugin", new Object[0]));
			}
			model.setValue("matunit", baseUnit);

		}
		if (StringUtils.equals(key, "material1")) {
			model.setValue("configcode1", null);
			clearReplaceNoInfo("replacenonum1");
			model.setValue("bomversion1", null);
			DynamicObject materialObj = (DynamicObject) model.getValue("material1");
			if (materialObj == null) {
				return;
			}
			DynamicObject baseUnit = (DynamicObject) materialObj.get("baseunit");
			if (baseUnit == null) {
				throw new KDBizException(ResManager.loadKDString("物料对应的基本单位为空。","BOMCompareRptPlugin_14", "mmc-pdm-formplugin", new Object[0]));
			}
			model.setValue("matunit1", baseUnit);
		} else if ("replacenonum".equals(key)||"replacenonum1".equals(key)) {
			Object propertyValueObj = event.getChangeSet()[0].getNewValue();
			if(StringUtils.isBlank(propertyValueObj)){
				clearReplaceNoInfo(key);
			}
		}

	}



	/**
	 * Reloads a BOM type from cache by the id of the given object, with just its id, status and
	 * enable fields.
	 */
	public DynamicObject getBomType(DynamicObject bomtypeObj) {
		long id = bomtypeObj.getLong("id");
		return BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomtype", "id,status,enable",
				new QFilter[] { new QFilter("id", "=", Long.valueOf(id)) });
	}


	/**
	 * 行数据加工过滤
	 * @param gridPK 表格标识
	 * @param rowData 行数据
	 * @param queryParam 查询条件
	 */
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		// Each row holds one pair of matched entries, left for BOM one and right for BOM two, and
		// gets a quantity difference and a difference flag here.
		super.processRowData(gridPK, rowData, queryParam);
		FilterInfo filterInfo = queryParam.getFilter();
		Boolean isstandardqty = (Boolean) filterInfo.getValue("isstandardqty");
		Boolean isvaliddate = (Boolean) filterInfo.getValue("isvaliddate");
		Boolean isinvaliddate = (Boolean) filterInfo.getValue("isinvaliddate");
		Boolean isdisplaydiffer = (Boolean) filterInfo.getValue("isdisplaydiffer");

		Boolean isdiffer =Boolean.FALSE;
		DynamicObjectCollection delCol = new DynamicObjectCollection(rowData.getDynamicObjectType(), rowData.getParent());
		for (int i = 0; i < rowData.size(); ++i) {
			isdiffer =Boolean.FALSE;
			DynamicObject row = rowData.get(i);
			// A missing date becomes a fixed date one millisecond after the epoch, so a missing
			// date matches only another missing date in the comparisons below.
			Date validdate1 = null==row.getDate("entryvaliddate")?new Date(1):row.getDate("entryvaliddate");
			Date validdate2 = null==row.getDate("entryvaliddate1")?new Date(1):row.getDate("entryvaliddate1");
			Date invaliddate1 = null==row.getDate("entryinvaliddate")?new Date(1):row.getDate("entryinvaliddate");
			Date invaliddate2 = null==row.getDate("entryinvaliddate1")?new Date(1):row.getDate("entryinvaliddate1");
			// The difference is rounded half up to the larger scale of the two quantities. For
			// example 2.50 (scale 2) and 1 (scale 0) give 1.50, kept at scale 2 and stored as
			// "1.5"; 0.0012 and 0.0011 give 0.0001.
			BigDecimal qty1 = row.getBigDecimal("commonusedleft");
			BigDecimal qty2 = row.getBigDecimal("commonusedright");
			int scale = qty1.scale();
			if (scale < qty2.scale()) {
			    scale = qty2.scale();
			}
			BigDecimal qtydiffer = qty1.subtract(qty2).abs().setScale(scale, BigDecimal.ROUND_HALF_UP);
			// This flag is what the red cell style rule tests, and it depends only on quantity,
			// whatever compare options were chosen.
			if(qtydiffer.compareTo(BigDecimal.ZERO)!=0){
			    row.set("isexistdiff","true");
			}
			row.set("qtydiffer",qtydiffer.stripTrailingZeros().toPlainString());
			// A row counts as different if any selected compare item differs; rows with no
			// difference are gathered in delCol when only differences are requested, and taken out
			// of the rows after the loop.
			if(isstandardqty&&qtydiffer.compareTo(BigDecimal.ZERO)!=0){
				isdiffer=Boolean.TRUE;
			}
			if(isvaliddate&&validdate1.equals(validdate2)==false){
				isdiffer=Boolean.TRUE;
			}
			if(isinvaliddate&&invaliddate1.equals(invaliddate2)==false){
				isdiffer=Boolean.TRUE;
			}
			if(isdiffer==false&&isdisplaydiffer){
				delCol.add(row);
			}

		}
		rowData.removeAll(delCol);

	}

	/**
	 * 显示过滤信息格式化
	 *
	 * @param evt 显示格式
	 */
	public void formatDisplayFilterField(FormatShowFilterEvent evt) {
		super.formatDisplayFilterField(evt);
		evt.getFormatedFilterString();

	}

	/**
	 * 设置列表头字段格式
	 *
	 * @param allColumns 列信息
	 */
	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {

	}
	/**
	 * Dispatches clicks by control key, either to the compared-field form or to the replacement
	 * number pop-up of the clicked side.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String sourceFldKey = source.getKey();
		if (FIELD_SET_SHOW.equals(sourceFldKey)) {
			showConfigSetForm();
		}else  if("replacenonum".equals(sourceFldKey)||"replacenonum1".equals(sourceFldKey)){
            showBomReplaceNo(sourceFldKey);
		}
	}

	/**
	 * Opens the compared-field form as a 960 by 330 pixel modal in edit status; its close callback
	 * uses the "fieldSet" action id that closedCallBack expects.
	 */
	private void showConfigSetForm() {
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId("pdm_bomcompare_field");
		baseShowParameter.setCustomParam("view", Boolean.valueOf(true));
		baseShowParameter.setShowTitle(true);
		OperationStatus operationStatus = OperationStatus.EDIT;
		baseShowParameter.setStatus(operationStatus);
		baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "fieldSet");
		baseShowParameter.setCloseCallBack(closeCallBack);
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("330px");
		baseShowParameter.getOpenStyle().setInlineStyleCss(css);
		this.getView().showForm(baseShowParameter);

	}

	/**
	 * The field set holds the entry field keys, all true, and the shown text holds their
	 * translated labels; both are refreshed so the view matches the model.
	 */
	private void initCompareField() {
		IReportView view = this.getView();
		IDataModel model = this.getModel();
		JSONObject obj = new JSONObject();
		obj.put("entrymaterialId",true);
		obj.put("entryversion",true);
		obj.put("entrymaterialattr",true);
		obj.put("entryauxproperty",true);
		obj.put("entryqtytype",true);
		obj.put("entryunit",true);
		obj.put("entryisreplace",true);
		obj.put("copentrytype",true);
		JSONObject retJson = new JSONObject();
		retJson.put(ResManager.loadKDString("组件编码","BOMCompareRptPlugin_16", "mmc-pdm-formplugin", new Object[0]),true);
		retJson.put(ResManager.loadKDString("BOM版本","BOMCompareRptPlugin_17", "mmc-pdm-formplugin", new Object[0]),true);
		retJson.put(ResManager.loadKDString("物料属性","BOMCompareRptPlugin_18", "mmc-pdm-formplugin", new Object[0]),true);
		retJson.put(ResManager.loadKDString("辅助属性","BOMCompareRptPlugin_19", "mmc-pdm-formplugin", new Object[0]),true);
		retJson.put(ResManager.loadKDString("用量类型","BOMCompareRptPlugin_20", "mmc-pdm-formplugin", new Object[0]),true);
		retJson.put(ResManager.loadKDString("基本单位","BOMCompareRptPlugin_21", "mmc-pdm-formplugin", new Object[0]),true);
		retJson.put(ResManager.loadKDString("替代件","BOMCompareRptPlugin_22", "mmc-pdm-formplugin", new Object[0]),true);
		retJson.put(ResManager.loadKDString("产品类型","BOMCompareRptPlugin_25", "mmc-pdm-formplugin", new Object[0]),true);

		model.setValue(FIELD_SET_SHOW,getComparedNames(retJson.keySet().toArray()));
		model.setValue("fieldset", obj.toString());
		view.updateView(FIELD_SET_SHOW);
		view.updateView("fieldset");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		IReportView view = this.getView();
		IDataModel model = this.getModel();
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// The field selection is read from the shared cache under a key holding the current user's
		// id; a missing or empty entry leaves the current setting as it is.
		if("fieldSet".equals(actionId)){
			RequestContext rc = RequestContext.get();
			long userId =rc.getCurrUserId();
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bom-compare-fieldset");
			String cacheKey = "bom-compare-fieldset-"+userId;
			String jsonStr = cache.get(cacheKey);
			if(jsonStr==null||"".equals(jsonStr)){
				return;
			}
			JSONObject jsonObj = JSONObject.parseObject(jsonStr);
			Set<Map.Entry<String, Object>> entrySet = jsonObj.entrySet();
			JSONObject retJson = new JSONObject();
			// Each known field key is mapped to its translated label with its chosen value; keys
			// not in this list get no label.
			for (Map.Entry<String, Object> entry : entrySet) {
				String field = entry.getKey();
				Object value = entry.getValue();
				if("entrymaterialId".equals(field)){
					retJson.put(ResManager.loadKDString("组件编码","BOMCompareRptPlugin_16", "mmc-pdm-formplugin", new Object[0]),value);
				}
				if("entryversion".equals(field)){
					retJson.put(ResManager.loadKDString("BOM版本","BOMCompareRptPlugin_17", "mmc-pdm-formplugin", new Object[0]),value);
				}
				if("entrymaterialattr".equals(field)){
					retJson.put(ResManager.loadKDString("物料属性","BOMCompareRptPlugin_18", "mmc-pdm-formplugin", new Object[0]),value);
				}
				if("entryauxproperty".equals(field)){
					retJson.put(ResManager.loadKDString("辅助属性","BOMCompareRptPlugin_19", "mmc-pdm-formplugin", new Object[0]),value);
				}
				if("entryqtytype".equals(field)){
					retJson.put(ResManager.loadKDString("用量类型","BOMCompareRptPlugin_20", "mmc-pdm-formplugin", new Object[0]),value);
				}

				if("entryunit".equals(field)){
					retJson.put(ResManager.loadKDString("基本单位","BOMCompareRptPlugin_21", "mmc-pdm-formplugin", new Object[0]),value);
				}
				if("entryisreplace".equals(field)){
					retJson.put(ResManager.loadKDString("替代件","BOMCompareRptPlugin_22", "mmc-pdm-formplugin", new Object[0]),value);
				}
				if("copentrytype".equals(field)){
					retJson.put(ResManager.loadKDString("产品类型","BOMCompareRptPlugin_25", "mmc-pdm-formplugin", new Object[0]),value);
				}
			}
			// Only labels whose value converts to true are shown, while the whole selection JSON,
			// unknown keys included, is stored in the field set.
			Object[] names = retJson.entrySet().stream().filter( entry -> ConvertUtils.toBoolean(entry.getValue())).map(Map.Entry::getKey).toArray();
			model.setValue(FIELD_SET_SHOW,getComparedNames(names));
			model.setValue("fieldset", jsonObj.toString());
			view.updateView(FIELD_SET_SHOW);
			view.updateView("fieldset");
		}else if(("replacenonum".equals(actionId)||"replacenonum1".equals(actionId))&&(null!=returnData)){
            setReplaceNoInfo(returnData,actionId);
        }
	}

	/**
	 * Arrays.toString gives "[a, b]", so the outer brackets are cut to leave "a, b"; an empty
	 * array gives "[]" and then an empty string.
	 */
	private String getComparedNames(Object[] names) {
		String comparedNames = Arrays.toString(names);
		if(StringUtils.contains(comparedNames, '[')){
			comparedNames = StringUtils.substring(comparedNames, 1, comparedNames.length() - 1);
		}
		return comparedNames;
	}

	@Override
	public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
	    super.setCellStyleRules(cellStyleRules);
	    // 差异化
        Set<String> needModifyCellStyleFields = Sets.newHashSet();
        // 差异
        needModifyCellStyleFields.add("qtydiffer");
        // 组件
        needModifyCellStyleFields.add("entrymaterialid");
        // 组件名称
        needModifyCellStyleFields.add("entrymaterialname");
        // 组件型号
        needModifyCellStyleFields.add("entrymaterialmodel");
        // 属性
        needModifyCellStyleFields.add("entrymaterialattr");

        // Each listed column gets a red font at degree 100 in rows where processRowData set
        // isexistdiff to true.
        for (String needModifyCellStyleField : needModifyCellStyleFields) {
            CellStyleRule cellStyleRule = new CellStyleRule();
            cellStyleRule.setFieldKey(needModifyCellStyleField);
            // 差异化颜色红色
            cellStyleRule.setForeColor("#FF0000");
            cellStyleRule.setDegree(100);
            cellStyleRule.setCondition(" isexistdiff = 'true' ");
            cellStyleRules.add(cellStyleRule);
        }
    }

	/**
	 * The replacement entities come from the expansion configuration of the clicked side, using id
	 * 0 when none is set, and are passed to the pop-up together with the BOM one organisation id.
	 */
	private void showBomReplaceNo(String sourceFieldKey) {

		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject createOrg = dataEntity.getDynamicObject("org");
        Long createOrgPk =createOrg!=null?createOrg.getLong("id"):0L;
		String expandConfigKey = "expandconfig";
		if("replacenonum1".equals(sourceFieldKey)){
		    expandConfigKey = "expandconfig1";
		}
		DynamicObject bomExpandConfig = dataEntity.getDynamicObject(expandConfigKey);
		Set<String> entityNums = BomTypeUtils.getReplaceEntitySet(bomExpandConfig== null?0L:bomExpandConfig.getLong("id"));
        Map<String, Object> params = new HashMap<>(4);
        params.put("entity",entityNums);
        params.put("createorgid",createOrgPk);
        showPage(params,sourceFieldKey);

	}


	 /**
	  * The clicked field key becomes the callback action id, so closedCallBack can send the
	  * returned data to the right side.
	  */
	 private void showPage(Map<String, Object> customParams,String sourceFieldKey){
		   IFormView view = this.getView();
		    FormShowParameter listShowParameter  = new FormShowParameter();
			listShowParameter.setFormId("mpdm_bomreplaceno_f7");
			listShowParameter.setCaption(ResManager.loadKDString("BOM替代号维护","BOMCompareRptPlugin_24", "mmc-pdm-formplugin", new Object[0]));
			listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			listShowParameter.setCustomParams(customParams);
			listShowParameter.setCloseCallBack(new CloseCallBack(this,sourceFieldKey));
			view.showForm(listShowParameter);
		}

		/**
		 * Only the first element of the returned array is used. Its entity type, number, name and
		 * id go into the fields of the side named by the action id. A non-blank number does not
		 * trigger the clearing branch of propertyChanged.
		 */
		private void setReplaceNoInfo(Object returnData,String actionId){
		    IDataModel model = this.getModel();
		    IFormView view = this.getView();
		    JSONArray replaceNoDatas = (JSONArray)returnData;
            JSONObject replaceNoData = replaceNoDatas.getJSONObject(0);
            String replacenonum = "replacenonum";
            String replacenoname = "replacenoname";
            String replacenoid= "replacenoid";
            String replaceentity ="replaceentity";
            if("replacenonum1".equals(actionId)){
                replacenonum = "replacenonum1";
                replacenoname =  "replacenoname1";
                replacenoid = "replacenoid1";
                replaceentity ="replaceentity1";
            }

            model.setValue(replaceentity, replaceNoData.getString("entitytypenum"));
            model.setValue(replacenonum, replaceNoData.getString("datanumber"));
            model.setValue(replacenoname, replaceNoData.getString("dataname"));
            model.setValue(replacenoid, replaceNoData.getLong("dataid"));
            view.updateView(replaceentity);
            view.updateView(replacenonum);
            view.updateView(replacenoname);
            view.updateView(replacenoid);

		}
		/**
		 * Resets the side's replacement entity, number and name to empty strings and its id to 0,
		 * then refreshes each field in the view.
		 */
		private void clearReplaceNoInfo(String actionID){
		    IFormView view = this.getView();
            IDataModel model = this.getModel();

		    String replacenonum = "replacenonum";
	        String replacenoname = "replacenoname";
	        String replacenoid= "replacenoid";
	        String replaceentity ="replaceentity";
	        if("replacenonum1".equals(actionID)){
	            replacenonum = "replacenonum1";
	            replacenoname =  "replacenoname1";
	            replacenoid = "replacenoid1";
	            replaceentity ="replaceentity1";
	        }
            model.setValue(replaceentity, "");
            model.setValue(replacenonum, "");
            model.setValue(replacenoname, "");
            model.setValue(replacenoid, 0L);
            view.updateView(replaceentity);
            view.updateView(replacenonum);
            view.updateView(replacenoname);
            view.updateView(replacenoid);
		}

	}

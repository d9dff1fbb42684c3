/*
 * Drives a batch BOM search report. When the default query parameters are built, it fills the
 * "org" field with an org chosen for the current user, and the org F7 is narrowed to the orgs that
 * user holds a permission on. Clicking the queryreplacenonum field opens a modal
 * replacement-number picker. Its result comes back through closedCallBack under the same action id
 * and is written into whichever row of the queryentry grid has focus at that moment. A hyperlink
 * on a report row's "number" column opens that row's BOM by its bomid.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.ORGAndPermissionUtils;
import kd.mmc.pdm.formplugin.mftbom.report.reporthelper;

public class BomBatchSearchFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener,BeforeF7SelectListener,IDataModelChangeListener {
	
	/**
	 * Shared logger, written to only by the error path of hyperLinkClick.
	 */
	private static Log log = LogFactory.getLog(BomBatchSearchFormPlugin.class);

	/**
	 * Returns a new empty set (initial capacity 16) on every call, so no report field is offered
	 * for sorting or filtering.
	 */
	public Set<String> sortAndFilterFieldSet() {
		return new HashSet<String>(16);
	}

	/**
	 * Reads the current org and user from the request context and hands them to initOrg, so the
	 * org field is filled before the first query runs.
	 */
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
		RequestContext rc = RequestContext.get();
		long orgId = rc.getOrgId();
		long userId = rc.getCurrUserId();
		initOrg(orgId, userId);
	}

	/**
	 * An org id of 0 stores 0 in "org" without any permission lookup. Otherwise
	 * ORGAndPermissionUtils picks an org from the user, the current org and this form's entity
	 * name and app id, and that result is stored. Callers passing primitives, as
	 * initDefaultQueryParam does, can never hand in null.
	 */
	public void initOrg(final Long orgId, final Long userId) {
		IReportView view = this.getView();
		IDataModel model = view.getModel();
		if (orgId.equals(0L)) {
			model.setValue("org", Long.valueOf(0L));
			return;
		}
		else {
			// The entity name and app id identify this report form to the permission lookup.
			String entityNum = model.getDataEntityType().getName();
			String appId = model.getDataEntityType().getAppId();
			Long orgByUserOrg = ORGAndPermissionUtils.getOrgByUserOrg(userId, orgId, entityNum, appId,
					"47150e89000000ac","04");
			model.setValue("org", orgByUserOrg);
			return;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// The listener is attached only to the org control, so beforeF7Select fires for that field
		// alone.
		BasedataEdit orgText = this.getView().<BasedataEdit>getControl("org");
		orgText.addBeforeF7SelectListener(this);
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// A missing property gives a null name, which matches no branch below, so the F7 opens
		// unfiltered.
		IDataEntityProperty srcDEP = e.getProperty();
		String srcDEPName = srcDEP == null ? null : srcDEP.getName();
		FormShowParameter fsp = e.getFormShowParameter();
		if (fsp == null)
			return;
		// Only a list-style F7 that already carries a filter parameter can take the org filter;
		// any other show parameter is left untouched.
		ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
		ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
		if (lsp == null) {
			return;
		}
		if (lfp == null) {
			return;
		}
		List<QFilter> qFilterList = new ArrayList<QFilter>();
		if ("org".equals(srcDEPName)) {
			// Restrict the org F7 to the orgs the current user has permission for
			RequestContext requestContext = RequestContext.get();
			long userID = Long.parseLong(requestContext.getUserId());
			String formId = getView().getFormShowParameter().getFormId();
			// Permission orgs are looked up for the request's user id, the app id resolved from
			// "pdm", this form's id and the same permission item that initOrg uses.
			HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID,
					BizAppServiceHelp.getAppIdByAppNumber("pdm"), formId, "47150e89000000ac");
			// A user with permission on all orgs gets no filter. Otherwise, permitted orgs 101 and
			// 102 become the filter id in [101, 102].
			if (!hasPermOrgResult.hasAllOrgPerm()) {
				List<Long> orgIds = hasPermOrgResult.getHasPermOrgs();
				qFilterList.add(new QFilter("id",
						"in", orgIds));
			}
		}

		// The filter list is written back and the show parameter reattached to the event only when
		// a filter was built.
		if (!MMCUtils.isEmptyList(qFilterList)) {
			lfp.setQFilters(qFilterList);
			lsp.setListFilterParameter(lfp);
			e.setFormShowParameter(lsp);
		}
	}

	/**
	 * Each header getter loads a localized string from the mmc-pdm-formplugin resource bundle by
	 * its key, with the inline text as the default.
	 */
	public String getQueryMaterialHeadName() {
		return ResManager.loadKDString("\u7269\u6599\u7f16\u7801", "BomBatchSearchFormPlugin_0", "mmc-pdm-formplugin", new Object[0]);
	}

	public String getQueryFeatureTypeHeadName() {
		return ResManager.loadKDString("\u9009\u9879\u7c7b.\u7f16\u7801", "BomBatchSearchFormPlugin_1", "mmc-pdm-formplugin", new Object[0]);
	}

	public String getQueryBomVersionHeadName() {
		return ResManager.loadKDString("BOM\u7248\u672c\u53f7.\u7f16\u7801", "BomBatchSearchFormPlugin_2", "mmc-pdm-formplugin", new Object[0]);
	}

	public String getQueryInsteadNumHeadName() {
		return ResManager.loadKDString("BOM\u66ff\u4ee3\u53f7", "BomBatchSearchFormPlugin_3", "mmc-pdm-formplugin", new Object[0]);
	}

	public String getQueryQtyHeadName() {
		return ResManager.loadKDString("\u9700\u6c42\u57fa\u672c\u6570\u91cf", "BomBatchSearchFormPlugin_4", "mmc-pdm-formplugin", new Object[0]);
	}

	public String getQueryConfigureCodeHeadName() {
		return ResManager.loadKDString("\u914d\u7f6e\u53f7", "BomBatchSearchFormPlugin_5", "mmc-pdm-formplugin", new Object[0]);
	}

	public String getLevelName() {
		return ResManager.loadKDString("\u5c42\u7ea7", "BomBatchSearchFormPlugin_6", "mmc-pdm-formplugin", new Object[0]);
	}

	public String getQueryWBSName() {
		return ResManager.loadKDString("WBS\u53f7", "BomBatchSearchFormPlugin_7", "mmc-pdm-formplugin", new Object[0]);
	}

	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
	}

	public String getExcelName(Date searchDate, DynamicObject org) {
		// A new SimpleDateFormat is made on every call because the class is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String name = sdf.format(searchDate);
		// With an org, its name is appended after an underscore; without one, the name is just the
		// second-precision timestamp.
		if (org != null) {
			name = name + "_" + org.getString("name");
		}
		return name;
	}

	public void addToEntry(String excelData) {
	}

	/**
	 * Routes results from closed child forms by their action id.
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if (e == null)
			return;

		Object returnData = e.getReturnData();
		switch (e.getActionId()) {
		// An Excel import returns a map whose "excelimportdata" string is passed to addToEntry; a
		// null result is ignored.
		case "pdm_bomexcelimport":
			// Excel import result
			if (returnData == null)
				return;
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) returnData;
			String excelData = (String) result.get("excelimportdata");
			addToEntry(excelData);
			break;
		// This is the action id set in showPage, so replacement-number picker results arrive here.
		case "queryreplacenonum":
			if (returnData != null) {
				setReplaceNoInfo(returnData);
			}
			break;
		}
	}

	public List<String> getBomReplaceEntityFromExpands() {
		// Loads the full data entity and resolves the replacement entity list from its bom expand
		// config.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		return getBomReplaceEntityFromExpands(dataEntity);
	}

	public Long getQueryOrgId() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// Reads the id of the selected org from the full data entity.
		return dataEntity.getDynamicObject("org").getLong("id");
	}

	/**
	 * Disables the entity, name and id fields on every queryentry row. The queryreplacenonum field
	 * is left editable so that clicking it can still open the picker.
	 */
	public void setEntryNotEnable() {
		IReportView view = this.getView();
		IDataModel model = this.getModel();
		int entrySize = model.getEntryRowCount("queryentry");
		for (int i = 0; i < entrySize; ++i) {
			view.setEnable(Boolean.valueOf(false), i,
					new String[] { "queryreplaceentity", "queryreplacenoname", "queryreplacenoid" });
		}
	}

	/**
	 * A key of "level" (any case) returns the localized level name. Otherwise the first
	 * report-list column whose field key matches, ignoring case, supplies its caption in the
	 * current locale. With no list, or no match, the key itself is returned.
	 */
	public String getFieldName(String fieldNumber) {
		if ("level".equalsIgnoreCase(fieldNumber))
			return getLevelName();
		ReportList reportList = this.getControl("reportlistap");
		if (reportList == null) {
			return fieldNumber;
		}
		List<AbstractReportColumn> columnList = reportList.getColumns();
		for (AbstractReportColumn abstractColumn : columnList) {
			ReportColumn column = (ReportColumn) abstractColumn;
			if (column.getFieldKey().equalsIgnoreCase(fieldNumber))
				return column.getCaption().getLocaleValue();
		}
		return fieldNumber;
	}

	public List<String> getBomReplaceEntityFromExpands(DynamicObject dataEntity) {
		DynamicObject bomExpandConfig = dataEntity.getDynamicObject("bomexpandconfig");
		// A missing bomexpandconfig passes id 0L to BomTypeUtils.
		return BomTypeUtils.getReplaceEntityList(bomExpandConfig == null ? 0L : bomExpandConfig.getLong("id"));
	}

	public void clearReplaceNoInfo() {
		IFormView view = this.getView();
		EntryGrid entryGrid = view.<EntryGrid>getControl("queryentry");
		// Clears whichever row of queryentry currently has focus.
		int focusRow = entryGrid.getEntryState().getFocusRow();
		this.clearReplaceNoInfo(focusRow);
	}

	public void clearReplaceNoInfo(int focusRow) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// A focus row of -1 means no row is focused, so nothing is cleared.
		if (focusRow > -1) {
			model.setValue("queryreplaceentity", null, focusRow);
			model.setValue("queryreplacenonum", "", focusRow);
			model.setValue("queryreplacenoname", "", focusRow);
			model.setValue("queryreplacenoid", Long.valueOf(0L), focusRow);
			// Each field is refreshed after the model change so the client shows the reset values:
			// a null entity, an empty number and name, and id 0.
			view.updateView("queryreplaceentity", focusRow);
			view.updateView("queryreplacenonum", focusRow);
			view.updateView("queryreplacenoname", focusRow);
			view.updateView("queryreplacenoid", focusRow);
		}
	}

	public void showBomReplaceNo() {
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObject createOrg = dataEntity.getDynamicObject("org");
		// The org id falls back to 0 when no org is selected.
		Long createOrgPk = (createOrg != null) ? createOrg.getLong("id") : 0L;
		List<String> entityNums = this.getBomReplaceEntityFromExpands(dataEntity);
		Map<String, Object> params = new HashMap<String, Object>(4);
		// The entity numbers go into a HashSet, which drops duplicates before they are passed to
		// the picker as custom parameters.
		params.put("entity", new HashSet<String>(entityNums));
		params.put("createorgid", createOrgPk);
		this.showPage(params);
	}



	private void showPage(Map<String, Object> customParams) {
		IFormView view = this.getView();
		FormShowParameter listShowParameter = new FormShowParameter();
		listShowParameter.setFormId("mpdm_bomreplaceno_f7");
		listShowParameter.setCaption(ResManager.loadKDString("BOM\u66ff\u4ee3\u53f7\u7ef4\u62a4", "BOMCompareRptPlugin_24", "mmc-pdm-formplugin", new Object[0]));
		// The picker opens modally. The close callback's action id, queryreplacenonum, is the key
		// that closedCallBack switches on to route the result back here.
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		listShowParameter.setCustomParams(customParams);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "queryreplacenonum"));
		view.showForm(listShowParameter);
	}

	public void setReplaceNoInfo(Object returnData) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		EntryGrid entryGrid = view.<EntryGrid>getControl("queryentry");
		// The focus row is read when the picker closes, not when it opened. A result arriving with
		// no focused row (-1) is discarded.
		int focusRow = entryGrid.getEntryState().getFocusRow();
		if (focusRow > -1) {
			// Expects a JSONArray and uses only its first element, which carries entitytypenum,
			// datanumber, dataname and dataid.
			JSONArray replaceNoDatas = (JSONArray) returnData;
			JSONObject replaceNoData = replaceNoDatas.getJSONObject(0);
			String entityTypeNum = replaceNoData.getString("entitytypenum");
			DynamicObject entityType = null;
			// The entity type is loaded from the bos_entityobject cache by id. An empty
			// entitytypenum leaves it null.
			if (StringUtils.isNotEmpty(entityTypeNum)) {
				entityType = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject", new QFilter[]{new QFilter("id", "=", entityTypeNum)});
			}

			model.setValue("queryreplaceentity", entityType, focusRow);
			model.setValue("queryreplacenonum", replaceNoData.getString("datanumber"), focusRow);
			model.setValue("queryreplacenoname", replaceNoData.getString("dataname"), focusRow);
			model.setValue("queryreplacenoid", replaceNoData.getLong("dataid"), focusRow);
			// Each field is refreshed so the client shows the picked values.
			view.updateView("queryreplaceentity", focusRow);
			view.updateView("queryreplacenonum", focusRow);
			view.updateView("queryreplacenoname", focusRow);
			view.updateView("queryreplacenoid", focusRow);
		}
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Only a control whose key is queryreplacenonum opens the replacement-number picker.
		Control source = (Control) evt.getSource();
		String fieldKey = source.getKey();
		if("queryreplacenonum".equals(fieldKey)) {
			showBomReplaceNo();
		}
		
	}

	// Opens the BOM of the clicked report row
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// Acts only on the "number" column with a non-negative row index. The row's bomid must be
		// greater than 0 to open the BOM. Any exception is logged with the method name and its stack
		// trace and is not rethrown, so the report stays open.
		int rowIndex = event.getRowIndex();
		String key=event.getFieldName();
		if(StringUtils.equals(key,"number")&& rowIndex>=0) {
			ReportList reportList = this.getView().<ReportList>getControl("reportlistap");
			if (reportList != null) {
				DynamicObject rowData=reportList.getReportModel().getRowData(rowIndex);
					try {
						long bomid=rowData.getLong("bomid");
						if(rowData!=null&& bomid>0) {
							reporthelper.showBom(this.getView(), bomid);
						}
					}catch (Exception e) {
						log.error("BomBatchSearchFormPlugin.hyperLinkClick",e);
					}
				
			}
		}
		
	}

}

/*
 * Drives a report that lists replacement plans (the "mpdm_replaceplan" bill) with their main and
 * replacement material rows, and runs bill and BOM actions on the rows the user selects. When the
 * filter form is created, it takes an organisation and plan ids from the opener's parameters, or
 * falls back to the request context's organisation checked against the user's permissions, and
 * then starts the search. While cells are packaged, remembered key values from the previous row
 * decide where merged cells must split; the same column groups drive merging in the export.
 * Toolbar operations are dispatched after the platform runs them. Bill operations re-execute on
 * the selected plans and then release their modify mutexes. BOM operations open a BOM entry picker
 * whose close callback performs the update under a mutex.
 */
package kd.mmc.pdm.formplugin.mftbom.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.MergeColumnRule;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 替代方案清单界面
 */
public class ReplacePlanUserReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

	/**
	 * Form id of the replacement plan bill; used to load plans, open plan forms, execute
	 * operations and build the mutex keys released in releaseLocks.
	 */
	public static final String BOM_REPLACE_FORM = "mpdm_replaceplan";
	private static final Log logger = LogFactory.getLog(ReplacePlanUserReportFormPlugin.class);

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		// Passes this report's own form id to the query under the key "reportentity" before the
		// base class builds the query.
		queryParam.getCustomParam().put("reportentity", this.getView().getFormShowParameter().getFormId());
		super.beforeQuery(queryParam);
	}

	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
	}

	/**
	 * Applies parameters handed over by the opener to the filter model, then fires the search, so
	 * a report opened from elsewhere shows results at once.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

		// 获取参数
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Only a "bizOrgId" parameter marks the report as opened from a query; a call carrying
		// just "pkIds" still gets its organisation from the request context below.
		boolean isFromQuery = false;
		if (customParams != null && !customParams.isEmpty()) {
			// 业务组织
			if (customParams.containsKey("bizOrgId")) {
				isFromQuery = true;
				// Long.parseLong throws on a non-numeric value; a value of 0 falls through to
				// setOrgData, like a missing parameter.
				Long orgId = Long.parseLong(customParams.get("bizOrgId").toString());
				if (orgId != null && !orgId.equals(Long.valueOf(0L))) {
					this.getModel().setValue("orgf", orgId);
				} else {
					setOrgData();
				}
			}
			// 替代id
			if (customParams.containsKey("pkIds")) {
				String pkIds = customParams.get("pkIds").toString();
				Set<Long> pkIdSet = PlatformUtils.ParseStringToLongSet(pkIds);
				// Only id, number and name are loaded, which is all the multi-select filter field
				// needs; ids with no matching plan are simply absent from the map.
				Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(
						BOM_REPLACE_FORM, "id,number,name",
						new QFilter[] { new QFilter("id", "in", pkIdSet) });
				DynamicObjectCollection coll = new DynamicObjectCollection();
				for (Map.Entry<Object, DynamicObject> objs : dataMap.entrySet()) {
					coll.add(objs.getValue());
				}
				// The plan filter is set only when at least one plan was found, so an unknown id
				// list leaves the filter empty instead of blank-filled.
				if (!coll.isEmpty()) {
					this.getModel().setValue("mulreplaceplanf", coll);
				}
			}

		}
		if (!isFromQuery) {
			setOrgData();
		}
		// Searching last ensures both filter values are already in the model; verifyQuery still
		// rejects the query if no organisation was set.
		ReportFilter filter = this.getView().getControl("reportfilterap");
		filter.search();
	}

	/**
	 * Uses the organisation and user of the current request as the starting point for the default
	 * organisation filter.
	 */
	public void setOrgData() {
		RequestContext rc = RequestContext.get();
		long orgId = rc.getOrgId();
		long userId = rc.getCurrUserId();
		initOrg(orgId, userId);
	}

	/**
	 * An organisation id of 0 writes 0 straight into "orgf" without any permission lookup;
	 * otherwise this form's entity name and app id are used to resolve a usable organisation.
	 */
	public void initOrg(Long orgId, Long userId) {
		IDataModel model = this.getModel();
		if (orgId.equals(0L)) {
			model.setValue("orgf", Long.valueOf(0L));
			return;
		}
		String entityNum = model.getDataEntityType().getName();
		String appId = model.getDataEntityType().getAppId();
		Long orgByUserOrg = getOrgByUserOrg(userId, orgId, entityNum, appId,
				"47150e89000000ac", "04");
		model.setValue("orgf", orgByUserOrg);
	}

	/**
	 * Returns the given organisation when it has the function of the given view type; otherwise
	 * the first organisation the user holds the permission item in; otherwise 0. Example: org 10
	 * lacks the function and the permitted list is [25, 31], so 25 is returned.
	 */
	public static Long getOrgByUserOrg(Long userId, Long orgId, String entityNum, String appId, String permItemId,
			String orgViewType) {

		if (OrgUnitServiceHelper.checkOrgFunction(orgId, orgViewType)) {
			return orgId;
		}
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId.longValue(), orgViewType,
				appId, entityNum, permItemId);

		List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
		if (hasPermOrgs != null && hasPermOrgs.size() > 0) {
			// The first entry is taken in the order the permission service returns; no sorting is
			// done here.
			return hasPermOrgs.get(0);
		}
		return 0L;
	}

	/**
	 * Turns on sorting and filtering for every column the base class passes in.
	 */
	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		super.setSortAndFilter(allColumns);
		for (SortAndFilterEvent sort : allColumns) {
			if (allColumns.contains(sort)) {
				sort.setSort(true);
				sort.setFilter(true);
			}
		}
	}

	@Override
	public void setMergeColums(List<String> columns) {
		// Appends every mergeable column to the list the platform supplies; a null list is passed
		// on to the base class unchanged.
		if (columns != null)
			columns.addAll(getMergeColumns());
		super.setMergeColums(columns);
	}

	/**
	 * Head columns of a plan; packageData marks them as not merged whenever the plan "id" changes
	 * between consecutive rows, so cells of two plans never fuse.
	 */
	private static String[] mergeHeadFieldArray = { "createorg", "number", "name", "replacemethod", "replacestra",
			"byratio", "status", "enable", "bomuser", };
	private static List<String> mergeHeadFields = Arrays.stream(mergeHeadFieldArray).collect(Collectors.toList());

	/**
	 * Main material columns, split from the previous row whenever "mainmaterentryid" changes.
	 */
	private static String[] mergeMasterFieldArray = { "priority", "material", "maternumber", "matername", "modelnum",
			"auxpty", "bomversion", "isreplace", "unit", "mole", "deno", "replaceratio", };
	private static List<String> mergeMasterFields = Arrays.stream(mergeMasterFieldArray).collect(Collectors.toList());

	/**
	 * Replacement material columns, split from the previous row whenever "repmaterentryid"
	 * changes.
	 */
	private static String[] mergeReplaceFieldArray = { "reppriority", "repmaterial", "repmaternumber", "repmatername",
			"repmodelnum", "repauxpty", "repbomversion", "isrep", "repunit", "repqtytype", "repmole", "repdeno",
			"repeffectdate", "repinvaliddate", "repreplaceratio", "repfixscrap", "repscraprate", };
	private static List<String> mergeReplaceFields = Arrays.stream(mergeReplaceFieldArray).collect(Collectors.toList());
	/**
	 * Lazily created and held per plugin instance; volatile together with the double-checked lock
	 * in getLocalCache makes the cache get created once even if two threads ask at the same time.
	 */
	private volatile LocalMemoryCache localcache = null;

	/**
	 * Obtains the cache by the region name "replaceplan_region" with String values, so the
	 * previous-row keys live in the named cache region rather than in plain fields; the region is
	 * shared by all pages, so getLocalCacheValue and putLocalCache prefix each key with the page id.
	 */
	private LocalMemoryCache getLocalCache() {
		if (localcache == null) {
			synchronized (this) {
				if (localcache == null) {
					CacheConfigInfo localConfig = new CacheConfigInfo();
					localConfig.setTimeout(28820);
					localConfig.setMaxItemSize(16);
					localcache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("replaceplan_region",
							"String", localConfig);
				}
			}
		}
		return localcache;
	}

	/**
	 * A missing entry becomes "", which packageData treats as "no previous row", so the first row
	 * never forces a split.
	 */
	private String getLocalCacheValue(String cacheKey) {
		Object cacheValue = getLocalCache().get(getView().getPageId() + cacheKey);
		if (cacheValue != null)
			return (String) cacheValue;
		else
			return "";
	}

	private void putLocalCache(String cacheKey, String cacheValue) {
		getLocalCache().put(getView().getPageId() + cacheKey, cacheValue);
	}

	/**
	 * 设置合并列明细，先通过数据包获取原值，与之前原值比较，添加不合并的列
	 * 
	 * @param packageDataEvent
	 */
	@Override
	public void packageData(PackageDataEvent packageDataEvent) {
		// Called once per packaged cell; the event source is the column being packaged, so only
		// the three key columns below read or write the cache.
		ReportColumn currentColumn = (ReportColumn) packageDataEvent.getSource();
		String currentFieldKey = currentColumn.getFieldKey();

		// Compares this row's plan id with the one stored for the previous row. Example: ids 100,
		// 100, 200 merge the head cells of the first two rows, and the 200 row starts a new block.
		if ("id".equals(currentFieldKey)) {
			String currentValue = packageDataEvent.getFormatValue().toString();
			String previousValue = getLocalCacheValue("pre_id");
			if (previousValue != null && !previousValue.isEmpty() && !previousValue.equals(currentValue))
				packageDataEvent.getNoMergeKey().addAll(mergeHeadFields);
			// Stored after the comparison so the next row compares against this row, not against
			// an older one.
			putLocalCache("pre_id", currentValue);
		}

		if ("mainmaterentryid".equals(currentFieldKey)) {
			String currentValue = packageDataEvent.getFormatValue().toString();
			String previousValue = getLocalCacheValue("pre_mainmaterentryid");
			if (previousValue != null && !previousValue.isEmpty() && !previousValue.equals(currentValue))
				packageDataEvent.getNoMergeKey().addAll(mergeMasterFields);
			putLocalCache("pre_mainmaterentryid", currentValue);
		}

		if ("repmaterentryid".equals(currentFieldKey)) {
			// A null entry id becomes "" here, so a row without a replacement entry that follows
			// one with an entry counts as a change and splits the replacement columns.
			String currentValue = packageDataEvent.getFormatValue() != null ? packageDataEvent.getFormatValue().toString()
					: "";
			String previousValue = getLocalCacheValue("pre_repmaterentryid");
			if (previousValue != null && !previousValue.isEmpty() && !previousValue.equals(currentValue))
				packageDataEvent.getNoMergeKey().addAll(mergeReplaceFields);
			putLocalCache("pre_repmaterentryid", currentValue);
		}
		super.packageData(packageDataEvent);
	}

	/**
	 * Every column the report may merge: each group's key column followed by its fields, in the
	 * same order as the three lists used for export.
	 */
	private List<String> getMergeColumns() {
		List<String> columns = new ArrayList<>(8);
		columns.add("id");
		columns.add("createorg");
		columns.add("number");
		columns.add("name");
		columns.add("replacemethod");
		columns.add("replacestra");
		columns.add("byratio");
		columns.add("status");
		columns.add("enable");
		columns.add("bomuser");
		columns.add("mainmaterentryid");
		columns.add("priority");
		columns.add("material");
		columns.add("maternumber");
		columns.add("matername");
		columns.add("modelnum");
		columns.add("auxpty");
		columns.add("bomversion");
		columns.add("isreplace");
		columns.add("unit");
		columns.add("mole");
		columns.add("deno");
		columns.add("replaceratio");
		columns.add("repmaterentryid");
		columns.add("reppriority");
		columns.add("repmaterial");
		columns.add("repmaternumber");
		columns.add("repmatername");
		columns.add("repmodelnum");
		columns.add("repauxpty");
		columns.add("repbomversion");
		columns.add("isrep");
		columns.add("repunit");
		columns.add("repqtytype");
		columns.add("repmole");
		columns.add("repdeno");
		columns.add("repeffectdate");
		columns.add("repinvaliddate");
		columns.add("repreplaceratio");
		columns.add("repfixscrap");
		columns.add("repscraprate");

		return columns;
	}

	@Override
	public void registerListener(EventObject e) {
		// Hooks the report list's hyperlink clicks and the plan multi-select F7 to this plugin;
		// the handlers below do nothing unless this registration ran.
		super.registerListener(e);
		ReportList reportList = getControl("reportlistap");
		reportList.addHyperClickListener(this::hyperLinkClick);
		// 获取替代计划多选字段并注册监听器
		BasedataEdit mulRp = this.getControl("mulreplaceplanf");
		mulRp.addBeforeF7SelectListener(this);
	}

	/**
	 * 超链接点击事件
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

		// The click event supplies the clicked row, while the selection state supplies every
		// ticked row; both go to hyperLink.
		ReportList reportList = (ReportList) hyperLinkClickEvent.getSource();
		// 获取选中行信息
		int[] selectedRows = reportList.getEntryState().getSelectedRows();
		// 获取点击行信息
		int rowIndex = hyperLinkClickEvent.getRowIndex();

		hyperLink(selectedRows, rowIndex, reportList);

	}

	private void hyperLink(int[] selectedRows, int rowIndex, ReportList reportList) {

		// The decision depends on distinct plan ids among the selected rows, not on their number,
		// because a plan spans several report rows.
		Set<Long> pks = getSelectPKs(selectedRows, reportList);

		DynamicObject rowData = reportList.getReportModel().getRowData(rowIndex);

		// Exactly one distinct plan opens the clicked row's plan in view mode; several open a
		// filtered list; with nothing selected, no form opens.
		if (pks.size() == 1) {
			long replacePk = rowData.getLong("id");
			showEditForm(replacePk);
		} else if (pks.size() > 1) {
			showBillListForm(pks, reportList);
		}

	}

	/**
	 * Collects the plan "id" of each selected row into a set, so duplicates collapse. Example:
	 * rows 0, 1, 2 with ids 5, 5, 7 give {5, 7}.
	 */
	private Set<Long> getSelectPKs(int[] selectedRows, ReportList reportList) {
		Set<Long> replacePks = new HashSet<>(selectedRows.length);
		for (int i = 0; i < selectedRows.length; i++) {
			int selectedRow = selectedRows[i];
			DynamicObject rowData = reportList.getReportModel().getRowData(selectedRow);
			long replaceID = rowData.getLong("id");
			replacePks.add(replaceID);
		}
		return replacePks;
	}

	/**
	 * 点击列表展示
	 *
	 * @param replacePks
	 * @param reportList
	 */
	private void showBillListForm(Set<Long> replacePks, ReportList reportList) {

		// Opens the replacement plan list restricted by an "in" filter to exactly the collected
		// plan ids.
		ListShowParameter showListForm = ShowFormHelper.createShowListForm(BOM_REPLACE_FORM, true,
				0, false);

		List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
		qFilters.add(new QFilter("id", "in", replacePks));
		this.getView().showForm(showListForm);

	}

	/**
	 * Opens a single plan in view status on a new main tab; the primary key is passed as text
	 * under "pkId".
	 */
	private void showEditForm(long replacePk) {
		Map<String, Object> para = new HashMap<>(4);
		// 固定参数

		para.put("formId", BOM_REPLACE_FORM);
		para.put("pkId", replacePk + "");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.setStatus(OperationStatus.VIEW);
		OpenStyle openStyle = new OpenStyle();
		openStyle.setShowType(ShowType.MainNewTabPage);
		showParameter.setOpenStyle(openStyle);
		this.getView().showForm(showParameter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// Runs after the platform has handled the toolbar operation; "new" and "copy" open an
		// add-new plan form, the listed bill and BOM keys go to doAfterExecOp, and other keys are
		// ignored.
		switch (operateKey) {
		case "new":
			showReplacePlanNewForm("new", e);
			break;
		case "copy":
			showReplacePlanNewForm("copy", e);
			break;
		case "submit":
		case "unsubmit":
		case "audit":
		case "unaudit":
		case "disable":
		case "enable":
		case "addbomdata":
		case "updatebomdata":
		case "repconfig":
		case "replaceupdatelog":
			doAfterExecOp(operateKey, e);
			break;
		default:
			break;
		}
	}

	/**
	 * 显示替代计划新增界面
	 */
	private void showReplacePlanNewForm(String optypeNew, AfterDoOperationEventArgs e) {
		// The organisation filter holds a DynamicObject when set; any other value gives
		// organisation 0.
		Object orgF = this.getModel().getValue("orgf");
		Long orgID = (orgF instanceof DynamicObject) ? ((DynamicObject) orgF).getLong("id") : 0L;
		Long selectPks = 0L;

		// Opens the plan bill in add-new status on a new main tab, with the filter organisation as
		// both the use organisation and the custom parameter "org".
		BaseShowParameter fsp = new BaseShowParameter();
		fsp.setFormId(BOM_REPLACE_FORM);
		fsp.setUseOrgId(orgID);
		Map<String, Object> customs = new HashMap<>(2);
		customs.put("org", orgID);
		fsp.setCustomParams(customs);
		fsp.setStatus(OperationStatus.ADDNEW);
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(fsp);
	}

	private void doAfterExecOp(String optype, AfterDoOperationEventArgs e) {

		// Nothing happens unless the platform reported the operation as successful; the selected
		// plan ids are read from the report list at this moment.
		if (e.getOperationResult().isSuccess()) {
			ReportList reportList = getView().getControl("reportlistap");
			int[] selectedRows = reportList.getEntryState().getSelectedRows();
			Set<Long> selectPKs = getSelectPKs(selectedRows, reportList);
			try {
				// 单据操作
				if ("submit".equals(optype)
						|| "unsubmit".equals(optype)
						|| "audit".equals(optype)
						|| "unaudit".equals(optype)
						|| "disable".equals(optype)
						|| "enable".equals(optype)) {
					// Full plan objects are needed because the bill operations are executed again
					// on these objects, not on ids.
					DynamicObject[] replaceDatas = loadReplacePlan(selectPKs);
					if (selectPKs.isEmpty()) {
						this.getView()
								.showTipNotification(
										ResManager.loadKDString("请选择要执行的数据。",
												"ReplacePlanUserReportFormPlugin_8", "mmc-pdm-formplugin",
												new Object[0]));
						return;
					}
					execOperation(replaceDatas, optype);
				} else {
					// 业务操作
					doAfterBusinessOperation(selectPKs, optype);
				}
			} finally {
				// The finally block releases the "modify" mutex of every selected plan on all
				// paths, including the early return for an empty selection and a failing
				// operation.
				releaseLocks(selectPKs);
			}
		}
	}

	/**
	 * 处理替代视图的业务操作事件
	 * 
	 * @param selectPKs
	 * @param optype
	 */
	private void doAfterBusinessOperation(Set<Long> selectPKs, String optype) {
		if ("repconfig".equals(optype)) {
			// Opens the replacement parameter settings form for a fixed record id.
			showConfigSetForm(1742916443785135104L);
		} else if ("addbomdata".equals(optype)
				|| "updatebomdata".equals(optype)) {
			// Both BOM operations share one flow; the operation key is passed along so the
			// picker's callback knows which update to run.
			openBatchReplacePlan(selectPKs, optype);
		} else if ("replaceupdatelog".equals(optype)) {
			openReplacePlanLog(selectPKs);
		}
	}

	/**
	 * 批量更新BOM/添加已启用替代计划
	 * 
	 * @param selectPKs
	 * @param optype
	 */
	private void openBatchReplacePlan(Set<Long> selectPKs, String optype) {
		// 获取选中的替代计划记录Id集合，多选，取第一条记录
		Long bizOrgId = getQFilterOrg();
		Object[] pkIds = selectPKs.toArray(new Object[0]);

		CopyCodeFromReplacePlanUtils replacePlanUtils = new CopyCodeFromReplacePlanUtils(this.getPageCache(),
				this.getView());
		// The helper validates the selection and the plan; when a check fails it returns false and
		// the method stops here.
		if (!replacePlanUtils.checkSelectDataSize(pkIds))
			return;

		// Only the first array element is used; with several ids, the HashSet's iteration order
		// decides which plan that is.
		Long pkId = (Long) pkIds[0];
		if (!replacePlanUtils.checkReplacePlanData(pkId))
			return;

		// 查找更新BOM范围内数据
		Set<Long> bomEntryIdSet = replacePlanUtils.getPPBomDataEntryIdSet(pkId,
				"addbomdata".equals(optype), bizOrgId);
		// No matching BOM entries ends the flow with a message naming the plan number and
		// organisation instead of opening an empty picker.
		if (bomEntryIdSet == null || bomEntryIdSet.isEmpty()) {
			// 替代方案“%1$s”在业务组织“%2$s”下未找到适配的BOM数据。
			DynamicObject replacePlan = BusinessDataServiceHelper.loadSingleFromCache(pkId,
					BOM_REPLACE_FORM, "id,number");
			String orgName = replacePlanUtils.getOrgName(bizOrgId);
			this.getView()
					.showTipNotification(String.format(
							ResManager.loadKDString(
									"替代方案“%1$s”在业务组织“%2$s”下未找到适配的BOM数据。",
									"ReplacePlanUserReportFormPlugin_11", "bd-mpdm-formplugin",
									new Object[0]),
							replacePlan.getString("number"), orgName));
			return;
		}

		ListShowParameter listShowParameter = ShowFormHelper
				.createShowListForm("pdm_mftbomlist_f7", true);
		// The operation key becomes the close callback's action id, which closedCallBack uses to
		// route the result.
		listShowParameter.setCloseCallBack(new CloseCallBack(this, optype));
		List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
		filters.add(new QFilter("entry.id", "in", bomEntryIdSet));
		// Selection happens at BOM entry level with rows not merged, so each returned row carries
		// an entry primary key.
		listShowParameter.setSelectedEntity("entry");
		listShowParameter.setCustomParam("ismergerows", false);
		listShowParameter.setCaption(replacePlanUtils.getBomF7Caption(optype));
		getView().showForm(listShowParameter);
	}

	/**
	 * F7界面关闭后的回调事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// Handles the BOM picker's result; events that are not BOM actions or that return nothing
		// fall through without effect.
		super.closedCallBack(event);
		if (event == null)
			return;
		CopyCodeFromReplacePlanUtils replacePlanUtils = new CopyCodeFromReplacePlanUtils(this.getPageCache(),
				this.getView());
		String actID = event.getActionId();
		Object returnDataObj = event.getReturnData();
		// 接收返回的数据
		ListSelectedRowCollection returnLSRC = returnDataObj instanceof ListSelectedRowCollection
				? (ListSelectedRowCollection) returnDataObj
				: null;
		int returnLSRCSize = 0;
		if (returnLSRC != null && !returnLSRC.isEmpty()) {
			returnLSRCSize = returnLSRC.size();
		}
		if (StringUtils.isEmpty(actID) || returnDataObj == null)
			return;
		if (("addbomdata".equalsIgnoreCase(actID)
				|| "updatebomdata".equalsIgnoreCase(actID)) && returnLSRCSize > 0) {
			// 选中的BOM分录Id
			Set<Long> bomEntryIdSelectSet = new HashSet<>(16);
			for (int index = 0; index < returnLSRCSize; index++) {
				ListSelectedRow returnLSR = returnLSRC.get(index);
				if (returnLSR == null)
					continue;
				// A returned row without an entry key aborts the whole callback with a hint, even
				// if other rows were valid.
				Object returnPKObj = returnLSR.getEntryPrimaryKeyValue();
				if (returnPKObj == null) {
					String msg = ResManager.loadKDString(
							"您没有选择BOM分录数据，请在弹出的BOM选择F7界面，表格右上角的工具栏点击“显示全部”后再重试。",
							"ReplacePlanUserReportFormPlugin_27", "bd-mpdm-formplugin",
							new Object[0]);
					this.getView().showTipNotification(msg);
					return;
				}
				// Only positive entry ids are kept; the rest are dropped without a message.
				Long returnPK = (returnPKObj == null) ? -1L : Long.parseLong(returnPKObj.toString());
				if (returnPK > 0L) {
					bomEntryIdSelectSet.add(returnPK);
				}
			}

			// The helper checks the chosen BOM entries against the action; a false result stops
			// before any lock is taken.
			if (!replacePlanUtils.validBomData(bomEntryIdSelectSet, actID))
				return;
			// 获取列表选中的替代计划记录Id集合，多选，取第一条记录
			ReportList reportList = getView().getControl("reportlistap");
			int[] selectedRows = reportList.getEntryState().getSelectedRows();
			Set<Long> selectPKs = getSelectPKs(selectedRows, reportList);
			Object[] pkIds = selectPKs.toArray(new Object[0]);
			Long pkId = (Long) pkIds[0];
			Long orgId = getQFilterOrg();
			// Takes the helper's mutex on the plan; if it cannot be taken, nothing is updated.
			if (!replacePlanUtils.addDataMutex(pkId))
				return;
			try {
				// Any failure is logged and rethrown, and the finally block still releases the
				// plan's mutex.
				replacePlanUtils.execUpdateOp(bomEntryIdSelectSet, pkId, orgId, actID);
			} catch (Exception exception) {
				logger.error(exception);
				throw exception;
			} finally {
				replacePlanUtils.release(pkId);
			}
		}
	}

	/**
	 * 打开替代计划日志表
	 * 
	 * @param selectPKs
	 */
	private void openReplacePlanLog(Set<Long> selectPKs) {
		// Opens the plan log list on a new main tab, newest first and then by plan and entry
		// sequence.
		Object[] pkIds = selectPKs.toArray(new Object[0]);
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setBillFormId("mpdm_replaceplan_log");
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ListFilterParameter listFilter = new ListFilterParameter();
		QFilter qFilter = null;
		// With a usable first id, the log is filtered to all selected plans; with no selection, it
		// shows every log of the filter organisation, which may be 0.
		if (pkIds != null && pkIds.length > 0 && pkIds[0] != null && !pkIds[0].equals(0L)) {
			qFilter = new QFilter("entryentity.replaceplan", "in", pkIds);
		} else {
			// 获取生产组织
			Long bizOrgId = getQFilterOrg();
			qFilter = new QFilter("org", "=", bizOrgId);
		}
		listFilter.setFilter(qFilter);
		listFilter.setOrderBy("createtime desc , entryentity.replaceplan,entryentity.seq");
		listShowParameter.setListFilterParameter(listFilter);
		this.getView().showForm(listShowParameter);
	}

	/**
	 * Reads the organisation filter, returning 0 when it is empty or not a DynamicObject.
	 */
	private Long getQFilterOrg() {
		IDataModel model = this.getModel();
		Object orgFilter = model.getValue("orgf");
		Long orgPk = 0L;
		if (orgFilter instanceof DynamicObject) {
			orgPk = ((DynamicObject) orgFilter).getLong("id");
		}
		return orgPk;
	}

	/**
	 * 展示替代设置界面
	 */
	private void showConfigSetForm(Object pkId) {
		// Opens the settings form modally at 1080 by 600 pixels in edit status, with a "view" flag
		// of true and a localized title.
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId("mpdm_bomrepconfig");
		baseShowParameter.setPkId(pkId);
		baseShowParameter.setCustomParam("view", Boolean.TRUE);
		baseShowParameter.setShowTitle(true);
		baseShowParameter.setCaption(ResManager.loadKDString("替代参数设置", "ReplacePlanUserReportFormPlugin_29",
				"bd-mpdm-formplugin", new Object[0]));
		baseShowParameter.setStatus(OperationStatus.EDIT);
		baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("1080px");
		css.setHeight("600px");
		baseShowParameter.getOpenStyle().setInlineStyleCss(css);
		this.getView().showForm(baseShowParameter);
	}

	/**
	 * 释放互斥锁
	 *
	 * @param selectPKs
	 */
	private void releaseLocks(Set<Long> selectPKs) {
		// An empty set needs no release; null ids are skipped so one bad entry does not stop the
		// rest.
		if (selectPKs.isEmpty()) {
			return;
		}

		for (Long pk : selectPKs) {
			if (pk == null)
				continue;
			MutexHelper.release(BOM_REPLACE_FORM, "modify", pk.toString());
		}

	}

	/**
	 * 提交、审核、禁用、启用操作
	 * 
	 * @param replaceDatas
	 * @param optype
	 */
	private void execOperation(DynamicObject[] replaceDatas, String optype) {
		// Runs the operation key directly as a bill operation on the loaded plans with default
		// options, so the bill's own validations apply.
		OperationResult executeOperate = OperationServiceHelper.executeOperate(optype, BOM_REPLACE_FORM, replaceDatas,
				OperateOption.create());
		boolean success = executeOperate.isSuccess();
		String opTypeName = transOperationName(optype);
		if (!success) {
			// On failure, the platform's result view lists the per-record errors under the
			// localized operation name.
			getView().showOperationResult(executeOperate, opTypeName);
		} else {
			StringBuilder successMsg = new StringBuilder();
			successMsg.append(opTypeName)
					.append(ResManager.loadKDString("成功。", "ReplacePlanUserReportFormPlugin_7",
							"mmc-pdm-formplugin", new Object[0]));
			getView().showSuccessNotification(successMsg.toString());
		}

	}

	/**
	 * Maps the six bill operation keys to localized names; any other key yields "", which the
	 * success message would then start with.
	 */
	private String transOperationName(String optype) {
		String opTypeName = "";
		switch (optype) {
		case "submit":
			opTypeName = ResManager.loadKDString("提交", "ReplacePlanUserReportFormPlugin_1",
					"mmc-pdm-formplugin", new Object[0]);
			break;
		case "unsubmit":
			opTypeName = ResManager.loadKDString("撤销", "ReplacePlanUserReportFormPlugin_2",
					"mmc-pdm-formplugin", new Object[0]);
			break;
		case "audit":
			opTypeName = ResManager.loadKDString("审核", "ReplacePlanUserReportFormPlugin_3",
					"mmc-pdm-formplugin", new Object[0]);
			break;
		case "unaudit":
			opTypeName = ResManager.loadKDString("反审核", "ReplacePlanUserReportFormPlugin_4",
					"mmc-pdm-formplugin", new Object[0]);
			break;
		case "disable":
			opTypeName = ResManager.loadKDString("禁用", "ReplacePlanUserReportFormPlugin_5",
					"mmc-pdm-formplugin", new Object[0]);
			break;
		case "enable":
			opTypeName = ResManager.loadKDString("启用", "ReplacePlanUserReportFormPlugin_6",
					"mmc-pdm-formplugin", new Object[0]);
			break;
		default:
			break;
		}
		return opTypeName;
	}

	private DynamicObject[] loadReplacePlan(Set<Long> selectPKs) {
		// The empty new object serves only to obtain the bill's full entity type, so the load
		// returns all fields of each plan.
		DynamicObject replacePlan = ORM.create().newDynamicObject(BOM_REPLACE_FORM);
		return BusinessDataServiceHelper.load(selectPKs.toArray(new Object[0]),
				replacePlan.getDynamicObjectType());
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Adds an organisation check to the base validation; a false result stops the query.
		boolean verifyFlag = super.verifyQuery(queryParam);

		FilterInfo filterInfo = queryParam.getFilter();
		DynamicObject orgFilter = filterInfo.getDynamicObject("orgf");
		// A missing organisation arrives as null, which fails the instanceof test and blocks the
		// query with an error notification.
		if (!(orgFilter instanceof DynamicObject)) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("生产组织不能为空，请填写生产组织。",
							"ReplacePlanUserReportFormPlugin_9", "mmc-pdm-formplugin",
							new Object[0]));
			verifyFlag = false;
		}
		return verifyFlag;
	}

	/**
	 * Builds three merge rules for export that mirror on-screen merging. Head columns merge within
	 * one plan "number"; main columns within number plus "maternumber"; replacement columns within
	 * number plus "repmaternumber". Example: two rows of plan P1 with main material M1 and
	 * different replacements merge the head and main cells but not the replacement ones.
	 */
	public void exportInitialize(ReportExportInitializeEvent event) {

		List<MergeColumnRule> rules = new ArrayList<>(10);
		List<String> headGroupColumns = new ArrayList<>(1);
		headGroupColumns.add("number");
		List<String> headMergeColumns = getHeadMergeColumns();
		rules.add(new MergeColumnRule(headGroupColumns, headMergeColumns));
		List<String> mainGroupColumns = new ArrayList<>(1);
		mainGroupColumns.add("number");
		mainGroupColumns.add("maternumber");
		List<String> mainMergeColumns = getMainMergeColumns();
		rules.add(new MergeColumnRule(mainGroupColumns, mainMergeColumns));

		List<String> repGroupColumns = new ArrayList<>(1);
		repGroupColumns.add("number");
		repGroupColumns.add("repmaternumber");
		List<String> repMergeColumns = getRepMergeColumns();
		rules.add(new MergeColumnRule(repGroupColumns, repMergeColumns));
		event.setMergeColumnRules(rules);

	}

	/**
	 * Head key "id" plus the head group fields, used as the export merge set for the plan header.
	 */
	private List<String> getHeadMergeColumns() {
		List<String> columns = new ArrayList<>(16);
		columns.add("id");
		columns.add("createorg");
		columns.add("number");
		columns.add("name");
		columns.add("replacemethod");
		columns.add("replacestra");
		columns.add("byratio");
		columns.add("status");
		columns.add("enable");
		columns.add("bomuser");
		return columns;
	}

	/**
	 * Main entry key plus main material fields, merged in export per plan and main material
	 * number.
	 */
	private List<String> getMainMergeColumns() {
		List<String> columns = new ArrayList<>(16);
		columns.add("mainmaterentryid");
		columns.add("priority");
		columns.add("material");
		columns.add("maternumber");
		columns.add("matername");
		columns.add("modelnum");
		columns.add("auxpty");
		columns.add("bomversion");
		columns.add("isreplace");
		columns.add("unit");
		columns.add("mole");
		columns.add("deno");
		columns.add("replaceratio");
		return columns;
	}

	/**
	 * Replacement entry key plus replacement fields, merged in export per plan and replacement
	 * material number.
	 */
	private List<String> getRepMergeColumns() {
		List<String> columns = new ArrayList<>(32);
		columns.add("repmaterentryid");
		columns.add("reppriority");
		columns.add("repmaterial");
		columns.add("repmaternumber");
		columns.add("repmatername");
		columns.add("repmodelnum");
		columns.add("repauxpty");
		columns.add("repbomversion");
		columns.add("isrep");
		columns.add("repunit");
		columns.add("repqtytype");
		columns.add("repmole");
		columns.add("repdeno");
		columns.add("repeffectdate");
		columns.add("repinvaliddate");
		columns.add("repreplaceratio");
		columns.add("repfixscrap");
		columns.add("repscraprate");
		return columns;
	}

	public void beforeF7Select(BeforeF7SelectEvent e) {

		// Applies only to the plan multi-select field; other F7 fields open with their default
		// list settings.
		Control con = (Control) e.getSource();
		String source = con.getKey();
		// 替代方案多选字段的F7列表
		if ("mulreplaceplanf".equals(source)) {
			ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
			// 是否显示已审核
			listShowParameter.setShowApproved(false);

		}

	}

}

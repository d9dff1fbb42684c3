/*
 * Runs a BOM forward-search report for a batch of materials listed in the "queryentry" grid. Rows
 * are entered by hand or through an Excel import form that opens after the "importexcelentry"
 * operation, and addToEntry writes the imported JSON rows into the grid. Editing a row clears its
 * dependent fields, fills the base unit and, if enabled, the material's default configuration
 * code; the BOM version lookup is narrowed to the row's material. Before a query runs, verifyQuery
 * checks the header fields, checks head filters against the columns allowed for the show type, and
 * checks every row. beforeQuery then logs a metrics record and passes the grid rows to the report
 * in the custom parameter map.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * 批量正查
 *
 */
public class BomBatchForwardSearchFormPlugin extends BomBatchSearchFormPlugin
		implements HyperLinkClickListener {

	private static Log log = LogFactory.getLog(BomBatchForwardSearchFormPlugin.class);

	/** 实体标识*/
	private static final String METRICS_ENTITY_NAME = "pdm_batchbomforwardsearch";

	/** 操作关联编码*/
	private static final String METRICS_OP_NUMBER = "pdm_batchbomforwardsearch_verify";

	/**
	 * Column order for the TableValueSetter in addToEntry. The values built there must be appended
	 * in exactly this order, with quantity before unit, or they land in the wrong columns.
	 */
	private static String[] fieldArray = { "querymaterial", "querybomversion", "queryconfigurecode", "querybomwbs", "queryreplaceentity", "queryreplacenonum",
			"queryreplacenoname", "queryreplacenoid", "queryqty", "queryunit"};

	/**
	 * Returns the columns that head filters may use, and verifyQuery rejects any filter outside
	 * this set. Show type "A" (level-by-level) also allows level, bomlevel and number; every other
	 * show type gets the shorter set.
	 */
	@Override
	public Set<String> sortAndFilterFieldSet() {
		IFormView view = getView();
		IDataModel model = view.getModel();
		String showType = (String) model.getValue("showtype");
		if ("A".equals(showType)) {
			return new TreeSet<>(
					java.util.Arrays.asList("level", "bomlevel", "entrymaterialattr", "rootmaterialid", "rootconfigcode",
							"materialid", "entrymaterialid", "entryconfigcode", "entryqtytype", "featuretype", "featuretypename",
							"rootwbs", "wbs", "copentrytype", "outputpercent", "headoutputpercent", "varmaterialid", "entryvarmaterialid", "number"));
		}
		return new TreeSet<>(
				java.util.Arrays.asList("entrymaterialattr", "rootmaterialid", "rootconfigcode", "materialid", "entrymaterialid", "entryconfigcode",
						"entryqtytype", "featuretype", "featuretypename", "rootwbs", "wbs", "copentrytype", "outputpercent", "headoutputpercent", "varmaterialid",
						"entryvarmaterialid"));
	}

	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		// The base class sets up its defaults first, and then the BOM expand definition is preset
		// to a fixed record id so the field starts out filled.
		super.initDefaultQueryParam(queryParam);
		// 默认BOM展开定义
		getModel().setValue("bomexpandconfig", 1637711947497568256L);
	}

	// 是否默认配置代码
	private boolean isDefaultConfigcode() {
		// Read from the model on every call rather than cached, so turning the checkbox on or off
		// affects the next material change.
		return (Boolean) getModel().getValue("defaultconfigcode");
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// When another step has set the page-cache flag "isIgnoreChangeListener" to "true", every
		// change reaction below is skipped.
		if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
			return;
		}
		String propertyName = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first entry of the change set is used, so its row index decides which grid row
		// is updated.
		Object newValue = changeData[0].getNewValue();
		int rowIndex = changeData[0].getRowIndex();
		IFormView view = getView();
		IDataModel model = view.getModel();

		if ("querymaterial".equals(propertyName)) {
			// The BOM version, configuration code, substitute number, unit and WBS belong to the
			// old material, so they are cleared before anything new is filled in.
			model.setValue("querybomversion", null, rowIndex);
			model.setValue("queryconfigurecode", null, rowIndex);
			clearReplaceNoInfo(rowIndex);
			model.setValue("queryunit", null, rowIndex);
			model.setValue("querybomwbs", null, rowIndex);

			// When the material is cleared, the row keeps its cleared fields and nothing more is
			// filled.
			if (newValue == null) {// 物料被清空
				return;
			}
			DynamicObject materialObj = (DynamicObject) newValue;
			DynamicObject baseUnit = (DynamicObject) materialObj.get("baseunit");
			// A material without a base unit gets a tip and leaves the unit empty, and no default
			// configuration code is filled in either.
			if (baseUnit == null) {
				getView().showTipNotification(ResManager.loadKDString("物料对应的基本单位为空。", "BomBatchForwardSearchFormPlugin_0", "mmc-pdm-formplugin", new Object[0]));
				return;
			}		// 单位赋初值 用基本单位
			model.setValue("queryunit", baseUnit, rowIndex);
			// 默认配置代码
			if (isDefaultConfigcode()) {
				DynamicObject configCode = getDefaultConfigCode(materialObj);
				model.setValue("queryconfigurecode", configCode, rowIndex);
			}
			// Each changed cell of the row is refreshed one by one, so the cleared and new values
			// both show up.
			view.updateView("querybomversion", rowIndex);
			view.updateView("queryconfigurecode", rowIndex);
			view.updateView("queryunit", rowIndex);
			view.updateView("querybomwbs", rowIndex);
		} else if ("showtype".equals(propertyName)) {
			String showType = (String) model.getValue("showtype");
			// The "isshowlast" option is hidden for show type "A" and shown for every other type.
			if ("A".equals(showType)) {
				view.setVisible(Boolean.FALSE, new String[]{"isshowlast"});
				view.updateView();
			} else {
				view.setVisible(Boolean.TRUE, new String[]{"isshowlast"});
				view.updateView();
			}
		} else if ("defaultconfigcode".equals(propertyName)) {
			// Only turning the option on back-fills every row that has a material. Turning it off
			// leaves the codes that were already filled.
			if ((Boolean) newValue) {
				DynamicObjectCollection entryEntity = getModel().getEntryEntity("queryentry");
				if (entryEntity != null && !entryEntity.isEmpty()) {
					for (int i = 0; i < entryEntity.size(); i++) {
						DynamicObject entry = entryEntity.get(i);
						DynamicObject material = entry.getDynamicObject("querymaterial");
						if (material != null) {
							DynamicObject configCode = getDefaultConfigCode(material);
							model.setValue("queryconfigurecode", configCode, i);
							view.updateView("queryconfigurecode", i);
						}
					}
				}
			}
		} else if ("queryreplacenonum".equals(propertyName)) {
			// A blank substitute number clears the rest of that row's substitute information
			// through clearReplaceNoInfo.
			if (StringUtils.isBlank(newValue)) {
				clearReplaceNoInfo(rowIndex);
			}
		}
	}

	// 基础资料-配置代码中该物料的默认配置代码
	private DynamicObject getDefaultConfigCode(DynamicObject material) {
		if (material == null) {
			return null;
		}
		// Looks up the configured-code record whose material equals this material id and whose
		// isdefault is "1". The result is null when no such record is found.
		long matId = material.getLong("id");
		QFilter matfilter = new QFilter("material", "=", matId);
		QFilter isDefault = new QFilter("isdefault", "=", "1");
		return BusinessDataServiceHelper.loadSingleFromCache("bd_configuredcode", new QFilter[] { matfilter,
				isDefault });
	}
	@Override
	public void setExcelName(List<String> list) {
		// 报表标题
		String name = ResManager.loadKDString("BOM批量正查_", "BomBatchForwardSearchFormPlugin_1", "mmc-pdm-formplugin", new Object[0]);
		// The file name is the localized prefix followed by getExcelName(searchDate, org). It is
		// added to the list before the base class adds its own entries.
		Date searchDate = (Date) getModel().getValue("searchdate");
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		name += getExcelName(searchDate, org);
		list.add(name);
		super.setExcelName(list);
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		// The metrics record stores the start time and the number of grid rows, which is 0 when
		// there is no grid, and is reported before the query itself runs.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("queryentry");
		IntellExceBizMetricsRecord record = new IntellExceBizMetricsRecord();
		// 实体标识
		record.setEntity(METRICS_ENTITY_NAME);
		// 操作编码
		record.setNumber(METRICS_OP_NUMBER);
		// 记录开始时间
		record.recordStartTime();
		// 查询行数
		int idCount = entryEntity != null ? entryEntity.size() : 0;
		record.setIdcount(String.valueOf(idCount));
		// 上报智能检测平台
		IntellExceBizMetricsHelper.bizMetrics(record.getStartTime(), METRICS_ENTITY_NAME, record.getLabels());
		// The grid rows and the form id go into the custom parameters before super.beforeQuery, so
		// the base class already sees them.
		this.addCustomParam(queryParam);
		queryParam.getCustomParam().put("reportentity", getView().getFormShowParameter().getFormId());
		super.beforeQuery(queryParam);
		// Once a query starts, the filter panel collapses and the toolbar and report list are
		// shown.
		ReportFilter reportfilterap = this.getControl("reportfilterap");
		reportfilterap.setCollapse(Boolean.valueOf(true));
		this.getView().setVisible(Boolean.valueOf(true), new String[] { "toolbarap", "reportlistap" });
	}

	/**
	 * Creates the custom parameter map if the query has none. It then stores the grid's row
	 * collection under "queryentry" and sets the map back on the query.
	 */
	public void addCustomParam(ReportQueryParam queryParam) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("queryentry");
		Map<String, Object> customParamMap = queryParam.getCustomParam();
		if (customParamMap == null) {
			customParamMap = new HashMap(16);
		}
		customParamMap.put("queryentry", entryEntity);
		queryParam.setCustomParam(customParamMap);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		IDataEntityProperty srcDEP = e.getProperty();
		String srcDEPName = srcDEP == null ? null : srcDEP.getName();
		IFormView view = getView();
		IDataModel model = view.getModel();

		// Only lookups that open a list with a list filter parameter are handled; any other kind
		// of lookup keeps its default behaviour.
		FormShowParameter fsp = e.getFormShowParameter();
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

		int rowIndex = e.getRow();

		// A material lookup is cancelled with a tip while the organization is empty.
		if ("querymaterial".equalsIgnoreCase(srcDEPName)) {
			DynamicObject orgObj = (DynamicObject) model.getValue("org");
			if (orgObj == null) {
				getView().showTipNotification(ResManager.loadKDString("请填写使用组织。", "BomBatchForwardSearchFormPlugin_2", "mmc-pdm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
		}
		List<QFilter> qFilterList = new ArrayList<>();
		// The BOM version list is limited to versions of the row's material. If the row has no
		// material, no filter is added and the list opens unfiltered.
		if ("querybomversion".equalsIgnoreCase(srcDEPName)) {
			// 物料
			DynamicObject materialInfoObj = (DynamicObject) model.getValue("querymaterial", rowIndex);
			if (materialInfoObj != null)
				qFilterList.add(new QFilter("material", "=", materialInfoObj.getPkValue()));
		}
		// The lookup parameter is only changed when a filter was built, which happens only for the
		// BOM version field.
		if (!MMCUtils.isEmptyList(qFilterList)) {
			lfp.setQFilters(qFilterList);
			lsp.setListFilterParameter(lfp);
			e.setFormShowParameter(lsp);
		}
	}

	/**
	 * The checks run in a fixed order: show type, head filters, search date, BOM expand
	 * definition, organization, each row, and then the row limit. The first failure shows a tip
	 * and returns false, so the query does not run.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		Date searchDate = filterInfo.getDate("searchdate");
		DynamicObject org = filterInfo.getDynamicObject("org");
		DynamicObject bomexpandconfig = filterInfo.getDynamicObject("bomexpandconfig");
		// 展开方式
		String showtype = filterInfo.getString("showtype");
		if (showtype == null || "".equals(showtype)) {
			// 请选择展开方式
			getView().showTipNotification(ResManager.loadKDString("请选择展开方式。", "BomBatchForwardSearchFormPlugin_3", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}
		List<QFilter> headFilters = filterInfo.getHeadFilters();
		if (headFilters != null && !headFilters.isEmpty()) {
			Set<String> fields = sortAndFilterFieldSet();
			for (QFilter headFilter : headFilters) {
				String fieldNumber = headFilter.getProperty();
				// For example, with show type "B", a filter on "level" fails here because "level"
				// is only in the set for "A", and the tip names the comprehensive show type and
				// the field.
				if (!fields.contains(fieldNumber)) {
					String expandTypeName = "A".equalsIgnoreCase(showtype) ?
							ResManager.loadKDString("逐级展开", "BomBatchForwardSearchFormPlugin_4", "mmc-pdm-formplugin", new Object[0]) :
							ResManager.loadKDString("综合展开", "BomBatchForwardSearchFormPlugin_5", "mmc-pdm-formplugin", new Object[0]);
					getView().showTipNotification(String.format(
							ResManager.loadKDString("当前展开方式“%1$s”不支持字段“%2$s”的过滤，请清除该过滤条件后再重试。", "BomBatchForwardSearchFormPlugin_6",
									"mmc-pdm-formplugin", new Object[0]), expandTypeName, getFieldName(fieldNumber)));
					return false;
				}
			}
		}
		// 查询日期
		if (searchDate == null) {
			// 请填写查询时间
			getView().showTipNotification(ResManager.loadKDString("请填写查询时间。", "BomBatchForwardSearchFormPlugin_7", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}
		if (bomexpandconfig == null) {
			// 请填写BOM展开定义
			getView().showTipNotification(ResManager.loadKDString("请填写“BOM展开定义”。", "BomBatchForwardSearchFormPlugin_8", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}
		// 使用组织
		if (org == null) {
			// 请填写使用组织
			getView().showTipNotification(ResManager.loadKDString("请填写使用组织。", "BomBatchForwardSearchFormPlugin_2", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("queryentry");
        // An empty grid skips the row checks and ends in the "no data" tip in the else branch.
        if (!entryEntity.isEmpty()) {
            for (int i = 0; i < entryEntity.size(); ++i) {
				DynamicObject entry = entryEntity.get(i);
				DynamicObject materialObj = entry.getDynamicObject("querymaterial");
				if (materialObj == null) {
					getView().showTipNotification(String.format(ResManager.loadKDString("请填写第“%1$s”行分录的物料编码。", "BomBatchForwardSearchFormPlugin_9", "mmc-pdm-formplugin", new Object[0]), i + 1));
					return false;
				}
				// 需求数量填写不正确检查
				BigDecimal demandcount = entry.getBigDecimal("queryqty");
				// Row numbers in the tips start at 1. A quantity of 0 gets the "fill in the
				// quantity" tip, while -1 makes ZERO.compareTo return 1 and gets the "must be
				// greater than 0" tip instead.
				if (BigDecimal.ZERO.compareTo(demandcount) == 0) {
					getView().showTipNotification(String.format(ResManager.loadKDString("请填写第“%1$s”行分录的需求数量。", "BomBatchForwardSearchFormPlugin_10", "mmc-pdm-formplugin", new Object[0]), i + 1));
					return false;
				}
				if (BigDecimal.ZERO.compareTo(demandcount) > 0) {
					getView().showTipNotification(String.format(ResManager.loadKDString("第“%1$s”行分录需求数量必须大于0。", "BomBatchForwardSearchFormPlugin_11", "mmc-pdm-formplugin", new Object[0]), i + 1));
					return false;
				}
			}
			// 数据量限制
			int maxSize = this.getMaxQuerySize();
			if (entryEntity.size() > maxSize) {
				getView().showTipNotification(String.format(ResManager.loadKDString("物料数据量“%1$s”超过最大限制数“%2$s”，请重新查询。", "BomBatchForwardSearchFormPlugin_12", "mmc-pdm-formplugin", new Object[0]), entryEntity.size(), maxSize));
				return false;
			}
			return true;
		} else {
			getView().showTipNotification(ResManager.loadKDString("查询数据清单中无数据。", "BomBatchForwardSearchFormPlugin_13", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Registers this form for lookup events on the four basedata columns, for clicks on the
		// substitute number text field and for hyperlink clicks in the report list. The last two
		// are registered only when their controls exist.
		BasedataEdit bomVersionBaseData = this.getControl("querybomversion");
		bomVersionBaseData.addBeforeF7SelectListener(this);
		BasedataEdit materialBaseData = this.getControl("querymaterial");
		materialBaseData.addBeforeF7SelectListener(this);
		BasedataEdit configureCodeBaseData = this.getControl("queryconfigurecode");
		configureCodeBaseData.addBeforeF7SelectListener(this);
		BasedataEdit insteadNumBaseData = this.getControl("queryinsteadnum");
		insteadNumBaseData.addBeforeF7SelectListener(this);
		TextEdit replaceNoNum = getView().getControl("queryreplacenonum");
		if (replaceNoNum != null) {
			replaceNoNum.addClickListener(this);
		}
		ReportList reportList = this.getControl("reportlistap");
		if (reportList != null) {
			reportList.addHyperClickListener(this);
		}
	}

	@Override
	public void addToEntry(String excelData) {
		// The base class handles the Excel data first, and then the same JSON is parsed again to
		// build the grid rows here.
		super.addToEntry(excelData);
		JSONArray excelDataArray = JSON.parseArray(excelData);
		if (excelDataArray == null || excelDataArray.isEmpty()) {
			return;
		}
		TableValueSetter vs = new TableValueSetter(fieldArray);
		IFormView view = getView();
		AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
		// All imported rows are added to the value setter and created in one batch between
		// beginInit and endInit, and the grid is refreshed once at the end.
		model.beginInit();
		for (int i = 0; i < excelDataArray.size(); ++i) {
			JSONObject jsonData = (JSONObject) excelDataArray.get(i);
			List<Object[]> listValues = new ArrayList(16);
			List<Object> listValue = new ArrayList(16);

			// 物料
			Long materialId = jsonData.getLong("querymaterial");
			// 单位
			Long unitId = jsonData.getLong("queryunit");
			// BOM版本
			Long bomVersionId = jsonData.getLong("querybomversion");
			// 配置代码
			Long configureCodeId = jsonData.getLong("queryconfigurecode");
			// WBS
			Long wbsId = jsonData.getLong("querybomwbs");
			// 替代实体
			String insteadEntityPk = jsonData.getString("queryreplaceentity");
			// 替代编号
			String insteadNumber = jsonData.getString("queryreplacenonum");
			// 替代名称
			String insteadName = jsonData.getString("queryreplacenoname");
			// 替代ID
			Long insteadId = jsonData.getLong("queryreplacenoid");
			// 需求数量
			BigDecimal qty = jsonData.getBigDecimal("queryqty");

			listValue.add(materialId);
			listValue.add(bomVersionId);
			listValue.add(configureCodeId);
			listValue.add(wbsId);
			listValue.add(insteadEntityPk);
			listValue.add(insteadNumber);
			listValue.add(insteadName);
			listValue.add(insteadId);
			listValue.add(qty);
            // 单位
            listValue.add(unitId);
			listValues.add(listValue.toArray());
			if (!listValues.isEmpty()) {
				for (Object[] value : listValues)
					vs.addRow(value);
			}
		}
		model.batchCreateNewEntryRow("queryentry", vs);
		model.endInit();
		view.updateView("queryentry");
		// After an import, the grid's editable state is reset through setEntryNotEnable.
		setEntryNotEnable();
	}

	// 物料数据最大限制数
	private int getMaxQuerySize() {
		// The maximum number of grid rows comes from the PDM parameter
		// "BomBatchForwardSearch_MaxSize".
		return PdmParamSetHelper.getIntParamValue("BomBatchForwardSearch_MaxSize");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		// Before an import, the organization and the BOM expand definition must both be filled.
		// Both checks always run, so both tips can appear when both fields are empty.
		if ("importexcelentry".equals(key)) {
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			if (org == null) {
				getView().showTipNotification(ResManager.loadKDString("请填写使用组织。", "BomBatchForwardSearchFormPlugin_2", "mmc-pdm-formplugin", new Object[0]));
				e.setCancel(true);
			}
			DynamicObject expandConfig = (DynamicObject) getModel().getValue("bomexpandconfig");
			if (expandConfig == null) {
				getView().showTipNotification(ResManager.loadKDString("请填写“BOM展开定义”。", "BomBatchForwardSearchFormPlugin_8", "mmc-pdm-formplugin", new Object[0]));
				e.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// After a successful import operation, a modal import form opens with the substitute
		// entities from the expand definitions, the query organization and a marker for forward
		// search. The close callback uses the import form id as its action id.
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		// 如果是"导入物料"
		if ("importexcelentry".equals(key)) {
			// 打开导入界面
			Map<String, Object> para = new HashMap();
			String importEntity = "pdm_bomexcelimport";
			List<String> bomReplaceEntitys = getBomReplaceEntityFromExpands();
			para.put("formId", importEntity);
			para.put("replaceentitys", bomReplaceEntitys);
			para.put("orgid", getQueryOrgId());
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			showParameter.setCustomParam("bombatchquerytype", "bombatchforwardsearch");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this, importEntity));
			showParameter.setCaption(ResManager.loadKDString("批量正查数据导入", "BomBatchForwardSearchFormPlugin_14", "mmc-pdm-formplugin", new Object[0]));
			getView().showForm(showParameter);
		} else if ("newentry".equals(key)) {
			setEntryNotEnable();
		}
	}

}

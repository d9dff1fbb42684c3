/*
 * Runs the batch reverse BOM search report: users list materials or feature types with quantities
 * in the queryentry grid, by hand or through an Excel import dialog, and the report looks up where
 * they are used. Grid edits go through propertyChanged, which keeps material and feature type
 * mutually exclusive per row and fills the unit from the chosen item. F7 lookups get organisation
 * checks and BOM version filters. Before a query, verifyQuery checks the filter and every row.
 * beforeQuery then records a metrics entry and passes the grid rows and form id to the report as
 * custom parameters. Import runs in two steps: beforeDoOperation checks the organisation and
 * expansion definition, then afterDoOperation opens the modal import form, whose rows come back
 * through addToEntry.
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
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * @Description 批量展开-批量反查
 */
public class BomBatchBackSearchFormPlugin extends BomBatchSearchFormPlugin {

	private static Log log = LogFactory.getLog(BomBatchBackSearchFormPlugin.class);

	//计量相关
	private static final String METRICS_ENTITY_NAME = "pdm_batchbombacksearch";
	//智能制造计量操作标识
	private static final String METRICS_OP_NUMBER = "pdm_batchbombacksearch_verify";

	/**
	 * Column keys for rows built in addToEntry; the value arrays there are filled in exactly this
	 * order, so reordering, adding or removing a key here must be matched there or values land in
	 * the wrong columns.
	 */
	private static String[] fieldArray = {
			"querymaterial", "queryfeaturetype", "querybomversion",
			"querybomwbs","queryreplaceentity", "queryreplacenonum",
			"queryreplacenoname", "queryreplacenoid",
			"queryqty", "queryunit"};

	/**
	 * 结构树列表用于动态映射的字段，按升序排序
	 */
	@Override
	public Set<String> sortAndFilterFieldSet() {
		// A TreeSet keeps the keys in ascending string order whatever order they are listed in, so
		// adding a key here only needs it to be a valid tree-list field.
		return new TreeSet<>(Arrays.asList("level", "materialattr", "rootmaterialid", "rootfeaturetype", "materialid",
				"entrymaterialid", "pconfigcode", "entryqtytype", "featuretype", "featuretypename", "rootwbs", "wbs",
				"outputratio", "number"));
	}

	/**
	 * 初始化默认的执行参数
	 */
	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		// The base defaults are applied first, then the BOM expansion definition is given a fixed
		// default id.
		super.initDefaultQueryParam(queryParam);
		this.getModel().setValue("bomexpandconfig", Long.valueOf(1637711947497568256L));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The flag is set to "true" only while this handler reverts a rejected value itself; the
		// nested change event that revert fires returns here instead of re-running the checks.
		if ("true".equals(this.getPageCache().get("isIgnoreChangeListener")))
			return;

		String propertyName = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change entry is read, so the logic assumes one cell changes per event.
		Object oldValue = changeData[0].getOldValue();
		Object newValue = changeData[0].getNewValue();
		int rowIndex = changeData[0].getRowIndex();
		IFormView view = this.getView();
		IDataModel model = view.getModel();

		if ("querymaterial".equals(propertyName)) {
			// Changing the material invalidates the row's BOM version, substitute number and WBS,
			// so they are cleared before the new value is checked, even when the new value is
			// empty.
			model.setValue("querybomversion", null, rowIndex);
			clearReplaceNoInfo(rowIndex);
			model.setValue("querybomwbs", null, rowIndex);
			Object queryFeatureType =  model.getValue("queryfeaturetype", rowIndex);
			// The unit is cleared only when no feature type owns it; if a feature type is set, its
			// unit stays.
			if (queryFeatureType == null){
				model.setValue("queryunit", null, rowIndex);
			}
			if (newValue == null)
				return;
			if (queryFeatureType != null){
				// Row numbers in messages are 1-based, so rowIndex 0 shows as row 1.
				getView().showTipNotification(String.format(ResManager.loadKDString("当前第“%1$s”行数据已存在特征类，不允许同时输入物料编码数据。", "BomBatchBackSearchFormPlugin_0",
						"mmc-pdm-formplugin", new Object[0]), rowIndex + 1));

				// Rolls the cell back to its old value with the guard flag raised, then lowers it.
				// Setting it to "false" rather than removing it is enough, since the guard only
				// tests for "true".
				getPageCache().put("isIgnoreChangeListener", "true");
				model.setValue("querymaterial", oldValue, rowIndex);
				getPageCache().put("isIgnoreChangeListener", "false");
				return;
			}
			DynamicObject materialObj = (DynamicObject) newValue;
			// A material's unit comes from its baseunit; when that is empty the row keeps no unit
			// and the other fields are not refreshed.
			DynamicObject baseUnit = (DynamicObject) materialObj.get("baseunit");
			if (baseUnit == null) {
				getView().showTipNotification(ResManager.loadKDString("物料对应的基本单位为空。", "BomBatchBackSearchFormPlugin_1",
						"mmc-pdm-formplugin", new Object[0]));
				return;
			}
			model.setValue("queryunit", baseUnit, rowIndex);
			view.updateView("querybomversion", rowIndex);
			view.updateView("queryunit", rowIndex);
			view.updateView("querybomwbs", rowIndex);
		} else if ("queryfeaturetype".equals(propertyName)) {
			Object queryMaterial =  model.getValue("querymaterial", rowIndex);
			if (queryMaterial == null){
				model.setValue("queryunit", null, rowIndex);
			}
			if (newValue == null)
				return;

			// Mirror of the material branch: a row that already has a material rejects a feature
			// type and reverts it under the same guard flag.
			if (queryMaterial != null){
				getView().showTipNotification(String.format(ResManager.loadKDString("当前第“%1$s”行数据已存在物料编码类，不允许同时输入特征类数据。", "BomBatchBackSearchFormPlugin_2",
						"mmc-pdm-formplugin", new Object[0]), rowIndex + 1));

				getPageCache().put("isIgnoreChangeListener", "true");
				model.setValue("queryfeaturetype", oldValue, rowIndex);
				getPageCache().put("isIgnoreChangeListener", "false");
				return;
			}

			DynamicObject featureType = (DynamicObject)newValue;
			// Feature types carry their unit in basicunit, not baseunit as materials do.
			DynamicObject baseUnit = (DynamicObject)featureType.get("basicunit");
			if (baseUnit == null){
				getView().showTipNotification(ResManager.loadKDString("特征类对应的基本单位为空。", "BomBatchBackSearchFormPlugin_3",
						"mmc-pdm-formplugin", new Object[0]));
				return;
			}
			model.setValue("queryunit", baseUnit, rowIndex);
			view.updateView("queryunit", rowIndex);
		} else if ("queryreplacenonum".equals(propertyName)) {
			// Blanking the substitute number hands the row to clearReplaceNoInfo, so the other
			// substitute fields are not left behind with no number.
			if (StringUtils.isBlank(newValue))
				clearReplaceNoInfo(rowIndex);
		}
	}

	@Override
	public void setExcelName(List<String> list) {
		// The file name is the localized prefix followed by whatever getExcelName derives from the
		// search date and organisation; it is added before the base class handles the list.
		String name = ResManager.loadKDString("BOM批量反查_", "BomBatchBackSearchFormPlugin_4", "mmc-pdm-formplugin",
				new Object[0]);
		Date searchDate = (Date) this.getModel().getValue("searchdate");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		name = name + getExcelName(searchDate, org);
		list.add(name);
		super.setExcelName(list);
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		// The metrics record counts grid rows at query time; a null collection counts as 0.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("queryentry");
		//记录计量项数据
		IntellExceBizMetricsRecord pdmRecord = new IntellExceBizMetricsRecord();
		//记录实体标识
		pdmRecord.setEntity(METRICS_ENTITY_NAME);
		//记录操作标识
		pdmRecord.setNumber(METRICS_OP_NUMBER);
		//记录开始查询时间
		pdmRecord.recordStartTime();
		//记录查询分录数量
		int idCount = entryEntity != null ? entryEntity.size() : 0;
		pdmRecord.setIdcount(String.valueOf(idCount));
		//提交计量项数据
		IntellExceBizMetricsHelper.bizMetrics(pdmRecord.getStartTime(), METRICS_ENTITY_NAME, pdmRecord.getLabels());
		// addCustomParam runs before the reportentity put because it creates the custom parameter
		// map when the query param has none; reversing the order could write into a null map.
		addCustomParam(queryParam);
		//记录当前报表的FormId
		queryParam.getCustomParam().put("reportentity", this.getView().getFormShowParameter().getFormId());
		// After the base query setup, the filter panel is collapsed and the toolbar and report
		// list are shown so the results take the view.
		super.beforeQuery(queryParam);
		ReportFilter reportfilterap = this.getControl("reportfilterap");
		reportfilterap.setCollapse(true);
		this.getView().setVisible(true, new String[]{"toolbarap", "reportlistap"});
	}



	/**
	 * Hands the live queryentry collection to the report query under the key "queryentry"; a new
	 * map with capacity 16 is used only when the param has no custom map yet.
	 */
	public void addCustomParam(ReportQueryParam queryParam) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("queryentry");
		Map<String, Object> customParamMap = queryParam.getCustomParam();
		if (customParamMap == null)
			customParamMap = new HashMap(16);
		customParamMap.put("queryentry", entryEntity);
		queryParam.setCustomParam(customParamMap);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		IDataEntityProperty srcDEP = e.getProperty();
		String srcDEPName = srcDEP == null ? null : srcDEP.getName();

		IFormView view = this.getView();
		IDataModel model = view.getModel();
		// Without a form show parameter, or when it is not a list parameter with a filter
		// parameter, nothing can be filtered, so the lookup opens unchanged.
		FormShowParameter fsp = e.getFormShowParameter();
		if (fsp == null)
			return;

		ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;

		ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();

		if (lsp == null)
			return;
		if (lfp == null)
			return;
		int rowIndex = e.getRow();

		// Material and feature type lookups need the organisation first; with none, the lookup is
		// cancelled and a tip is shown.
		if ("querymaterial".equalsIgnoreCase(srcDEPName) || "queryfeaturetype".equalsIgnoreCase(srcDEPName)) {
			DynamicObject orgObj = (DynamicObject) model.getValue("org");
			if (orgObj == null) {
				getView().showTipNotification(ResManager.loadKDString("请填写使用组织。", "BomBatchBackSearchFormPlugin_5",
						"mmc-pdm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
		}
		List<QFilter> qFilterList = new ArrayList<>();

		// BOM version lookups list only versions whose material equals the material on the same
		// row. If the row has no material, no filter is added and the list opens unfiltered.
		if ("querybomversion".equalsIgnoreCase(srcDEPName)) {
			DynamicObject materialInfoObj = (DynamicObject) model.getValue("querymaterial", rowIndex);
			if (materialInfoObj != null) {
				qFilterList.add(new QFilter("material", "=", materialInfoObj.getPkValue()));
			}
		}

		// Filters are written back only when at least one was built, so other lookups keep their
		// own filter parameter untouched.
		if (!MMCUtils.isEmptyList(qFilterList)) {
			lfp.setQFilters(qFilterList);
			lsp.setListFilterParameter(lfp);
			e.setFormShowParameter(lsp);
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();

		Date searchDate = filterInfo.getDate("searchdate");

		DynamicObject org = filterInfo.getDynamicObject("org");

		String showtype = filterInfo.getString("showtype");

		DynamicObject bomexpandconfig = filterInfo.getDynamicObject("bomexpandconfig");
		// Checks run in a fixed order (display type, date, organisation, expansion definition,
		// grid not empty, per-row rules, row count) and stop at the first failure, so the user
		// sees one tip at a time.
		if ((showtype == null) || ("".equals(showtype))) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择展开方式。", "BomBatchBackSearchFormPlugin_6", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}

		if (searchDate == null) {
			getView().showTipNotification(
					ResManager.loadKDString("请填写查询时间。", "BomBatchBackSearchFormPlugin_7", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}
		if (org == null) {
			getView().showTipNotification(
					ResManager.loadKDString("请填写使用组织。", "BomBatchBackSearchFormPlugin_5", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}

		if (bomexpandconfig == null) {
			getView().showTipNotification(
					ResManager.loadKDString("请填写BOM展开定义。", "BomBatchBackSearchFormPlugin_15", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("queryentry");
		if (entryEntity.isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("查询数据清单中无数据。", "BomBatchBackSearchFormPlugin_13", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}

		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			DynamicObject materialObj = entry.getDynamicObject("querymaterial");
			DynamicObject featureTypeObj = entry.getDynamicObject("queryfeaturetype");

			// Each row needs exactly one of material or feature type; both missing and both set
			// are rejected with the 1-based row number.
			if ((materialObj == null) && (featureTypeObj == null)) {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("请注意：第“%1$s”行必须填写“物料编码”与“特征类查询”其中一项。", "BomBatchBackSearchFormPlugin_8",
								"mmc-pdm-formplugin", new Object[0]),
						Integer.valueOf(i + 1)));
				return false;
			}

			if ((materialObj != null) && (featureTypeObj != null)) {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("第“%1$s”行数据特征类与物料编码不允许在一行中同时填写。", "BomBatchBackSearchFormPlugin_9",
								"mmc-pdm-formplugin", new Object[0]),
						Integer.valueOf(i + 1)));
				return false;
			}

			BigDecimal demandcount = entry.getBigDecimal("queryqty");

			// Zero and negative quantities get different messages: for qty -2, ZERO.compareTo(-2)
			// is 1, which fails the second test, while qty 0 fails the first.
			if (BigDecimal.ZERO.compareTo(demandcount) == 0) {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("请填写第“%1$s”行分录的需求数量。", "BomBatchBackSearchFormPlugin_10",
								"mmc-pdm-formplugin", new Object[0]),
						Integer.valueOf(i + 1)));
				return false;
			}
			if (BigDecimal.ZERO.compareTo(demandcount) > 0) {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("第“%1$s”行分录需求数量必须大于0。", "BomBatchBackSearchFormPlugin_11",
								"mmc-pdm-formplugin", new Object[0]),
						Integer.valueOf(i + 1)));
				return false;
			}
		}

		// The row limit is read from a parameter and checked only after every row passed; for
		// example, with a limit of 500, 501 valid rows are rejected and both counts are shown.
		int maxSize = getMaxQuerySize();

		if (entryEntity.size() > maxSize) {
			getView().showTipNotification(
					String.format(ResManager.loadKDString("物料数据量“%1$s”超过最大限制数“%2$s”，请重新查询。",
							"BomBatchBackSearchFormPlugin_12", "mmc-pdm-formplugin", new Object[0]),
							entryEntity.size(), maxSize));
			return false;
		}
		return true;
	}

	@Override
	public void registerListener(EventObject e) {
		// All four base data fields send their F7 events to beforeF7Select; the substitute number
		// text field and the report list are hooked only if those controls exist.
		BasedataEdit bomVersionBaseData = this.getControl("querybomversion");
		bomVersionBaseData.addBeforeF7SelectListener(this);
		BasedataEdit materialBaseData = this.getControl("querymaterial");
		materialBaseData.addBeforeF7SelectListener(this);
		BasedataEdit featureTypeBaseData = this.getControl("queryfeaturetype");
		featureTypeBaseData.addBeforeF7SelectListener(this);
		BasedataEdit insteadNumBaseData = this.getControl("queryinsteadnum");
		insteadNumBaseData.addBeforeF7SelectListener(this);
		TextEdit replaceNoNum = this.getView().getControl("queryreplacenonum");
		if (replaceNoNum != null)
			replaceNoNum.addClickListener(this);
		ReportList reportList = this.getControl("reportlistap");
		if (reportList != null) {
			reportList.addHyperClickListener(this);
		}
	}

	@Override
	public void addToEntry(String excelData) {
		// The base class handles the import data first; this override then parses the same JSON
		// text again to build this form's own columns.
		super.addToEntry(excelData);
		JSONArray excelDataArray = JSON.parseArray(excelData);
		if ((excelDataArray == null) || (excelDataArray.isEmpty())) {
			return;
		}

		TableValueSetter vs = new TableValueSetter(fieldArray);

		IFormView view = this.getView();
		AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
		// Rows are created in one batch between beginInit and endInit rather than by setting cells
		// one by one, then the grid is refreshed and setEntryNotEnable is applied to the new rows.
		model.beginInit();
		Long materialId;
		Long unitId;
		Long bomVersionId;
		Long wbsId;
		Long featureTypeId;
		String insteadEntityPk;
		String insteadNumber;
		String insteadName;
		Long insteadId;
		BigDecimal qty;
		for (int i = 0; i < excelDataArray.size(); i++) {
			JSONObject jsonData = (JSONObject) excelDataArray.get(i);
			// Each JSON object becomes one row: keys match the column keys, and a missing key
			// gives null for that cell.
			List<Object[]> listValues = new ArrayList(16);
			List<Object> listValue = new ArrayList(16);

			materialId = jsonData.getLong("querymaterial");
			unitId = jsonData.getLong("queryunit");
			bomVersionId = jsonData.getLong("querybomversion");
			wbsId = jsonData.getLong("querybomwbs");
			featureTypeId = jsonData.getLong("queryfeaturetype");
			insteadEntityPk = jsonData.getString("queryreplaceentity");
			insteadNumber = jsonData.getString("queryreplacenonum");
			insteadName = jsonData.getString("queryreplacenoname");
			insteadId = jsonData.getLong("queryreplacenoid");
			qty = jsonData.getBigDecimal("queryqty");

			listValue.add(materialId);
			listValue.add(featureTypeId);
			listValue.add(bomVersionId);
			listValue.add(wbsId);
			listValue.add(insteadEntityPk);
			listValue.add(insteadNumber);
			listValue.add(insteadName);
			listValue.add(insteadId);
			listValue.add(qty);
			listValue.add(unitId);
			listValues.add(listValue.toArray());

			if (!listValues.isEmpty())
				for (Object[] value : listValues)
					vs.addRow(value);
		}

		model.batchCreateNewEntryRow("queryentry", vs);
		model.endInit();
		getView().updateView("queryentry");
		setEntryNotEnable();
	}

	private int getMaxQuerySize() {
		// Maximum row count for a batch reverse search, read from the parameter
		// BomBatchBackSearch_MaxSize.
		return PdmParamSetHelper.getIntParamValue("BomBatchBackSearch_MaxSize");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();

		// Both checks run even if the first fails, so two tips can appear; either one cancels the
		// import.
		if ("importexcelentry".equals(key)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org == null) {
				getView().showTipNotification(ResManager.loadKDString("请填写使用组织。", "BomBatchBackSearchFormPlugin_5", "mmc-pdm-formplugin",
						new Object[0]));
				e.setCancel(true);
			}
			DynamicObject expandConfig = (DynamicObject) this.getModel().getValue("bomexpandconfig");
			if (expandConfig == null) {
				getView().showTipNotification(ResManager.loadKDString("请填写BOM展开定义。", "BomBatchBackSearchFormPlugin_15",
						"mmc-pdm-formplugin", new Object[0]));
				e.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if ("importexcelentry".equals(key)) {
			Map<String, Object> para = new HashMap();
			String importEntity = "pdm_bomexcelimport";
			// The import form receives the substitute entities taken from the expansion settings
			// and the query organisation id, and is told through bombatchquerytype that it serves
			// the reverse search.
			List<String> bomReplaceEntitys = getBomReplaceEntityFromExpands();
			para.put("formId", importEntity);
			para.put("replaceentitys", bomReplaceEntitys);
			para.put("orgid", getQueryOrgId());
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			showParameter.setCustomParam("bombatchquerytype", "bombatchbacksearch");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The close callback is keyed by the import form id so the returned data can be told
			// apart when the dialog closes.
			showParameter.setCloseCallBack(new CloseCallBack(this, importEntity));
			showParameter.setCaption(
					ResManager.loadKDString("批量反查数据导入", "BomBatchBackSearchFormPlugin_14", "mmc-pdm-formplugin", new Object[0]));
			getView().showForm(showParameter);
		} else if ("newentry".equals(key)) {
			// Rows added by the newentry operation get the same field locking that addToEntry
			// applies to imported rows.
			setEntryNotEnable();
		}
	}

}

/*
 * Form plugin for the product configuration list editor. Before the form opens, preOpenForm checks
 * the license, the date, the config code and the material. It also allows only one configurator
 * per parent page, using a flag in the parent's page cache. When new data is created, loadView
 * works out the organization and material from the custom parameters. It picks the top-priority
 * configuration scheme and a super BOM chosen by BOM-type priority, then fills the header and BOM
 * tree. Last, it loads any saved product configuration, first by config code and then, in
 * variant-material mode, by variant material, which overwrites the model's entries and status.
 */
package kd.mmc.pdm.formplugin.productconfig;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MaterielEdit;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.common.util.FormViewUtil;

/**
 * 产品配置清单编辑页面插件
 */
public class ProductConfigsEdit extends ProductConfigsBaseEdit implements RowClickEventListener {

	/**
	 * 常量：前台窗口弹出提示
	 */
	private static final String MESSAGE = getNodeRepeat();
	/**
	 * 锁定行缓存 key
	 */
	private static final String CACHE_LOCKROWS = "cachelockrows";
	/**
	 * 日志记录
	 */
	private static final Log logger = LogFactory.getLog(ProductConfigsEdit.class);

	/**
	 * Reset to zero at the start of every loadView call.
	 */
	private int rowNum = 0;

	/**
	 * Localized value-status texts. As instance fields, they are loaded once per plugin instance.
	 */
	private String CONFIGPROCESS_USER_SETUP = ResManager.loadKDString("值状态：已设置；值来源类型：用户指定；值来源：；",
			"ProductConfigsEdit_0", "mmc-pdm-formplugin", new Object[0]);

	private String CONFIGPROCESS_UNSETUP = ResManager.loadKDString("值状态：未设置；值来源类型：；值来源：；",
			"ProductConfigsEdit_1", "mmc-pdm-formplugin", new Object[0]);

	private String CONFIGPROCESS_FROM_FEATURE_ENTRYRULE = ResManager.loadKDString("值状态：已设置；值来源类型：特征值带出；值来源：；",
			"ProductConfigsEdit_2", "mmc-pdm-formplugin", new Object[0]);

	/**
	 * Static so that the static MESSAGE field can be initialized from it. The %s placeholder takes
	 * the node name.
	 */
	private static String getNodeRepeat() {
		return ResManager.loadKDString("节点“%s”与上级节点出现组件配置重复，请检查超级BOM配置。",
				"ProductConfigsEdit_3", "mmc-pdm-formplugin", new Object[0]);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// A license failure has already cancelled the open with its own message and form
		// parameter, so no further checks run.
		if (validaFeatureLicense(e)) return;
		// 验证自定义参数是否符合加载条件
		String errMsg = validCustParaVal(e);

		// Each check below overwrites errMsg, so when several checks fail only the last failing
		// message is reported.
		FormShowParameter fsp = e.getFormShowParameter();

		IFormView fvParent = null;
		String appId = fsp.getAppId();
		// Only inside the pdm app is the parent view looked up. Errors are then shown on the
		// parent as a tip instead of as a cancel message.
		if ("pdm".equals(appId)) {
			fvParent = FormViewUtil.getView(fsp.getParentPageId());
		}

		// 验证日期是否为空。
		Map<String, Object> customParams = fsp.getCustomParams();

		Object datetimeObj = customParams.get("datetime");
		if (datetimeObj == null) {
			errMsg = ResManager.loadKDString("日期不能为空，请录入日期。", "ProductConfigsEdit_4", "mmc-pdm-formplugin", new Object[0]);
		}

		if (!this.checkConfigCodeType(customParams)) {
			errMsg = ResManager.loadKDString("手工类型的配置号不支持选配。", "ProductConfigsEdit_5", "mmc-pdm-formplugin",
					new Object[0]);
		}

		if (!this.checkMaterialMatchConfigCode(customParams)) {
			errMsg = ResManager.loadKDString("配置号对应的产品配置清单上的物料与选配物料不一致。",
					"ProductConfigsEdit_6", "mmc-pdm-formplugin", new Object[0]);
		}

		// 打开控制：同一父页面只能打开一个选配页面
		if ("pdm".equals(appId) && errMsg.length() <= 0 && fvParent != null) {

			// The single-open check runs only when no earlier error exists. A rejected open
			// therefore never leaves the flag set in the parent cache.
			IPageCache pcPageCache = this.getParentPageCache(fsp.getParentPageId());

			if (pcPageCache != null) {
				// 给子页面添加标志
				String parentPageCacheKey = this.getOnlyPageCacheKey(e.getFormShowParameter());

				// The first open stores "true" under a key built from the show parameter. A later
				// open with the same key finds the value non-blank and is rejected. A "source"
				// parameter marks the variant-material configurator, which gets its own message.
				if (StringUtils.isBlank(pcPageCache.get(parentPageCacheKey))) {
					pcPageCache.put(parentPageCacheKey, "true");
				} else {
					// 变式物料使用单独的提示
					Object source = customParams.get("source");
					if(source != null){
						errMsg = ResManager.loadKDString("变式物料配置器页面已打开。","ProductConfigsEdit_38", "mmc-pdm-formplugin", new Object[0]);
					}else{
						errMsg = ResManager.loadKDString("选配页面已打开。","ProductConfigsEdit_7", "mmc-pdm-formplugin", new Object[0]);
					}
				}
			}
		}

		// When appId is pdm but no parent view was found, neither this branch nor the next cancels
		// the open.
		if (errMsg.length() > 0 && fvParent != null) {
			e.setCancel(true);
			fvParent.showTipNotification(errMsg);
		}

		if (!"pdm".equals(appId) && errMsg.length() > 0) {
			e.setCancel(true);
			e.setCancelMessage(errMsg);
		}
	}

	private boolean validaFeatureLicense(PreOpenFormEventArgs e) {

		// Returns true when the license group is missing, so the caller can stop. The group code
		// inside the license message is replaced by the localized feature name. If the message is
		// empty, the cancel message is an empty string.
		LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_MMC_PC");
		boolean license = !checkResult.getHasLicense();
		if (license) {
			String msg = checkResult.getMsg();
			String resMsg = "";
			if (StringUtils.isNotEmpty(msg)) {
				resMsg = msg.replace("PRO_MMC_PC", ResManager.loadKDString("产品选配", "ProductConfigsEdit_15", "mmc-pdm-formplugin", new Object[0]));
			}
			e.setCancel(license);
			e.setCancelMessage(resMsg);
			e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
		}

		return license;
	}

	/**
	 * 判断 使用的配置号是否合理。
	 *
	 * @param customParams 获取配置号主键
	 * @return true：如果满足条件返回true;否则返回false
	 */
	private boolean checkConfigCodeType(Map<String, Object> customParams) {


		// A missing parameter map counts as valid. The same holds for a missing config code or a
		// config code record that cannot be found.
		if (customParams == null) {
			return true;
		}

		boolean isMatch = true;

		Object configCodeObj = customParams.get("configcode");

		Long configCodeParamPK = 0L;

		if (configCodeObj != null) {
			// Long.parseLong throws NumberFormatException when the parameter is not numeric.
			configCodeParamPK = Long.parseLong(String.valueOf(configCodeObj));

			QFilter configCodeQfilter = new QFilter("id", "=", configCodeParamPK);
			DynamicObject configCodeDO = BusinessDataServiceHelper.loadSingle("bd_configuredcode", "id,createtype", new QFilter[]{configCodeQfilter});

			if (configCodeDO != null) {
				String createType = configCodeDO.getString("createtype");
				//如果是手工类型的配置号时
				if ("1".equals(createType)) {
					isMatch = false;
				}
			}
		}
		return isMatch;
	}

	/**
	 * 判断 选配的物料和配置号是否有相同数据的产品配置器。
	 *
	 * @param customParams 获取物料主键、配置号主键
	 * @return true：有两个条件都满足的数据存在
	 */
	private boolean checkMaterialMatchConfigCode(Map<String, Object> customParams) {
		// Returns true unless both material and config code are positive and the code is already
		// used by some product configuration that lacks this material.
		if (customParams == null) {
			return true;
		}

		boolean isMatch = true;

		Object materialObj = customParams.get("material");
		Object configCodeObj = customParams.get("configcode");

		Long materialPK = 0L;
		Long configCodeParamPK = 0L;

		if (materialObj != null && configCodeObj != null) {
			materialPK = Long.parseLong(String.valueOf(materialObj));
			configCodeParamPK = Long.parseLong(String.valueOf(configCodeObj));

			// Example: code 100 is used by a configuration for material 5, and the form opens with
			// material 7. The first exists() is true and the second is false, so the method
			// returns false. An unused code passes.
			if (materialPK > 0 && configCodeParamPK > 0) {
				QFilter configCodeQfilter = new QFilter("masterconfigcode", "=", configCodeParamPK);
				QFilter materielnoQfilter = new QFilter("materielno", "=", materialPK);

				boolean exists = QueryServiceHelper.exists("pdm_productconfigure",
						new QFilter[]{configCodeQfilter});

				if (exists) {
					isMatch = QueryServiceHelper.exists("pdm_productconfigure",
							new QFilter[]{materielnoQfilter, configCodeQfilter});
				}
			}
		}

		return isMatch;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Passing 0 means no production organization override. The org then comes from the "org"
		// parameter or from the material's creating organization.
		loadView(0L);

		IDataModel model = this.getModel();

		DynamicObjectCollection entryCol = model.getEntryEntity("entryentity");

		// Applies feature hiding to the parameter entries just created, with -1 as the row
		// argument.
		this.hideFeature(entryCol, null, -1);
	}

	private void loadView(long proOrg) {
		rowNum = 0;
		FormShowParameter fsp = this.getView().getFormShowParameter();
		IFormView gv = this.getView();
		IDataModel dm = gv.getModel();

		Map<String, Object> customParams = fsp.getCustomParams();
		Object source = customParams.get("source");
		// In variant-material mode the tab page is hidden and varmaterial becomes mandatory before
		// anything is loaded.
		if(source != null){
			this.getView().setVisible(Boolean.FALSE,"tabpageap");
			MaterielEdit control = getControl("varmaterial");
			control.setMustInput(true);
		}

		if (StringUtils.isNotBlank(fsp) && StringUtils.isNotBlank(gv) && StringUtils.isNotBlank(dm)) {

			Object org = fsp.getCustomParam("org");
			Object deliverOrg = fsp.getCustomParam("deliverorg");
			Object materiel = fsp.getCustomParam("material");
			Object srcId = fsp.getCustomParam("srcid");
			Object srcEntryId = fsp.getCustomParam("srcentryid");
			String srcEntity = (String) fsp.getCustomParam("srcentity");
			String srcEntryEntity = (String) fsp.getCustomParam("srcentryentity");
			Object simulaObj = fsp.getCustomParam("simula");
			Object dateTimeObj = fsp.getCustomParam("datetime");
			Object deliverDataTimeObj = fsp.getCustomParam("deliverdatetime");
			Object configCodeParamObj = fsp.getCustomParam("configcode");

			Long orgL = -1L;
			Long materielL = -1L;

			Long srcIdL = -1L;
			Long srcEntryIdL = -1L;

			boolean simula = true;

			Date dateTime = null;
			Date deliverDataTime = null;
			Long configCodeParamPK = 0L;

			Long deliverOrgL = -1L;

			// Parameters are accepted either as a Long or as any non-blank value whose toString
			// parses as a long.
			if (materiel instanceof Long || StringUtils.isNotBlank(materiel)) {
				materielL = Long.parseLong(materiel.toString());
			}

			// In variant mode the "material" parameter is ignored and the model's materielno is
			// used. If it is empty, the result is 0, so no material record is loaded.
			materielL = getMaterialId(materielL);

			if (proOrg > 0){
				orgL = proOrg;
			}
			//优先取传入的生产组织，再取物料的创建组织
			else if (org instanceof Long || StringUtils.isNotBlank(org)) {
				orgL = Long.parseLong(org.toString());
			}


			DynamicObject materielObj = null;

			//如果物料有效，取出物料
			if (materielL > 0) {

				materielObj = BusinessDataServiceHelper.loadSingle(materielL, "bd_material");

				// The creating organization is used only when neither proOrg nor the "org"
				// parameter gave a positive id.
				if (orgL <= 0 && materielObj != null) {
					DynamicObject createOrg = (DynamicObject) materielObj.getDynamicObject("createorg");
					if (createOrg != null) {
						orgL = createOrg.getLong("id");
					}
				}
			}

			if (deliverOrg instanceof Long || StringUtils.isNotBlank(deliverOrg)) {
				deliverOrgL = Long.parseLong(deliverOrg.toString());
			}

			if (srcId instanceof Long || StringUtils.isNotBlank(srcId)) {
				srcIdL = Long.parseLong(srcId.toString());
			}


			if (srcEntryId instanceof Long || StringUtils.isNotBlank(srcEntryId)) {
				srcEntryIdL = Long.parseLong(srcEntryId.toString());
			}

			// simula defaults to true. A string value goes through Boolean.parseBoolean, which is
			// true only for "true", ignoring case.
			if (simulaObj instanceof Boolean) {
				simula = ((Boolean) simulaObj).booleanValue();
			} else if (StringUtils.isNotBlank(simulaObj)) {
				simula = Boolean.parseBoolean(simulaObj.toString());
			}


			// If parsing fails, the error is only logged, so dateTime stays null and is later
			// written to the model as null.
			SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			if (dateTimeObj != null) {

				try {
					dateTime = simple.parse(String.valueOf(dateTimeObj));
					deliverDataTime = deliverDataTime != null ? (simple.parse(String.valueOf(deliverDataTimeObj))) : null;
				} catch (ParseException parseException) {
					logger.error(parseException.getMessage());
				}
			}

			// 隐藏 已选参数 分页
			this.getView().setVisible(false, new String[]{"tabpageap2"});
			this.getView().setVisible(false, new String[]{"featuretreeentryentity"});
			//如果是配置号传参加载，并且配置号主键有效，那么记录相关的配置号主键
			if (configCodeParamObj instanceof Long || StringUtils.isNotBlank(configCodeParamObj)) {
				configCodeParamPK = Long.parseLong(configCodeParamObj.toString());
			}
			// 物料有效，那么验证 物料的超级BOM是否维护多个。
			if (materielObj != null) {

				String superBomMsg = existSuperBom(orgL, materielL,
						materielObj);

				// A non-empty super BOM message is only shown as a tip, and loading continues.
				if (StringUtils.isNotEmpty(superBomMsg)) {
					this.getView().showTipNotification(superBomMsg);
				}
			}


			// Schemes and super BOMs are restricted to base data visible to the resolved
			// organization. The BOM filter also keeps only rows whose version, newreplaceno and
			// auxproperty are 0.
			QFilter schemeIds = BaseDataServiceHelper.getBaseDataFilter("pdm_proconfigscheme", orgL);
			QFilter superBomIds = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgL);
			QFilter materialnum = new QFilter("materielnum", "=", materielL);
			QFilter material = new QFilter("materialid", "=", materielL);
			QFilter status = new QFilter("status", "=", "C");
			QFilter enable = new QFilter("enable", "=", "1");
			QFilter versionFilter = new QFilter("version", "=", 0L);
			QFilter replaceNoFilter = new QFilter("newreplaceno", "=", 0L);
			QFilter auxPropFilter = new QFilter("auxproperty", "=", 0L);

			//配置器方案过滤，取优先级最高的方案
			QFilter[] schemesFilter = new QFilter[]{materialnum, schemeIds, status, enable};
			DynamicObject scheme = getPriorityMax(schemesFilter);

			DynamicObject bomExpandConfig = scheme == null ? null : scheme.getDynamicObject("bomexpandconfig");
			// Without a scheme or expand configuration, id 0 is passed to getBomExpandConfig.
			long bomExpandConfigId = bomExpandConfig == null ? 0L : bomExpandConfig.getLong("id");
			Map<String, TreeMap<Integer, Object>> bomExpandMap = BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfigId);
			// Only BOM types with purpose "B" in the expand configuration are allowed. The same
			// map then ranks the loaded BOMs by type priority.
			Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, "B");

			QFilter bomTypeFilter = new QFilter("type", "in", bomTypeSet);

			QFilter[] superBomFilter = new QFilter[]{material, superBomIds, status, enable, versionFilter, replaceNoFilter, auxPropFilter, bomTypeFilter};

			DynamicObject[] superBomArray = BusinessDataServiceHelper.load("pdm_mftbom", getSelectItems(), superBomFilter);

			// 按 BOM 类型优先级获取超级物料清单
			DynamicObject superBom = BOMExpandConfigBusiness.bomTypePriorityFilter(superBomArray, bomExpandMap, "B");

			// 如果为null，则终止加载
			if(superBom == null){
				return;
			}


			this.setHeadInfo(orgL, deliverOrgL, materielL, srcEntity, srcIdL, srcEntryEntity, srcEntryIdL, simula,
					superBom, scheme);

			dm.setValue("datetime", dateTime);

			DynamicObjectCollection bomTreeEntrys = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("treeentryentity");

			//过滤参照bom
			superBomIds.and(bomTypeFilter);
			queryTreeentryentity(bomTreeEntrys, superBom, scheme, superBomIds);

			// Runs before the variant load. In variant mode, a configuration found for the variant
			// material then replaces the parameter entries and overwrites status and config code.
			this.loadProductConfigure(configCodeParamPK, dateTime);


			if(source != null){
				this.loadVarmatConfigure(dateTime);
			}


			if (srcIdL == -1L) {
				return;
			}
		}
	}

	private Long getMaterialId(Long materielL) {
		// Returns the model's material id in variant mode, or 0 when it is empty. Otherwise it
		// returns the id passed in unchanged.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object source = customParams.get("source");
		if(source != null){
			DynamicObject materielObj = (DynamicObject) this.getModel().getValue("materielno");
			if(materielObj!=null){
				return materielObj.getLong("id");
			}
			return 0L;
		}
		return materielL;
	}

	/**
	 * 加载变式的选配
	 * @param time 时间
	 */
	@SuppressWarnings("Duplicates")
	private void loadVarmatConfigure(Date time) {
		DynamicObject materielObj = (DynamicObject) this.getModel().getValue("materielno");
		DynamicObject orgObj = (DynamicObject) this.getModel().getValue("prodorgid");
		DynamicObject varMatObj = (DynamicObject) this.getModel().getValue("varmaterial");

		// All three model values must be set. Otherwise nothing is loaded, and the date and
		// enablement are left as they were.
		if(materielObj == null || varMatObj == null || orgObj == null){
			return;
		}

		//根据物料、生产组织、变式物料加载产品配置
		DynamicObject productConfFrom = getVarMatProduct(materielObj.getLong("id"),orgObj.getLong("id"),varMatObj.getLong("id"));

		this.loadProductConfigure("varMat",time, productConfFrom);

	}

	/**
	 * 根据物料、生产组织、变式物料获取产品选配
	 * @param materielId 物料
	 * @param orgId 组织
	 * @param varMatId 变式物料
	 * @return 产品选配
	 */
	private DynamicObject getVarMatProduct(Long materielId, Long orgId, Long varMatId) {
		// A configuration must match organization, material and variant material at once. When
		// nothing matches, null reaches loadProductConfigure, which then only sets the date and
		// enablement.
		QFilter orgFilter = new QFilter("prodorgid", "=", orgId);
		QFilter materielFilter = new QFilter("materielno", "=", materielId);
		QFilter varMatFilter = new QFilter("varmaterial", "=", varMatId);
		DynamicObject load = BusinessDataServiceHelper.loadSingle("pdm_productconfigure", new QFilter[] {orgFilter, materielFilter, varMatFilter});
		return load;
	}

	/**
	 * 取第一个产品配置
	 * @param productConfigures 产品配置
	 * @return 第一个产品配置
	 */
	private DynamicObject filterLoadVarMatPorduct(DynamicObject[] productConfigures) {
		// Assumes a non-empty array. An empty one raises ArrayIndexOutOfBoundsException.
		return productConfigures[0];
	}

	/**
	 * 加载选配配置号
	 * @param type 类型
	 * @param time  时间
	 * @param productConfFrom 产品选配
	 */
	private void loadProductConfigure(String type, Date time, DynamicObject productConfFrom) {

		IDataModel model = this.getModel();

		// Without a configuration, fsMap stays empty and status stays "". These defaults are still
		// passed to setDefaultFeatureValueEnable at the end.
		Map<Long, Boolean> fsMap = new HashMap<>(16);
		String status = "";
		if (productConfFrom != null) {

			// 清空已选参数
			this.getModel().deleteEntryData("entryentity");

			// 回填产品配置主键
			model.setValue("id", productConfFrom.getPkValue());


			DynamicObject productConfigPlanDO = productConfFrom.getDynamicObject("productconfigplan");
			// 单据状态
			status = productConfFrom.getString("status");

			String configType = "";
			if (productConfigPlanDO != null) {
				// 从 选配基础配置 获取配置类型
				configType = productConfigPlanDO.getString("configtype");
				// Feature settings are read only when the configuration has a configuration plan.
				// Otherwise configType stays "", and neither entry branch below runs.
				fsMap = getFeatureNumIsSolid(productConfigPlanDO);
			}


			// 配置类型 1：组件数量；2：特征属性
			if ("1".equals(configType)) {

				// 进入到单据体（组件数量）模式。
				// model设置，获取配置方案BOM结构
				DynamicObjectCollection modelTreeEntry = model
						.getEntryEntity("treeentryentity");
				// name设置，查询设置好的组件、组件数量
				DynamicObjectCollection configureEntry = productConfFrom
						.getDynamicObjectCollection("treeentryentity");

				// 设置组件配置
				setComponentEntry(configureEntry, modelTreeEntry);

			} else if ("2".equals(configType)) {

				// 进入到单据体（特征属性）模式。
				// 加载配置好的 自定义特征属性字段值
				DynamicObjectCollection modelFreature = model.getEntryEntity("entryentity");
				DynamicObjectCollection configureFeature = productConfFrom
						.getDynamicObjectCollection("entryentity");

				setComponentFeature(configureFeature, modelFreature,
						fsMap, status);
			}

			
			// Set after the entry branches, which receive the status themselves.
			model.setValue("status", status);
			
			model.setValue("masterconfigcode", productConfFrom.get("masterconfigcode"));

			// Any status other than "A", including an empty one from the record, disables both
			// save buttons and locks the entries.
			if (!"A".equals(status)) {
				// 如果单据不是暂存状态，保存按钮不可用。
				getView().setEnable(Boolean.FALSE, "savelist");
				getView().setEnable(Boolean.FALSE, "donothing_savefeaturelist");

				model.setValue("createorg", productConfFrom.get("createorg"));

				model.setValue("prodorgid", productConfFrom.get("prodorgid"));


				// 状态不是暂存，分录不可编辑
				this.setEntityEnable(false);

			}
		}

		// The date is written even when no configuration was found.
		model.setValue("datetime", time);

		// Refreshes both entry grids after the model changes above, before enablement is applied.
		this.getView().updateView("treeentryentity");
		this.getView().updateView("entryentity");

		// 设置 组件数量可以编辑，自定义特征值是否可编辑
		this.setDefaultFeatureValueEnable(fsMap, status, -1);
	}

	/**
	 * 加载选配配置号
	 * @param configCodeParamPK 选配配置号
	 * @param time 时间
	 */
	private void loadProductConfigure(Long configCodeParamPK, Date time) {
		// Zero or negative config code ids load nothing, so the date is not written either.
		if (configCodeParamPK <= 0) {
			return;
		}

		IDataModel model = this.getModel();

		// 配置号
		if (configCodeParamPK > 0) {

			QFilter configCodeQfilter = new QFilter("masterconfigcode", "=", configCodeParamPK);
			// Loads a single configuration carrying the config code. If none exists, only the code
			// is filled in, and the shared loader still sets the date and enablement.
			DynamicObject productConfFrom = BusinessDataServiceHelper.loadSingle("pdm_productconfigure",
					new QFilter[]{configCodeQfilter});

			if (productConfFrom != null) {
				if (productConfFrom == null) {

					model.setValue("masterconfigcode", configCodeParamPK);

					return;
				}
			} else {
				// 配置号没有对应的产品配置，只回填配置号
				model.setValue("masterconfigcode", configCodeParamPK);

			}
			this.loadProductConfigure("configCode",time, productConfFrom);
		}
	}
}

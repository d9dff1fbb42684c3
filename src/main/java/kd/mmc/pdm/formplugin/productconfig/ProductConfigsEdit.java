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
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.mmc.pdm.business.proconfig.proconfigEdit.ProConfigPreConditionBusiness;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import java.util.HashSet;
import java.util.Map.Entry;
import kd.mmc.pdm.business.proconfig.proconfigEdit.ProdConfigFeatureSearchBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.PDMFormulaRunBusiness;
import com.alibaba.fastjson.JSON;
import java.math.BigDecimal;
import java.util.Arrays;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.common.objectbeen.FeatureValueObj;
import kd.mmc.pdm.common.objectbeen.ProdConfigureFeatureDefAndValObj;
import java.util.Collections;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.message.service.pa.util.StringUtil;
import kd.mmc.pdm.common.constants.Productconfig;
import kd.mmc.pdm.common.enums.BOMOpenTypeEnum;
import kd.mmc.pdm.common.enums.ProductConfigPageTypeEnum;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Tab;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.pdm.common.enums.ConfigTypeEnum;
import kd.mmc.pdm.common.util.PDMCustFormulaFuntions;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.ORM;
import kd.mmc.pdm.common.util.MaterialUtil;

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
		// Only inside the pdm app is the parent view looked up. Errors are then shown on a found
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

		// Without a parent view, inside the pdm app or not, the next branch cancels the open.
		if (errMsg.length() > 0 && fvParent != null) {
			e.setCancel(true);
			fvParent.showTipNotification(errMsg);
		}

		if (fvParent == null && errMsg.length() > 0) {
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
			String srcEntity = fsp.getCustomParam("srcentity");
			String srcEntryEntity = fsp.getCustomParam("srcentryentity");
			Object simulaObj = fsp.getCustomParam("simula");
			Object dateTimeObj = fsp.getCustomParam("datetime");
			Object deliverDateTimeObj = fsp.getCustomParam("deliverdatetime");
			Object configCodeParamObj = fsp.getCustomParam("configcode");

			Long orgL = -1L;
			Long materielL = -1L;

			Long srcIdL = -1L;
			Long srcEntryIdL = -1L;

			boolean simula = true;

			Date dateTime = null;
			Date deliverDateTime = null;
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
					DynamicObject createOrg = materielObj.getDynamicObject("createorg");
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
					deliverDateTime = deliverDateTimeObj != null ? (simple.parse(String.valueOf(deliverDateTimeObj))) : null;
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
		return BusinessDataServiceHelper.loadSingle("pdm_productconfigure", new QFilter[] {orgFilter, materielFilter, varMatFilter});
	}

	/**
	 * 取第一个产品配置
	 * @param productConfigures 产品配置
	 * @return 第一个产品配置
	 */
	private DynamicObject filterLoadVarMatProduct(DynamicObject[] productConfigures) {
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
				DynamicObjectCollection modelFeatures = model.getEntryEntity("entryentity");
				DynamicObjectCollection configureFeature = productConfFrom
						.getDynamicObjectCollection("entryentity");

				setComponentFeature(configureFeature, modelFeatures,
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

	/*
	 * Drives the feature-value grid of a product configuration form. A click on a row's feature value
	 * field gathers that row's feature definition, the candidate values that pass precondition rules
	 * against the current selections, and the values already entered. It then opens a modal value
	 * selector. When the selector closes, the returned map goes through the item-selector write-back
	 * and then the relation and condition steps, in that order. Private helpers also rebuild the grid
	 * from plan and model feature rows, copy material quantities between entries, read plan settings
	 * and toggle editability, all through the form model's "entryentity" rows and the page cache.
	 */
	/**
	 * Form plugin built on ProductConfigsBaseEdit that also registers itself as the row click listener
	 * of the "entryentity" grid and as the click listener of the selector text fields.
	 */

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first so this class only adds its own listeners on top of it.
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // The plugin instance itself receives grid row clicks, so the listener has to be attached
        // here before any row event arrives.
        entryGrid.addRowClickListener(this);

        TextEdit itemselector = this.getControl("itemselector");
        itemselector.addClickListener(this);
        TextEdit featurevalue = this.getView().getControl("featurevalue");
        // The featurevalue control may be absent from the view, so it is registered only when the
        // lookup returns a control.
        if (featurevalue != null) {
            featurevalue.addClickListener(this);
        }
    }

    /**
     * Only a click on the featurevalue field opens the selector; clicks from any other registered
     * control, including itemselector, pass through this method with no action.
     */
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();
        if (StringUtils.equals(fieldKey, "featurevalue")) {
            this.setShowFeatureSelect();
        }
    }

    /**
     * Builds the selector input for the first selected grid row: the feature definition gives
     * type, length or precision and flags, the definition's tree entries filtered by preconditions
     * give the candidate list, and the grid rows of the same feature give the already chosen
     * values.
     */
    private void setShowFeatureSelect() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // 获取用户单击行
        int[] selectRows = entryGrid.getSelectRows();
        IDataModel model = getModel();
        IFormView view = this.getView();
        // Without a selected row there is nothing to edit, so no form is opened.
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        // 仅只支持单行的打开界面
        int row = selectRows[0];
        Object featureid = this.getModel().getValue("featureid", row);
        DynamicObject featureDO = null;
        String featureType = "";
        int len = -1;
        long featurePKValue = 0L;

        boolean isAllowMulValue = false;
        // 数值型特征 是否允许输入负数
        boolean isAllowNegative = false;
        ProConfigPreConditionBusiness business = new ProConfigPreConditionBusiness();
        DynamicObjectCollection entryCol = model.getEntryEntity("entryentity");
        // The presized map is replaced by the business result; if building it throws, the message
        // is shown as a tip and the selector is not opened.
        Map<String, List<Object>> featureValMap = new HashMap<>(entryCol.size());
        try {
            featureValMap = business.getSelectFeatureAndVal(entryCol);
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }
        // 模型特征相关字段为空,则表示手工编辑的
        if (featureid == null) {
            // The number field must be non-blank and digits only; for example "1024" loads feature
            // definition 1024, while "12a" leaves featureDO null so type stays empty and len stays
            // -1.
            Object featureNumberIDObj = this.getModel().getValue("featurenumberid", row);
            if (StringUtils.isNotBlank(featureNumberIDObj) && Pattern.matches("^[0-9]*$", featureNumberIDObj.toString())) {
                featurePKValue = Long.parseLong(featureNumberIDObj.toString());
                featureDO = BusinessDataServiceHelper.loadSingle(featurePKValue, "pdm_featuredefinition");
            }
        } else {
            featureDO = (DynamicObject)featureid;
        }
        // The instanceof test also covers a null definition, leaving the defaults in place.
        if (featureDO instanceof DynamicObject) {
            featureType = featureDO.getString("featuretype");
            // pdm_featuredefinition.id
            featurePKValue = featureDO.getLong("id");
            isAllowMulValue = featureDO.getBoolean("isallowmulvalue");
            isAllowNegative = featureDO.getBoolean("isallownegative");
            // len takes the definition's length for type "A", its precision for type "B", and
            // stays -1 for any other type.
            if (StringUtils.equals(featureType, "A")) {
                len = featureDO.getInt("length");
            }
            else if (StringUtils.equals(featureType, "B")) {
                len = featureDO.getInt("precision");
            }
        }
        // 需要已经选择的特征信息
        DynamicObjectCollection featureListDOC = model.getEntryEntity("entryentity");
        // Rows are matched on featurePKValue, so when no definition was found the key is 0 and
        // only rows whose featurenumberid reads "0" are collected.
        List<Map<String, Object>> selectParamData = getFeatureDOList(featureListDOC, featurePKValue);
        // 如果是手动配置的特征从页面缓存中取出
        List<Map<String, Object>> valueData = new ArrayList<>(4);
        boolean isEdit = false;
        DynamicObjectCollection treeEntryEntity = null;
        if (featureDO != null) {
            treeEntryEntity = featureDO.getDynamicObjectCollection("treeentryentity");
        }
        // A definition with no tree entries is treated as manually edited: isEdit becomes true and
        // the candidates come from the page cache for this row instead.
        if (treeEntryEntity == null || treeEntryEntity.isEmpty()) {
            isEdit = true;
            valueData = this.queryFeatureValueCacheManualData(view, model, row);
        } else {
            for (DynamicObject entryDO : treeEntryEntity) {
                if (entryDO == null) {
                    continue;
                }
                Map<String, Object> entryMap = new HashMap<>(4);
                String entryValue = entryDO.getString("entryvalue");
                String entryvalueName = entryDO.getString("entryvaluename");
                DynamicObject entryConfigRule = entryDO.getDynamicObject("entryconfigrule");
                long entryPK = entryDO.getLong("id");
                long featureValueId = 0;
                String featurevalueid = entryDO.getString("featurevalueid");
                // A value id that is not all digits is sent as 0.
                if (StringUtils.isNotEmpty(featurevalueid) && Pattern.matches("^[0-9]*$", featurevalueid)) {
                    featureValueId = Long.parseLong(featurevalueid);
                }
                // A tree entry whose config rule fails against the current feature selections is
                // left out of the candidate list.
                if (!business.isMeetPreCondition(featureValMap, entryConfigRule)) {
                    continue;
                }
                entryMap.put("entryvalue", entryValue);
                entryMap.put("entryvaluename", entryvalueName);
                entryMap.put("entryid", entryPK);
                entryMap.put("entryauxvalueid", featureValueId);
                valueData.add(entryMap);
            }
        }
        // These extra settings are merged into the form parameters after the fixed keys, so a key
        // here would overwrite one of those if the names matched.
        Map<String, Object> param = new HashMap<>(4);
        param.put("isallownegative", isAllowNegative);
        param.put("len", len);
        param.put("featuretype", featureType);
        this.showWorkScopeForm(param, valueData, selectParamData, isAllowMulValue, isEdit);
    }

    /***
     * 工作范围选择界面
     */
    private void showWorkScopeForm(Map<String, Object> paramData, List<Map<String, Object>> valueData,
                                   List<Map<String, Object>> selectParamData, boolean isAllowMulValue, boolean isEdit) {
        // 新建一个父窗口传参参数存放对象，Map可随意选取键值类型
        Map<String, Object> params = new HashMap<>();
        // 选中数据
        // List[Map[]]
        params.put("list", valueData);
        // 已选择的数据
        params.put("selectData", selectParamData);
        params.put("isedit", isEdit);
        // true可多选，false单选
        params.put("isallowmulvalue", isAllowMulValue);
        // 一定要设置动态表单的标识，否则打开报错
        params.put("formId", "pdm_featurevalselector");
        if (paramData != null) {
            params.putAll(paramData);
        }
        // The form opens modally, and its close callback carries the action id
        // "featurevalueselect" that closedCallBack checks for.
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置返回处理方法的标识
        showParameter.setCloseCallBack(new CloseCallBack(this, "featurevalueselect"));
        this.getView().showForm(showParameter);
    }

    /**
     * Reads the cached manual values for the row's feature: the page cache is keyed by the string
     * form of the feature's primary key and holds a JSON array, which fastjson parses into a List;
     * with no cached text the result is an empty list.
     */
    private List<Map<String, Object>> queryFeatureValueCacheManualData(IFormView view, IDataModel model, int row) {
        List<Map<String, Object>> cacheManualDataList = new ArrayList<>(2);
        // A missing view or model yields an empty list rather than null.
        if (view == null || model == null) {
            return cacheManualDataList;
        }
        Object featureObj = model.getValue("featureid", row);
        String featurePkStr = "";
        if (featureObj instanceof DynamicObject) {
            DynamicObject featureDO = (DynamicObject)featureObj;
            if (featureDO.getPkValue() != null) {
                featurePkStr = String.valueOf(featureDO.getPkValue());
            }
        }
        String cacheManualDataJSON = view.getPageCache().get(featurePkStr);
        if (StringUtils.isNotEmpty(cacheManualDataJSON)) {
            cacheManualDataList = JSONObject.parseObject(cacheManualDataJSON, List.class);
        }
        return cacheManualDataList;
    }

    /**
     * Collects the values already entered on grid rows of one feature, matching the row's
     * featurenumberid text against the key's decimal form, so key 1024 matches rows holding
     * "1024".
     */
    private List<Map<String, Object>> getFeatureDOList(DynamicObjectCollection featureListDOC, long featurePKValue) {
        // A null collection gives null, not an empty list.
        if (featureListDOC == null) {
            return null;
        }
        List<Map<String, Object>> paramList = new ArrayList<>(4);
        for (DynamicObject featureListDO : featureListDOC) {
            if (featureListDO == null) {
                continue;
            }
            Map<String, Object> param = new HashMap<>(4);
            String featurenumberid = featureListDO.getString("featurenumberid");
            if (!StringUtils.equals(featurenumberid, String.valueOf(featurePKValue))) {
                continue;
            }
            String featureValueID = featureListDO.getString("featurevalueid");
            String featureValue = featureListDO.getString("featurevalue");
            String featureValueName = featureListDO.getString("featurevaluename");
            // A row is kept when any of value, value name or value id is non-empty; rows with all
            // three empty are skipped.
            if (StringUtils.isNotEmpty(featureValue) || StringUtils.isNotEmpty(featureValueName)
                || StringUtils.isNotEmpty(featureValueID)) {
                param.put("entryid", featureValueID);
                param.put("entryvalue", featureValue);
                param.put("entryvaluename", featureValueName);
                paramList.add(param);
            }
        }
        return paramList;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // No return data means nothing was chosen, so the grid is left untouched.
        Map<String, Object> map = (Map<String, Object>)evt.getReturnData();
        if (map == null) {
            return;
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The current row index is threaded through: showRelationFeature returns an index that
        // showConditionFeature then uses as its start.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (StringUtils.equals("featurevalueselect", actionId)) {
            this.callBackItemSelector(view, model, map);
            // 按照关联的特征反写工作范围特征
            index = this.showRelationFeature(map, index);
            // 按照条件带出工作范围特征
            this.showConditionFeature(map, index);
        }
    }

    /**
     * Applies condition-driven changes from the selector result: the "datas" entry must be a
     * non-empty List, then hideFeature runs on the grid and returns the index that showFeature
     * continues from.
     */
    private void showConditionFeature(Map<String, Object> callBackDataMap, int index) {
        if (callBackDataMap == null) {
            return;
        }
        Object datas = callBackDataMap.get("datas");
        if (datas == null) {
            return;
        }
        List<Map<String, Object>> dataList = new ArrayList<>(8);
        // A "datas" value that is not a List leaves the list empty, which ends the method at the
        // next check.
        if (datas instanceof List) {
            dataList = (List<Map<String, Object>>)datas;
        }
        if (dataList.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection entryCol = model.getEntryEntity("entryentity");
        // 不满足条件的全部删除
        index = this.hideFeature(entryCol, dataList, index);
        // 满足条件的全部新增 同时设置特征相应的值
        this.showFeature(entryCol, dataList, index);
    }

    /**
     * 查询构型计划中各特征是否固化：非固化的特征以其特征值是否为空为准
     */
    private Map<Long, Boolean> getFeatureNumIsSolid(DynamicObject productConfigPlanDO) {
        // Builds a map from feature number id to a flag in two queries on the same plan: the first
        // reads each feature's issolid flag, the second records for each plan feature whether its
        // value is empty.
        Map<Long, Boolean> featureSolidMap = new HashMap<>(16);
        Map<Long, Boolean> emptyValueMap = new HashMap<>(16);
        String sp = "featureinfo.featuretype.issolid issolid,featureinfo.featuretype.entryentity.featurenum featurenumid";
        DynamicObjectCollection coll = QueryServiceHelper.query("pdm_proconfigscheme", sp,
            new QFilter[] {new QFilter("id", "=", productConfigPlanDO.getPkValue())});
        for (DynamicObject data : coll) {
            Long featurenumid = data.getLong("featurenumid");
            boolean issolid = data.getBoolean("issolid");
            featureSolidMap.put(featurenumid, issolid);
        }
        sp = "featureinfo.subentryentity.featureid featureid,featureinfo.subentryentity.featurevalue featurevalue";
        coll = QueryServiceHelper.query("pdm_proconfigscheme", sp,
            new QFilter[] {new QFilter("id", "=", productConfigPlanDO.getPkValue())});
        for (DynamicObject data : coll) {
            Long featureid = data.getLong("featureid");
            String featurevalue = data.getString("featurevalue");
            emptyValueMap.put(featureid, StringUtils.isEmpty(featurevalue));
        }
        // Solid features keep true; non-solid ones take the empty-value flag. For example, feature
        // 5 solid gives true; feature 7 not solid with an empty plan value gives true, and with
        // value "X" gives false; a non-solid feature missing from the second query gets null.
        for (Map.Entry<Long, Boolean> entrys : featureSolidMap.entrySet()) {
            Long featurenumid = entrys.getKey();
            boolean issolid = entrys.getValue();
            // Only existing keys are overwritten in this loop, so the map's key set does not
            // change while it is iterated.
            if (!issolid) {
                featureSolidMap.put(featurenumid, emptyValueMap.get(featurenumid));
            }
        }
        return featureSolidMap;
    }

    /**
     * Rebuilds the feature grid from plan feature rows merged with model feature rows, grouped by
     * featurenumberid; the first-seen order of ids across both collections decides the order of
     * the new rows.
     */
    private void setComponentFeature(DynamicObjectCollection configureFeatures,
                                     DynamicObjectCollection modelFeatures, Map<Long, Boolean> fsMap, String status) {
        // No plan rows means the grid is left as it is.
        if (configureFeatures == null || configureFeatures.isEmpty()) {
            return;
        }
        // 工作范围特征
        Map<String, List<DynamicObject>> configFeatureMap = new HashMap<>(8);
        List<String> seqList = new ArrayList<>(8);
        if (configureFeatures != null && !configureFeatures.isEmpty()) {
            for (DynamicObject configureEntryDO : configureFeatures) {
                String featureNumID = configureEntryDO.getString("featurenumberid");
                // Rows sharing a feature number id are appended to one list, so a multi-value
                // feature keeps all of its values.
                List<DynamicObject> featureValList = configFeatureMap.getOrDefault(featureNumID, new ArrayList<>(4));
                featureValList.add(configureEntryDO);
                configFeatureMap.put(featureNumID, featureValList);
                if (!seqList.contains(featureNumID)) {
                    seqList.add(featureNumID);
                }
            }
        }
        boolean existsModelEntry = true;
        // 构型特征
        Map<String, List<DynamicObject>> modelFeatureMap = new HashMap<>(8);
        if (modelFeatures != null && !modelFeatures.isEmpty()) {
            for (DynamicObject modelFeature : modelFeatures) {
                String featureNumID = modelFeature.getString("featurenumberid");
                List<DynamicObject> featureValList = modelFeatureMap.getOrDefault(featureNumID, new ArrayList<>(4));
                featureValList.add(modelFeature);
                modelFeatureMap.put(featureNumID, featureValList);
                if (!seqList.contains(featureNumID)) {
                    seqList.add(featureNumID);
                }
            }
        }
        else {
            // Without model rows the plan groups are used directly and no merge is done.
            modelFeatureMap = configFeatureMap;
            existsModelEntry = false;
        }
        for (Map.Entry<String, List<DynamicObject>> entry : modelFeatureMap.entrySet()) {
            String featureNumID = entry.getKey();
            List<DynamicObject> valueList = entry.getValue();
            List<DynamicObject> confFeatureList = configFeatureMap.get(featureNumID);
            // With model rows each group is merged by handleEqualsEntry; otherwise the plan list
            // is taken unchanged.
            List<DynamicObject> resultList = existsModelEntry ? handleEqualsEntry(valueList, confFeatureList) : confFeatureList;
            if (resultList != null) {
                modelFeatureMap.put(featureNumID, resultList);
            }
        }
        // All existing grid rows are deleted first, so the rebuilt grid holds only the merged
        // rows.
        this.getModel().deleteEntryData("entryentity");
        // Row creation and value writes are wrapped between beginInit and endInit so the grid is
        // filled as one initialization step.
        this.getModel().beginInit();
        for (int i = 0; i < seqList.size(); i++) {
            String featureNumID = seqList.get(i);
            List<DynamicObject> features = modelFeatureMap.getOrDefault(featureNumID, configFeatureMap.get(featureNumID));
            for (int j = 0; j < features.size(); j++) {
                DynamicObject feature = features.get(j);
                String value = feature.getString("featurevalue");
                int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("featureid", feature.get("featureid"), newEntryRow);
                this.getModel().setValue("featurenumberid", feature.get("featurenumberid"), newEntryRow);
                this.getModel().setValue("featurevalueid", feature.get("featurevalueid"), newEntryRow);
                this.getModel().setValue("featurevalue", value, newEntryRow);
                this.getModel().setValue("featurevaluename", feature.get("featurevaluename"), newEntryRow);
                this.getModel().setValue("configprocess", feature.get("configprocess"), newEntryRow);
                this.getModel().setValue("fromfeatureid", feature.get("fromfeatureid"), newEntryRow);
                boolean isSolid = true;
                // A row's featurevalue stays editable when its value is empty, when no flag map is
                // given, or when the map has no entry for its feature number id; for example value
                // "10" with map {7:false} on feature 7 disables that cell.
                if (StringUtils.isNotEmpty(value) && fsMap != null) {
                    isSolid = (fsMap.get(feature.getLong("featurenumberid")) == null) ? true : fsMap.get(feature.getLong("featurenumberid"));
                }
                this.getView().setEnable(isSolid, newEntryRow, new String[] {"featurevalue"});
            }
        }
        this.getModel().endInit();
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
        // After the rebuild hideFeature runs over the whole grid with no condition list and index
        // -1.
        this.hideFeature(entryCol, null, -1);
    }

    /***
     * 设置分录的字段值
     * 
     * @param confFeatureProps 构型计划特征属性
     * @param feature 构型计划特征DO
     * @param modelProps 模型特征属性
     * @param modelFeature 模型特征
     */
    private void setFeatureData(DataEntityPropertyCollection confFeatureProps, DynamicObject feature,
                                DataEntityPropertyCollection modelProps, DynamicObject modelFeature) {
        if (confFeatureProps == null || feature == null || modelProps == null || modelFeature == null) {
            return;
        }
        // Copies each plan property that also exists on the model row.
        for (int i = 0; i < confFeatureProps.size(); i++) {
            IDataEntityProperty property = confFeatureProps.get(i);
            // The id property is skipped so the model row keeps its own primary key.
            if ("id".equals(property.getName())) {
                continue;
            }
            if (!modelProps.contains(property)) {
                continue;
            }
            modelFeature.set(property, feature.get(property));
        }
    }

    /**
     * Merges plan rows into one feature's model rows. The first model row with an empty value and a
     * value id that is empty or "0" takes the plan row's value, value id, name and process and counts as
     * a match. Otherwise a match needs equal value id and value. Plan rows with no match are
     * appended.
     */
    private List<DynamicObject> handleEqualsEntry(List<DynamicObject> valueList, List<DynamicObject> confFeatureList) {
        // With no model list, or no plan rows, the model list is returned as it is.
        if (valueList == null || confFeatureList == null || confFeatureList.isEmpty()) {
            return valueList;
        }
        List<DynamicObject> mulFeatureVals = new ArrayList<>(4);
        for (int i = 0; i < confFeatureList.size(); i++) {
            DynamicObject confFeature = confFeatureList.get(i);
            DynamicObject featureIDDO = confFeature.getDynamicObject("featureid");
            String featureNumID = confFeature.getString("featurenumberid");
            String featureValID = confFeature.getString("featurevalueid");
            String featureVal = confFeature.getString("featurevalue");
            String featureValName = confFeature.getString("featurevaluename");
            String configProcess = confFeature.getString("configprocess");
            boolean isExist = false;
            for (int j = 0; j < valueList.size(); j++) {
                DynamicObject value = valueList.get(j);
                DynamicObject modelfeatureIDDO = value.getDynamicObject("featureid");
                String modelFeatureNumID = value.getString("featurenumberid");
                String modelFeatureValID = value.getString("featurevalueid");
                String modelFeatureVal = value.getString("featurevalue");
                String modelFeatureValName = value.getString("featurevaluename");
                String modelConfigProcess = value.getString("configprocess");
                if (StringUtils.isEmpty(modelFeatureVal)
                    && (StringUtils.isEmpty(modelFeatureValID) || "0".equals(modelFeatureValID))) {
                    // For example a model row with value "" and id "0" meeting plan row id "11",
                    // value "red" becomes id "11", value "red"; because it is no longer empty, a
                    // later plan row cannot overwrite it.
                    value.set("featurevalue", confFeature.get("featurevalue"));
                    value.set("featurevalueid", confFeature.get("featurevalueid"));
                    value.set("featurevaluename", confFeature.get("featurevaluename"));
                    value.set("configprocess", confFeature.get("configprocess"));
                    isExist = true;
                    break;
                }
                if (StringUtils.equals(modelFeatureValID, featureValID) && StringUtils.equals(featureVal, modelFeatureVal)) {
                    isExist = true;
                }
            }
            if (!isExist) {
                mulFeatureVals.add(confFeature);
            }
        }
        if (!mulFeatureVals.isEmpty()) {
            valueList.addAll(mulFeatureVals);
        }
        return valueList;
    }

    /**
     * For every pair of plan and model entries with the same positive material id, marks the model
     * entry checked and copies the plan's auxiliary property, quantity, numerator and denominator
     * onto it.
     */
    private void setComponentEntry(DynamicObjectCollection configureEntry, DynamicObjectCollection modelTreeEntry) {
        // Either collection null or empty leaves the model entries unchanged.
        if (configureEntry == null || configureEntry.isEmpty() || modelTreeEntry == null || modelTreeEntry.isEmpty()) {
            return;
        }
        for (DynamicObject configureEntryDO : configureEntry) {
            DynamicObject configureEntryMat = configureEntryDO.getDynamicObject("entrymaterial");
            // An entry without material gets id 0, and ids of 0 or below never match, so such
            // entries are never copied.
            Long configureEntryMatPk = configureEntryMat != null ? configureEntryMat.getLong("id") : 0L;
            if (configureEntryMat != null) {
                configureEntryMatPk = configureEntryMat.getLong("id");
            }
            for (DynamicObject modelEntryDO : modelTreeEntry) {
                DynamicObject modelEntryMat = modelEntryDO.getDynamicObject("entrymaterial");
                Long modelEntryMatPk = modelEntryMat != null ? modelEntryMat.getLong("id") : 0L;
                // Every model entry with a matching material is updated, so duplicates of one
                // material in the model all receive the same plan values.
                if (configureEntryMatPk <= 0 || modelEntryMatPk <= 0 || configureEntryMatPk.compareTo(modelEntryMatPk) != 0) {
                    continue;
                }
                Object configureEntryAux = configureEntryDO.get("entryauxproperty");
                Object configureEntryQty = configureEntryDO.get("entryqty");
                Object configureEntryQtyNumerator = configureEntryDO.get("entryqtynumerator");
                Object configureEntryQtyDe = configureEntryDO.get("entryqtydenominator");
                modelEntryDO.set("checkbox", true);
                modelEntryDO.set("entryauxproperty", configureEntryAux);
                modelEntryDO.set("entryqty", configureEntryQty);
                modelEntryDO.set("entryqtynumerator", configureEntryQtyNumerator);
                modelEntryDO.set("entryqtydenominator", configureEntryQtyDe);
            }
        }
    }

    /**
     * Loads only the id and bomopentype fields of the plan.
     */
    private String getBomOpenTypeToPlan(DynamicObject productConfigPlanDO) {
        if (productConfigPlanDO == null) {
            // A null plan, or a plan that cannot be loaded, yields an empty string.
            return "";
        }
        String bomopentype = "";
        Long planPk = productConfigPlanDO.getLong("id");
        DynamicObject planDO = BusinessDataServiceHelper.loadSingle(planPk, "pdm_proconfigscheme",
            "id,bomopentype");
        if (planDO != null) {
            bomopentype = planDO.getString("bomopentype");
        }
        return bomopentype;
    }

    /***
     * 设置产品配置、模型特征及模型结构是否可编辑
     */
    private void setEntityEnable(boolean flag) {
        // One flag sets the tree entry, the feature entry, prodorgid and simula together, so they
        // are always enabled or disabled as a group.
        this.getView().setEnable(flag, "treeentryentity");
        this.getView().setEnable(flag, "entryentity");
        this.getView().setEnable(flag, "prodorgid");
        this.getView().setEnable(flag, "simula");
    }

    /**
     * 清空原有分录后，将新增分录实体中各行的同名字段写入原有分录
     * 
     * @param entryEntity 原有分录实体
     * @param newEntryEntity 新增分录实体
     */
    private void writeDynamicCollectionData(DynamicObjectCollection entryEntity,
                                             DynamicObjectCollection newEntryEntity) {
        // An empty source returns before clearing, so the target keeps its existing rows in that
        // case.
        if (entryEntity == null || newEntryEntity == null || newEntryEntity.isEmpty()) {
            return;
        }
        // The target is emptied first, so afterwards it holds exactly one row per source row, in
        // source order.
        entryEntity.clear();
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection newProperties =
            newEntryEntity.getDynamicObjectType().getProperties();
        for (int i = 0; i < newEntryEntity.size(); i++) {
            DynamicObject entryDO = entryEntity.addNew();
            DynamicObject newEntryDO = newEntryEntity.get(i);
            for (int j = 0; j < newProperties.size(); j++) {
                IDataEntityProperty property = newProperties.get(j);
                // Fields are matched by property name only; source fields with no same-named
                // target property are dropped, and target-only fields keep the values addNew gives
                // them.
                if (properties.containsKey(property.getName())) {
                    entryDO.set(property.getName(), newEntryDO.get(property.getName()));
                }
            }
        }
    }


	/*
	 * Keeps the product configuration grid "entryentity" in step with the feature rules of the chosen
	 * configuration plan. It evaluates rule formulas against the feature values already picked, then
	 * adds or deletes feature rows. It also inserts related-feature rows after a value is chosen, and
	 * writes multi-select results back into the grid. All methods work on the model's current rows, so
	 * any method that deletes rows returns a shifted row index for the next step to use. Which rows
	 * may edit "featurevalue" is remembered between calls under the page cache key "cachelockrows".
	 */
	
	/**
	 * 显示特征行
	 * @param index
	 */
	private void showFeature(DynamicObjectCollection entryCol, List<Map<String, Object>> dataList, int index) {
		// Appends feature rows from the configuration plan that pass their formulas, skipping
		// features already present in entryCol; nothing is appended if the selected values cannot
		// be collected.
		IDataModel model = getModel();
		ProConfigPreConditionBusiness business = new ProConfigPreConditionBusiness();
		Map<String, List<Object>> featureValMap = new HashMap<>(entryCol.size());
		try {
			featureValMap = business.getSelectFeatureAndVal(entryCol);
		} catch (Exception e) {
			getView().showTipNotification(e.getMessage());
			return;
		}
		// Holds featurenumberid strings, so it can only match the String.valueOf(long) ids built
		// below if featurenumberid stores the id as a decimal string.
		Set<String> existFeatureIdSet = new HashSet<>(entryCol.size());
		
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject entryObj = entryCol.get(i);
			String featureId = entryObj.getString("featurenumberid");
			existFeatureIdSet.add(featureId);
		}
		
		// Precondition: "productconfigplan" must hold a value, because its "featureinfo"
		// collection is read without a null check.
		DynamicObject configPlan = (DynamicObject) model.getValue("productconfigplan");
		DynamicObjectCollection featureTypeCol = configPlan.getDynamicObjectCollection("featureinfo");
		// set:配置方案中的特征id
		Set<Long> featureIdSet = new HashSet<>(featureTypeCol.size());
		
		for (int i = 0; i < featureTypeCol.size(); i++) {
			DynamicObject featureTypeEntry = featureTypeCol.get(i);
			DynamicObjectCollection featureEntryCol = featureTypeEntry.getDynamicObjectCollection("subentryentity");
			for (DynamicObject featureEntry:featureEntryCol) {
				DynamicObject featureObj = featureEntry.getDynamicObject("featureid");
				if (featureObj == null) {
					continue;
				}
				long featureId = featureObj.getLong("id");
				featureIdSet.add(featureId);
			}
		}
		
		ProdConfigFeatureSearchBusiness featureBusiness = new ProdConfigFeatureSearchBusiness();
		// Only features that have at least one rule formula appear here; every other plan feature
		// is handled by the loop after the next one.
		Map<Long, Set<String>> featureFormulaMap = featureBusiness.getFeatureFormula(featureIdSet);
		Set<Entry<Long, Set<String>>> entrySet = featureFormulaMap.entrySet();
		// set:保存需要新增的特征id
		Set<String> needAddFeatureSet = new HashSet<>(featureFormulaMap.size());
		// set:已使用公式的特征，避免重复遍历
		Set<Long> usedFeaturesIds = new HashSet<>(16);
		
		// A feature with formulas is added only when runFormula returns Boolean true; false or a
		// non-Boolean result leaves it out, but it is still marked as used either way.
		for (Entry<Long, Set<String>> entry:entrySet) {
			long featureId = entry.getKey();
			usedFeaturesIds.add(featureId);
			Set<String> formulaSet = entry.getValue();
			Object runFormulaRet = PDMFormulaRunBusiness.getInstance().runFormula("1", formulaSet, featureValMap);
			if (runFormulaRet instanceof Boolean) {
				if ((boolean)runFormulaRet) {
					needAddFeatureSet.add(String.valueOf(featureId));
				}
			}
		}
		
		// Plan features without any formula are always added, because there is nothing to test
		// them against.
		for (Long featureId:featureIdSet) {
			if (usedFeaturesIds.contains(featureId)) {
				continue;
			}
			needAddFeatureSet.add(String.valueOf(featureId));
		}
		
		List<DynamicObject> featureList = new ArrayList<>(featureTypeCol.size());
		// 找到需要新增的特征行
		for (int i = 0; i < featureTypeCol.size(); i++) {
			DynamicObject featureTypeEntry = featureTypeCol.get(i);
			DynamicObjectCollection featureEntryCol = featureTypeEntry.getDynamicObjectCollection("subentryentity");
			for (DynamicObject featureEntry:featureEntryCol) {
				String featureId = featureEntry.getString("featurenumberid");
				if (needAddFeatureSet.contains(featureId)) {
					featureList.add(featureEntry);
				}
			}
		}
		
		// Without a selection list, new rows go after the last row; with one, after the selected
		// values, e.g. index 2 with 3 values gives startIndex 5.
		int startIndex = entryCol.size();
		if (index >= 0 && dataList != null) {
			startIndex = index + dataList.size();
		}
		
		if (featureList.size() > 0) {
			int userIndex = 0;
			for (int i=0;i<featureList.size();i++) {
				DynamicObject obj = featureList.get(i);
				// userIndex grows only for rows actually added, so skipped features leave no gap:
				// with startIndex 5 the first added row uses rowIndex 4 and seq 5, the next seq 6.
				int rowIndex = startIndex + userIndex - 1;
				int seq = rowIndex + 1;
				String featureId = obj.getString("featurenumberid");
				boolean existFeatureId = existFeatureIdSet.contains(featureId);
				if (existFeatureId) {
					continue;
				}
				userIndex++;
				model.appendEntryRow("entryentity", rowIndex, 1);
				model.setValue("featurenumberid", obj.get("featurenumberid"),seq);
				model.setValue("featureid", obj.get("featureid"),seq);
				model.setValue("featurevalue", obj.get("featurevalue"),seq);
				model.setValue("featurevaluename", obj.get("featurevaluename"),seq);
				model.setValue("configprocess", CONFIGPROCESS_FROM_FEATURE_ENTRYRULE,seq);			
				model.setValue("featurevalueid",obj.get("featurevalueid"),seq);
				// Rows brought in from the plan keep their value editable, unlike related-feature
				// rows, which are disabled.
				getView().setEnable(true,seq,"featurevalue");
			}
		}
	}
	
	/**
	 * 依据公式来隐藏行，在此期间需要计算每一列的对应的表体可选范围
	 * @param entryCol
	 * @param dataList
	 * @param index
	 */
	private int  hideFeature(DynamicObjectCollection entryCol, List<Map<String, Object>> dataList, int index) {
		// Deletes rows whose feature or value rules evaluate to false, and returns index reduced
		// by the number of deleted rows at or before it; an empty grid or a collection failure
		// returns index unchanged.
		IDataModel model = getModel();
		if (entryCol == null || entryCol.isEmpty()) {
			return index;
		}	
		
		ProConfigPreConditionBusiness business = new ProConfigPreConditionBusiness();
		Map<String, List<Object>> featureValMap = new HashMap<>(entryCol.size());
		try {
			featureValMap = business.getSelectFeatureAndVal(entryCol);
		} catch (Exception e) {
			getView().showTipNotification(e.getMessage());
			return index;
		}
		// Map<featureId, Map<featureval, formula>>
		Map<Long,Map<String,String>> featureEntryIds = new HashMap<>(16);
		// Fills featureEntryIds as a second result: per feature, a map from value to that value's
		// formula.
		Map<Long,Set<String>> featureFormulaMap = getFeatureFormula(entryCol, featureEntryIds);
		// 新增时，需要删除的特征行值是整个，但是需要遍历满足条件的该特征行的部分值，需要另外的数据收集
		Set<String> deleteFeatureSet = new HashSet<>(featureFormulaMap.size());
		
		Set<Entry<Long, Set<String>>> entrySet = featureFormulaMap.entrySet();
		// 需要进行二次过滤的条目，featureId+featureVal
		Set<String> needSecondFilterFeatureSet = new HashSet<>(16);
		// 避免重复遍历数据
		Set<Long> hasUsedIds = new HashSet<>(16);
		
		// If a feature's whole-feature formulas give false, all its rows are deleted and its
		// per-value rules are skipped; otherwise, including a non-Boolean result, its per-value
		// rules are checked next.
		for (Entry<Long, Set<String>> entry:entrySet) {
			long featureId = entry.getKey();
			Set<String> formulaSet = entry.getValue();
			Object runFormulaRet = PDMFormulaRunBusiness.getInstance().runFormula("1", formulaSet, featureValMap);
			if (runFormulaRet instanceof Boolean) {
				if ((boolean)runFormulaRet == false) {
					hasUsedIds.add(featureId);
					deleteFeatureSet.add(String.valueOf(featureId));
					continue;
				}
			}
			
			if (featureEntryIds.containsKey(featureId)) {
				// 如果featureid有对应的entrycol,由于已经在featurefomalaMap存在过，因此featureFormulaMap时会返回一条法则，因此再需要去除
				hasUsedIds.add(featureId);
				Map<String, String> entryFeatureIds = featureEntryIds.get(featureId);
				// 进行二次过滤删除条目
				getEntryRuleDeleteRow(entryFeatureIds, featureValMap, featureId,needSecondFilterFeatureSet);
			}
		}
		
		// Per-value rules of features that had no whole-feature formula are checked here;
		// hasUsedIds keeps a feature from being evaluated twice.
		Set<Entry<Long, Map<String, String>>> entries = featureEntryIds.entrySet();
		for (Entry<Long, Map<String, String>> entry:entries) {
			Long key = entry.getKey();
			if (hasUsedIds.contains(key)) {
				// 避免重复遍历
				continue;
			}
			if (entry.getValue() == null) {
				continue;
			}
			// 进行二次过滤删除条目
			// Map<featureval, formula>
			Map<String, String> entryValue = entry.getValue();
			getEntryRuleDeleteRow(entryValue, featureValMap, key,needSecondFilterFeatureSet);			
		}
		
		Set<Integer> deleteSet = new HashSet<>(entryCol.size());
		
		// Whole-feature deletion wins; otherwise a row is deleted when its
		// "featureId-featurevalue" key failed its value rule.
		for (int i=0;i<entryCol.size();i++) {
			DynamicObject entryObj = entryCol.get(i);
			String featureId = entryObj.getString("featurenumberid");
			if (deleteFeatureSet != null && deleteFeatureSet.contains(featureId)) {
				deleteSet.add(i);
				continue;
			}
			if (needSecondFilterFeatureSet.contains(featureId + "-" + entryObj.getString("featurevalue"))) {
				deleteSet.add(i);
			}
		}
		
		// Counts deletions at or before index, including index itself, e.g. index 5 with deletions
		// {1, 5, 7} returns 3.
		int needDeleteSize = 0;
		for (Integer idx:deleteSet) {
			if (idx <= index) {
				needDeleteSize++;
			}
		}
		
		int[] existArray = deleteSet.stream().mapToInt(Integer::intValue).toArray();
		if (existArray.length > 0) {
			// All marked rows are removed in one call, after the indices were collected, so the
			// collected positions still refer to the undeleted grid.
			getModel().deleteEntryRows("entryentity", existArray);
		}
		return index - needDeleteSize;
	}
	
	/**
	 * 二次过滤删除行
	 * @param entryFeatureIds Map<featureval, formula>
	 * @param featureValMap 当前已选的特征和值
	 * @param featureId 特征id
	 * @param needSecondFilterFeatureSet 需要二次过滤的特征条目（id和值）
	 */
	private void getEntryRuleDeleteRow(Map<String, String> entryFeatureIds,
			Map<String, List<Object>> featureValMap, Long featureId,Set<String> needSecondFilterFeatureSet) {
		// Each value's formula is run on its own; only a Boolean false marks "featureId-value" for
		// deletion, and true or non-Boolean results keep the row.
		Set<Entry<String, String>> entries = entryFeatureIds.entrySet();
		for (Entry<String, String> entryFeatureId:entries) {
			String value = entryFeatureId.getValue();
			String key = entryFeatureId.getKey();
			Set<String> set = new HashSet<>(1);
			set.add(String.valueOf(value));
			Object result = PDMFormulaRunBusiness.getInstance().runFormula("1", set, featureValMap);
			if (result instanceof Boolean) {
				if (((boolean)result) == false) {
					needSecondFilterFeatureSet.add(String.valueOf(featureId) + "-" + key);
				}
			}
		}
		
	}
	
	/**
	 * 获取特征公式
	 * @param entryCol
	 * @return Map<特征id, Set<String>>
	 * 参数二：Map<Long, Map<String, String>> featureEntryIds 
	 * 	键：特征id
	 *  值：特征值和公式
	 */
	private Map<Long,Set<String>> getFeatureFormula(DynamicObjectCollection entryCol, Map<Long, Map<String, String>> featureEntryIds) {
		// Reads rules from each row's feature object: whole-feature rules from "configentity" and
		// per-value rules from "treeentryentity", then loads every rule in one batch lookup.
		Map<Long,Set<Long>> featureRuleMap = new HashMap<>(entryCol.size());
		Set<Long> ruleIdSet = new HashSet<>(entryCol.size());
		Map<Long,Map<String,Long>> entryFeatureIdMap = new HashMap<>(entryCol.size());
		
		for (int i = 0;i < entryCol.size(); i++) {
			DynamicObject entryObj = entryCol.get(i);							
			DynamicObject featureObj = entryObj.getDynamicObject("featureid");
			// Rows without a feature have no rules; duplicate rows of one feature rebuild the same
			// rule set and overwrite it.
			if (featureObj == null) {
				// 值为空的条目不判断公式
				continue;
			}
			long featureId = featureObj.getLong("id");
			DynamicObjectCollection ruleCol = featureObj.getDynamicObjectCollection("configentity");
			Set<Long> featureRuleSet = new HashSet<>(entryCol.size());
			
			for (DynamicObject ruleEntryObj:ruleCol) {
				DynamicObject ruleObj = ruleEntryObj.getDynamicObject("featurerule");
				if (ruleObj == null) {
					continue;
				}
				long ruleId = ruleObj.getLong("id");
				ruleIdSet.add(ruleId);
				featureRuleSet.add(ruleId);
			}
			
			featureRuleMap.put(featureId, featureRuleSet);
			
			DynamicObjectCollection treeentryentity = featureObj.getDynamicObjectCollection("treeentryentity");
			for (DynamicObject treeEntryObj:treeentryentity) {
				DynamicObject ruleObj = treeEntryObj.getDynamicObject("entryconfigrule");
				if (ruleObj == null) {
					continue;
				}
				ruleIdSet.add(ruleObj.getLong("id"));
				// Keyed by "entryvalue"; a later tree entry with the same value replaces the
				// earlier rule id.
				Map<String, Long> entryMaps = entryFeatureIdMap.computeIfAbsent(featureId, k->new HashMap<>(16));
				entryMaps.put(treeEntryObj.getString("entryvalue"), ruleObj.getLong("id"));
			}
		}
		
		
		ProdConfigFeatureSearchBusiness business = new ProdConfigFeatureSearchBusiness();
		// One query for both rule kinds; rule ids that it does not return are skipped in both
		// loops below.
		Map<Object, DynamicObject> ruleMap = business.getProConfigRule(ruleIdSet);
		Set<Entry<Long, Set<Long>>> entrySet = featureRuleMap.entrySet();
		Map<Long,Set<String>> featureFormulaMap = new HashMap<>(entryCol.size());
		
		for (Entry<Long, Set<Long>> entry:entrySet) {
			long featureId = entry.getKey();
			Set<Long> ruleSet = entry.getValue();
			Set<String> formulaSet = new HashSet<>(entrySet.size());
			
			for (Long ruleId:ruleSet) {
				DynamicObject ruleObj = ruleMap.get(ruleId);
				if (ruleObj == null) {
					continue;
				}
				String formula = ruleObj.getString("formula");
				formulaSet.add(formula);
			}
			
			// A feature whose rules were all missing or absent is left out of the result, so
			// callers treat it as having no formula.
			if (formulaSet.isEmpty()) {
				continue;
			}
			
			featureFormulaMap.put(featureId, formulaSet);
		}
		
		Set<Entry<Long, Map<String, Long>>> entries = entryFeatureIdMap.entrySet();
		for (Entry<Long, Map<String, Long>> entry:entries) {
			Map<String, Long> value = entry.getValue();
			Long featureId = entry.getKey();
			Set<Entry<String, Long>> valueEntrys = value.entrySet();
			for (Entry<String, Long> entryFeatureId:valueEntrys) {
				Long ruleId = entryFeatureId.getValue();
				String key = entryFeatureId.getKey();
				DynamicObject ruleObj = ruleMap.get(ruleId);
				if (ruleObj == null) {
					continue;
				}
				String formula = ruleObj.getString("formula");
				// Only per-value rules with a loaded formula reach featureEntryIds; features with
				// none get no key.
				Map<String, String> map = featureEntryIds.computeIfAbsent(featureId, t -> new HashMap<>(16));
				map.put(key, formula);
			}
		}
		
		return featureFormulaMap;
	}
	
	/**
	 * 显示关联特征
	 * @param callBackDataMap
	 * @param index
	 */
	private int showRelationFeature(Map<String, Object> callBackDataMap, int index) {
		// 获取当前行的特征
		Object curEntryObj = getModel().getValue("featureid", index);
		// Without a feature on the row, nothing is deleted or added.
		if (curEntryObj == null) {
			return index;
		}
		DynamicObject curFeatureObj = (DynamicObject) curEntryObj;
		String curFeatureId = curFeatureObj.getString("id");
		// 删除上一次关联的特征行
		index = deleteExistEntryRow(curFeatureId, index);
		
		if (callBackDataMap == null) {
			return index;
		}
		
		Object datas = callBackDataMap.get("datas");
		if (datas == null) {
			return index;
		}
		
		List<Map<String, Object>> dataList = new ArrayList<>(8);
		// A "datas" value that is not a List leaves dataList empty, which returns below.
		if (datas instanceof List<?>) {
			dataList = (List<Map<String, Object>>) datas;
		}
		
		// 如果值为空，返回
		if (dataList.isEmpty()) {
			return index;
		}
		
		JSONArray featureArray = getFeatureList(dataList,index);
		if (featureArray == null || featureArray.isEmpty()) {
			return index;
		}
		
		int size = dataList.size();
		// Related rows go after the row's selected values, which occupy index through index + size
		// - 1 once written back.
		int startIndex = index + size;
		
		// 新增
		addFeatureList(featureArray, curFeatureId,startIndex);
		return index;
	}
	
	/**
	 * Appends one row per related feature at startIndex + i; featureid is set only on the first
	 * row of each feature id, and later rows of the same feature get values without it.
	 */
	private void addFeatureList(JSONArray featureArray, String curFeatureId, int startIndex) {
		IDataModel model = getModel();
		if (featureArray == null || featureArray.isEmpty()) {
			return ;			
		}
		// 同时选值一行只能带出同一特征
		Set<Long> featureIdSet = new HashSet<>(featureArray.size());
		for (int i = 0; i < featureArray.size(); i++) {
			JSONObject obj = featureArray.getJSONObject(i);
			int rowIndex = startIndex + i - 1;
			int seq = rowIndex + 1;
			long featureId = obj.getLong("featureid");
			model.appendEntryRow("entryentity", rowIndex, 1);
			model.setValue("featurenumberid", obj.get("featurenumberid"),seq);
			if (!featureIdSet.contains(featureId)) {
				model.setValue("featureid", obj.get("featureid"),seq);
			}
			model.setValue("featurevalue", obj.get("featurevalue"),seq);
			model.setValue("featurevaluename", obj.get("featurevaluename"),seq);
			model.setValue("configprocess", CONFIGPROCESS_FROM_FEATURE_ENTRYRULE,seq);
			model.setValue("featurevalueid",obj.get("featurevalueid"),seq);
			// The "fromfeatureid" tag is what deleteExistEntryRow matches on the next selection.
			model.setValue("fromfeatureid", curFeatureId,seq);
			featureIdSet.add(featureId);
			// Related rows are disabled so their values follow the source feature rather than user
			// edits.
			getView().setEnable(false,seq,"featurevalue");
		}
	}
	
	/**
	 * 删除由当前行引出的特征关联行
	 * @param curFeatureId
	 * @param index
	 */
	private int deleteExistEntryRow(String curFeatureId, int index) {
		// An empty or null curFeatureId matches no rows, so nothing is deleted.
		DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");		
		Set<Integer> existSet = new HashSet<>(entryCol.size());
		for (int i = 0;i < entryCol.size();i++) {
			DynamicObject entryObj = entryCol.get(i);
			String fromFeatureId = entryObj.getString("fromfeatureid");
			if (curFeatureId != null && !"".equals(curFeatureId) && curFeatureId.equals(fromFeatureId)) {
				existSet.add(i);
			}
		}
				
		int[] existArray = existSet.stream().mapToInt(Integer::intValue).toArray();
		if (existArray.length > 0) {
			getModel().deleteEntryRows("entryentity", existArray);
			// 如果获取的选值行之前需要删除行，则下标需要减去删除条目前的下标
			int i = 0;
			// Only deletions strictly before index shift it, e.g. index 4 with deletions {1, 2, 6}
			// becomes 2; this differs from hideFeature, which also counts index itself.
			for (int existIndex:existArray) {
				if (index > existIndex) {
					i++;
				}
			}
			index -= i;
		}
		
		return index;
	}
	
	/**
	 * 返回关联特征列表
	 * @param dataList
	 * @param index 
	 * @return
	 */
	private JSONArray getFeatureList(List<Map<String, Object>> dataList, int index) {
		// Returns an empty array when there are no values or the row has no feature, so callers
		// need no null check.
		JSONArray retArray = new JSONArray(64);
		DynamicObject featureObj = (DynamicObject) getModel().getValue("featureid", index);
		if (dataList == null || dataList.isEmpty() || featureObj == null) {
			return retArray;
		}
		
		ProdConfigFeatureSearchBusiness business = new ProdConfigFeatureSearchBusiness();
		String featureNum = featureObj.getString("number");
		// 开始查询各种关联的特征
		for (int i = 0; i < dataList.size(); i++) {
			Map<String, Object> dataMap = dataList.get(i);
			Object entryValue = dataMap.get("entryvalue");
			JSONObject param = new JSONObject();
			param.put("featureNum", featureNum);
			param.put("featureVal", entryValue);
			JSONArray featureArray = business.getRelationFeature(param.toJSONString());
			if (featureArray == null || featureArray.isEmpty()) {
				continue;
			}
			retArray.addAll(featureArray);
		}
		return retArray;
	}
	
	/**
	 * 处理选值返回
	 * @param view
	 * @param model
	 * @param callBackDataMap
	 */
	private void callBackItemSelector(IFormView view, IDataModel model, Map<String, Object> callBackDataMap) {
		// Handles the value picker's return for the first selected grid row only; with no selected
		// row nothing changes.
		if (view == null || model == null || callBackDataMap == null) {
			return;
		}
		
		Object datas = callBackDataMap.get("datas");
		List<Map<String, Object>> dataList = new ArrayList<>(8);
		EntryGrid subentryGrid = getControl("entryentity");
		int[] subEntrySelects = subentryGrid.getSelectRows();
		
		// 未选中行时不处理
		if (subEntrySelects == null || subEntrySelects.length <= 0) {
			return;
		}
		int row= subEntrySelects[0];
			
		// 记录缓存的、表单上不存在的手填的数据
		Object cacheManualData = callBackDataMap.get("cachemanualdata");
		// Manual entries from "cachemanualdata" are recorded before the row is cleared, so
		// clearing cannot lose them.
		recordCacheManualData(view,model,cacheManualData,row);
			
		// 记录选值选择的资料
		if (datas instanceof List<?>) {
				
			dataList = (List<Map<String, Object>>) datas;
		}
		Object featureIDObj = model.getValue("featureid", row);
		// Stays 0 when the row has no feature, and that 0 is passed on to clearing and write-back.
		Long featureID = 0L;
		if (featureIDObj instanceof DynamicObject) {
			DynamicObject featureIDDO = (DynamicObject) featureIDObj;
			featureID = featureIDDO.getLong("id");
		}
		// Clearing and write-back run between beginInit and endInit, and the grid is then
		// refreshed explicitly with updateView.
		model.beginInit();
		// 删除当前行的值
		clearSubEntryData(featureID,model);
			
		if (dataList != null && !dataList.isEmpty()) {
			// 写回数据，多选
			callBackWriteFeatureValue(view,model,dataList,featureID,row);
		}
		model.endInit();
		view.updateView("entryentity");
		// 特征选值文本框可用性
		setDefaultFeatureValueEnable(null,"", row);		
	}
	
	/**
	 * 获取锁定行的集合
	 * @return
	 */
	private Set<Integer> getLockIndexSet(Map<Long, Boolean> fsMap){
		// Returns an empty set while fsMap has entries, because a first load rebuilds the locks
		// instead of reading the cache.
		Set<Integer> lockIndexSet = new HashSet<>(16);
		// 第一次加载，或者封装好的特征行，都会解除锁定
		// 如果fsMap不为空，则表示当前是加载的时候，这时不会去读取缓存的数据
		if (fsMap == null || fsMap.isEmpty()){
			String cacheIds = getPageCache().get(CACHE_LOCKROWS);
			// Parses the text written by Set.toString under "cachelockrows", such as "[-1, 3]".
			lockIndexSet = parseStringToIntSet(cacheIds);
		}
		return lockIndexSet;
	}
	
	/**
	 * 设置特征值状态
	 * @param fsMap
	 * @param status
	 * @param row
	 */
	private void setDefaultFeatureValueEnable(Map<Long,Boolean> fsMap,String status,int row) {
		
		String featureValueNotEnable = getView().getPageCache().get("featurevaluenotenable");
		Set<String> featureValueSet = JSONObject.parseObject(featureValueNotEnable, new TypeReference<HashSet<String>>() {},new Feature[0]);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		if (entryEntity == null) {
			return ;
		}
		/*
		 * 1、当前界面控件的缓存记录一份锁定的规则，来源：来自选择来源但值不会改变的项，来自值的清除项
		 * 2、第一次加载，一定是封装好的特征行，一定默认是锁定，第一次加载依据fsMap判断
		 * 3、可选值和第一次加载时重置的，来自清除项和来自选择来源项，解除锁定
		 * 4、后续加载时
		 */	 
		Set<Integer> lockIndexSet = getLockIndexSet(fsMap);
		boolean isFirstLoad = (fsMap != null);

		for(int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entryDO = entryEntity.get(i);
			if (entryDO != null) {
				entryDO.getString("featurenumberid");
				//如果是手填，一定可以修改
				//如果是加载进来的，不用看是否可用，值一定是和选值项不一样
				// 如果是解析来的，无法手填清空
				boolean isSolid = true;
				if (fsMap != null) {
					// 新增行的情况，先满足不清空
					String value = entryDO.getString("featurevalue");
					if (StringUtils.isNotEmpty(value) && fsMap != null) {
						isSolid = fsMap.get(entryDO.getLong("featurenumberid")) == null ? true: fsMap.get(entryDO.getLong("featurenumberid"));
					}else if (!isSolid && "A".equals(status)) {
						isSolid = true;
					}
				}
				// 没有特征的行不可编辑特征值
				if (entryDO.getDynamicObject("featureid") == null) {
					isSolid = false;
				}
				
				if (isFirstLoad) {
					// Editable rows add -1, which never matches a row, and locked rows add their
					// index, e.g. three rows with row 1 locked store {-1, 1}.
					lockIndexSet.add(isSolid ? -1 : i);
				} else {
					isSolid = !lockIndexSet.contains(i);
					if (entryDO.getDynamicObject("featureid") == null) {
						isSolid = false;
					}
				}
				getView().setEnable(isSolid,i,"featurevalue");
			}
		}
		// 存储下标
		if (isFirstLoad) {
			// Cached positions refer to row order at the time of this first-load call.
			getPageCache().put(CACHE_LOCKROWS,lockIndexSet.toString());
		}
	}
	
	/**
	 * 写回选值数据到特征行
	 * @param view
	 * @param model
	 * @param dataList
	 * @param featureID
	 * @param row
	 */
	private void callBackWriteFeatureValue(IFormView view,IDataModel model,List<Map<String, Object>> dataList,Long featureID,int row) {
		// Writes the selected values into rows row, row + 1 and so on in selection order, e.g. row
		// 3 with three values fills rows 3, 4 and 5.
		if (view == null || model == null || dataList == null) {
			return;
		}
		
		for (int i = 0; i < dataList.size(); i++) {
			Map<String, Object> dataMap = dataList.get(i);
			if (i == 0) {
				// 第一行直接写值
				writeFeatureEntryInfo(model,dataMap,featureID,row);
			} else {
				// Each extra value gets a newly inserted row right after the previous one, and its
				// value cell is disabled; only the original row stays editable.
				model.insertEntryRow("entryentity", row + i);
				writeFeatureEntryInfo(model,dataMap,featureID,row + i);
				view.setEnable(false,row + i,"featurevalue");
			}
		}
	}

	/*
	 * Backs the product configuration list edit form and checks its two save operations before they
	 * run. beforeDoOperation handles "donothing_savelist" and "donothing_savefeaturelist". It checks
	 * required header fields (only when the "source" show parameter is present) and the user's
	 * permission, then turns the feature entry rows into a JSON list. That list goes into the page
	 * cache under "ProdConfigureFeatureDefAndValObj", and setSelectFeatureList later reads it back as
	 * the "featureRows" option. packageSaveParam groups feature rows by feature, builds each feature
	 * definition with all its values unchosen, then marks or adds the values the rows hold. The other
	 * private helpers write, cache or clear feature value columns on single entry rows.
	 */
	/**
	 * 产品配置清单编辑界面插件
	 */
    /**
     * Copies entryvalue, entryvaluename and entryid from dataMap into the row's feature value
     * columns and sets configprocess to CONFIGPROCESS_USER_SETUP. featurenumberid is written only
     * when featureID is above zero, so 0 leaves the row's link as it was. featureID is unboxed for
     * that test, so it must not be null.
     */
    private void writeFeatureEntryInfo(IDataModel model,Map<String,Object> dataMap,Long featureID,int row) {
    	Object entryValue = dataMap.get("entryvalue");
		Object entryValueName = dataMap.get("entryvaluename");
		Object entryid = dataMap.get("entryid");
		model.setValue("featurevalue",entryValue,row);
		model.setValue("featurevaluename",entryValueName,row);
		model.setValue("featurevalueid",entryid,row);
		model.setValue("configprocess",CONFIGPROCESS_USER_SETUP,row);
		if(featureID > 0) {
			model.setValue("featurenumberid",featureID,row);
		}
    }
    
    /**
     * Stores the row's manually entered data as JSON in the page cache, keyed by the string form
     * of the row's feature primary key. Nothing is stored when view, model or data is null, or
     * when the data is not a List.
     */
    private void recordCacheManualData(IFormView view,IDataModel model,Object cacheManualData,int row) {
    	if(null == view || null == model || null == cacheManualData) {
    		return;
    	}
    	
    	List<Map<String,Object>> cacheManualDataList = new ArrayList<Map<String,Object>>(8);
    	Object featureObj = model.getValue("featureid", row);
    	String featurePkStr = "";
    	//获得特征Pk值，做为数据key
    	if(featureObj instanceof DynamicObject) {
    		DynamicObject featureDO = (DynamicObject)featureObj;
    		if(featureDO.getPkValue() != null) {
    			featurePkStr = String.valueOf(featureDO.getPkValue());
    		}
    	}
    	
    	if(cacheManualData instanceof List) {
    		cacheManualDataList = (List<Map<String,Object>>) cacheManualData;
    		String cacheManualDataJson = JSONObject.toJSONString(cacheManualDataList);
    	   //把从页面获取到的数据保存到缓存
    	   view.getPageCache().put(featurePkStr,cacheManualDataJson);
    	}
    }

    /**
     * Resets the entry rows that belong to featureID: rows that carry this id in featurenumberid
     * but have no featureid are deleted, and the row that has a featureid keeps its place but
     * loses its value, name and value id. Rows are located as seq - 1, so seq must be 1-based and
     * match the row position. Example: featureID 100 with seq 1 (featureid set), seq 2 and seq 3
     * (featureid empty), all with featurenumberid "100": row 0 is cleared and rows 1 and 2 are
     * deleted.
     */
    private void clearSubEntryData(Long featureID,IDataModel model) {
    	if(null == model) {
    		return;
    	}
    	
    	DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
    	if(null == entryEntity) {
    		return;
    	}
    	
    	Set<Integer> rowSet = new HashSet<Integer>(4);
    	// Only the last matching row that has a featureid is remembered; -1 means there is none,
    	// and then nothing is cleared.
    	int index = -1;
    	for(int i=0;i<entryEntity.size();i++) {
    		DynamicObject entryDO = entryEntity.get(i);
    		if(entryDO != null) {
    			   String featureNumberID = entryDO.getString("featurenumberid");
    			   DynamicObject featureDO = entryDO.getDynamicObject("featureid");
    			   int seq =entryDO.getInt("seq");
    			   //该特征下没有特征的行删除，有特征的行清空特征值
    			   if(StringUtils.equals(String.valueOf(featureID),featureNumberID) && featureDO == null) {
    				   rowSet.add(seq-1);
    			   }else if(StringUtils.equals(String.valueOf(featureID), featureNumberID) && featureDO != null) {
    				   index = seq -1;
    			   }
    		}
    	}
    	
    	// deleteEntryRows takes an int array, so the collected row indexes are unboxed here.
    	Integer[] rowInts = rowSet.toArray(new Integer[rowSet.size()]);
    	int[] rows = Arrays.stream(rowInts).mapToInt(Integer::intValue).toArray();
    	// Clearing comes before deletion because index was computed against the row order before
    	// any rows are removed.
    	if(index>-1) {
    		model.setValue("featurevalue","",index);
			model.setValue("featurevaluename","",index);
			model.setValue("featurevalueid","",index);
    	}
    	
    	if(rows != null && rows.length>0) {
			model.deleteEntryRows("entryentity",rows);
		}  
    }
    
    
    /**
     * 数据加载前触发事件
     * @see kd.bos.form.events.BeforeBindDataListener#beforeBindData(java.util.EventObject)
     */
    @Override
    public void beforeBindData(EventObject e) {
    	// Flags the model as changed before the base class binds the data.
    	getModel().setDataChanged(true);
    	super.beforeBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class checks run first; their result in args is not inspected here.
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        // Matched with StringUtils.contains, that is by substring, to decide whether the
        // permission check applies to the current operation key.
        String saveOperateKeys="donothing_savelist,donothing_savefeaturelist";
        DynamicObject useorg = getModel().getDataEntity().getDynamicObject("createorg");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A non-null "source" show parameter switches on the variant-material checks below and
        // selects the variant message in checkTreeEntryData.
        Object source = customParams.get("source");
       
        // In that mode both save keys set the option variable isvarmat to "1". The fields are then
        // checked in this order: production org, variant material, configuration material,
        // createorg. The first one that is missing cancels the operation with its own tip.
        if((StringUtils.equals("donothing_savelist", operate.getOperateKey()) ||
        		StringUtils.equals("donothing_savefeaturelist", operate.getOperateKey())) && source != null){
        	operate.getOption().setVariableValue("isvarmat","1");
        	DynamicObject materielObj = (DynamicObject)getModel().getValue("materielno");
        	DynamicObject orgObj = (DynamicObject)getModel().getValue("prodorgid");
        	DynamicObject varMatObj = (DynamicObject)getModel().getValue("varmaterial");
        	if(orgObj == null) {
        		this.getView().showTipNotification(ResManager.loadKDString(
        				"请填写生产组织。", "ProductConfigsEdit_17", "mmc-pdm-formplugin"));
        		args.setCancel(true);
        		return;
        	}
        	if(varMatObj == null) {
        		this.getView().showTipNotification(ResManager.loadKDString(
        				"请填写变式物料。", "ProductConfigsEdit_18", "mmc-pdm-formplugin"));
        		args.setCancel(true);
        		return;
        	}
        	
        	if(materielObj == null) {
        		this.getView().showTipNotification(ResManager.loadKDString(
        				"请填写配置物料。", "ProductConfigsEdit_16", "mmc-pdm-formplugin"));
        		args.setCancel(true);
        		return;
        	}

        	if(useorg == null) {
        		this.getView().showTipNotification(ResManager.loadKDString(
        				"请先加载产品配置方案。", "ProductConfigsEdit_19", "mmc-pdm-formplugin"));
        		args.setCancel(true);
        		return;
        	}
        }

        // Outside variant mode a save without createorg is cancelled with the same tip. The org id
        // is the createorg primary key parsed as a long, 0 when createorg is empty.
        if(useorg == null && StringUtils.contains(saveOperateKeys, operate.getOperateKey())) {
        	this.getView().showTipNotification(ResManager.loadKDString(
        			"请先加载产品配置方案。", "ProductConfigsEdit_19", "mmc-pdm-formplugin"));
        	args.setCancel(true);
        	return;
        }
        long orgId = useorg == null ? 0L : Long.parseLong(useorg.getPkValue().toString());
        //判断是否有“产品配置清单”的“新增”操作的功能权限
        if(StringUtils.contains(saveOperateKeys, operate.getOperateKey()) && !this.getPermissionByUser(orgId)){
            args.setCancel(true);
            String number = useorg.getString("number");
            this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                    "组织编码为“%1$s”没有“产品配置清单”的“新增”操作的功能权限。",
                    "ProductConfigsEdit_8", "mmc-pdm-formplugin"), number));
            return;
        }
    	//将目前已有的特征保存到缓存中

            String defAndValObjListStr = packageSaveParam();
            if(StringUtils.isNotEmpty(defAndValObjListStr)){
                this.getPageCache().put("ProdConfigureFeatureDefAndValObj",defAndValObjListStr);
            }

        // For a component save, the component entries must be non-empty and every row's quantities
        // must pass before the "deadnode" cache check runs.
        if (StringUtils.equals("donothing_savelist", operate.getOperateKey())) {
            if (!checkTreeEntryData(true) || !checkEntryNumeratorDenominator()) {
                args.setCancel(true);
                return;
            }
            // A non-blank "deadnode" page cache value cancels the save and is shown through
            // MESSAGE.
            String node=this.getPageCache().get("deadnode");
            if(!StringUtils.isBlank(node))
            {
                this.getView().showTipNotification(String.format(MESSAGE, node));
                args.setCancel(true);
                return;

            }
            // setOptionVariableVal and setSelectComponentSeqList only run once every check above
            // has passed.
            setOptionVariableVal(operate);
            setSelectComponentSeqList(operate);
        } else if (StringUtils.equals("donothing_savefeaturelist", operate.getOperateKey())) {
            if (!checkTreeEntryData(false)) {
                args.setCancel(true);
                return;
            }

            if(isFrontOperateError(args,operate)){
                return;
            }
            setSelectFeatureList(operate);

        }

    }

    /**
     * 判断页面中是否已经填写配置物料、变式物料和生产组织
     * @return
     */

    private boolean checkVarMatValues() {
    	// Returns true only when the configuration material, the production org and the variant
    	// material are all filled in.
    	DynamicObject materielObj = (DynamicObject)getModel().getValue("materielno");
    	DynamicObject orgObj = (DynamicObject)getModel().getValue("prodorgid");
    	DynamicObject varMatObj = (DynamicObject)getModel().getValue("varmaterial");
    	if(materielObj != null && varMatObj != null && orgObj != null) {
    		return true;
    	}
    	return false;
    }
    /**
     * 检查页面分录是否为空
     */
    private boolean checkTreeEntryData(boolean isEntry) {
        // isEntry true checks the component entry (treeentryentity); false checks the feature
        // entry (entryentity), and the error text then depends on whether the "source" show
        // parameter is present.
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        if(isEntry){
            DynamicObjectCollection treeEntry = model.getEntryEntity("treeentryentity");
            if (treeEntry == null || treeEntry.isEmpty()) {
                view.showErrorNotification(ResManager.loadKDString("组件选配时，组件分录不能为空，请修改。",
                        "ProductConfigsEdit_9", "mmc-pdm-formplugin"));
                return false;
            }
        }else{
            DynamicObjectCollection treeEntry = model.getEntryEntity("entryentity");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object source = customParams.get("source");
            if (treeEntry == null || treeEntry.isEmpty()) {
            	if(source != null) {
            		view.showErrorNotification(ResManager.loadKDString("变式物料配置时，特征分录不能为空，请修改。",
                            "ProductConfigsEdit_20", "mmc-pdm-formplugin"));
                    return false;
            	}else {
            		view.showErrorNotification(ResManager.loadKDString("特征选配时，特征分录不能为空，请修改。",
                            "ProductConfigsEdit_10", "mmc-pdm-formplugin"));
                    return false;
            	}
            }
        }

        return true;
    }

    private boolean checkEntryNumeratorDenominator() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // Each component row is checked in turn and the first failure stops the loop with an
        // error; an empty or missing entry passes.
        DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
        if (entryEntity != null && !entryEntity.isEmpty()) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entryDO = entryEntity.get(i);
                BigDecimal minqtyopt = entryDO.getBigDecimal("minqtyopt");//下限
                BigDecimal maxqtyopt = entryDO.getBigDecimal("maxqtyopt");//上限
                BigDecimal entryNumerator = entryDO.getBigDecimal("entryqtynumerator");//分子
                BigDecimal entryDenominator = entryDO.getBigDecimal("entryqtydenominator");//分母
                // A null or zero denominator fails for every row, whether or not its material
                // allows a quantity range.
                if (entryDenominator == null || entryDenominator.compareTo(BigDecimal.ZERO) == 0) {
                    view.showErrorNotification(String.format(ResManager.loadKDString(
                            "序号为%1$s的组件用量：分母不能为0。",
                            "ProductConfigsEdit_11", "mmc-pdm-formplugin"),entryDO.getString("entryseq")));
                    return false;
                }
                // stripTrailingZeros followed by toPlainString prints the bounds without padding
                // or exponents, e.g. 2.500 shows as "2.5" and 100 as "100" rather than "1E+2".
                String minqtyoptStr = minqtyopt.stripTrailingZeros().toPlainString();
                String maxqtyoptStr = maxqtyopt.stripTrailingZeros().toPlainString();
                boolean isQtyOpt = isQtyOpt(entryDO);
                // The range is checked only for materials listed in the "qtyopt" cache. When the
                // lower bound is 0 the message opens with "(" instead of "[", e.g. min 0 and max 5
                // show "(", "0", "5".
                if(isQtyOpt && !checkEntryQtyRange(minqtyopt, maxqtyopt, entryNumerator, entryDenominator)){
                    String symbol = "[";
                    if(minqtyopt.compareTo(BigDecimal.ZERO) == 0){
                        symbol = "(";
                    }
                    view.showErrorNotification(String.format(ResManager.loadKDString(
                            "序号为%1$s的组件“用量：分子”/“用量：分母”必须大于0且在范围[%2$s、%3$s、%4$s]内。",
                            "ProductConfigsEdit_12", "mmc-pdm-formplugin"),
                            entryDO.getString("entryseq"),symbol,minqtyoptStr,maxqtyoptStr));
                    return false;
                }
            }
        }else{
            return true;
        }
        return true;
    }
	/**
	 * 判断分录物料是否在页面缓存的用量可选物料集合中
	 * */
    private boolean isQtyOpt(DynamicObject entryDO) {
        boolean isQtyOpt = false;
        // "qtyopt" holds a Base64-serialized Set<Long> of material ids. If it is blank the set
        // stays empty, so the result is false.
        String qtyOpt = this.getView().getPageCache().get("qtyopt");
        Set<Long> qtyoptSet = new HashSet<>(2);
        if(StringUtils.isNotBlank(qtyOpt)){
            qtyoptSet = (Set<Long>)SerializationUtils.deSerializeFromBase64(qtyOpt);
        }
        if(entryDO != null){
            DynamicObject matDO = entryDO.getDynamicObject("entrymaterial");
            // A row without a material maps to id 0, which the matPk > 0 test always rejects.
            long matPk = matDO == null ? 0 : matDO.getLong("id");
            if(matPk > 0 && qtyoptSet.contains(matPk)){
                isQtyOpt = true;
            }
        }
        return isQtyOpt;
    }

    /**
     * @Description: 根据用户判断是否有产品配置清单的“新增”操作的功能权限
     */
    private boolean getPermissionByUser(long orgId) {
        RequestContext requestContext=RequestContext.get();
        long userId=Long.parseLong(requestContext.getUserId());
        // Asks for the function permission of form "pdm_productconfigure" for this user and org;
        // only a return value of 1 counts as granted.
        int checkFunctionPermission = PermissionServiceHelper.checkFunctionPermission(userId, orgId, "pdm_productconfigure", "47156aff000000ac");

        return  checkFunctionPermission == 1;
    }

    private void setSelectFeatureList(FormOperate operate) {
        //将配置方案的配置类型传入操作参数
        DynamicObject productconfigplan = (DynamicObject)getModel().getValue("productconfigplan");
        // configtype is passed as a string only when a configuration plan is selected.
        if(null != productconfigplan){
            Object configtype = productconfigplan.get("configtype");
            operate.getOption().setVariableValue("configtype", configtype.toString());
        }
        String defAndValObjString = this.getPageCache().get("ProdConfigureFeatureDefAndValObj");
        if(StringUtils.isNotBlank(defAndValObjString)){
            // The cached JSON written by packageSaveParam is parsed into typed objects and
            // serialized again as the "featureRows" option.
            List<ProdConfigureFeatureDefAndValObj> defAndValObj=JSONObject.parseObject(defAndValObjString,new TypeReference<List<ProdConfigureFeatureDefAndValObj>>(){});

            operate.getOption().setVariableValue("featureRows",JSON.toJSONString(defAndValObj));

        }
    }
	private String packageSaveParam() {
    	IDataModel model = this.getModel();
    	DynamicObjectCollection featureEntryDOC = model.getEntryEntity("entryentity");
    	// Returns an empty string when there are no feature rows, so beforeDoOperation skips the
    	// cache write.
    	if(featureEntryDOC==null || featureEntryDOC.isEmpty()) {
            return "";
        }
    	List<ProdConfigureFeatureDefAndValObj> proConfFeatureDefs = new ArrayList<ProdConfigureFeatureDefAndValObj>(8);
    	Map<String,List<DynamicObject>> featureDefSelMap = new HashMap<String,List<DynamicObject>>(4);
    	//遍历子节点数据，把特征Id和每一行数据放到一个map中，用于后续分类

    	for(int i=0;i<featureEntryDOC.size();i++) {
    		DynamicObject featureEntryDO = featureEntryDOC.get(i);
    		DynamicObject featureDO = featureEntryDO.getDynamicObject("featureid");
    		//不管是否填值，都需要把所有的都封装在一个对象中，
    		String featureDefPK ="";
    		if(featureDO != null) {
    			// One definition object is added for each row that has a feature set, built from
    			// that feature's own value list.
    			ProdConfigureFeatureDefAndValObj proConfFeatureDef = getProConfFeatureDef(featureDO);
    			if(proConfFeatureDef != null) {
    				proConfFeatureDefs.add(proConfFeatureDef);
    			}
    			Object featurePkObj = featureDO.getPkValue();
    			featureDefPK = featurePkObj == null ? "" :String.valueOf(featurePkObj);
    		}
    		//没有特征时，用分录记录的特征ID
    		if(StringUtils.isEmpty(featureDefPK)) {
    			featureDefPK = featureEntryDO.getString("featurenumberid");
    		}
    		// Groups rows by feature key, e.g. a row with feature pk 100 and two rows with
    		// featurenumberid "100" all end up in the list under "100".
    		List<DynamicObject> featureEntryList = featureDefSelMap.getOrDefault(featureDefPK, new ArrayList<DynamicObject>(4));
    		featureEntryList.add(featureEntryDO);
    		featureDefSelMap.put(featureDefPK, featureEntryList);
    	}

    	//遍历所有定义数据，根据列表页中的所有特征定义获取默认配值
    	setDefaultSelectValue(featureDefSelMap,proConfFeatureDefs);
    	return JSON.toJSONString(proConfFeatureDefs);
    }

    

	/**
	 * 设置特征定义选择的默认值，如果特征定义没有特征值，把分录中的值都放进去
	 * */
	private void setDefaultSelectValue(Map<String, List<DynamicObject>> featureDefSelMap,
			List<ProdConfigureFeatureDefAndValObj> proConfFeatureDefs) {
		// Each definition is matched to its group of rows by feature definition id; a definition
		// with no matching rows is left unchanged.
		if(featureDefSelMap == null || proConfFeatureDefs == null) {
			return;
		}

		for(int i=0;i<proConfFeatureDefs.size();i++) {
			ProdConfigureFeatureDefAndValObj featureDefAndValObj = proConfFeatureDefs.get(i);
			String featureDefId = featureDefAndValObj.getFeatureDefId();
			List<DynamicObject> featureEntryList = featureDefSelMap.get(featureDefId);
			if(featureEntryList == null || featureEntryList.isEmpty()) {
				continue;
			}
			
			List<FeatureValueObj> featureValues = featureDefAndValObj.getFeatureValues();
			// A null value list is replaced with a new list and stored back at the end, so a
			// definition that has rows always ends up with a non-null list.
			if(featureValues == null) {
				featureValues = new ArrayList<FeatureValueObj>();
			}
			
			// A definition with no predefined values receives one chosen value per row; otherwise
			// the predefined values are marked against the rows.
			if(featureValues.isEmpty()) {
				
				for(int j=0;j<featureEntryList.size();j++) {
					DynamicObject featureEntryDO = featureEntryList.get(j);
					FeatureValueObj featValueObj = getFeatureValueObj(featureEntryDO,false);
					if(featValueObj!= null) {
						featureValues.add(featValueObj);
					}
				}
			}else {
				//按照用户的选项设置数据
				setFeatureValuesChoose(featureValues,featureEntryList);
			}
			
			featureDefAndValObj.setFeatureValues(featureValues);
		}
	}

	/**
	 * 设置特征定义选项是否选中
	 * */
	private void setFeatureValuesChoose(List<FeatureValueObj> featureValues, List<DynamicObject> featureEntryList) {
		if(featureValues == null || featureEntryList == null || featureEntryList.isEmpty()) {
			return;
		}
		// Value ids picked from the list are collected first. Rows with no value id but with a
		// typed value are added as new values, already chosen, because getFeatureValueObj is
		// called with false.
		Set<String> featureVIdSet = new HashSet<String>(4);
		
		//记录所有的特征值ID
		for(int i=0;i<featureEntryList.size();i++) {
			DynamicObject featureEntryDO = featureEntryList.get(i);
			String featureValueid = featureEntryDO.getString("featurevalueid");
			//有的数据是从下拉列表选择的，有的数据是从文本框直接
			if(!StringUtils.isEmpty(featureValueid)) {
				featureVIdSet.add(featureValueid);
			}else if(StringUtils.isNotEmpty(featureEntryDO.getString("featurevalue"))){
				FeatureValueObj featValueObj = getFeatureValueObj(featureEntryDO,false);
				if(featValueObj != null) {
					featureValues.add(featValueObj);
				}
			}
			
		}
		
		// A predefined value is marked chosen when its id matches a collected row value id. The
		// loop also reaches the values appended above, which are already chosen.
		for(int i=0;i<featureValues.size();i++) {
			FeatureValueObj featureValueObj = featureValues.get(i);
			String featureValueId = featureValueObj.getFeatureValueId();
			if(featureVIdSet.contains(featureValueId)) {
				featureValueObj.setFeatureValueChoose(true);
			}
		}
	}



	/**
	 * 根据特征，获得配置的对象，特征值均设为未选中
	 * @param featureDO
	 * @return
	 */
	private ProdConfigureFeatureDefAndValObj getProConfFeatureDef(DynamicObject featureDO) {
		// Copies the feature's pk, number, name and isvaluemust flag. The feature's own
		// "treeentryentity" supplies its values, each built unchosen.
		if(featureDO == null) {
			return null;
		}
		ProdConfigureFeatureDefAndValObj proConfFeatureDef = new ProdConfigureFeatureDefAndValObj();
		
		Object pkValueObj = featureDO.getPkValue();
		String pkValue= pkValueObj== null ? "" :String.valueOf(pkValueObj);
		String featureNumber = featureDO.getString("number");
		String featureName = featureDO.getString("name");
		boolean isValueMust = featureDO.getBoolean("isvaluemust");
		
		proConfFeatureDef.setFeatureDefId(pkValue);
		proConfFeatureDef.setFeatureDefNumber(featureNumber);
		proConfFeatureDef.setFeatureDefName(featureName);
		proConfFeatureDef.setFeatureIsValueMust(isValueMust);
		
		//从特征定义中查询所有的特征值，用于记录是否选中
		DynamicObjectCollection featureValueDOC = featureDO.getDynamicObjectCollection("treeentryentity");
		// When that collection is null, setFeatureValues is not called.
		if(featureValueDOC != null) {
			List<FeatureValueObj> featureValues = new ArrayList<FeatureValueObj>(4);
			
			for(int i=0;i<featureValueDOC.size();i++) {
				DynamicObject featureValueDO = featureValueDOC.get(i);
				if(featureValueDO != null) {
					FeatureValueObj featValueObj = getFeatureValueObj(featureValueDO,true);
					if(featValueObj != null) {
						featureValues.add(featValueObj);
					}
				}
			}
			
			proConfFeatureDef.setFeatureValues(featureValues);
		}
		return proConfFeatureDef;
	}

	/**
	 * isFeatureDef true reads a value row of a feature definition (entryvalue, entryvaluename, row
	 * pk) and leaves it unchosen. false reads a configuration entry row (featurevalue,
	 * featurevaluename, featurevalueid) and marks it chosen.
	 */
	private FeatureValueObj getFeatureValueObj(DynamicObject featureValueDO,boolean isFeatureDef) {
		if(featureValueDO==null) {
			return null;
		}
		FeatureValueObj  featValueObj= new FeatureValueObj();
		String entryValue = "";
		String entryValueName = "";
		String pkID = "";
		boolean isChoose = false;
		if(isFeatureDef) {
			entryValue = featureValueDO.getString("entryvalue");
    		entryValueName = featureValueDO.getString("entryvaluename");
    		Object fvPkValueObj = featureValueDO.getPkValue();
    		pkID = fvPkValueObj == null ? "" :String.valueOf(fvPkValueObj);
    		isChoose = false;
		}else {
			entryValue = featureValueDO.getString("featurevalue");
    		entryValueName = featureValueDO.getString("featurevaluename");
    		pkID = featureValueDO.getString("featurevalueid");
    		isChoose = true;
		}
		
		
		featValueObj.setFeatureValueId(pkID);
		featValueObj.setFeatureValue(entryValue);
		featValueObj.setFeatureValueName(entryValueName);
		featValueObj.setFeatureValueChoose(isChoose);

		// The parent id is always set to "0".
		featValueObj.setFeatureValuePId("0");
		return featValueObj;
	}
	

	/*
	 * Backs the product configuration edit page, where a user checks assembly rows in the BOM tree and
	 * sets feature values, then previews or saves the configuration. Changes to the production org or
	 * the variable material are validated by checkScheme. On failure it rolls back; on success
	 * reloadView clears the entries and reloads them. After the save operations, afterDoOperation
	 * copies BOM error details, the saved id and the config code from the operation options into the
	 * page cache and the model. isFrontOperateError later reads those cached errors to block the next
	 * operation. Rows hidden for this page id are kept in Productconfig's hidden map.
	 * getCheckedAssemblyData merges them back into the tree, and afterDoOperation removes them again.
	 */
	/**
	 * 产品配置单主编辑页面<br>
	 * 用于用户手动配置或查看配置单
	 */

	/**
	 * 该方法需要一个树下标的List，并将其转化为字符串拼接传入op中
	 * @param operate
	 */
	private void setSelectComponentSeqList(final FormOperate operate) {
		// Starts with the ids of every unchecked tree row, so any checked row whose parent is
		// unchecked can be recognised as cut off.
		Set<Long> notSelectedPids = checkPItemSelected();
		
		List<Integer> selectRows = new ArrayList<>();
		// Requesting DETAILED_LIST may merge hidden rows back into the tree and renumber every
		// seq, so the seq values collected here refer to that merged order.
		DynamicObjectCollection checkedAssemblyData = getCheckedAssemblyData(ProductConfigPageTypeEnum.DETAILED_LIST.getValue());
		for (DynamicObject dynamicObject : checkedAssemblyData) {
			Integer seq = (Integer)dynamicObject.get("seq");
			long pid = dynamicObject.getLong("pid");
			long id = dynamicObject.getLong("id");
			// A checked row is only kept if its parent is not excluded; otherwise its own id is
			// excluded too. This only reaches grandchildren if a parent always comes before its
			// children in the collection. Example: A (id 1) unchecked, its checked child B (id 2,
			// pid 1) and checked grandchild C (pid 2) are all dropped.
			if(!notSelectedPids.contains(pid)){
				selectRows.add(seq);
			} else {
				//父项未选中，其下级同样排除
				notSelectedPids.add(id);
			}
		}
		// Builds a comma list with a trailing comma; checked rows with seq 1, 3 and 4 produce
		// "1,3,4,", and no selected rows produce an empty string.
		StringBuilder selectRow = new StringBuilder();
		for (int seq : selectRows) {
			selectRow.append(seq).append(',');
		}
		operate.getOption().setVariableValue("selectTreeList", selectRow.toString());
	}

	private Set<Long> checkPItemSelected(){  
		IDataModel model = getModel();
		// Holds only the ids of rows whose checkbox is off; checked rows add nothing to the set.
		Set<Long> notCheckedIdSet = new HashSet<>(64);
		
		DynamicObjectCollection entryCol = model.getEntryEntity("treeentryentity");
		for(int i=0 ; i<entryCol.size() ; i++){
			DynamicObject entryObj = entryCol.get(i);
			boolean isChecked = entryObj.getBoolean("checkbox");
			if(isChecked){
				entryObj.getLong("pid");
			}else{
				long id = entryObj.getLong("id");
				notCheckedIdSet.add(id); //没选中
			}
		}
		return notCheckedIdSet;
	}

	private boolean isFrontOperateError(final BeforeDoOperationEventArgs args,final FormOperate operate) {
		// Always writes ids and dataChanged into the operation options before deciding, so the
		// operation receives them even when it is not cancelled.
		boolean dataChanged = setOptionVariableVal(operate);
		String cachedExceptionMessage = getPageCache().get("exceptionMessage");

		// Runs only when nothing was edited and an earlier save left a BOM error in the page
		// cache. It relies on the errorSuperBomId and errorSuperBomModifytime entries that
		// afterDoOperation stores alongside the message.
		if (!dataChanged && !StringUtils.isBlank(cachedExceptionMessage)) {
			String superBomId = getPageCache().get("errorSuperBomId");
			DynamicObject superBom = BusinessDataServiceHelper.loadSingle(superBomId, "pdm_mftbom");
			Long modifytime = Long.parseLong(getPageCache().get("errorSuperBomModifytime"));
			Date newModifytime = superBom.getDate("modifytime");
			// Compares the super BOM's current modify time with the time recorded when the error
			// occurred. A later time means the BOM was edited since then.
			int compareTo = Long.compare(newModifytime.getTime(), modifytime);
			// The BOM has changed, so the model is marked dirty and the operation goes ahead,
			// letting the server validate again instead of repeating the stale message.
			if(compareTo > 0){
				getModel().setDataChanged(true);
				return false;
			}
			// The BOM is unchanged since the error, so the cached message is shown again and the
			// operation is cancelled.
			String exceptionMessage = getPageCache().get("exceptionMessage");
			getView().showErrorNotification(exceptionMessage);
			args.setCancel(true);
			return true;
		}
		
		if (!getModel().getDataChanged() && !StringUtils.isBlank(cachedExceptionMessage)) {
			getView().showErrorNotification(cachedExceptionMessage);
			args.setCancel(true);
			return true;
		}
		
		return false;
	}

	private boolean setOptionVariableVal(final FormOperate operate) {
		Long id = (Long) getModel().getValue("id");
		// An id of 0 means the configuration has no saved id yet, so no ids option is passed.
		if ( id!=0L) {
			operate.getOption().setVariableValue( "ids", id.toString());
		}
		// Returns the dirty flag so isFrontOperateError can tell whether a cached BOM error still
		// applies.
		boolean dataChanged = getModel().getDataChanged();
		operate.getOption().setVariableValue("dataChanged", String.valueOf(dataChanged));
		return dataChanged;
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Only the two save-list operations report BOM errors, ids and config codes through their
		// option variables.
		if (StringUtils.equals("donothing_savelist",operateKey ) || StringUtils.equals("donothing_savefeaturelist", operateKey)) {
			FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
			
			//如果BOM校验报错异常，则将描述添加到pagecache里，当点击保存和提交按钮时如果校验不通过，则提示错误
			boolean isBomError = operate.getOption().containsVariable("exceptionMessage");
			// Caches the error message together with the super BOM id and modify time.
			// isFrontOperateError compares these with the database to decide whether to block the
			// next operation.
			if (isBomError) {
				String exceptionMessage = operate.getOption().getVariableValue("exceptionMessage");
				getView().getPageCache().put("exceptionMessage", exceptionMessage);
				String modifytime = operate.getOption().getVariableValue("errorSuperBomModifytime");
				getView().getPageCache().put("errorSuperBomModifytime", modifytime);
				String superBomId = operate.getOption().getVariableValue("errorSuperBomId");
				getView().getPageCache().put("errorSuperBomId", superBomId);
			}
			// Writes back the id assigned by the operation, so setOptionVariableVal later sends it
			// as ids.
			boolean containsVariable = operate.getOption().containsVariable( "ids");
			if(containsVariable){
				String variableValue = operate.getOption().getVariableValue( "ids" );
				getModel().setValue("id", variableValue);
			}
			
			//回填操作返回的配置单编号
			boolean configCodeVariable = operate.getOption().containsVariable("configcode");
			// An empty config code leaves the existing masterconfigcode untouched.
			if(configCodeVariable){
				String configCodeValue= operate.getOption().getVariableValue("configcode");
				if(StringUtils.isNotEmpty(configCodeValue)){
					getModel().setValue("masterconfigcode", configCodeValue);
					getView().updateView("masterconfigcode");
				}
			}  
			// getCheckedAssemblyData can merge the page's hidden rows into this collection, so
			// they are removed again here to keep them out of the visible tree.
			DynamicObjectCollection decs = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
			List<DynamicObject> hideMap = Productconfig.getHiddenMap().get(getView().getPageId());
			if (null != hideMap && !hideMap.isEmpty()) {
				decs.removeAll(hideMap);
			}
			
		}
	}

	/**
	 * 单据界面栏点击事件
	 */
	@Override
	public void itemClick(final ItemClickEvent evt) {
		super.itemClick(evt);
		String operateKey = evt.getOperationKey();
		if (StringUtils.equals("configpreview", operateKey)) {
			showConfigpreview();
		}
	}

	private void showConfigpreview() {
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("pdm_pconfigpreview");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.VIEW);
		// Without a configuration plan there is nothing to preview, so only a tip is shown.
		DynamicObject configPlan = (DynamicObject) getModel().getValue("productconfigplan");
		if (configPlan == null) {
			getView().showTipNotification(ResManager.loadKDString(
					"请先加载产品配置方案。", "ProductConfigsEdit_19", "mmc-pdm-formplugin"));
			return;
		}
		String  type = configPlan.getString("configtype");
		StyleCss styleCss = new StyleCss();
		showParameter.setCustomParam("previewtype", type);
		IDataModel model = getModel();
		if (StringUtils.equals("1", type)) {
			
			// Type 1 passes the checked tree rows in preview form, plus each row's auxiliary
			// property serialized by material id.
			DynamicObjectCollection decs = getCheckedAssemblyData(ProductConfigPageTypeEnum.CONFIG_PREVIEW.getValue());
			Map<Long,String> serialMap = getEntryAuxProp(decs);
			showParameter.setCustomParam("decs",decs);
			showParameter.setCustomParam("serialaux",serialMap);
		}else if (StringUtils.equals("2", type)) {
			String defAndValString = packageSaveParam();
			showParameter.setCustomParam("decs",defAndValString);
			int count = getModel().getEntryRowCount("entryentity");
			Map<String, List<Map<String, Object>>> map = new HashMap<>(8);
			for (int i = 0; i < count; i++) {
				
				// A row without featureid is grouped under its featurenumberid; if that is blank
				// too, it falls under the empty key.
				String featurePK = "";
				if (model.getValue("featureid", i) == null) {
					Object featureNumberid = model.getValue("featurenumberid", i);
					if (StringUtils.isNotBlank(featureNumberid)) {
						featurePK = featureNumberid.toString();
					}
				}else {
					featurePK = ((DynamicObject) model.getValue("featureid", i)).getPkValue().toString();
				}
				
				// getOrDefault followed by put creates each group's list the first time its key
				// appears and appends to it afterwards.
				List<Map<String, Object>> valueList = map.getOrDefault(featurePK, new ArrayList<>(4));
				Map<String, Object> valueMap = new HashMap<>(8);
				valueMap.put("featurenumberid", 
						model.getValue("featurenumberid", i));
				valueMap.put("featureid", 
						featurePK);
				valueMap.put("featurevalue", 
						model.getValue("featurevalue", i));
				valueMap.put("configprocess", 
						model.getValue("configprocess", i));
				valueMap.put("featurevaluename", 
						model.getValue("featurevaluename", i));
				
				valueMap.put("featurevalueid", 
						model.getValue("featurevalueid", i));
				valueMap.put("itemselector", 
						model.getValue("itemselector", i));
				
				valueList.add(valueMap);
				map.put(featurePK, valueList);
			}
			showParameter.setCustomParam("map", map);
		}
		// Fixes the modal preview at 860 high and 1500 wide.
		styleCss.setHeight("860");
		styleCss.setWidth("1500");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		getView().showForm(showParameter);
	}

	private Map<Long,String> getEntryAuxProp(DynamicObjectCollection decs){
		// Returns an empty map for null or empty input, so the preview always gets a map.
		Map<Long,String> serialMap = new HashMap<>(4);
		if (decs ==null || decs.isEmpty()) {
			return serialMap;
		}
		// Skips unchecked rows and rows with no material or no auxiliary property. When two rows
		// share a material, the later row's value overwrites the earlier one.
		for (DynamicObject next : decs) {
			boolean checked = next.getBoolean("checkbox");
			if (!checked) {
				continue;
			}
			DynamicObject entryMaterial = next.getDynamicObject("entrymaterial");
			if (entryMaterial ==null || (next.get("entryauxproperty") == null)) {
				continue;
			}
			long materialPk = entryMaterial.getLong("id");
			// The auxiliary property is serialized to Base64 text so it can travel as a form
			// custom parameter.
			String serialAux = SerializationUtils.serializeToBase64(next.get("entryauxproperty")  );
			serialMap.put(materialPk, serialAux);
		}
		return serialMap;
	}
	@Override
	public void entryRowClick(RowClickEvent evt) {
		
	}
	
	
	/**
	 * 根据校验结果获取选中的组装件行数据<br>
	 * 这里的多维明细的映射适用于根据明细形态取不同值
	 * @param flag 分页形态  ProductConfigPageTypeEnum中定义的值
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public DynamicObjectCollection getCheckedAssemblyData(int flag){
		// The open type decides whether hidden rows must be merged back in; only CONFIGURABLE
		// qualifies.
		String bomopentype = getPageCache().get("bomopentype");
		DynamicObjectCollection decs = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
		// copy shares the tree's row type and receives only the rows whose checkbox is set.
		DynamicObjectCollection copy = new DynamicObjectCollection(decs.getDynamicObjectType(),decs);
		for (DynamicObject next : decs) {
			if (next.getBoolean("checkbox")) {
				copy.add(next);
			}
		}
		List<DynamicObject> hidelist = Productconfig.getHiddenMap().get(getView().getPageId());
		// Hidden rows are reinserted only for a configurable BOM, the detailed-list flag and a
		// page that has hidden rows; every other case returns just the checked visible rows.
		if (StringUtils.equals(BOMOpenTypeEnum.CONFIGURABLE.getValue(), bomopentype)
				&&ProductConfigPageTypeEnum.DETAILED_LIST.getValue() == flag && null != hidelist) {
			List<DynamicObject> result = new ArrayList<>(Integer.sum(decs.size(), hidelist.size()));
			result.addAll(decs);
			result.addAll(hidelist);
			// Keys by entryseq, so when a visible and a hidden row share an entryseq the hidden
			// one, added later, wins.
			Map<String, DynamicObject> compareMap = new HashMap<>(result.size());
			for (DynamicObject dynamicObject : result) {
				String entryseq = dynamicObject.getString("entryseq");
				compareMap.put(entryseq, dynamicObject);
			}
			Set<String> keySet = compareMap.keySet();
			// entryseq values are sorted by their numbers level by level; keys "1", "1.1", "1.2"
			// and "1.10" come out in that order.
			ArrayList<String> list = new ArrayList<>(keySet);
			Collections.sort(list, (a, b) -> Arrays.compare(Arrays.stream(a.split("\\.")).mapToInt(Integer::parseInt).toArray(),
					Arrays.stream(b.split("\\.")).mapToInt(Integer::parseInt).toArray()));
			result.clear();
			for (int index = 0; index < list.size(); index++) {
				String entryseq = list.get(index);
				DynamicObject dynamicObject = compareMap.get(entryseq);
				// Renumbers seq from 1 in the sorted order. With the keys above the seq values
				// become 1, 2, 3 and 4, and setSelectComponentSeqList collects these new numbers.
				dynamicObject.set("seq", index+1);
				result.add(dynamicObject);
			}
			// Replaces the tree's own rows with the merged, sorted list. This is why
			// afterDoOperation strips the hidden rows out again.
			decs.clear();
			decs.addAll(result);
			List<DynamicObject> selectedResult = new ArrayList<>(result.size());
			for (DynamicObject next : result) {
				if (next.getBoolean("checkbox")) {
					selectedResult.add(next);
				}
			}
			// Recomputes the checked rows from the merged list, so checked hidden rows are
			// returned as well.
			copy.clear();
			copy.addAll(selectedResult);
		}

		return copy;
	}
	
	/**
	 * 组装件树形表点选，特征明细设置，变量材料设置，生产组织设置属性改变事件
	 */
	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		TreeEntryGrid grid = getView().getControl("treeentryentity");
		switch (e.getProperty().getName()) {
			//树形表组装件勾选 
			case "checkbox":
				// Takes only the first change entry's row; the grid's data entities are indexed
				// the same way.
				checkedChild(grid.getEntryData().getDataEntitys(),e.getChangeSet()[0].getRowIndex());
				break;
			//生产组织设置
			case "prodorgid":
				ChangeData[] changeSet = e.getChangeSet();
				// Stops when there is no org or material, or when validation fails and the old org
				// is restored; only a valid change reloads the page.
				if (!checkScheme(changeSet[0],"org")) return;
				setProductConfigData(changeSet);
				break;
			//变量材料设置
			case "varmaterial":
				ChangeData changeDatas = e.getChangeSet()[0];
				// Clearing id drops the link to any saved configuration, because the material
				// change starts a new one.
				getModel().setValue("id", 0L);
				setMaterielno(changeDatas);
				break;
			//设置材料明细
			case "entryqty":
				//checked entry material quantity
				checkedEntryqty(e,grid.getEntryData().getDataEntitys());
				break;
			//特征值设置
			case "featurevalue":
				ChangeData changeData = e.getChangeSet()[0];
				// Clears the row's config state first, then removes the related feature rows. Both
				// happen before hideFeature hides feature values that no longer meet their
				// conditions.
				setFeatureValueEmpty(changeData);
				setRelationFeature(changeData);
				int index = getModel().getEntryCurrentRowIndex("entryentity");
				DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
				hideFeature(entryCol, null, index);//隐藏不满足条件的特征值
				break;
			default:
		}
	}
	private boolean checkScheme(ChangeData changeData,String type) {
		//material
		Long materielL = -1L;
		//production org
		Long proOrg = -1L;
		// The change's new value is a production org for the "org" type and a variable-material
		// record otherwise.
		DynamicObject newValue = (DynamicObject)changeData.getNewValue();
		DynamicObject material = null ; 
		//master plan code
		getModel().setValue("masterconfigcode", null);
		if ("org".equals(type)) {
			// Clearing the org also clears and locks materielno, since a material cannot be chosen
			// without an org.
			if (newValue == null) {
				getModel().setValue( "materielno", null);
				proOrg = -1L;
				getView().setEnable(false, new String[] { "materielno" });
			}else {
				proOrg = newValue.getLong("id");
				material = (DynamicObject)getModel().getValue("materielno");
				materielL = material == null?-1:material.getLong("id");
				getView().setEnable(true, new String[] { "materielno" });
			}
		}else {
			// For a material change, the configurable material is taken from the variable
			// material's relconfigmaterial and loaded in full, so its configproperties can be
			// checked.
			if (newValue!=null) {
				DynamicObject relconfigmaterial = newValue.getDynamicObject("relconfigmaterial");
				materielL = relconfigmaterial ==null?-1: relconfigmaterial.getLong("id");
				if (materielL >0) {
					material = BusinessDataServiceHelper.loadSingle(materielL , "bd_material");
				}
			}
			//production org
			DynamicObject org = (DynamicObject)getModel().getValue("prodorgid");
			proOrg = org == null?-1:org.getLong("id");
		}
		// A non-null new value that cannot be checked wipes the tree, feature entries, super BOM
		// and plan; a checked one is wiped by the caller's reload, a rejected one keeps them.
		if (newValue != null && (materielL ==-1 || proOrg == -1)) {
			beforeLoadToDeleteData();
		}
		// A missing org or material gives -1, so the check stops here without loading a scheme.
		if (materielL ==-1 || proOrg == -1) {
			return false;
		}
		// Starts from existSchme's message text; a non-empty result means the change must be
		// rejected.
		String errMsg = existSchme(proOrg, materielL ,material);
		if (material !=null) {
			String configProperties = material.getString("configproperties");
			// Only a material whose configproperties is "2" may be configured; any other value
			// adds a formatted message naming the material.
			if (!configProperties.equalsIgnoreCase("2")) {
				errMsg += String.format(ResManager.loadKDString("\u7269\u6599\u201c%s\u201d\u987b\u4e3a\u914d\u7f6e\u4ef6\uff0c\u624d\u80fd\u8fdb\u884c\u914d\u7f6e\u3002\u00a0", "ProductConfigsBaseEdit_0", "mmc-pdm-formplugin", new Object[0]), 
						material.getString("name"));
				errMsg += "\r\n";
			}
		}
		if(StringUtil.isNotEmpty(errMsg)){
			getView().showTipNotification(errMsg);
			// Restores the old value between beginInit and endInit, so the rollback is not treated
			// as a user edit and does not run this handler again.
			getModel().beginInit();
			if ("org".equals(type)) {
				getModel().setValue("prodorgid", changeData.getOldValue());
			}else {
				getModel().setValue("varmaterial", changeData.getOldValue());
			}
			
			getModel().endInit();
			getView().updateView();
			return false;
		}else{
			return true;
		}
	}
	
	private void setMaterielno(ChangeData changeDatas) {
		// A cleared variable material, or one without a configurable material, empties materielno
		// and all loaded data.
		DynamicObject newValue = (DynamicObject)changeDatas.getNewValue();
		if (newValue == null) {
			nullMaterialSetter();
			return;
		}
		DynamicObject relconfigmaterial = newValue.getDynamicObject("relconfigmaterial");
		if (relconfigmaterial == null ) {
			nullMaterialSetter();
			return ;
		}
		// Validation runs before materielno is set, so a rejected material never reaches the
		// header.
		if (!checkScheme(changeDatas,"material")) {
			return;
		}
		long id = relconfigmaterial.getLong("id");
		// Sets the configurable material, then reloads the page for the header org. reloadView
		// does nothing if no org is set.
		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(id, "bd_material");
		getModel().setValue("materielno", material);
		DynamicObject headOrg = (DynamicObject) getModel().getValue("prodorgid");
		reloadView(headOrg);
	}

	private void nullMaterialSetter() {
		getModel().setValue("materielno", null);
		beforeLoadToDeleteData();
	}
	
	private void setRelationFeature(ChangeData changeData) {
		Object newVal = changeData.getNewValue();
		changeData.getRowIndex();
		int index = getModel().getEntryCurrentRowIndex("entryentity");
		
		// Only a cleared value removes the related rows. The changed row is read from the change,
		// as collateEntry may have deleted it; a row without featureid has no related rows.
		if (newVal == null || ("").equals(newVal)) {
			DynamicObject entryObj = changeData.getDataEntity();
			DynamicObject featureObj = entryObj.getDynamicObject("featureid");
			String featureId = featureObj == null ? null : featureObj.getString("id");
			deleteExistEntryRow(featureId,index);
		} 
	}
	
	/**
	 * 根据选择的生产组织重新加载页面
	 * @param changeSet
	 */
	private void setProductConfigData(ChangeData[] changeSet) {
		for (int i = 0; i < changeSet.length; i++) {
			ChangeData changeData = changeSet[i];
			// A new value that is not a DynamicObject becomes null, and reloadView then leaves the
			// page unchanged.
			DynamicObject newProOrg = changeData.getNewValue() instanceof DynamicObject ? (DynamicObject)changeData.getNewValue():null;
			reloadView(newProOrg);
		}
	}

	private void reloadView(DynamicObject newProOrg) {
		// With no org, the page is left as it is; loadView needs the org's id.
		if (newProOrg == null) {
			return;
		}
		long proOrgPk = newProOrg.getLong("id");
		// Clears all entries first, then adds one empty tree row before loadView fills the page
		// for the org.
		beforeLoadToDeleteData();
		getModel().createNewEntryRow("treeentryentity");
		loadView(proOrgPk);
	}

	private void beforeLoadToDeleteData() {
		// Empties every entry and the header super BOM and plan, so no data from an earlier
		// material or org is left behind.
		getModel().deleteEntryData("treeentryentity");
		getModel().deleteEntryData("featuretreeentryentity");
		getModel().deleteEntryData("entryentity");
		getModel().setValue("superbom", null);
		getModel().setValue("productconfigplan", null);
	}
	
	/**
	 * 分子/分母 小于最小值或大于最大值返回false，否则返回true；分子或分母不大于0时返回false
	 * @param minqtyopt
	 * @param maxqtyopt
	 * @param entryNumerator
	 * @param entryDenominator
	 * @return
	 */
	private boolean checkEntryQtyRange(BigDecimal minqtyopt,BigDecimal maxqtyopt,BigDecimal entryNumerator,BigDecimal entryDenominator) {
		// Example: numerator 3 and denominator 2 (scale 0) divide to 1.5, which rounds half up to
		// 2. With denominator 2.00 the result is 1.50. Both bounds are inclusive.
		boolean checkResult = true;
		if (entryDenominator.compareTo(BigDecimal.ZERO) >0 && entryNumerator.compareTo(BigDecimal.ZERO) >0) {
			// The quotient's precision follows the denominator's scale, not the numerator's.
			int scale = entryDenominator.scale();
			BigDecimal ratio = entryNumerator.divide(entryDenominator,scale,BigDecimal.ROUND_HALF_UP);
			if ( ratio.compareTo( minqtyopt ) <0 || ratio.compareTo( maxqtyopt ) >0) {
				checkResult = false;
			}
		}else {
			return false;
		}
		return checkResult;
	}

	/**
	 * 特征值被删除，则清空当前行的特征配置过程
	 * @param changeData
	 */
	private void setFeatureValueEmpty(ChangeData changeData) {
		// A null change is ignored. Otherwise only an empty or null value resets the row.
		if(changeData == null){
			return;
		}
		int rowIndex = changeData.getRowIndex();
		Object newValue = changeData.getNewValue();
		// Resets the row to CONFIGPROCESS_UNSETUP and blanks the value name and id, then merges or
		// removes the row through collateEntry.
		if(newValue == null || StringUtils.isEmpty(String.valueOf(newValue))){
			getModel().setValue("configprocess", CONFIGPROCESS_UNSETUP, rowIndex);
			getModel().setValue("featurevaluename", "", rowIndex);
			getModel().setValue("featurevalueid", "", rowIndex);
			collateEntry(rowIndex);
		}
	}

	/**
	 * 清空特征值后，用同一特征编号且无特征的行回填当前行并删除该行
	 * @param rowIndex
	 */
	private void collateEntry(int rowIndex) {
		// Looks for a sibling row with the same feature number and no feature, whose value can
		// refill the row just cleared.
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		Object featureNumId = getModel().getValue("featurenumberid", rowIndex);
		Object feature = getModel().getValue("featureid", rowIndex); 
		// A row with no feature is deleted outright once its value is cleared.
		if (feature == null) {
			
			getModel().deleteEntryRow("entryentity", rowIndex); 
			return;
		}
		// Compares featurenumberid as text; a blank number on the current row means no sibling can
		// match.
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			DynamicObject entryFeature = entry.getDynamicObject("featureid");
			String entryFeatureNumId = entry.getString("featurenumberid");
			if(StringUtils.isNotBlank(featureNumId)
					&& featureNumId.equals(entryFeatureNumId)){
				int seq = entry.getInt("seq");
				// The first feature-less sibling with seq above 0 gives its value to the current
				// row, which becomes CONFIGPROCESS_USER_SETUP, and is then deleted; later matches
				// are ignored.
				if (entryFeature == null && seq > 0) {
					getModel().setValue("configprocess", CONFIGPROCESS_USER_SETUP, rowIndex);
					getModel().setValue("featurevaluename", entry.get("featurevaluename"), rowIndex);
					getModel().setValue("featurevalueid", entry.get("featurevalueid"), rowIndex);
					getModel().setValue("featurevalue", entry.get("featurevalue"), rowIndex);
					getModel().deleteEntryRow("entryentity", i);
					break;
				}
			}
		}
		setDefaultFeatureValueEnable(null,"",-1);
	}
	
	private void checkedChild(DynamicObject[] objs,int rowIndex) {
		// rowIndex indexes the grid's data entities, which are the rows the checkbox change refers
		// to.
		DynamicObject obj = objs[rowIndex];
		boolean checkvalue = obj.getBoolean("checkbox");

		// Checking a row is handed to selfIsChecked; unchecking only clears cacheSeq in the page
		// cache.
		if (checkvalue) {
			//选中自己对自己
			selfIsChecked( objs, rowIndex );

		}else {
			getPageCache().put("cacheSeq", "");
		}
	}
	
	private void uncheckedChild(int entryRowIndex, DynamicObject[] objs, boolean ischeck) {
		Long pid = (Long)getModel().getValue("treeentryentity.id", entryRowIndex);
		for(int i = entryRowIndex+1;i<objs.length;i++){
			DynamicObject obj = objs[i];
			if(obj.getLong("pid") == pid)
				getModel().setValue("checkbox", ischeck, i);
		}
	}

	/*
	 * Builds and maintains the entry grids of a product configuration form from a configuration scheme
	 * and a super BOM. For a group-type scheme it fills a tree of BOM rows. Ticking a tree row
	 * cascades check states to the row's children and, for single-choice rows, also clears its
	 * siblings. Quantity edits are checked against each row's minimum and maximum. For other schemes
	 * it fills a flat list of feature rows, one per distinct feature definition, each holding a
	 * scheme-given or default value and a note on where that value came from. State shared between
	 * events lives in the page cache under cacheSeq, bomopentype, cachelockrows and
	 * featurevaluenotenable.
	 */
	/**
	 * Handlers here write checkbox and quantity values back through getModel().setValue. Tree rows are
	 * addressed by each row's rownum field, so rownum must match the grid row index.
	 */

    private boolean isInLine(String cacheSeq, String seq) {
        // eg: cacheSeg = 1.2.3.4
        // ceg: seg = 1.2.3
        String[] cacheSeqdata = cacheSeq.split("\\.");
        String[] seqdata = seq.split("\\.");

        // The longer path sets the loop bound, and the i != length - 1 test means the final
        // segment never decides the result.
        int length = cacheSeqdata.length > seqdata.length ? cacheSeqdata.length : seqdata.length;
        for (int i = 0; i < length; i++) {
            if (i < cacheSeqdata.length && i < seqdata.length && i != length - 1) {
                if (!cacheSeqdata[i].equals(seqdata[i])) {
                    // Replacing the cached path here means the next call compares against this row
                    // instead.
                    getPageCache().put("cacheSeq", seq);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reacts to a ticked tree row at entryRowIndex. It first checks the row against the cached
     * path, then dispatches on optioncontrol: singleCheck for A, multipleCheck for B, and
     * maybeCheck otherwise. objs must be indexed the same way as the entry rows.
     */
    private void selfIsChecked(DynamicObject[] objs, int entryRowIndex) {

        DynamicObject selfObj = objs[entryRowIndex];
        Long pid = selfObj.getLong("pid");
        DynamicObjectCollection dec = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        // When no parent comes back from the full treeentryentity collection, all three handlers
        // below return without changing anything.
        DynamicObject parent = getParentInfo(dec, pid);

        String optioncontrol = selfObj.getString("optioncontrol");

        String seq = selfObj.getString("entryseq");
        String cacheSeq = getPageCache().get("cacheSeq");

        // The first ticked row seen while the cache is empty becomes the reference path.
        if (StringUtils.isBlank(cacheSeq)) {
            cacheSeq = seq;
            getPageCache().put("cacheSeq", cacheSeq);
        }
        boolean isOneLine = isInLine(getPageCache().get("cacheSeq"), seq);

        // A row on the cached path whose seq string is shorter, such as 1.2 while the cache holds
        // 1.2.3, is skipped without touching any checkbox. The length test compares characters,
        // not segments, and uses the value read before isInLine could replace it.
        if (isOneLine && seq.length() < cacheSeq.length()) {
            return;
        }

        // 单选的情况下：选中解答同级兄弟节点不能选择，其儿子正常选择
        if ("A".equals(optioncontrol)) {
            singleCheck(objs, parent, selfObj);
        }
        // 多选的情况下：正常勾选子节点
        else if ("B".equals(optioncontrol)) {
            multipleCheck(objs, parent, selfObj);
        } else {
            maybeCheck(objs, parent, selfObj);
        }
    }

    /**
     * For a single-choice row, unticks every other child of the same parent, then ticks the row's
     * own selectable children. Example: parent 10 has children 11, 12 and 13; ticking 12 sets
     * checkbox false on 11 and 13 and leaves 12 alone.
     */
    private void singleCheck(DynamicObject[] objs, DynamicObject parent, DynamicObject selfObj) {

        if (parent == null) {
            return;
        }
        long parentId = parent.getLong("id");
        long curId = selfObj.getLong("id");
        for (int i = 0; i < objs.length; i++) {
            DynamicObject treeBomObj = objs[i];
            long entryPid = treeBomObj.getLong("pid");
            long entryCurId = treeBomObj.getLong("id");
            // A sibling is any row with the same pid; the id test keeps the clicked row itself
            // from being unticked.
            if (parentId == entryPid && curId != entryCurId) {
                // 点击勾选时，选中单选组和它的一个单选子节点；不能选中的兄弟状态为不选
                getModel().setValue("checkbox", Boolean.FALSE, treeBomObj.getInt("rownum"));
            }

        }

        checkChild(objs, selfObj);
    }

    /**
     * Multi-choice rows leave their siblings untouched and only tick their children; a row without
     * a parent changes nothing.
     */
    private void multipleCheck(DynamicObject[] objs, DynamicObject parent, DynamicObject selfObj) {

        if (parent == null) {
            return;
        }
        checkChild(objs, selfObj);
    }

    /**
     * Covers every optioncontrol other than A and B, with the same behaviour as multipleCheck.
     */
    private void maybeCheck(DynamicObject[] objs, DynamicObject parent, DynamicObject selfObj) {

        if (parent == null) {
            return;
        }
        checkChild(objs, selfObj);
    }

    /**
     * Ticks only direct children, meaning rows whose pid equals this row's id, and skips children
     * with opt set. Grandchildren are not visited by this loop.
     */
    private void checkChild(DynamicObject[] objs, DynamicObject selfObj) {
        long curId = selfObj.getLong("id");
        // 是否勾选子数
        for (int i = 0; i < objs.length; i++) {
            DynamicObject treeBomObj = objs[i];
            long entryPid = treeBomObj.getLong("pid");
            boolean optOptctl = treeBomObj.getBoolean("opt");
            if (curId == entryPid && !optOptctl) {
                getModel().setValue("checkbox", Boolean.TRUE, treeBomObj.getInt("rownum"));
            }
        }
    }


    /**
     * Validates a new entryqty against the row's minqtyopt and maxqtyopt, reading only the first
     * change in the change set. A missing bound counts as zero, so a row with neither bound
     * accepts only 0.
     */
    private void checkedEntryqty(PropertyChangedArgs e, DynamicObject[] objs) {
        int entryRowIndex = e.getChangeSet()[0].getRowIndex();
        BigDecimal minqtyopt = objs[entryRowIndex].getBigDecimal("minqtyopt");// 选配最小数量
        BigDecimal maxqtyopt = objs[entryRowIndex].getBigDecimal("maxqtyopt");// 选配最大数量
        BigDecimal num = (BigDecimal) e.getChangeSet()[0].getNewValue(); // 修改成的数量

        if (StringUtils.isBlank(maxqtyopt)) {
            maxqtyopt = BigDecimal.ZERO;
        }

        if (StringUtils.isBlank(minqtyopt)) {
            minqtyopt = BigDecimal.ZERO;
        }
        // The bounds are formatted for the message with stripTrailingZeros and toPlainString, so
        // 5.000 shows as 5 and 10.00 shows as 10 rather than 1E+1.
        String minqtyoptStr = minqtyopt.stripTrailingZeros().toPlainString();
        String maxqtyoptStr = maxqtyopt.stripTrailingZeros().toPlainString();

        // A cleared quantity only produces a warning; the cell stays empty and is not reset.
        if (num == null) {
            getView().showTipNotification(String.format(ResManager.loadKDString("序号为%1$s的组件数量必须在范围[%2$s,%3$s]内。", "ProductConfigsEdit_13", "mmc-pdm-formplugin",
                    new Object[0]), objs[entryRowIndex].getString("entryseq"), minqtyoptStr, maxqtyoptStr));
            return;
        }

        // Going out of range on either side resets the cell to the minimum, not to the nearer
        // bound. Example: with range [2,5], entering 7 sets the cell to 2 and shows the range
        // message.
        if (num.compareTo(minqtyopt) < 0 || num.compareTo(maxqtyopt) > 0) {
            getModel().setValue("entryqty", minqtyopt, entryRowIndex);
            getView().showTipNotification(String.format(ResManager.loadKDString("序号为%1$s的组件数量必须在范围[%2$s,%3$s]内。", "ProductConfigsEdit_13", "mmc-pdm-formplugin",
                    new Object[0]), objs[entryRowIndex].getString("entryseq"), minqtyoptStr, maxqtyoptStr));
            return;
        }
    }

    /**
     * 查询树形面板数据
     *
     * @param bomTreeEntrys 树形面板
     * @param superBom      超级BOM信息
     * @param scheme        配置方案
     * @param superBomIds   方案中机型对应的超级BOM集合
     */
    public void queryTreeentryentity(DynamicObjectCollection bomTreeEntrys, DynamicObject superBom,
                                     DynamicObject scheme, QFilter superBomIds) {

        // Without a scheme, neither grid is touched.
        if (scheme == null) {
            return;
        }

        // Group schemes show the BOM tree and hide the feature tab; other schemes do the reverse
        // in the else branch.
        if (StringUtils.equals(scheme.getString("configtype"), ConfigTypeEnum.GROUP.getValue())) {
            // 未选择机型或根据机型查询不到超级BOM
            if (null == superBom) {
                // A group scheme with no super BOM clears the tree and hides the feature tab and
                // its save button, leaving an empty tree.
                getModel().deleteEntryData("treeentryentity");
                getView().setVisible(Boolean.FALSE, "tabpageap1");
                getView().setVisible(Boolean.FALSE, "donothing_savefeaturelist");
                return;
            }
            // 打开方式
            String bomopentype = scheme.getString("bomopentype");
            // bomopentype is kept in the page cache for later requests; here it also decides
            // whether the first tree node is expanded.
            getPageCache().put("bomopentype", bomopentype);
            DynamicObject anew = bomTreeEntrys.addNew();

            // 第一行数据特殊处理
            setFirstRowData(anew, superBom);

            // fnum 1 is the sequence of the root row. rowNumMaterialIds maps a sequence to a
            // material id; it is passed into getEntryDataSet already seeded with the root's
            // material under that sequence.
            String fnum = "1";
            // 递归取值树形分录
            Map<String, Long> rowNumMaterialIds = new HashMap<>();
            DynamicObject material = null;

            // The material id comes from material, falling back to materialid. A value of -1 means
            // neither field was set, and the map is then left empty.
            DynamicObject materialMftInfo = superBom.getDynamicObject("material");
            long materialPK = -1;
            if (materialMftInfo != null) {
                materialPK = materialMftInfo.getLong("id");
            } else {
                material = superBom.getDynamicObject("materialid");
                if (material != null) {
                    materialPK = material.getLong("id");
                }
            }

            if (materialPK > -1) {
                rowNumMaterialIds.put(fnum, materialPK);
            }

            // 超级BOM选配属性
            String optioncontrol = superBom.getString("optioncontrol");
            // Arguments are evaluated left to right, so bomTreeEntrys.remove(0) runs last. It
            // takes the row at index 0 out of the collection and passes it in; when the collection
            // started empty, that is the row prepared by setFirstRowData.
            getEntryDataSet(superBom.getDynamicObjectCollection("entry"), bomTreeEntrys, fnum,
                    superBom.getLong("id"), superBomIds, bomTreeEntrys.remove(0), rowNumMaterialIds,
                    optioncontrol);
            // 刷新页面 树形面板
            getView().updateView("treeentryentity");
            TreeEntryGrid grid = getView().getControl("treeentryentity");

            // NOOPEN leaves the tree collapsed; any other open type expands row 0.
            if (!StringUtils.equals(bomopentype, BOMOpenTypeEnum.NOOPEN.getValue())) {
                grid.expand(0);
            }

            // 删除键值
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("pdm_mftbom");
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(entityType);
            cacheManager.removeByFilterDt();

            // 特征项切面板隐藏,【维护特征值】隐藏
            getView().setVisible(Boolean.FALSE, "tabpageap1");
            getView().setVisible(Boolean.FALSE, "donothing_savefeaturelist");
        } else {
            // entryentity

            getModel().deleteEntryData("entryentity");
            getModel().deleteEntryData("featuretreeentryentity");
            if (superBom != null) {

                DynamicObjectCollection entryct = getModel()
                        .getDataEntity(true)
                        .getDynamicObjectCollection("entryentity");

                getModel().getDataEntity(true)
                        .getDynamicObjectCollection("featuretreeentryentity");

                DynamicObjectCollection featureDefs = scheme.getDynamicObjectCollection("featureinfo");
                // PDMCustFormulaFuntions is registered with FormulaEngine before any feature row
                // is built.
                FormulaEngine.registerFunctions(new PDMCustFormulaFuntions());

                // 特征项分录ID与其特征类型是否固定的对应关系
                Map<Long, Boolean> solidMap = new HashMap<>(16);

                // 获取特征项分录列表
                DynamicObjectCollection allFeatureDefs = getAllFeatureDefs(featureDefs, solidMap);

                getDefaultSelectValMap(allFeatureDefs);

                Set<Integer> lockIndexSet = new HashSet<>(16);
                if (!allFeatureDefs.isEmpty()) {
                    for (int i = 0; i < allFeatureDefs.size(); i++) {
                        DynamicObject featureInfo = allFeatureDefs.get(i);

                        boolean isSolid = solidMap.get(featureInfo.getPkValue());
                        featureInfo.getDynamicObject("featureid");
                        DynamicObject materialNumDO = scheme.getDynamicObject("materielnum");

                        String schemeNumber = "";
                        if (materialNumDO != null) {
                            schemeNumber = materialNumDO.getString("number");
                        }
                        // 处理新建分录特征项数据
                        int lockIndex = createFeatureRowData(entryct, featureInfo, schemeNumber, isSolid);
                        // 处理锁定特征值数据
                        lockIndexSet.add(lockIndex);
                    }
                }
                // The set is stored in its toString form, for example [-1, 3], so anything reading
                // cachelockrows must parse that text.
                getPageCache().put(CACHE_LOCKROWS, lockIndexSet.toString());
            }
            // 更新缓存
            getModel().updateCache();
            getView().updateView("entryentity");
            getView().updateView("featuretreeentryentity");

            getView().setVisible(Boolean.FALSE, "tabpageap");
            getView().setVisible(Boolean.FALSE, "savelist");
            Tab tab = getView().getControl("tabap");
            tab.activeTab("tabpageap1");
            TreeEntryGrid grid = getView().getControl("featuretreeentryentity");
            grid.expand(0);
        }

    }

    /**
     * 补全方案中手工指定的特征项值
     *
     * @param emptyIDList    没有特征项ID的方案特征项值
     * @param featureValueSet 临时存放特征项值集合，用于重复数据判断
     * @param featureValues  方案指定值
     */
    private void addDefRowFromSchemeManualValue(List<DynamicObject> emptyIDList, Set<String> featureValueSet,
                                                List<FeatureValueObj> featureValues) {
        // Adds a display entry for each manual scheme value not already in featureValueSet, using
        // the value's index in emptyIDList as its sequence. The set is only read here, so two
        // equal values in emptyIDList are both added.
        for (int j = 0; j < emptyIDList.size(); j++) {
            DynamicObject featureDO = emptyIDList.get(j);

            String featureValue = featureDO.getString("featurevalue");
            String featureValueName = featureDO.getString("featurevaluename");
            String featureValueID = featureDO.getString("featurevalueid");
            if (!featureValueSet.contains(featureValue)) {
                // 构建系统中不存在的特征项值显示实体
                FeatureValueObj featureValueObj = createFeatureValueObj(featureValueID, featureValue,
                        featureValueName, true, j);
                if (featureValueObj != null) {
                    featureValues.add(featureValueObj);
                }
            }
        }
    }

    /**
     * 创建特征项值实体对象
     *
     * @param featureValueID      特征项值ID
     * @param featureValue       特征项值
     * @param featureValueName   特征项值名称
     * @param featureValueChoose 特征项值状态
     * @param seq                序号
     * @return 特征项值实体
     */
    private FeatureValueObj createFeatureValueObj(String featureValueID, String featureValue, String featureValueName,
                                                  boolean featureValueChoose, int seq) {
        // Builds a top-level value entry: the parent id is fixed to "0" and the integer seq is
        // stored as text, so 3 becomes "3".
        FeatureValueObj featureValueObj = new FeatureValueObj();
        featureValueObj.setFeatureValue(featureValue);
        featureValueObj.setFeatureValueChoose(true);
        featureValueObj.setFeatureValueName(featureValueName);
        featureValueObj.setFeatureValueId(featureValueID);
        featureValueObj.setFeatureValuePId("0");
        featureValueObj.setFeatureValueSeq(seq + "");
        return featureValueObj;
    }

    /**
     * 获取默认值的特征项值实体集合
     *
     * @param allFeatureDefs 所有特征项分录
     * @return 特征项键值
     */
    private Map<String, List<DynamicObject>> getDefaultSelectValMap(DynamicObjectCollection allFeatureDefs) {

        // Groups feature entries that carry a value by feature key. The key is the featureid
        // primary key as text, or featurenumberid when no featureid is set; entries without a
        // value or a key are left out. Example: two valued rows under featureid 100 and one under
        // featurenumberid F1 give {"100": [row, row], "F1": [row]}. A null collection returns
        // null, not an empty map.
        if (allFeatureDefs == null) {
            return null;
        }

        Map<String, List<DynamicObject>> defaultSelectValueMap = new HashMap<>(8);
        for (int i = 0; i < allFeatureDefs.size(); i++) {

            DynamicObject featureDO = allFeatureDefs.get(i);
            if (featureDO == null) {
                continue;
            }
            String featureValue = featureDO.getString("featurevalue");
            if (StringUtils.isEmpty(featureValue)) {
                continue;
            }
            DynamicObject featureDefDO = featureDO.getDynamicObject("featureid");
            String featurePK = "";
            if (featureDefDO != null) {
                featurePK = String.valueOf(featureDefDO.getPkValue());
            } else {
                featurePK = featureDO.getString("featurenumberid");
            }

            if (StringUtils.isEmpty(featurePK)) {
                continue;
            }
            // getOrDefault followed by put stores a new list the first time a key appears; later
            // rows with that key append to the same list.
            List<DynamicObject> defaultList = defaultSelectValueMap.getOrDefault(featurePK, new ArrayList<>(4));
            defaultList.add(featureDO);
            defaultSelectValueMap.put(featurePK, defaultList);
        }
        return defaultSelectValueMap;
    }

    /**
     * 创建指定特征项分录
     *
     * @param entryDOC    特征项分录
     * @param featureInfo 特定特征项数据
     * @param schemeNumber 方案编码
     * @param isSolid     是否是立即计算
     * @return 分录行, -1表示不锁定行
     */
    private int createFeatureRowData(DynamicObjectCollection entryDOC, DynamicObject featureInfo, String schemeNumber,
                                     boolean isSolid) {

        // Adds one entryentity row for a feature entry. It returns the row index when the row must
        // stay locked, and -1 otherwise. Null input adds nothing and returns -1.
        if (entryDOC == null || featureInfo == null) {
            return -1;
        }
        IDataModel model = getModel();
        IFormView view = getView();
        DynamicObject featureDef = featureInfo.getDynamicObject("featureid");
        String featureValue = featureInfo.getString("featurevalue");
        String featureValueName = featureInfo.getString("featurevaluename");
        String featureValueID = featureInfo.getString("featurevalueid");
        String featureNumberID = featureInfo.getString("featurenumberid");
        // Add a new row. 新增一行
        int rowIndex = this.getModel().createNewEntryRow("entryentity");
        model.setValue("featureid", featureDef, rowIndex);
        model.setValue("featurevalueid", featureValueID, rowIndex);
        model.setValue("featurenumberid", featureNumberID, rowIndex);
        model.setValue("featurevalue", featureValue, rowIndex);
        model.setValue("featurevaluename", featureValueName, rowIndex);
        String valueSourceStr;
        // A row that ends up with no value is always left editable, whatever its feature type
        // says.
        if (!StringUtils.isNotEmpty((String) model.getValue("featurevalue", rowIndex))) {
            isSolid = true;
        }
        // A scheme-specified value records the scheme number as its source and marks the feature
        // in the non-editable cache. Without one, the row gets the definition's default value, if
        // there is one, and stays editable.
        if (StringUtils.isNotEmpty(featureValue)) {

            valueSourceStr = String.format(
                    ResManager.loadKDString("值状态：已设置；值来源类型：配置方案指定；值来源：%1$s；", "ProductConfigsEdit_14",
                            "mmc-pdm-formplugin", new Object[0]), schemeNumber);
            // 特征项值非可选时，记下来
            setFeatureValueNotEnableCache(featureDef);
        } else {
            // 设置默认值
            valueSourceStr = CONFIGPROCESS_UNSETUP;
            setPreferenceFeatureValue(model, featureDef, rowIndex);
            isSolid = true;
        }

        // The featurevalue cell is enabled exactly when isSolid is true, and only disabled rows
        // are reported as locked. Example: a given value with issolid false yields a disabled cell
        // and the row index; a given value with issolid true yields an enabled cell and -1.
        view.setEnable(isSolid, rowIndex, new String[]{"featurevalue"});
        model.setValue("configprocess", valueSourceStr, rowIndex);
        return isSolid ? -1 : rowIndex;
    }

    /**
     * 设置缺省的特征项值
     */
    private void setPreferenceFeatureValue(IDataModel model, DynamicObject featureDef, int rowIndex) {
        // Copies the first value entry flagged isdefaultvalue from the definition's
        // treeentryentity into the row's id, value and name cells. Later defaults are ignored, and
        // a definition without a default leaves the cells as they are.
        if ((featureDef == null) || (rowIndex < 0) || (model == null)) {
            return;
        }

        DynamicObjectCollection featureValueEntryDOC = featureDef.getDynamicObjectCollection("treeentryentity");
        if ((featureValueEntryDOC == null) || (featureValueEntryDOC.isEmpty())) {
            return;
        }

        for (int i = 0; i < featureValueEntryDOC.size(); i++) {
            DynamicObject featureValueEntryDO = featureValueEntryDOC.get(i);
            boolean isDefaultValue = featureValueEntryDO.getBoolean("isdefaultvalue");
            if (isDefaultValue) {
                String entryId = featureValueEntryDO.getString("id");
                String entryValue = featureValueEntryDO.getString("entryvalue");
                String entryValueName = featureValueEntryDO.getString("entryvaluename");
                model.setValue("featurevalueid", entryId, rowIndex);
                model.setValue("featurevalue", entryValue, rowIndex);
                model.setValue("featurevaluename", entryValueName, rowIndex);
                return;
            }
        }
    }

    /**
     * 特征项值非可选状态的缓存设置
     */
    private void setFeatureValueNotEnableCache(DynamicObject featureDef) {

        // Adds the feature definition id to a JSON string set kept in the page cache under
        // featurevaluenotenable. Example: a cached ["101"] plus id 102 gives a set holding "101"
        // and "102". Adding 101 again changes nothing, because the set drops duplicates.
        if (featureDef == null) {
            return;
        }
        Long featureID = featureDef.getLong("id");
        String featureValueNotEnable = getView().getPageCache().get("featurevaluenotenable");
        Set<String> featureValueSet = new HashSet<>(4);
        if (StringUtils.isEmpty(featureValueNotEnable)) {
            featureValueSet.add(featureID.toString());
        } else {
            featureValueSet = JSONObject.parseObject(featureValueNotEnable, new TypeReference<HashSet<String>>() {
            }, new Feature[0]);
            featureValueSet.add(featureID.toString());
        }
        getView().getPageCache().put("featurevaluenotenable", JSONObject.toJSONString(featureValueSet));
    }

    /**
     * 获取所有特征项分录，包含合并后的数据
     */
    private DynamicObjectCollection getAllFeatureDefs(DynamicObjectCollection featureDefs,
                                                      Map<Long, Boolean> solidMap) {

        // Collects the subentryentity rows of every featureinfo group into one collection.
        // Repeated feature definitions are dropped across all groups, because featureDefSet is
        // shared, so the first group holding a definition keeps it. solidMap records the issolid
        // flag of each row's feature type, including rows dropped as repeats.
        DynamicObjectCollection allFeatureDefs = new DynamicObjectCollection();
        if (featureDefs == null) {
            return allFeatureDefs;
        }

        Set<String> featureDefSet = new HashSet<>(4);

        for (int i = 0; i < featureDefs.size(); i++) {

            DynamicObject featureTypeInfo = featureDefs.get(i);
            DynamicObject featureTypeObj = featureTypeInfo.getDynamicObject("featuretype");
            // issolid is read as text and compared with "true" below, so any other text, or null,
            // counts as not solid.
            String isSolid = featureTypeObj.getString("issolid");
            // 重复循环处理
            if (featureTypeInfo != null) {
                DynamicObjectCollection featureDefDOC = featureTypeInfo.getDynamicObjectCollection("subentryentity");
                if (featureDefDOC != null) {
                    // 重复特征项定义增加，同一特征项定义在方案中记起来
                    repeatFeatureDefHandle(allFeatureDefs, featureDefDOC, featureDefSet, isSolid);
                    for (DynamicObject entry : featureDefDOC) {
                        solidMap.put((Long) entry.getPkValue(), "true".equals(isSolid));
                    }
                }
            }
        }
        return allFeatureDefs;
    }

    /**
     * 重复特征项定义增加，同一特征项定义在方案中记起来
     */
    private void repeatFeatureDefHandle(DynamicObjectCollection allFeatureDefs, DynamicObjectCollection featureDefDOC,
                                        Set<String> featureDefSet, String isSolid) {
        // Appends each entry of featureDefDOC to allFeatureDefs unless its feature definition was
        // already seen. Entries with a featureid are matched by id through featureDefSet. Entries
        // without one are dropped only when their featurenumberid equals the last repeated id
        // found in this call. Example: featureid 5, featureid 5, then a row with featurenumberid 5
        // keeps only the first; a later featurenumberid 6 row is kept.
        if ((allFeatureDefs == null) || (featureDefDOC == null) || (featureDefSet == null)) {
            return;
        }
        String repeatFeatureDef = "";
        DynamicObjectCollection newFeatureDefCol = featureDefDOC.clone();
        for (int j = 0; j < newFeatureDefCol.size(); j++) {
            DynamicObject featureDefEntryDO = newFeatureDefCol.get(j);
            if (featureDefEntryDO == null) {
                continue;
            }
            DynamicObject featureDefDO = featureDefEntryDO.getDynamicObject("featureid");
            String featureNumberID = featureDefEntryDO.getString("featurenumberid");
            boolean isNotRepeat = true;
            if (featureDefDO == null) {
                if ((StringUtils.isNotEmpty(repeatFeatureDef)) && (StringUtils.equals(featureNumberID, repeatFeatureDef))) {
                    isNotRepeat = false;
                    continue;
                }
            } else {
                Long featureDefPkValue = featureDefDO.getLong("id");
                if (featureDefSet.contains(featureDefPkValue.toString())) {
                    repeatFeatureDef = featureDefPkValue.toString();
                    isNotRepeat = false;
                    continue;
                }
                featureDefSet.add(featureDefPkValue.toString());
            }
            // 当前的特征项定义存在，则跳过不增加
            if (isNotRepeat) {
                allFeatureDefs.add(featureDefEntryDO);
            }

        }
    }

    /**
     * 用系统中查询出的特征项值填充特征项分录
     *
     * @param defAndValObj   特征项及其值对象
     * @param featureValues  特征项值
     * @param featureValEntry 查询出来特征项值分录
     * @param featureEntry    特征项分录
     * @param featureValSeqMap key值为特征项值ID，包含配置结构中特征项值的序列号
     */
    private void setMatchFeatureValsFromDB(ProdConfigureFeatureDefAndValObj defAndValObj, List<FeatureValueObj> featureValues,
                                           DynamicObject featureValEntry, DynamicObject featureEntry, Map<Long, DynamicObject> featureValSeqMap) {

        // Fills featureEntry as a top-level row (pid 0) from a queried value entry. It takes the
        // sequence from featureValSeqMap when that map is given, otherwise from the value entry
        // itself. The row is ticked when the value is a default, and the value is then passed on
        // to setPageCacheOfFeatureValObj.
        Long pid = 0L;
        featureEntry.set("id", featureValEntry.get("id"));
        featureEntry.set("pid", pid);
        featureEntry.set("entryvalue", featureValEntry.get("entryvalue"));
        featureEntry.set("entryvaluename", featureValEntry.get("entryvaluename"));
        if (featureValSeqMap != null) {
            // A non-null featureValSeqMap is expected to hold an entry for this value's id, since
            // the lookup result is dereferenced directly.
            DynamicObject obj = featureValSeqMap.get(featureValEntry.getLong("id"));
            featureEntry.set("seq", obj.get("seq"));
        } else {
            featureEntry.set("seq", featureValEntry.get("seq"));
        }
        featureEntry.set("featuredefno_id", defAndValObj.getFeatureDefId());
        featureEntry.set("checkboxvalue", featureValEntry.get("isdefaultvalue"));
        // 对最终选中的特征项值进行计算
        setPageCacheOfFeatureValObj(featureValues, featureValEntry, pid, featureValSeqMap);
    }

	/*
	 * Expands a manufacturing BOM into a hierarchical entry grid for product configuration, and
	 * returns the chosen configuration to the calling page on close. getEntryDataSet walks one BOM
	 * level at a time. It gives each entry a fresh id and a dotted row number, then either parks the
	 * entry in a per-page hidden list or adds a visible row through addNewRow, which applies checkbox
	 * and quantity rules and copies the entry's data. callSelf then loads the child BOM of the entry's
	 * material and recurses. The whole recursion shares the rowNum field, the page cache keys
	 * "deadnode", "bomopentype", "qtyopt" and "material_<id>", and the hidden map keyed by page id.
	 */

	/**
	 * Copies a feature definition's id, name, number and its must and show flags into
	 * defAndValObj. It attaches a new empty value list and returns it, so callers can append
	 * values with setPageCacheOfFeatureValObj.
	 */
	private List<FeatureValueObj> setPageCacheOfFeatureDefAndValObj(
			DynamicObject featureDef,
			ProdConfigureFeatureDefAndValObj defAndValObj) {

		defAndValObj.setFeatureDefId(featureDef.getPkValue().toString());
		defAndValObj.setFeatureDefName(featureDef.getString("name"));
		List<FeatureValueObj> featureValues = new ArrayList<FeatureValueObj>();
		defAndValObj.setFeatureValues(featureValues);
		defAndValObj.setFeatureIsValueMust(featureDef
				.getBoolean("isvaluemust"));
		defAndValObj
				.setFeatureIsValueShow(featureDef.getBoolean("isvalueshow"));
		defAndValObj.setFeatureDefNumber(featureDef.getString("number"));
		return featureValues;
	}

	/**
	 * Appends one feature value built from a row. When featureValSeqMap is given, the sequence
	 * comes from the map entry keyed by the row's id instead of the row's own seq. The value is
	 * marked chosen only when isdefaultvalue renders as the string "true".
	 */
	private void setPageCacheOfFeatureValObj(List<FeatureValueObj> featureValues,
			DynamicObject dynamicObject, Long pid,
			Map<Long, DynamicObject> featureValSeqMap) {
		FeatureValueObj featureValue = new FeatureValueObj();
		featureValue.setFeatureValue(dynamicObject.get("entryvalue").toString());
		featureValue.setFeatureValueName(dynamicObject.get("entryvaluename")
				.toString());
		featureValue.setFeatureValuePId(pid.toString());
		if (featureValSeqMap != null) {
			DynamicObject obj = featureValSeqMap.get(dynamicObject.getLong("id"));
			featureValue.setFeatureValueSeq(obj.getString("seq"));
		} else {
			featureValue.setFeatureValueSeq(dynamicObject.get("seq").toString());
		}
		featureValue.setFeatureValueId(dynamicObject.get("id").toString());
		featureValue.setFeatureValueChoose(StringUtils.equals(
				"true",
				dynamicObject.get("isdefaultvalue")
						.toString()) ? true : false);

		featureValues.add(featureValue);
	}

	/**
	 * Fills the root row from the BOM header with quantity 1/1, sequence "1" and checked, then
	 * locks its row-0 quantity, checkbox and aux property cells so the root can't be deselected or
	 * resized. The base unit is reloaded from bd_measureunits by id; with no material the unit
	 * stays null.
	 */
	private void setFirstRowData(DynamicObject anew, DynamicObject obj) {
		DynamicObject materialIdDO = obj.getDynamicObject("materialid");
		DynamicObject baseUnit = null;
		if (null != materialIdDO) {
			DynamicObject baseUnitDO = materialIdDO.getDynamicObject("baseunit");
			baseUnit = BusinessDataServiceHelper.loadSingle(baseUnitDO.getLong("id"),
					"bd_measureunits");
		}

		anew.set("id", obj.get("id"));
		anew.set("entrymaterial", obj.getDynamicObject("materialid"));
		anew.set("entryseq", "1");
		anew.set("entryqtynumerator", 1);
		anew.set("entryqtydenominator", 1);
		anew.set("entryunit", baseUnit);
		anew.set("checkbox", true);
		anew.set("rownum", rowNum);
		getView().setEnable(false, 0, "entryauxproperty");
		getView().setEnable(false, 0, "entryqty");
		getView().setEnable(false, 0, "entryqtynumerator");
		getView().setEnable(false, 0, "entryqtydenominator");
		getView().setEnable(false, 0, "checkbox");
	}

	/**
	 * Draws a new id from the pdm_mftbom id sequence. getEntryDataSet replaces each entry's id
	 * with one of these, so grid rows get distinct ids even when the same BOM is expanded under
	 * several parents.
	 */
	private Long createGenLongId(ORM orm) {
		return orm.genLongId("pdm_mftbom");
	}

	/**
	 * Expands one BOM level, where fnum is the parent's dotted row number and pid the parent row's
	 * id. Each entry's pnum is fnum plus "." plus its seq, so fnum "1.2" and seq 30 give "1.2.30".
	 */
	private void getEntryDataSet(DynamicObjectCollection bomEntrys,
			DynamicObjectCollection bomTreeEntrys, String fnum, Long pid,
			QFilter superBomIds, DynamicObject bomTreeEntry,
			Map<String, Long> rowNumMaterialIds, String optioncontrol) {
		if (bomEntrys.isEmpty()) {
			return;
		}
		IFormView fv = getView();
		IPageCache pc = fv.getPageCache();
		ORM orm = ORM.create();
		for (int index = 0; index < bomEntrys.size(); index++) {
			DynamicObject bomEntry = bomEntrys.get(index);
			// The source entry id is read before the id is replaced and ends up in
			// superbomentryid, so the row can still be traced to its BOM entry. The new id becomes
			// the pid of its children in callSelf.
			long superBomEntryId = bomEntry.getLong("id");
			bomEntry.set("id", createGenLongId(orm));
			// Once a repeat is recorded, every level returns here, including outer calls still
			// looping, so the tree stops growing after the first repeat.
			if (!StringUtils.isBlank(pc.get("deadnode"))){
				return;
			}
			String pnum = new StringBuilder(fnum)
					.append(".")
					.append(bomEntry.getInt("seq"))
					.toString();

			// Entries that onlyConfigData parks in the hidden list are neither shown nor expanded.
			if (onlyConfigData(bomEntry, bomTreeEntry, pnum, pid, index, optioncontrol, superBomEntryId)) {
				continue;
			}

			// The row is added and its material registered under pnum before the repeat check,
			// which then compares only against ancestor numbers.
			addNewRow(bomTreeEntrys, pid, bomEntry,  pnum,
					 index, rowNumMaterialIds, optioncontrol, superBomEntryId);
			if (isRepeatBom(fnum, pnum, bomEntry, rowNumMaterialIds)) {
				getView().getPageCache().put("deadnode", pnum);
				return ;
			} else if (StringUtils.equals(pc.get("bomopentype"),
					BOMOpenTypeEnum.SINGLESTAGE.getValue())){
				continue;
			}
			callSelf(superBomIds, bomTreeEntrys, pnum, bomEntry, bomTreeEntry,
					rowNumMaterialIds);
		}
	}

	/**
	 * setRowData must run before copyProperties. It advances rowNum, which setAuxproperty uses as
	 * the new row's index, and it writes the minimum and maximum quantity that copyProperties
	 * checks against.
	 */
	private void addNewRow(DynamicObjectCollection bomTreeEntrys, Long pid,
			DynamicObject bomEntry, String pnum,  int index
			,Map<String, Long> rowNumMaterialIds, String optioncontrol
			, long superBomEntryId) {
		DynamicObject newBomEntry = bomTreeEntrys.addNew();
		Long materialId = bomEntry.getDynamicObject("entrymaterialid")
				.getLong("id");
		setRowData(bomTreeEntrys, pid, bomEntry, newBomEntry);
		rowNumMaterialIds.put(pnum, materialId);
		setAuxproperty(bomEntry.getDynamicObject("entrymaterialid"), rowNum);
		copyProperties(bomEntry, newBomEntry, pnum, pid, index,
				optioncontrol, superBomEntryId);
	}

	private void setRowData(DynamicObjectCollection bomTreeEntrys, Long pid,
			DynamicObject bomEntry, DynamicObject newBomEntry) {
		DynamicObject parent = getParentInfo(bomTreeEntrys, pid);
		boolean qtyoptOptctl = bomEntry.getBoolean("qtyopt");
		boolean optOptctl = bomEntry.getBoolean("opt");
		boolean preferoptOptctl = bomEntry.getBoolean("preferopt");
		boolean ischeckParent = false;
		if (parent != null) {
			ischeckParent = parent.getBoolean("checkbox");
		}
		rowNum++;
		// An "opt" entry is left unchecked but editable, while any other entry is forced checked
		// and locked. "preferopt" then checks the row but keeps it editable, overriding the lock.
		if (optOptctl == true) {
			getView().setEnable(true, rowNum, "checkbox");
		} else {
			newBomEntry.set("checkbox", true);
			getView().setEnable(false, rowNum, "checkbox");
		}
		if (preferoptOptctl == true) {
			newBomEntry.set("checkbox", true);
			getView().setEnable(true, rowNum, "checkbox");
		}
		boolean thisOptCtl = newBomEntry.getBoolean("checkbox");
		// A checked row also checks its unchecked ancestors.
		setParentCheckBox(thisOptCtl, bomTreeEntrys, parent);

		// Quantity-optional rows start at their minimum over 1 and stay editable, and their
		// material is recorded in the "qtyopt" cache set.
		if (qtyoptOptctl == true) {
			setPageCacheCtrlQty(bomEntry);

			newBomEntry.set("maxqtyopt", bomEntry.get("maxqtyopt"));
			newBomEntry.set("minqtyopt", bomEntry.get("minqtyopt"));
			newBomEntry.set("entryqtydenominator", 1);
			newBomEntry.set("entryqtynumerator", bomEntry.get("minqtyopt"));
			getView().setEnable(true, rowNum, "entryqty");
			getView().setEnable(true, rowNum, "entryqtydenominator");
			getView().setEnable(true, rowNum, "entryqtynumerator");
		} else {
			// These fixed 1/1 values are only defaults: copyProperties afterwards copies the source
			// numerator and denominator whenever the source denominator is above zero.
			newBomEntry.set("maxqtyopt", BigDecimal.ONE);
			newBomEntry.set("minqtyopt", BigDecimal.ONE);
			newBomEntry.set("entryqtydenominator", 1);
			newBomEntry.set("entryqtynumerator", 1);
			getView().setEnable(false, rowNum, "entryqty");
			getView().setEnable(false, rowNum, "entryqtydenominator");
			getView().setEnable(false, rowNum, "entryqtynumerator");
		}
		newBomEntry.set("rownum", rowNum);
	}

	/**
	 * Walks up from parent, checking each unchecked ancestor. It stops at the first ancestor
	 * already checked, at a pid of 0, or when no row has that id. For example, checking row 1.2.3
	 * checks 1.2 and then 1 if both were unchecked.
	 */
	private void setParentCheckBox(boolean thisOptCtl,
			DynamicObjectCollection bomTreeEntrys, DynamicObject parent) {
		if (thisOptCtl && parent != null) {
			long pid = 0;
			DynamicObject handleParent = parent;
			while (handleParent != null) {
				boolean pOptCtl = handleParent.getBoolean("checkbox");
				if (pOptCtl) {
					break;
				}
				handleParent.set("checkbox", true);
				pid = handleParent.getLong("pid");
				if (pid == 0) {
					break;
				}
				handleParent = getParentInfo(bomTreeEntrys, pid);
			}
		}
	}

	/**
	 * Keeps a Base64-serialized set of material ids under page cache key "qtyopt", reading,
	 * extending and writing it back on each call. A null deserialization starts a fresh set, and a
	 * missing or zero material id leaves the cache unchanged.
	 */
	private void setPageCacheCtrlQty(DynamicObject entryDO) {

		String qtyOpt = getView().getPageCache().get("qtyopt");
		Set<Long> qtyoptSet = new HashSet<>(4);
		if (StringUtils.isNotBlank(qtyOpt)) {
			qtyoptSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(qtyOpt);
		}

		if (qtyoptSet == null)
			qtyoptSet = new HashSet<>(4);

		DynamicObject matDO = entryDO.getDynamicObject("entrymaterialid");
		long matPk = matDO != null ? matDO.getLong("id") : 0l;
		if (matPk > 0l) {
			qtyoptSet.add(matPk);
			getPageCache().put("qtyopt", SerializationUtils.serializeToBase64(qtyoptSet));
		}
	}

	/**
	 * Returns true when the entry must not get a visible row; an entry without material returns
	 * true and is dropped outright. In configurable opening, a qualifying entry is copied into a
	 * new object of the tree entry's type, checked, and appended to this page's list in
	 * Productconfig.getHiddenMap. It qualifies when its material lacks aux properties, its
	 * configproperties is neither "2" nor "3", and it has none of qtyopt, opt or preferopt.
	 */
	private boolean onlyConfigData(DynamicObject bomEntry,
			DynamicObject bomTreeEntry, String pnum, Long pid, int index, String optioncontrol,
			long superBomEntryId) {

		boolean flag = !bomEntry.getBoolean("qtyopt") && !bomEntry.getBoolean("opt")
					 && !bomEntry.getBoolean("preferopt");
		boolean onlyConfigData = false;
		DynamicObject matObj = bomEntry.getDynamicObject("entrymaterialid");

		if (matObj == null) {
			return true;
		}

		String configproperties = matObj.getString("configproperties");

		if (StringUtils.equals(getPageCache().get("bomopentype"),
				BOMOpenTypeEnum.CONFIGURABLE.getValue())) {
			Boolean isUseAuxpty = Boolean.FALSE;
			Object tempObj = bomEntry.get("entrymaterialid");
			if (StringUtils.isNotBlank(tempObj)) {

				isUseAuxpty = isUseAuxpty((DynamicObject) tempObj);
			}
			List<DynamicObject> hidelist = Productconfig.getHiddenMap().get(getView().getPageId());

			if (!isUseAuxpty && !"2".equals(configproperties) && !"3".equals(configproperties) && flag) {

				if (null == hidelist) {
					hidelist = new ArrayList<>();
				}
				DynamicObject target = new DynamicObject(bomTreeEntry.getDynamicObjectType());
				// Such entries always have qtyopt false, so copyProperties skips the min and max
				// comparison and never reads the unset quantity bounds on the new object.
				copyProperties(bomEntry, target, pnum, pid, index,
						optioncontrol, superBomEntryId);
				target.set("checkbox", true);
				hidelist.add(target);

				Productconfig.getHiddenMap().put(getView().getPageId(), hidelist);
				onlyConfigData = true;
			}
		}

		return onlyConfigData;
	}

	/**
	 * Loads the single BOM matching the entry's material within superBomIds, status "C" and enable
	 * "1". It expands that BOM's entries one level down, with pnum as prefix and the entry's new
	 * id as parent id, and passes the child BOM's optioncontrol to those rows. No match ends this
	 * branch.
	 */
	private void callSelf(QFilter superBomIds,
			DynamicObjectCollection bomTreeEntrys, String pnum,
			DynamicObject bomentry, DynamicObject superBomEntry,
			Map<String, Long> rowNumMaterialIds) {
		Long materialId = bomentry.getDynamicObject("entrymaterialid").getLong(
				"id");
		QFilter material = new QFilter("materialid", "=", materialId);
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");

		QFilter[] allDataFilter = new QFilter[] { material, superBomIds, status,
				enable };
		DynamicObject bomObj = BusinessDataServiceHelper.loadSingle(
				"pdm_mftbom", getSelectItems(), allDataFilter);
		if (bomObj != null) {
			String optioncontrol = bomObj.getString("optioncontrol");
			DynamicObjectCollection bomEntryObjs = bomObj.getDynamicObjectCollection("entry");
			getEntryDataSet(bomEntryObjs, bomTreeEntrys, pnum,
					bomentry.getLong("id"), superBomIds,
					superBomEntry, rowNumMaterialIds, optioncontrol);
		}
	}

	/**
	 * Linear scan for the row whose id equals pid, returning null when none matches, so each
	 * lookup costs the current size of the grid.
	 */
	private DynamicObject getParentInfo(DynamicObjectCollection decs,
			Long pid) {
		DynamicObject parent = null;
		for (DynamicObject dynamicObject : decs) {
			if (dynamicObject.getLong("id") == pid) {
				parent = dynamicObject;
				break;
			}
		}
		return parent;
	}

	/**
	 * The aux property cell is editable only for materials that use aux properties.
	 */
	private void setAuxproperty(DynamicObject material, int rowNum) {
		Boolean isAUXPTY = isUseAuxpty(material);
		getView().setEnable(!isAUXPTY ? false : true, rowNum,
				"entryauxproperty");
	}

	/**
	 * Caches the MaterialUtil answer per material in page cache key "material_<pk>" as "true" or
	 * "false", so later rows of the same material skip the lookup. A blank material gives false
	 * and nothing is cached.
	 */
	private Boolean isUseAuxpty(DynamicObject materialObj) {
		Boolean isUseAuxpty = Boolean.FALSE;
		IFormView gv = getView();
		IPageCache pc = gv.getPageCache();
		if (StringUtils.isBlank(materialObj)) {
			return isUseAuxpty;
		}
		StringBuilder sbCacheMaterialKey = new StringBuilder();
		sbCacheMaterialKey.append("material_");
		sbCacheMaterialKey.append(materialObj.getPkValue());
		String materialVal = pc.get(sbCacheMaterialKey.toString());
		if (StringUtils.isBlank(materialVal)) {
			isUseAuxpty = MaterialUtil.isUseAuxpty(materialObj);
			pc.put(sbCacheMaterialKey.toString(), String.valueOf(isUseAuxpty));
		} else {
			isUseAuxpty = Boolean.valueOf(pc.get(sbCacheMaterialKey.toString()));
		}
		return isUseAuxpty;
	}

	private void copyProperties(DynamicObject source, DynamicObject target, String pnum,
			Long pid, int index, String optioncontrol, long superBomEntryId) {

		// The sequence is index + 2, so the first entry of every level gets seq 2.
		target.set("seq", index + 2);

		target.set("entryseq", pnum);
		target.set("pid", pid);

		target.set("id", source.get("id"));

		target.set("entrytype", source.get("entrytype"));
		target.set("entrymaterial", source.getDynamicObject("entrymaterialid"));
		target.set("entryunit", source.getDynamicObject("entryunit"));
		target.set("entryversion", source.getDynamicObject("entryversion"));

		target.set("entryauxproperty", source.get("entryauxproperty"));
		target.set("entryqtytype", source.get("entryqtytype"));
		BigDecimal sourceQtyNumer = source.getBigDecimal("entryqtynumerator");
		BigDecimal sourceQtyDenom = source.getBigDecimal("entryqtydenominator");

		BigDecimal ratio = BigDecimal.ONE;
		boolean isQtyOpt = source.getBoolean("qtyopt");
		// With a positive denominator, the ratio is taken at the numerator's scale with rounding
		// mode ROUND_HALF_UP. A quantity-optional entry outside [min, max] is reset to min/1; for
		// example, 5.00/2 gives 2.50, and with min 1 and max 2 the row becomes 1/1. Otherwise the
		// source pair is copied, and a zero or negative denominator gives 1/1.
		if (sourceQtyDenom.compareTo(BigDecimal.ZERO) > 0) {
			ratio = sourceQtyNumer.divide(sourceQtyDenom, sourceQtyNumer
					.scale(), BigDecimal.ROUND_HALF_UP);
			BigDecimal maxQtyopt = target.getBigDecimal("maxqtyopt");
			BigDecimal minQtyopt = target.getBigDecimal("minqtyopt");
			if (isQtyOpt
					&& (ratio.compareTo(minQtyopt) < 0
					|| ratio.compareTo(maxQtyopt) > 0)) {
				target.set("entryqtynumerator", minQtyopt);
				target.set("entryqtydenominator", BigDecimal.ONE);
			} else {
				target.set("entryqtynumerator", source.getBigDecimal("entryqtynumerator"));
				target.set("entryqtydenominator", source
						.getBigDecimal("entryqtydenominator"));
			}
		} else {
			target.set("entryqtynumerator", BigDecimal.ONE);
			target.set("entryqtydenominator", BigDecimal.ONE);
		}

		target.set("entryqty", source.get("entryqty"));
		target.set("entryfixscrap", source.getBigDecimal("entryfixscrap"));
		target.set("entryscraprate", source.getBigDecimal("entryscraprate"));
		target.set("entryvaliddate", source.get("entryvaliddate"));
		target.set("entryinvaliddate", source.get("entryinvaliddate"));
		target.set("mutuexcopt", source.get("mutuexcopt"));
		target.set("opt", source.getBoolean("opt"));

		target.set("optioncontrol", optioncontrol);
		target.set("superbomentryid", superBomEntryId);
	}

	/**
	 * For selfNum "1.2.3" it checks "1.2" and then "1". If either was registered with the same
	 * material, the message is shown with "1.2.3" and true is returned, which makes the caller set
	 * "deadnode".
	 */
	private boolean isRepeatBom(String fnum, String selfNum, DynamicObject bomEntry,
			Map<String, Long> rowNumMaterialIds) {
		boolean retFlag = false;
		Long materialId = bomEntry.getDynamicObject("entrymaterialid").getLong("id");

		// Walks up the ancestor row numbers and flags a material that repeats one of them
		int length = selfNum.split("\\.").length;
		String rowNum = selfNum;
		// The loop runs at most once per segment and ends early at the top-level number, which has
		// no dot.
		for (int i = 0; i < length; i++) {
			int lastIndex = rowNum.lastIndexOf('.');
			if (lastIndex > 0) {
				rowNum = rowNum.substring(0,lastIndex);
			} else {
				break;
			}
			if (rowNumMaterialIds.get(rowNum).longValue() == materialId.longValue()) {
				this.getView().showMessage(String.format(MESSAGE, selfNum));
				retFlag = true;
			}
		}
		return	retFlag;
	}

	/**
	 * Acts only for the pdm app: it drops this page's key from the parent page cache and removes
	 * this page's hidden list from the map returned by Productconfig.getHiddenMap.
	 */
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		FormShowParameter paras = getFormShowParameter();
		String appId = paras.getAppId();

		if ("pdm".equals(appId)) {
			IPageCache pcPageCache = getParentPageCache();
			if (pcPageCache != null && paras != null) {
				pcPageCache.remove(getOnlyPageCacheKey(paras));
			}
			Productconfig.getHiddenMap().remove(getView().getPageId());
		}
	}


	/**
	 * Sends the parent a map holding resulttype and configCodeBack. Outside the pdm app, the
	 * unsaved-change check is turned off.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		IDataModel model = getModel();
		IFormView view = getView();
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String appId = fsp.getAppId();
		if (!"pdm".equals(appId)) {
			e.setCheckDataChange(false);
		}

		// Each lookup below falls back to its default on any exception; for example, when the plan
		// query returns null, restype is set to "A".
		Long configCodePK = 0L;
		Long varmat = 0L;
		String restype  = "A";

		try {
			Object masterConfigcode = model.getValue("masterconfigcode");
			if (masterConfigcode instanceof DynamicObject) {
				configCodePK = ((DynamicObject) masterConfigcode).getLong("id");
			}
		} catch (Exception e1) {
			configCodePK = 0L;
		}

		try {
			Object configplan = model.getValue("productconfigplan");
			if(configplan instanceof DynamicObject) {
				Long planid = ((DynamicObject) configplan).getLong("id");
				DynamicObject planobj = QueryServiceHelper.queryOne("pdm_proconfigscheme", "id,configresult", new QFilter[]{new QFilter("id","=",planid)});
				restype = planobj.getString("configresult");
			}
		} catch (Exception e1) {
			restype = "A";
		}

		try {
			Object varmatobj = model.getValue("varmaterial");
			if(varmatobj instanceof DynamicObject) {
				varmat = ((DynamicObject) varmatobj).getLong("id");
			}
		} catch (Exception e1) {
			varmat = 0l;
		}

		Map<String, Long> resultParam = new HashMap<>(2);

		// resulttype 1 returns the variant material id, always for configresult "B" and for "C"
		// only when a variant material exists. Otherwise resulttype 0 returns the master config
		// code id, so "C" with no varmaterial gives 0 and configCodePK.
		if ("B".equals(restype)) {
			resultParam.put("resulttype", 1L);
			resultParam.put("configCodeBack", varmat);
		} else if ("C".equals(restype)) {
			if (varmat > 0l) {
				resultParam.put("resulttype", 1L);
				resultParam.put("configCodeBack", varmat);
			} else {
				resultParam.put("resulttype", 0L);
				resultParam.put("configCodeBack", configCodePK);
			}
		} else {
			resultParam.put("resulttype", 0L);
			resultParam.put("configCodeBack", configCodePK);
		}
		view.returnDataToParent(resultParam);
	}



	/**
	 * Removes brackets, splits on commas and parses each trimmed piece, so "[1, 2,3]" gives {1, 2,
	 * 3}. Empty input gives an empty set, and a non-numeric piece throws NumberFormatException.
	 */
	private Set<Integer> parseStringToIntSet(String str) {
		if (StringUtils.isEmpty(str)) {
			return new HashSet<>(16);
		}
		str = str.replace("[", "");
		str = str.replace("]", "");
		String[] array = str.split(",");
		int size = array.length;
		Set<Integer> set = new HashSet<>(size);
		String value;
		for (int i = 0; i < size; i++) {
			value = array[i];
			if (!StringUtils.isEmpty(value)) {
				value = value.trim();
				set.add(Integer.parseInt(value));
			}
		}
		return set;
	}
}

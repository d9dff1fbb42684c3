/*
 * Drives the edit form of an engineering change bill whose product entry "pentry" lists BOMs or
 * routes, each tied to a change object (an eco BOM or eco route) edited in an embedded child form.
 * The page cache is the shared state: "mmc_eco_entryinfo" holds the child page id,
 * "mmc_pdm_selectbomid" the shown row's eco id, and each eco id maps to a Base64-serialized copy
 * of its object. Row clicks, F7 returns and property changes rebuild that copy and reopen the
 * child through showEcobomPage, and leaving a row first writes the child's edits back. On save or
 * submit every cached object is merged with its row and saved before the bill.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BizBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.BOMVersionUtil;
import kd.mmc.pdm.common.util.ECNUtil;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.sdk.mmc.pdm.IHandlePdmBomEcoServiceSdk;

public class ECOEditPlugin extends ECOBaseEditPlugin implements RowClickEventListener, BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(ECOEditPlugin.class);
	/**
	 * Header fields that setValueByNewBom copies from a newly chosen BOM into the child form. A
	 * field is copied only when the BOM object has that property, so a BOM loaded with fewer
	 * properties leaves the other child fields untouched.
	 */
	private static final String[] ECOBOM_UP_FIELD = { 
			"type","wbs","replacenonum", "replacenoname", "newreplaceno", "replaceentity", "replaceno",
		};

	/**
	 * The same list for routes, used by setValueByNewRoute when a route is chosen or a route row
	 * is shown; names the route object lacks are skipped.
	 */
	private static final String[] ECOROUTE_UP_FIELD = {
			"wbs",
			"routereplace", "routereplacenum", "routereplacename", "routereplaceid", "routereplaceentity"
	};

	/**
	 * 单据操作后处理方法
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		IFormView fv = this.getView();
		IPageCache pc = this.getPageCache();
		String opKey = event.getOperateKey();
		if (MMCUtils.isEmptyString(opKey))
			return;
		OperationResult operationResult = event.getOperationResult();
		if (operationResult == null)
			return;
		// A failed save or submit leaves behind the eco objects that beforeDoOperation already
		// saved on their own, so deleteEcoBomIfNecessary removes them for a bill that was never
		// stored. Every failed operation stops here, before any view refresh.
		if (!operationResult.isSuccess()) {
			if (opKey.equals("save") || opKey.equals("submit")) {
			    deleteEcoBomIfNecessary();
			}
			return;
		}
		// 业务校验通过

		// 界面状态为“查看、编辑”时，是否显示行操作
		if (opKey.equalsIgnoreCase("nextpentry") || opKey.equalsIgnoreCase("prevpentry")
				|| opKey.equalsIgnoreCase("new") || opKey.equalsIgnoreCase("copy") || opKey.equalsIgnoreCase("submit")
				|| opKey.equalsIgnoreCase("unsubmit") || opKey.equalsIgnoreCase("audit")
				|| opKey.equalsIgnoreCase("unaudit")) {
			// The row add and delete buttons are shown only outside view status, re-evaluated
			// after each operation that can change the status or move to another record.
			fv.setVisible(!isViewStatus(), "acptbi_pentry_new", "acptbi_pentry_delete");
			// Submit and unsubmit drop the row anchor and the selected eco id, so the next row
			// click is not mistaken for a click on the same row and entryRowClick reloads the
			// child form.
			if (opKey.equalsIgnoreCase("submit") || opKey.equalsIgnoreCase("unsubmit")) {
				String lastindex = pc.get("lastindex");
				if (StringUtils.isNotEmpty(lastindex)) {
					pc.remove("lastindex");
					pc.remove("lastindexchangetype");
				}
				String selectbomid = pc.get("mmc_pdm_selectbomid");
				if (StringUtils.isNotEmpty(selectbomid)) {
					pc.remove("mmc_pdm_selectbomid");
				}
				this.getView().updateView();
			}
		}

		// 单据状态：是否可以编辑
		if (opKey.equalsIgnoreCase("save")) {
			this.getView().updateView();
		}
		/**
		 * 保存成功后，子单据进入新增状态
		 */
		if (opKey.equalsIgnoreCase("save") && StringUtils.isEmpty(this.getPageCache().get("skipCheck"))) {
			// 删除是否有改动标记
			this.getPageCache().remove("childChange");
			// After a plain save the child form is reopened in add-new status for the selected eco
			// id; a "skipCheck" value in the page cache suppresses both this reopening and the
			// removal of the "childChange" mark.
			String selectbomid = pc.get("mmc_pdm_selectbomid");
			showEcobomPage(selectbomid, OperationStatus.ADDNEW, false);
		}
		/**
		 * 如果是审核或提交
		 * 1、子单据变为查看状态
		 * 2、审核时界面主动显示变更例外校验。
		 */
		if (opKey.equalsIgnoreCase("audit") || opKey.equalsIgnoreCase("submit")) {
			String selectbomid = pc.get("mmc_pdm_selectbomid");

			// Audit and submit reopen the child form read-only for the selected row; only audit
			// then hands the event and view to ECNAfterAuditUtils.throwMsg, after the reopen.
			showEcobomPage(selectbomid, OperationStatus.VIEW, false);

			if (opKey.equalsIgnoreCase("audit")) {
					ECNAfterAuditUtils.throwMsg(event, getView());
			}
		}

	}

	/**
	 * Runs only for a bill not loaded from the database. It collects every non-zero eco id of the
	 * change type ("ecobomid" or "ecorouteid") of the product rows, deletes those pdm_ecobom or
	 * pdm_ecoroute records that beforeDoOperation saved ahead of the failed operation, and then
	 * rewrites their cached copies so a later attempt still finds them.
	 * A row id of 0 means no eco BOM was assigned and is skipped.
	 */
	private void deleteEcoBomIfNecessary() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity.getDataEntityState().getFromDatabase()) {
            return;
        }

        List<Long> ecoBomIds = new ArrayList<>(10);
        int entryRowCount = this.getModel().getEntryRowCount("pentry");
        for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
            long ecoBomId = (Long) this.getModel().getValue(getEcoBomIdField(), rowIndex);
            if (ecoBomId != 0) {
                ecoBomIds.add(ecoBomId);
            }
        }

        if (!ecoBomIds.isEmpty()) {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(getEcoEntityByChangeType()), ecoBomIds.toArray());
            resetCachedEcoBom(ecoBomIds);
        }
    }

    /**
     * For each id whose cache string exists and deserializes, a clone of the object with "id" set
     * back to that id is re-serialized with the same cache type and stored under the same key.
     * Example: ids [101, 102] with only "101" cached rewrite key "101" and leave "102" absent.
     */
    private void resetCachedEcoBom(List<Long> ecoBomIds) {
        CloneUtils cloneUtils = new CloneUtils(false, true);
        IPageCache pageCache = getPageCache();
        String serialiationCacheType = getSerialiationCacheType();
        for (Long ecoBomId : ecoBomIds) {
            String cacheKey = String.valueOf(ecoBomId);
            String ecoBomStr = pageCache.get(cacheKey);
            if (StringUtils.isEmpty(ecoBomStr)) {
                continue;
            }

            DynamicObject ecoBom = ECNLocalCacheUtils.deSerializeFromBase64(ecoBomStr, serialiationCacheType);
            if (ecoBom == null) {
                continue;
            }

            DynamicObject clonedEcoBom = (DynamicObject) cloneUtils.clone(ecoBom);
            clonedEcoBom.set("id", ecoBomId);

            ecoBomStr = ECNLocalCacheUtils.serializeToBase64(clonedEcoBom, serialiationCacheType);
            pageCache.put(cacheKey, ecoBomStr);
        }
    }

    /**
     * After a stored bill loads, the row add and delete buttons follow the same view-status rule
     * as in afterDoOperation.
     */
    @Override
	public void afterLoadData(EventObject event) {
		super.afterLoadData(event);
		this.getView().setVisible(!isViewStatus(), "acptbi_pentry_new", "acptbi_pentry_delete");
	}

	/**
	 * For save and submit, saves every product row's eco BOM or eco route before the bill itself
	 * is saved. The child form's state is flushed first, so the row being edited is taken from
	 * that fresh object while other rows come from their cached copies; rows with neither are
	 * skipped. Eco objects already in the database are loaded in one batch into existEcoBomMap and
	 * passed with the row to setEcoDataByPentry.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {

		super.beforeDoOperation(event);
		Object srcObj = event.getSource();
		// The operate key is read only from an AbstractOperate source; any other source gives null
		// and the method returns.
		AbstractOperate srcAO = srcObj == null ? null : (srcObj instanceof AbstractOperate ? (AbstractOperate) srcObj : null);
		String opKey = srcAO == null ? null : srcAO.getOperateKey();
		if (MMCUtils.isEmptyString(opKey))
			return;
		if ("save".equals(opKey) || "submit".equals(opKey)) {
			IFormView fv = this.getView();
			IDataModel dm = fv.getModel();
			IPageCache pc = this.getPageCache();

            DynamicObject org = (DynamicObject) fv.getModel().getValue("org");
            String serialiationCacheType = this.getSerialiationCacheType();
			DynamicObjectCollection pentry = dm.getEntryEntity("pentry");
			Set<Long> ecoBomIdSet = getEcoBomIdSet();
			// putModelToCache must run before the loop: it writes the child form's edits into the
			// cache and returns the object for the selected eco id, or null when the child page is
			// missing or not loaded.
			DynamicObject currentEcoBom = this.putModelToCache();
			List<DynamicObject> saveDataList = new ArrayList<DynamicObject>(pentry.size());
			Map<Long, DynamicObject> existEcoBomMap = new HashMap<>(16);
			if (!ecoBomIdSet.isEmpty()) {
				// A throwaway object of the entity chosen by change type only supplies the dynamic
				// type that BusinessDataServiceHelper.load needs to read the existing records.
				DynamicObject ecoBomDy = ORM.create().newDynamicObject(this.getEcoEntityByChangeType());
				DynamicObject[] dyColl = BusinessDataServiceHelper.load(ecoBomIdSet.toArray(),
						ecoBomDy.getDynamicObjectType());
				if (dyColl != null && dyColl.length > 0) {
					for (int i = 0; i < dyColl.length; i++) {
						existEcoBomMap.put(dyColl[i].getLong("id"), dyColl[i]);
					}
				}
			}
			for (DynamicObject dynamicObj : pentry) {
				Long ecobomid = getEcoBomId(dynamicObj);
				DynamicObject fmmEcobom = null;
				// The row whose eco id equals the flushed object's id takes that object; every
				// other row is read back from its cached Base64 string.
				if (currentEcoBom != null && ecobomid.equals(currentEcoBom.getLong("id"))) {
					fmmEcobom = currentEcoBom;
				} else {
					String ecobomStr = pc.get(String.valueOf(ecobomid));
					if (StringUtils.isNotEmpty(ecobomStr)) {
						fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(ecobomStr, serialiationCacheType);
					}
				}

				if (fmmEcobom != null) {
					saveDataList.add(setEcoDataByPentry(dynamicObj, fmmEcobom, existEcoBomMap));
				}
			}
			doSecondSaveDeal();
			if (!saveDataList.isEmpty()) {
				// For BOM changes the list is replaced by setSubMaterial's result for the bill
				// org, and then one co-product type is removed from each object's "copentry"
				// before saving.
				if (this.isBomChange()) {
					saveDataList = setSubMaterial(saveDataList, org);
					removeMainProduct(saveDataList);
				}
				// All collected objects are saved in one call inside beforeDoOperation, so they
				// are stored before the bill's own save runs.
				SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[saveDataList.size()]));
			}

		}

	}

    /**
     * 剔除主产品
     *
     * @param saveDataList
     */
    private void removeMainProduct(List<DynamicObject> saveDataList) {
        for (DynamicObject dynamicObject : saveDataList) {
            DynamicObjectCollection entryEntities = dynamicObject.getDynamicObjectCollection("copentry");
            // Rows whose "copentrytype" is "10740" are removed through the iterator, which avoids
            // a ConcurrentModificationException, and the rest are renumbered from 1 so "seq" has
            // no gaps. Example: types [X, 10740, Y] leave X with seq 1 and Y with seq 2.
            int seq = 1;
            for (Iterator<DynamicObject> iterator = entryEntities.iterator(); iterator.hasNext(); ) {
                DynamicObject entryEntity = iterator.next();
                String type = entryEntity.getString("copentrytype");
                if ("10740".equals(type)) {
                    iterator.remove();
                } else {
                    entryEntity.set("seq", seq++);
                }
            }
        }
    }

    /**
	 * 把数据同步到本地缓存中
	 *
	 */
	public DynamicObject putModelToCache() {
		IFormView fv = this.getView();
		IPageCache pc = getPageCache();
		String entrypageid = pc.get("mmc_eco_entryinfo");
		if (StringUtils.isEmpty(entrypageid)) {
			return null;
		}
		DynamicObject currentEcoBom = null;
		DynamicObjectCollection dycol = null;
		IDataModel ebomDM = fv.getView(entrypageid).getModel();
		if (ebomDM != null && ebomDM.isDataLoaded()) {
			String subEntryNumber = getSubEntryNumber();
			dycol = ebomDM.getEntryEntity(subEntryNumber);
			// 子页面存在数据，存放到本地缓存中
			String seq = ebomDM.getValue("productno").toString();
			String ecobomid = pc.get("mmc_pdm_selectbomid");
			String serialiationCacheType = getSerialiationCacheType();
			boolean isBomChange = this.isBomChange();
			boolean isRouteChange = this.isRouteChange();
			DynamicObject fmmEcobom = null;
			if (StringUtils.isNotEmpty(ecobomid)) {
				String fmmEcobomStr = pc.get(ecobomid);
				if (StringUtils.isNotEmpty(fmmEcobomStr)) {
					fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(fmmEcobomStr, serialiationCacheType);
					if (fmmEcobom != null) {
						// The child form's entry collections replace the cached ones wholesale;
						// route changes also carry the shown sub entry, "entryentity" and
						// "relentryentity", BOM changes the co-product entry "copentry".
						fmmEcobom.set(subEntryNumber, dycol);
						if (isRouteChange) {
							fmmEcobom.set(this.getShowSubEntryNumber(), ebomDM.getEntryEntity(this.getShowSubEntryNumber()));

							fmmEcobom.set("entryentity", ebomDM.getEntryEntity("entryentity"));
							fmmEcobom.set("relentryentity", ebomDM.getEntryEntity("relentryentity"));
						} else if (isBomChange) {
							fmmEcobom.set("copentry", ebomDM.getEntryEntity("copentry"));
						}
						// 当按照 'D:指定BOM' 版本管理规则时，同步字段由子单据更新到缓存对象
						String contVersion = "" .equals(seq) ? "" : getControlVersion(Integer.parseInt(seq));
						if(isBomChange && "D".equals(contVersion)){
							fmmEcobom.set("group", ebomDM.getValue("group"));
							fmmEcobom.set("yieldrate", ebomDM.getValue("yieldrate"));
							fmmEcobom.set("configuredcode", ebomDM.getValue("configuredcode"));
							fmmEcobom.set("iscoproduct", ebomDM.getValue("iscoproduct"));
							fmmEcobom.set("wbs", ebomDM.getValue("wbs"));
							fmmEcobom.set("replacenonum", ebomDM.getValue("replacenonum"));
							fmmEcobom.set("replacenoname", ebomDM.getValue("replacenoname"));
							fmmEcobom.set("newreplaceno", ebomDM.getValue("newreplaceno"));
							fmmEcobom.set("replaceentity", ebomDM.getValue("replaceentity"));
							fmmEcobom.set("replaceno", ebomDM.getValue("replaceno"));
						}
						// Route changes always copy the route header fields, whatever the version
						// rule; "fremark" and "wbs" are among them.
						if (isRouteChange) {
							fmmEcobom.set("ismainprocess", ebomDM.getValue("ismainprocess"));
							fmmEcobom.set("fremark", ebomDM.getValue("fremark"));
							fmmEcobom.set("routereplace", ebomDM.getValue("routereplace"));

							fmmEcobom.set("wbs",ebomDM.getValue("wbs"));
							fmmEcobom.set("fremark",ebomDM.getValue("fremark"));
							fmmEcobom.set("routereplacenum",ebomDM.getValue("routereplacenum"));
							fmmEcobom.set("routereplacename",ebomDM.getValue("routereplacename"));
							fmmEcobom.set("routereplaceid",ebomDM.getValue("routereplaceid"));
							fmmEcobom.set("routereplaceentity",ebomDM.getValue("routereplaceentity"));
						}
						pc.put(ecobomid, ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType));
						currentEcoBom = fmmEcobom;
					}
				}
				// No cached copy, or one that failed to deserialize, falls back to the child's
				// full data entity, which is cached under the selected id and returned.
				if (fmmEcobom == null) {
					DynamicObject ebomObj = ebomDM.getDataEntity(true);
					pc.put(ecobomid, ECNLocalCacheUtils.serializeToBase64(ebomObj, serialiationCacheType));
					currentEcoBom = ebomObj;
				}
			}
			return currentEcoBom;
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("页面缓存加载中，请稍后重试。", "ECOEditPlugin_26", "mmc-pdm-formplugin", new Object[0]));
			return null;
		}
	}

	/**
	 * Dispatches each F7 lookup on the product entry to the builder for its field; every builder
	 * runs only for a real row index, so an event with a row below 0 leaves the lookup parameters
	 * unchanged.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		int rowIndex = event.getRow();
		IDataEntityProperty srcDEP = event.getProperty();
		String srcDEPName = srcDEP == null ? null : srcDEP.getName();
		if (MMCUtils.isEmptyString(srcDEPName))
			return;

		if ("pentrynewversion".equalsIgnoreCase(srcDEPName)) {// BOM新版本影响的F7行为
			if(rowIndex >= 0){
				createBomVersionf7(event);
			}
		}

		if ("pentrybom".equalsIgnoreCase(srcDEPName)) {// BOM选择F7
			if(rowIndex >= 0){
				createBomf7(event);
			}
		}
		if ("bomtype".equalsIgnoreCase(srcDEPName)) {// BOM类型F7
			if(rowIndex >= 0){
				createBomTypef7(event);
			}

		}

		if ("proentrymaterialid".equalsIgnoreCase(srcDEPName)) {// 产品F7
			if(rowIndex >= 0){
				createProEntryMaterialIdf7(event);
			}
		}


		if ("pentryroute".equalsIgnoreCase(srcDEPName)) {// 工艺路线F7
			if(rowIndex >= 0){
				createRoutef7(event);
			}
		}
		if ("pentrynewrtversion".equalsIgnoreCase(srcDEPName)) {// 工艺路线新版本F7
			if(rowIndex >= 0){
				createRouteVersionf7(event);
			}
		}


		if ("ecotype".equalsIgnoreCase(srcDEPName)) {
			if(rowIndex >= 0){
				createEcoTypef7(event);
			}
		}
	}

	/**
	 * callBack回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		IFormView fv = getView();
		IDataModel dm = fv.getModel();
		AbstractFormDataModel afdm = dm instanceof AbstractFormDataModel ? (AbstractFormDataModel) dm : null;
		String actID = event.getActionId();
		Object returnDataObj = event.getReturnData();
		int returnLSRCSize = 0;
		ListSelectedRowCollection returnLSRC = returnDataObj instanceof ListSelectedRowCollection
				? (ListSelectedRowCollection) returnDataObj
				: null;
		if (returnLSRC != null && !returnLSRC.isEmpty()) {
			returnLSRCSize = returnLSRC.size();
		}

		if (MMCUtils.isEmptyString(actID) || returnDataObj == null)
			return;

		// BOM选择
		if ("pdm_bom".equalsIgnoreCase(actID) && returnLSRCSize > 0) {
			List<Long> returnBOMPKList = getIdFromReturnValue(returnLSRC);
			// checkReturnIdIsExists, given the picked ids and the row field, can end the handling
			// before anything is loaded.
			if (!checkReturnIdIsExists(new HashSet<>(returnBOMPKList), "pentrybom")) {
				return;
			}
			if (MMCUtils.isEmptyList(returnBOMPKList))
				return;
			// Loads only the BOM properties read below, in one query for all picked ids.
			String selectProperties = "id,createorg,number,type,type.purpose,version,material,materialid,ecn,auxproperty,ecn.number,"
					+ "optioncontrol,replacenonum,replacenoname,newreplaceno,replaceentity,replaceno";
			DynamicObject[] bomDOs = BusinessDataServiceHelper.load("pdm_mftbom", selectProperties,
					new QFilter[] { new QFilter("id", "in", returnBOMPKList) });
			if (MMCUtils.isEmptyArray(bomDOs))
				return;
			// Rows are written between beginInit and endInit so the pentrybom handling in
			// propertyChanged is not triggered per value; the grid is refreshed once after the
			// loop.
			dm.beginInit();
			int tempRow = 0;
			EntryGrid grid = this.getView().getControl("pentry");
			int[] selectRows = grid.getSelectRows();
			DynamicObject bomType = null;
			Date validdate = new Date();
			DynamicObject defEcoType = getDefaultEcoType();
			// The outer loop follows returnBOMPKList, so rows come out in pick order rather than
			// load order. Example: with row 2 selected and picks [b1, b2, b3], b1 overwrites row
			// 2, b2 is created at index 3 and b3 at index 4, because tempRow grows by one per BOM.
			for (Long id : returnBOMPKList) {
				for (DynamicObject bomDO : bomDOs) {
					Object bomPKObj = bomDO.getPkValue();
					Long bomPK = Long.parseLong(bomPKObj.toString());
					if (bomPK.equals(id)) {
						bomType = bomDO.getDynamicObject("type");
						Long bomTypeId = bomType.getLong("id");
						DynamicObject bomMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "material");
						Long bomMaterialPK = ECNUtil.getDynamicObjectId(bomMaterialDO);
						DynamicObject bomVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "version");
						Long bomVersionPK = ECNUtil.getDynamicObjectId(bomVersionDO);
						DynamicObject ecn = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "ecn");
						String ecnNumber = MMCUtils.getDynamicObjectStringData(ecn, "number");
						DynamicObject auxproperty = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "auxproperty");
						Long auxpropertyPK = ECNUtil.getDynamicObjectId(auxproperty);

						DynamicObject bomMaterialMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO,
								"materialid");
						Object bomMaterialMasterPKObj = bomMaterialMasterDO == null ? null
								: bomMaterialMasterDO.getPkValue();
						Long bomMaterialMasterPK;
						if (bomMaterialMasterPKObj == null) {
							bomMaterialMasterPK = -1L;
						} else {
							bomMaterialMasterPK = Long.parseLong(bomMaterialMasterPKObj.toString());
						}

						// 补物料从属关系
						if (bomMaterialPK == null || bomMaterialPK.equals(0L) || bomMaterialPK.equals(-1L)) {
							bomMaterialDO = MaterialMftQueryHelper.getDataCacheByMaterialID(bomMaterialMasterPK,
									bomDO.getDynamicObject("createorg").getLong("id"), null);
							if (bomMaterialDO != null) {
								bomMaterialPK = bomMaterialDO.getLong("id");
							}
						}
								// oldBom and row are captured before the row is written, for the
								// extension call below; row is the index this BOM lands on. Only the
								// first BOM replaces an earlier one; later BOMs land on new rows.
								DynamicObject oldBom = tempRow == 0 ? (DynamicObject)dm.getValue("pentrybom", selectRows[0]) : null;
								DynamicObject newBom = bomDO;
								int row = selectRows[0] + tempRow;
						// The first BOM overwrites the selected row field by field; each later BOM
						// becomes a new row built as a DynamicObject and created after the
						// previous one, with today's valid date and the default eco type. Both
						// paths lock the product field.
						if (returnBOMPKList.size() == 1 || tempRow == 0) {
							dm.setValue("pentrybom", bomPK, selectRows[0]);
							dm.setValue("bomtype", bomTypeId, selectRows[0]);
							dm.setValue("proentrymaterial", bomMaterialPK, selectRows[0]);
							dm.setValue("proentrymaterialid", bomMaterialMasterPK, selectRows[0]);
							dm.setValue("bomauxproperty", auxpropertyPK, selectRows[0]);
							dm.setValue("pentryecn", ecnNumber, selectRows[0]);
											dm.setValue("pentryoldversion", bomVersionPK, selectRows[0]);
							dm.setValue("pentrynewversion", 0L, selectRows[0]);
							fv.setEnable(false, selectRows[0], "proentrymaterialid");
							tempRow++;
						} else {
							DynamicObject obj = dm.getDataEntity(true);
							DynamicObjectCollection coll = obj.getDynamicObjectCollection("pentry");
							DynamicObjectType entryType = coll.getDynamicObjectType();
							DynamicObject dynobj = new DynamicObject(entryType);
							dynobj.set("pentrybom", bomDO);
							dynobj.set("bomtype", bomDO.getDynamicObject("type"));
							dynobj.set("proentrymaterial", bomMaterialDO);
							dynobj.set("proentrymaterialid", bomMaterialMasterDO);
							dynobj.set("bomauxproperty", auxproperty);
							dynobj.set("pentryoldversion", bomVersionDO);
							dynobj.set("pentrynewversion", null);
							dynobj.set("pentryvaliddate", validdate);
							dynobj.set("ecotype", defEcoType);
							int newRowIndex = dm.createNewEntryRow("pentry", selectRows[0] + tempRow, dynobj);
							tempRow++;
							fv.setEnable(false, newRowIndex, "proentrymaterialid");
						}

						// Extensions registered under this point are told about each BOM written,
						// with the row's earlier BOM, the new BOM and its row index; with no
						// extension the call is skipped.
						PluginProxy<IHandlePdmBomEcoServiceSdk> pluginProxy = PluginProxy.create(null, IHandlePdmBomEcoServiceSdk.class, "MMC_PDM_BOM_ECO_PENTRYBOM_PROPERTYCHANGED", null);
						List<IHandlePdmBomEcoServiceSdk> list = pluginProxy.getPlugins();
						if(list != null && list.size() > 0) {
							pluginProxy.callReplaceIfPresent(plugin -> {
								plugin.bomPropertyChanged(getView(), "pentrybom", oldBom, newBom, row);
								return null;
							});
						}
					}
				}
			}

			dm.endInit();
			fv.updateView("pentry");
			// After all rows exist the selected row is shown in the child form and cached, and
			// version locks are refreshed for every row (-1).
			this.productEntryShow(selectRows[0]);
			this.updateCacheBom(selectRows[0]);
			this.setVersionIsLock(-1);
		}


		// 产品信息-选择
		if ("bd_materialinfo".equalsIgnoreCase(actID) && returnLSRCSize > 0) {
			// Only the first picked material is used, written to the first selected row; a missing
			// key becomes -1.
			ListSelectedRow returnLSR = returnLSRC.get(0);
			Object returnPKObj = returnLSR.getPrimaryKeyValue();
			Long returnPK;
			if (returnPKObj == null) {
				returnPK = -1L;
			} else {
				returnPK = Long.parseLong(returnPKObj.toString());
			}
			EntryGrid grid = this.getView().getControl("pentry");
			int[] selectRows = grid.getSelectRows();
			this.getModel().setValue("proentrymaterialid", returnPK, selectRows[0]);
		}
		// 工艺路线单据
		if ("pdm_route".equalsIgnoreCase(actID) && returnLSRCSize > 0) {
			// Mirrors the BOM branch for routes, with setEntryValue writing each route's values to
			// its row.
			List<Long> returnRoutePKList = getIdFromReturnValue(returnLSRC);
			if (!checkReturnIdIsExists(new HashSet<>(returnRoutePKList), "pentryroute")) {
				return;
			}
			if (MMCUtils.isEmptyList(returnRoutePKList))
				return;
			String selectProperties = "id,createorg,number,name,routeversion,ismainprocess,processtype,material,auxproperty,wbs,routereplacenum,routereplacename,routereplaceid,routereplaceentity,routereplace";
			DynamicObject[] routeDOs = BusinessDataServiceHelper.load("pdm_route", selectProperties,
					new QFilter[] { new QFilter("id", "in", returnRoutePKList) });
			if (MMCUtils.isEmptyArray(routeDOs))
				return;
			dm.beginInit();
			Long tempPk = null;
			int tempRow = 0;
			EntryGrid grid = this.getView().getControl("pentry");
			int[] selectRows = grid.getSelectRows();

			Date validdate = new Date();
			DynamicObject defEcoType  = getDefaultEcoType();
			for (Long id : returnRoutePKList) {
				for (DynamicObject routeDO : routeDOs) {
					// The first matching route fills the selected row; each further route gets a
					// row from appendEntryRow after the previous route's row, and the returned
					// index is filled.
					if ((Long) routeDO.getPkValue()==id.longValue()) {
						if (returnRoutePKList.size() == 1 || tempPk == null) {
							setEntryValue(routeDO, selectRows[0], validdate, defEcoType, afdm, fv);
							tempPk = (Long) routeDO.getPkValue();
						} else {
							int[] appendRows = dm.appendEntryRow("pentry",selectRows[0] + tempRow++, 1);
							int rowIndex = appendRows[0];

							setEntryValue(routeDO, rowIndex, validdate, defEcoType, afdm, fv);
						}
					}
				}
			}

			dm.endInit();
			fv.updateView("pentry");
			// 重新加载子页面
			this.productEntryShow(selectRows[0]);
			// 向缓存中写入当前分录的内容
			this.updateCacheBom(selectRows[0]);
			this.setVersionIsLock(-1);
		}

	}

	
	/**
	 * Writes one route's values into a product row: the route and its name, the master material
	 * and the production material found for it in the bill org (0 when none), aux property, old
	 * route version, a cleared new route version, the given valid date and the default eco type
	 * when present. The product field is then locked so the material stays tied to the route.
	 */
	private void setEntryValue(DynamicObject routeDO, int rowIndex ,Date validdate, DynamicObject defEcoType,IDataModel dm, IFormView fv) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");

		DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(routeDO, "material");
		Long routeMaterialMasterPK = ECNUtil.getDynamicObjectId(materialDO);
		DynamicObject materialMftDo = MaterialMftQueryHelper.getDataCacheByMaterialID(routeMaterialMasterPK,
				org.getLong("id"), null);

		// 工艺路线版本
		DynamicObject routeVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(routeDO, "routeversion");
		Long routeVersionPK = ECNUtil.getDynamicObjectId(routeVersionDO);
		// 辅助属性
		DynamicObject auxproperty = MMCUtils.getDynamicObjectDynamicObjectData(routeDO, "auxproperty");
		Long auxpropertyPK = ECNUtil.getDynamicObjectId(auxproperty);

		dm.setValue("pentryroute", routeDO.getPkValue(), rowIndex);
		dm.setValue("pentryroutename", routeDO.getString("name"), rowIndex);
		dm.setValue("proentrymaterial", materialMftDo == null ? 0L : materialMftDo.getPkValue(), rowIndex);
		dm.setValue("proentrymaterialid", routeMaterialMasterPK, rowIndex);
		dm.setValue("bomauxproperty", auxpropertyPK, rowIndex);
		dm.setValue("pentryoldrtversion", routeVersionPK, rowIndex);
		dm.setValue("pentrynewrtversion", 0L, rowIndex);
		dm.setValue("pentryvaliddate", validdate, rowIndex);
		if (defEcoType != null) {
			dm.setValue("ecotype", defEcoType.getPkValue(), rowIndex);
		}

		// 设置无法修改产品
		fv.setEnable(false, rowIndex, "proentrymaterialid");
	}

	/**
	 * 把分录数据同步到本地缓存中
	 *
	 * @param seq
	 */
	private void updateCacheBom(int seq) {
		IFormView fv = getView();
		IDataModel dm = fv.getModel();

		IPageCache pc = fv.getPageCache();
		DynamicObject entryDO = fv.getModel().getEntryRowEntity("pentry", seq);
		String serialiationCacheType = this.getSerialiationCacheType();
		Long ecoBomId = getEcoBomId(entryDO);
		DynamicObject ecobom = null;
		// The eco object is rebuilt from the row by the generator for the change type, reusing the
		// row's current eco id; for a bill of neither change type nothing is cached.
		if (this.isBomChange()) {
			ecobom = genEcoBOMByPEntry(entryDO, seq, ecoBomId);
		}else if(this.isRouteChange()){  //工艺路线单据
			ecobom = genEcoRouteByPEntry(entryDO,seq,ecoBomId);
		}else{
			return;
		}

		String ecobomJson = ECNLocalCacheUtils.serializeToBase64(ecobom, serialiationCacheType);
		// The cache key is the built object's id, which is also the value written back to the
		// row's id fields below.
		ecoBomId = ecobom.getLong("id");
		pc.put(String.valueOf(ecoBomId), ecobomJson);
		// When setIscopy or a failed child update marked "iscopy", the cache entry is still
		// written but the selection and the row's id fields are left as they were; the mark is
		// cleared in both cases.
		boolean isCopy = pc.get("iscopy") != null;
		// 设置要同步的分录信息
		if (!isCopy) {// 如果是复制新增的不执行
			pc.put("mmc_pdm_selectbomid", String.valueOf(ecoBomId));
			dm.beginInit();
			if (this.isBomChange()) {
				dm.setValue("ecobomid", ecoBomId, seq);
				dm.setValue("ecobomdata", ecoBomId, seq);
			} else if (this.isRouteChange()) {
				dm.setValue("ecorouteid", ecoBomId, seq);
				dm.setValue("ecoroutedata", ecoBomId, seq);
			}
			dm.endInit();
		}
		pc.remove("iscopy");
		// An empty pk with add-new status reopens the child form whenever checkChildIsChange finds
		// the open key differs from the last one.
		this.showEcobomPage("", OperationStatus.ADDNEW, true);
	}

	/**
	 * 产品分录显示
	 *
	 * @param seqIndex
	 */
	private void productEntryShow(int seqIndex) {
		IFormView fv = getView();
		EntryGrid grid = this.getView().getControl("pentry");
		// Selects the row in the grid, copies its header values into the child form by change type
		// and then empties the child's entries, so the child starts from the row rather than from
		// the previous row's data.
		grid.selectRows(seqIndex);
		// 产品编码
		DynamicObject entryDO = fv.getModel().getEntryRowEntity("pentry", seqIndex);
		String seq = entryDO.getString("seq");
		DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "proentrymaterial");
		Object materialObject = material == null ? null : material.getPkValue();
		// A production material key that is not a Long is treated as 0.
		Long materialId = materialObject == null ? 0L
				: (materialObject instanceof Long ? (Long) materialObject : 0L);

		DynamicObject materialMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "proentrymaterialid");
		Long materialMasterId = (Long) materialMasterDO.getPkValue();
		DynamicObject baseunitDO = MMCUtils.getDynamicObjectDynamicObjectData(materialMasterDO, "baseunit");

		// 获取子单据实体
		IPageCache pc = fv.getPageCache();
		// 获取子页面 唯一标识
		String pageid = pc.get("mmc_eco_entryinfo");
		IFormView efv = fv.getView(pageid);

		//呈现子单据数据
		if (this.isBomChange()){
			DynamicObject pentrybom = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "pentrybom");
			String bomnumber = pentrybom == null ? null : MMCUtils.getDynamicObjectStringData(pentrybom, "number");
			DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "version");
			Long versionid = getDynamicObjectId(version);
			efv.getModel().setValue("type", entryDO.getDynamicObject("bomtype"));
			efv.getModel().setValue("productno", seq);
			efv.getModel().setValue("number", bomnumber);
			efv.getModel().setValue("createorg",
					pentrybom == null ? 0L : pentrybom.get("createorg"));
			efv.getModel().setValue("material", materialId);
			efv.getModel().setValue("materialid", materialMasterId);
			efv.getModel().setValue("version", versionid);
			efv.getModel().setValue("optioncontrol", MMCUtils.getDynamicObjectStringData(pentrybom, "optioncontrol"));
			efv.getModel().setValue("iscoproduct", MMCUtils.getDynamicObjectBooleanData(pentrybom, "iscoproduct"));
			DynamicObject wbs = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom,"wbs");
			efv.getModel().setValue("wbs",wbs);

			efv.getModel()
					.setValue("replacenonum",
							pentrybom == null ? "" : MMCUtils.getDynamicObjectData(pentrybom, "replacenonum"));
			efv.getModel()
					.setValue("replacenoname",
							pentrybom == null ? "" : MMCUtils.getDynamicObjectData(pentrybom, "replacenoname"));
			efv.getModel().setValue("newreplaceno", pentrybom == null?0L : MMCUtils.getDynamicObjectData(pentrybom,
					"newreplaceno"));
			efv.getModel().setValue("replaceentity", pentrybom == null?null : MMCUtils.getDynamicObjectData(pentrybom,
					"replaceentity"));

			efv.getModel().setValue("replaceno", pentrybom == null?null : MMCUtils.getDynamicObjectData(pentrybom,
					"replaceno"));

		}else if (this.isRouteChange()){
			DynamicObject pentryRoute = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "pentryroute");
			// 工艺路线版本
			DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "pentryoldrtversion");
			Long versionid = getDynamicObjectId(version);
			// 辅助属性
			DynamicObject auxproperty = MMCUtils.getDynamicObjectDynamicObjectData(pentryRoute, "auxproperty");
			Long auxpropertyPK = getDynamicObjectId(auxproperty);

			efv.getModel().setValue("processtype", pentryRoute.getString("processtype"));
			efv.getModel().setValue("productno", seq);
			efv.getModel().setValue("number", pentryRoute.getString("number"));
			efv.getModel().setValue("name", pentryRoute.getString("name"));
			efv.getModel().setValue("routeversion", versionid);
			efv.getModel().setValue("ismainprocess", pentryRoute.get("ismainprocess"));
			efv.getModel().setValue("fremark", pentryRoute.get("fremark"));
			efv.getModel().setValue("material", materialMasterId);
			efv.getModel().setValue("unit",baseunitDO.getPkValue());
			efv.getModel().setValue("auxproperty",auxpropertyPK);

			this.setValueByNewRoute(efv.getModel(),pentryRoute);
			this.setWbsAndReplaceEnable(this.getModel(),seqIndex,efv);	//设置wbs和替换件可编辑性

		}
		// The entries are emptied after the header is set; each deleteSubEntrys call also puts the
		// child in add-new status and pushes the change to the client.
		String subEntrys = this.getSubEntryNumber();
		IDataModel subdm = efv.getModel();
		deleteSubEntrys(efv, subdm, subEntrys);
		if (this.isBomChange()) {
			deleteSubEntrys(efv, subdm, "copentry");
		}else if (this.isRouteChange()){
			deleteSubEntrys(efv, subdm,"processentry1");
			deleteSubEntrys(efv, subdm,"entryentity");
			deleteSubEntrys(efv, subdm,"relentryentity");
		}
	}

	/**
	 * CallBackID列表
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Handles answers to the confirmations raised in propertyChanged and checkChildChange,
		// keyed by callback id; the row and old value each one needs were put in the page cache
		// before the dialog opened. A null result only sets "isIgnoreChangeListener" back to
		// "false".
		super.confirmCallBack(event);
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		IPageCache pc = getPageCache();
		String callBackID = event.getCallBackId();
		if (MMCUtils.isEmptyString(callBackID))
			return;
		MessageBoxResult mbr = event.getResult();
		if (mbr == null) {
			getPageCache().put("isIgnoreChangeListener", "false");
			return;
		}
		if ("pentryvaliddate".equals(callBackID)) {
			// The old valid date was stored as epoch milliseconds and the row as a string; either
			// one missing ends the handling.
			String validDateStr = pc.get("pentryvaliddate");
			Date validDate = MMCUtils.isEmptyString(validDateStr) ? null : new Date(Long.parseLong(validDateStr));
			String rowStr = pc.get("pentryvaliddate-row");
			int row = rowStr == null ? -1 : Integer.parseInt(rowStr);
			if ((validDate == null) || (row < 0)) {
				getPageCache().put("isIgnoreChangeListener", "false");
				return;
			}
			// Declining restores the previous date without running propertyChanged again, so the
			// child form keeps its rows.
			if (mbr.compareTo(MessageBoxResult.No) == 0 || mbr.compareTo(MessageBoxResult.Cancel) == 0) {
				this.setValueWithIgnoreChange(dm,"pentryvaliddate", validDate, row);
				this.getView().updateView("pentryvaliddate", row);
			} else if ((mbr.compareTo(MessageBoxResult.Yes) == 0) || (mbr.compareTo(MessageBoxResult.OK) == 0)) {
				// 生效日期和修改后的生效日期 不相等值
				Date newValidDate = MMCUtils.getDataModelDateData(dm, "pentryvaliddate", row);
				String pgid = pc.get("mmc_eco_entryinfo");
				if (StringUtils.isNotEmpty(pgid))
				{
					IFormView efv = this.getView().getView(pgid);
					if (efv == null) {
						return;
					}

					String subEntryNumber = this.getShowSubEntryNumber();
					String entryModeField = this.getEntryModeField(subEntryNumber);
					String acttimeField =  this.getActtimeField(subEntryNumber);
					String entryValidDate =  this.getEntryValidDateField(subEntryNumber);
					deleteEntryByPentryValidate(efv, subEntryNumber, entryModeField, acttimeField, entryValidDate,
							newValidDate);
					if (this.isBomChange()) {
						deleteEntryByPentryValidate(efv, "copentry", "copentrymode", "copacttime", "copentryvaliddate",
								newValidDate);
					}
					if(this.isRouteChange()){
						deleteEntryByPentryValidate(efv, "processentry", "entrymode", "acttime", "entryvaliddate", newValidDate);
					}

					efv.updateView("pentryvaliddate");
					this.getView().sendFormAction(efv);
				}
			}
			getPageCache().put("isIgnoreChangeListener", "false");
		}
		else if ("continue_close".equals(callBackID)) {
            // Value 6 is the key mapped to the exit-without-saving label in checkChildChange. It
            // marks the close as confirmed and invokes close again, which checkChildChange then
            // lets through because "closeConfirm" is set and "childChange" is gone; any other
            // answer only drops the change mark.
            if (mbr.getValue() == 6) {
                this.getPageCache().remove("childChange");
                this.getPageCache().put("closeConfirm", "true");
                this.getView().invokeOperation("close");
            } else {
                this.getPageCache().remove("childChange");
            }

            return;
        }
		
		else if ("ecotype".equalsIgnoreCase(callBackID)) {
			String rowStr = pc.get("ecotype-row");
			String ecotypeStr = pc.get("ecotype");

			// A missing row or eco type gives -1, and that or a non-positive id ends the handling.
			int rowIndex = StringUtils.isEmpty(rowStr) ? -1 : Integer.parseInt(rowStr);
			long oldEcoTypeId = StringUtils.isEmpty(ecotypeStr) ? -1 : Long.parseLong(ecotypeStr);

			if (rowIndex < 0 || oldEcoTypeId <= 0) {
				return;
			}

			// Declining puts back the previous eco type; otherwise every action time in the child
			// entries is set to the row's valid date and made editable according to the new type's
			// adjustacttime flag.
			if (mbr.compareTo(MessageBoxResult.No) == 0 || mbr.compareTo(MessageBoxResult.Cancel) == 0) {
				this.setValueWithIgnoreChange(dm,"ecotype",oldEcoTypeId,rowIndex);
				this.getView().updateView("ecotype",rowIndex);
			} else {
				String pgid = pc.get("mmc_eco_entryinfo");
				if (StringUtils.isEmpty(pgid)) {
					return;
				}
				IFormView efv = this.getView().getView(pgid);
				if (efv == null) {
					return;
				}

				//修改实施时间
				String subEntryNumber = this.getShowSubEntryNumber();
				Date pentryvaliddate = (Date) dm.getValue("pentryvaliddate", rowIndex);
				DynamicObject newEcoType = (DynamicObject) dm.getValue("ecotype",rowIndex);
				boolean isAdjustTime = isAdjustActtime(newEcoType);
				setActtimeByPentryValidDate(efv,subEntryNumber, pentryvaliddate, isAdjustTime);
				if(this.isBomChange()){
					setActtimeByPentryValidDate(efv,"copentry", pentryvaliddate, isAdjustTime);
					this.setPendingQtyEnable(efv, newEcoType);
				}
				this.getView().sendFormAction(efv);
			}
		}
		else if("changetype".equals(callBackID)){
			if(mbr.compareTo(MessageBoxResult.No) == 0 || mbr.compareTo(MessageBoxResult.Cancel) == 0){
				String oldChangeType = pc.get("pc_changetype");
				getPageCache().put("isIgnoreChangeListener", "true");
				dm.setValue("changetype",oldChangeType);

				getPageCache().put("isIgnoreChangeListener", "false");
			}else if((mbr.compareTo(MessageBoxResult.Yes) == 0) || (mbr.compareTo(MessageBoxResult.OK) == 0)){
				dm.beginInit();
				this.removeAllPEntry();
				dm.endInit();
				fv.updateView("pentry");
			}

		}
	}

	/**
	 * 根据生效日期删除分录数据
	 * @param efv : 子单据
	 * @param subEntryNumber ： 子单据Number
	 * @param entryModeField ： 执行方式字段
	 * @param acttimeField ： 实施时间字段
	 * @param entryValidDate ：生效日期Field
	 * @param newValidDate : 父单据分录生效日期
	 */
	private void deleteEntryByPentryValidate(IFormView efv, String subEntryNumber, String entryModeField, String acttimeField, String entryValidDate, Date newValidDate) {

		// Row indexes are collected and deleted in one call after the loop, so the indexes read
		// during the loop stay valid. Example: modes [A, B, A, C] set the new date on rows 0 and 2
		// and delete rows 1 and 3; rows with another or blank mode are left alone.
		List<Integer> del = new ArrayList<>(16);
		IDataModel ebomDM = efv.getModel();
		if(ebomDM == null){
			return;
		}
		DynamicObjectCollection entrys = ebomDM.getEntryEntity(subEntryNumber);
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			String mode = MMCUtils.getDynamicObjectStringData(entry, entryModeField);
			if (StringUtils.equals(mode, "A")) {
				ebomDM.setValue(entryValidDate, newValidDate, i);
				ebomDM.setValue(acttimeField, newValidDate, i);
			} else if (StringUtils.equals(mode, "B") || StringUtils.equals(mode, "C") || StringUtils.equals(mode, "E")) {
				del.add(i);
			}
		}
		if (!del.isEmpty()){
			int[] delRows = del.stream().mapToInt(Integer::intValue).toArray();
			ebomDM.deleteEntryRows(subEntryNumber, delRows);
			efv.updateView(subEntryNumber);
		}

	}

	/**
	 * Sets every row's action time in the given child entry to the valid date. enable goes
	 * straight to setEnable, so true leaves the action time editable; callers pass isAdjustActtime
	 * for the eco type. A child without a model is skipped.
	 */
	private void setActtimeByPentryValidDate(IFormView efv, String subEntryNumber, Date pentryvaliddate, boolean enable ){
		IDataModel edm = efv.getModel();
		if(edm == null){
			return;
		}
		String acttimeField = getActtimeField(subEntryNumber);
		DynamicObjectCollection entrys = edm.getEntryEntity(subEntryNumber);
		for (int rowIndex = 0; rowIndex < entrys.size(); rowIndex++) {
			edm.setValue(acttimeField,pentryvaliddate,rowIndex);
			efv.setEnable(enable,rowIndex,acttimeField);
		}
	}

	/**
	 * 工具栏操作
	 */
	@Override
	public void itemClick(ItemClickEvent event) {
		super.itemClick(event);
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();

		String itemKey = event.getItemKey();
		IPageCache pc = this.getPageCache();
		// A new row gets its product field locked, its dates filled by dealPenrtryDate, and
		// version locks are refreshed for all rows.
		if (itemKey.equalsIgnoreCase("acptbi_pentry_new")) {
			int seqIndex = dm.createNewEntryRow("pentry");

			fv.setEnable(false, seqIndex, "proentrymaterialid");
			dealPenrtryDate(seqIndex);
			this.setVersionIsLock(-1);

		} else if (itemKey.equalsIgnoreCase("acptbi_pentry_delete")) {
			EntryGrid pEntryEG = getControl("pentry");
			AbstractGrid.GridState pEntryGS = pEntryEG == null ? null : pEntryEG.getEntryState();
			int[] pEntryRowIndexes = pEntryGS == null ? new int[0] : pEntryGS.getSelectedRows();
			if (pEntryRowIndexes.length <= 0) {
				fv.showTipNotification(
						ResManager.loadKDString("请选择一行产品。", "ECOEditPlugin_5", "mmc-pdm-formplugin", new Object[0]));

				return;
			}
			int count = 0;
			String serialiationCacheType = this.getSerialiationCacheType();
			Set<Long> ecoIdSet = new HashSet<Long>(16);
			// Each deletion shifts later rows up by one, so the n-th selected index (counting from
			// 0) is reduced by n. Example: selected [1, 3] deletes row 1 and then the former row 3
			// at index 2. This holds only when the selected indexes come in ascending order.
			for (int pEntryRowIndex : pEntryRowIndexes) {
				pEntryRowIndex -= count;
				count++;
				DynamicObject pEntryBOMDO = MMCUtils.getDataModelDynamicObjectData(dm, "pentrybom", pEntryRowIndex);
				DynamicObject pEntryRouteDO = MMCUtils.getDataModelDynamicObjectData(dm, "pentryroute", pEntryRowIndex);
				// Rows with neither BOM nor route have no eco object to drop and are deleted
				// directly.
				if (null == pEntryBOMDO && null == pEntryRouteDO){
					dm.deleteEntryRow("pentry", pEntryRowIndex);
					continue;
				}
				DynamicObject entryRow = dm.getEntryRowEntity("pentry", pEntryRowIndex);
				String ecobomid = entryRow.getString("ecobomid");
				String ecoRouteid = entryRow.getString("ecorouteid");

				// The row's eco ids leave the page cache now and are gathered for clearEhCacheData
				// after the loop.
				if (StringUtils.isNotEmpty(ecobomid)) {
					pc.remove(ecobomid);
					ecoIdSet.add(Long.parseLong(ecobomid));
				}
				if (StringUtils.isNotEmpty(ecoRouteid)) {
					pc.remove(ecoRouteid);
					ecoIdSet.add(Long.parseLong(ecoRouteid));
				}
				dm.deleteEntryRow("pentry", pEntryRowIndex);
			}
			if (pEntryEG != null)
			{
				pEntryEG.clearEntryState();
			}
			// With rows gone, the row anchor, the selected eco id with its cache entry and the
			// child page id are dropped, so the child form reopens empty in add-new status.
			String lastindex = pc.get("lastindex");
			if (StringUtils.isNotEmpty(lastindex)) {
				pc.remove("lastindex");
				pc.remove("lastindexchangetype");
			}
			String selectbomid = pc.get("mmc_pdm_selectbomid");
			if (StringUtils.isNotEmpty(selectbomid)) {
				pc.remove("mmc_pdm_selectbomid");
				pc.remove(selectbomid);
			}
			String entryinfo = pc.get("mmc_eco_entryinfo");
			if (StringUtils.isNotEmpty(entryinfo)) {
				pc.remove("mmc_eco_entryinfo");
			}

			clearEhCacheData(ecoIdSet, serialiationCacheType);
			this.showEcobomPage("", OperationStatus.ADDNEW, true);
			this.setVersionIsLock(-1);
		} else if (itemKey.equalsIgnoreCase("acptbi_pentry_insert")) {
			EntryGrid entryGrid = this.getView().getControl("pentry");
			int[] selectedRows = entryGrid.getSelectRows();
			if (null == selectedRows || selectedRows.length == 0) {
				fv.showTipNotification(
						ResManager.loadKDString("请选择一行产品。", "ECOEditPlugin_5", "mmc-pdm-formplugin", new Object[0]));
				return;
			}
			int seqIndex = dm.insertEntryRow("pentry", entryGrid.getSelectRows()[0]);
			fv.setEnable(false, seqIndex, "proentrymaterialid");
			this.dealPenrtryDate(seqIndex);
			entryGrid.selectRows(seqIndex);

			dealInsertEvent(pc, fv);
			this.setVersionIsLock(-1);
		}
	}

	/**
	 * Copies the child form's entries into the cached object of the selected eco id when that
	 * object is cached and the child is loaded, then clears the selection and reopens an empty
	 * child form. Header fields are not copied, unlike putModelToCache.
	 */
	private void dealInsertEvent(IPageCache pc, IFormView fv) {
		String selectbomid = pc.get("mmc_pdm_selectbomid");
		String bomstr = pc.get(selectbomid);
		DynamicObject fmmEcobom = null;
		String serialiationCacheType = this.getSerialiationCacheType();
		if (StringUtils.isNotBlank(bomstr)) {
			fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(bomstr, serialiationCacheType);
			String pgid = pc.get("mmc_eco_entryinfo");
			IFormView efv = this.getView().getView(pgid);
			if (efv != null && efv.getModel() != null) {
				IDataModel edm = efv.getModel();
				String subEntryNumber = this.getSubEntryNumber();
				
				DynamicObjectCollection entrycol = edm.getEntryEntity(subEntryNumber);
				fmmEcobom.set(subEntryNumber, entrycol);
				if (this.isRouteChange()) {
					fmmEcobom.set(this.getShowSubEntryNumber(), edm.getEntryEntity(this.getShowSubEntryNumber()));
					fmmEcobom.set("entryentity", edm.getEntryEntity("entryentity"));
					fmmEcobom.set("relentryentity", edm.getEntryEntity("relentryentity"));
				} else if (this.isBomChange()) {
					fmmEcobom.set("copentry", edm.getEntryEntity("copentry"));
				}
				String fbomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
				pc.put(selectbomid, fbomstr);
			}
		}
		if (StringUtils.isNotEmpty(selectbomid)) {
			pc.remove("mmc_pdm_selectbomid");
		}
		this.showEcobomPage("", OperationStatus.ADDNEW, true);
	}

	/**
	 * 属性值变化监听
	 *
	 * @param event
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		// Each change in the set is handled on its own through the two-argument overload, with the
		// property name shared.
		super.propertyChanged(event);
		String propertyName = event.getProperty().getName();
		if ((propertyName == null) || ("".equals(propertyName)))
			return;
		ChangeData[] changeDatas = event.getChangeSet();
		for (ChangeData changeData : changeDatas) {
			propertyChanged(propertyName, changeData);
		}
	}

	/**
	 * 物料、自定义类型发生变化时清空子单据内容
	 */
	protected void propertyChanged(String propertyName, ChangeData propertyValue) {
		// Changes made while "isIgnoreChangeListener" is "true" are skipped; handlers set it
		// around their own model writes so those writes are not handled a second time.
		if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
			// 若不设置则有的地方功能可能由于切换界面后重复调用.
			return;
		}
		IFormView fv = this.getView();
		IPageCache pc = this.getPageCache();
		IDataModel dm = fv.getModel();
		String serialiationCacheType = this.getSerialiationCacheType();
		boolean isBomChange = this.isBomChange();
		boolean isRouteChange = this.isRouteChange();
		int rowIndex = propertyValue.getRowIndex();
		Object propertyOldValueObj = propertyValue.getOldValue();
		DynamicObject propertyOldValueDO = propertyOldValueObj == null ? null
				: (propertyOldValueObj instanceof DynamicObject ? (DynamicObject)propertyOldValueObj : null);
		
		// A new value that is not a DynamicObject leaves propertyValueDO null.
		Object propertyValueObj = propertyValue == null ? null : propertyValue.getNewValue();
		DynamicObject propertyValueDO = propertyValueObj instanceof DynamicObject ? (DynamicObject)propertyValueObj : null;
		// BOM类型同步到子单据
		if (propertyName.equalsIgnoreCase("bomtype")) {
			if(!isBomChange){
				return;
			}
			// For BOM changes only, a new BOM type is pushed to the child header and the row's
			// version lock is recomputed.
			Object newValue = propertyValue == null ? null : propertyValue.getNewValue();
			this.changeSubPageType(newValue);

			this.setVersionIsLock(rowIndex);
		}
		// BOM同步到子单据
		else if (propertyName.equalsIgnoreCase("pentrybom")) {

			if(!isBomChange){
				return;
			}
			// setIscopy marks the change as a paste when the grid's selected row differs from the
			// changed row, which keeps updateCacheBom from moving the selection.
			this.setIscopy(rowIndex);
			Object tempvalue = propertyValue.getNewValue();
			// Clearing the BOM clears the row's product fields and child header while still
			// caching an eco object for the row; a new BOM fills row and child before caching.
			if (tempvalue == null) {
				this.clearPageContent(fv, dm, rowIndex);
				this.updateCacheBom(rowIndex);
			} else {
				this.updateBomProductEntryShow(rowIndex, tempvalue);
				this.updateCacheBom(rowIndex);
			}

			this.setVersionIsLock(rowIndex);
		}
		// 生效日期，根据选择的ECN变更类型，将子单据的实施日期更新到生效的执行日期
		else if (propertyName.equalsIgnoreCase("pentryvaliddate")) {
			Date propertyOldDate;
			if(propertyOldValueObj == null){
				propertyOldDate = null;
			}else{
				propertyOldDate = (propertyOldValueObj instanceof Date ? (Date)propertyOldValueObj : null);
			}
			
			Date propertyValueDate;
			if(propertyValueObj == null){
				propertyValueDate = null;
			}else{
				propertyValueDate = (propertyValueObj instanceof Date ? (Date)propertyValueObj : null);
			}
			
			DynamicObject obj = dm.getEntryRowEntity("pentry", rowIndex);
			// BOM或工艺路线、产品为空时不处理
			if(isBomChange && (obj.get("pentrybom") == null || obj.get("proentrymaterialid") == null) ){
				return ;
			}
			if(isRouteChange && (obj.get("pentryroute") == null || obj.get("proentrymaterialid") == null) ){
				return ;
			}

			// A cleared date is put back to the old value, and a first date on a row that had none
			// is only stored; neither case reaches the child form.
			if(propertyValueDate == null &&  propertyOldDate != null){
				propertyValueDate = propertyOldDate;
				dm.setValue("pentryvaliddate", propertyValueDate, rowIndex);
				return ;

			}else if(propertyValueDate != null && propertyOldDate == null){
				return ;
			}

			String pgid = getPageCache().get("mmc_eco_entryinfo");
			if (StringUtils.isEmpty(pgid)) {
				return;
			}
			IFormView efv = this.getView().getView(pgid);
			if (efv == null) {
				return;
			}
			IDataModel edm = efv.getModel();
			if (edm == null) {
				return;
			}

			// 更新子页面的时间
			edm.setValue("pentryvaliddate", propertyValueDate);
			// The child header already holds the new date; the row's eco type decides whether
			// add-mode rows follow it.
			DynamicObject ecoType = MMCUtils.getDataModelDynamicObjectData(dm, "ecotype", rowIndex);
			boolean adjustActTime = this.isAdjustActtime(ecoType);


			// 判断子分录中是否存在非新增方式的行
			List<Integer> idxs = new ArrayList<Integer>(16);
			String subEntryNumber =  this.getShowSubEntryNumber();//子页面名称
			// idxs collects the add-mode rows; isUpdate tells whether any row has another
			// non-blank mode, which a date change would delete.
			boolean isUpdate = getSubAddEntryModeRow(edm, idxs, subEntryNumber);

			List<Integer> idxs2 = new ArrayList<Integer>(16);
			boolean isUpdate2 = false;
			if (isBomChange) {
				isUpdate2 = getSubAddEntryModeRow(edm, idxs2, "copentry");
			}

			// With such rows present, the old date and the row go to the page cache and the user
			// must confirm; confirmCallBack then deletes those rows or restores the date.
			// Otherwise add-mode rows take the new date only when the eco type allows adjusting
			// the action time.
			if (isUpdate || isUpdate2) {
				// 如果在子分录中存在会进行 移除、替代操作的行数据时需要进行询问是否进行修改
				pc.put("pentryvaliddate", propertyOldDate == null ? "0"
						: String.valueOf(propertyOldDate.getTime()));
				pc.put("pentryvaliddate-row", String.valueOf(rowIndex));
				fv.showConfirm(String.format(
						ResManager.loadKDString("修改产品分录第%s行的“生效日期”，将自动删除该产品分录对应的非新增组件分录，确定修改？", "ECOEditPlugin_6",
								"mmc-pdm-formplugin", new Object[0]),
						Integer.valueOf(rowIndex + 1)), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("pentryvaliddate"));
			} else {
				if (adjustActTime) {
					this.setSubAddEntryModeActtimeValue(efv, edm, idxs, subEntryNumber, propertyValueDate);
					this.setSubAddEntryModeActtimeValue(efv, edm, idxs2, "copentry", propertyValueDate);
					fv.sendFormAction(efv);
				}
			}
		}
		// 选择分录版本规则时，清空分录内容,重新生成编码
		else if (propertyName.equalsIgnoreCase("entryversioncontrol")) {
			// initVersionControl checks the rule change and clears the row or the child
			// accordingly.
			if (null != propertyValue) {
				initVersionControl(fv, propertyValue, dm);
			}
		}
		// 选择产品时，重新生成子单据内容
		else if (propertyName.equalsIgnoreCase("proentrymaterialid")) {
			// Choosing a product first clears the row's old and new BOM and route versions and aux
			// property in init mode, so those clears raise no events, then refreshes their cells.
			Object newValue = propertyValue.getNewValue();
			int newIndex = -1;
			if (null != propertyValue) {
				newIndex = propertyValue.getRowIndex();
			}
			if (newValue == null) {// 如果删除了物料时也要删除掉缓存中的信息
				// 如果新产品为空，则清空生成BOM的产品
				this.clearPageContent(fv, dm, newIndex);
				this.clearPageCacheByEcobomid(newIndex);
			} else {
				// 初始化BOM版本、辅助属性、新版本、工艺路线版本、工艺路线新版本
				dm.beginInit();
				dm.setValue("pentryoldversion", null, newIndex);
				dm.setValue("bomauxproperty", null, newIndex);
				dm.setValue("pentrynewversion", null, newIndex);
				dm.setValue("pentryoldrtversion", null, newIndex);
				dm.setValue("pentrynewrtversion", null, newIndex);
				dm.endInit();
				getView().updateView("pentryoldversion", newIndex);
				getView().updateView("bomauxproperty", newIndex);
				getView().updateView("pentrynewversion", newIndex);
				getView().updateView("pentryoldrtversion", newIndex);
				getView().updateView("pentrynewrtversion", newIndex);

				// 如果版本为初始规则时并且没有单据编码规则时停止下面的生产流程
				boolean canContinue = this.bomCodeNumberStart(fv, newIndex);
				// Under rule D an enabled code rule for the bill's entity is needed; without one
				// bomCodeNumberStart has already cleared the product, so the handling stops.
				if (!canContinue) {
					return;
				}
				this.clearSubPageEntry(newIndex);
				DynamicObject entryDO = this.getModel().getEntryRowEntity("pentry", newIndex);

				DynamicObject org = (DynamicObject)this.getModel().getValue("org");
				// bomChange
				if(isBomChange){
					// A BOM change needs the BOM type first; without it the old product is put
					// back and the handling stops.
					DynamicObject bomType = entryDO.getDynamicObject("bomtype");
					if (bomType == null) {
						getView().showMessage(
								String.format(ResManager.loadKDString("请录入BOM类型，再填写第%s行产品分录信息。", "ECOEditPlugin_7",
										"mmc-pdm-formplugin", new Object[0]), Integer.valueOf(newIndex + 1)));
						setValueWithIgnoreChange(dm, "proentrymaterialid", propertyOldValueObj, newIndex);
						return;
					} else if (this.isNeedMaterialMft(bomType)) {
						DynamicObject materialMaster = (DynamicObject) newValue;
						DynamicObject	mft = MaterialMftQueryHelper.getDataCacheByMaterial(materialMaster, org);
						if (mft == null || !mft.getBoolean("ismainproduct")) {
							getView().showMessage(
									String.format(ResManager.loadKDString("第%1$s行产品分录的物料%2$s没有物料生产信息,或不是可主产品。",
											"ECOEditPlugin_8", "mmc-pdm-formplugin", new Object[0]), Integer.valueOf(newIndex + 1), materialMaster.getString("number")));
							dm.setValue("proentrymaterialid", propertyOldValueObj, newIndex);
							return;
						}
						dm.setValue("proentrymaterial", Long.valueOf(mft.getLong("id")), newIndex);
						showInitVersionInfo(mft, "proentrymaterial", newIndex);

					} else {
						showInitVersionInfo(newValue, "proentrymaterialid", newIndex);
					}
				}else {
					//工艺路线单据
					DynamicObject    materialMaster = (DynamicObject) newValue;
					DynamicObject	 mft = MaterialMftQueryHelper.getDataCacheByMaterial(materialMaster, org);
					if (mft != null ) {
						dm.setValue("proentrymaterial", Long.valueOf(mft.getLong("id")), newIndex);
					}
					showInitVersionInfo(newValue, "proentrymaterialid", newIndex);
				}




				// A row without an eco id (null, empty or "0") gets a new eco object and its
				// number is pushed to the child header; a row with one updates the material fields
				// of its object taken from the cache, else from the database, else a new object
				// carrying that id.
				if(isBomChange) {
					String ecoBomId = entryDO.getString("ecobomid");
					if (ecoBomId == null || "".equals(ecoBomId) || "0".equals(ecoBomId)) {
						genEcoBomidAndEcoBom(entryDO, newIndex);
						String pgid = getPageCache()
								.get("mmc_eco_entryinfo");
						if (StringUtils.isEmpty(pgid)) {
							return;
						}
						IFormView efv = this.getView().getView(pgid);
						IDataModel subdm = efv.getModel();
						String selectId = pc.get("mmc_pdm_selectbomid");
						String bomString = pc.get(selectId);
						DynamicObject bom = ECNLocalCacheUtils.deSerializeFromBase64(bomString, serialiationCacheType);
						subdm.setValue("number", bom.get("number"));
						this.getView().sendFormAction(efv);

					} else {
						String bomstr = pc.get(ecoBomId);
						DynamicObject fmmEcobom = null;
						if (StringUtils.isNotBlank(bomstr)) {
							fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(bomstr, serialiationCacheType);
						} else {
							if (QueryServiceHelper.exists("pdm_ecobom", ecoBomId)){
								fmmEcobom = BusinessDataServiceHelper.loadSingle(ecoBomId,
										"pdm_ecobom");
							}else {
								fmmEcobom = BusinessDataServiceHelper.newDynamicObject("pdm_ecobom");
								fmmEcobom.set("id",ecoBomId);
							}
						}
						fmmEcobom.set("material", entryDO.getDynamicObject("proentrymaterial"));
						fmmEcobom.set("materialid", entryDO.getDynamicObject("proentrymaterialid"));

						String fbomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
						pc.put(ecoBomId, fbomstr);
						pc.put("mmc_pdm_selectbomid", String.valueOf(ecoBomId));
					}
				}else if(isRouteChange){
					String ecoRouteId = entryDO.getString("ecorouteid");
					if (ecoRouteId == null || "".equals(ecoRouteId) || "0".equals(ecoRouteId)) {
						genEcoRouteidAndEcoRoute(entryDO, newIndex);
						String pgid = getPageCache()
								.get("mmc_eco_entryinfo");
						if (StringUtils.isEmpty(pgid)) {
							return;
						}
						IFormView efv = this.getView().getView(pgid);
						IDataModel subdm = efv.getModel();
						String selectId = pc.get("mmc_pdm_selectbomid");
						String bomString = pc.get(selectId);
						DynamicObject route = ECNLocalCacheUtils.deSerializeFromBase64(bomString, serialiationCacheType);
						subdm.setValue("number", route.get("number"));
						subdm.setValue("name", route.get("name"));
						this.getView().sendFormAction(efv);

					} else {
						String routestr = pc.get(ecoRouteId);
						DynamicObject fmmEcoRoute = null;
						if (StringUtils.isNotBlank(routestr)) {
							fmmEcoRoute = ECNLocalCacheUtils.deSerializeFromBase64(routestr, serialiationCacheType);
						} else {
							if (QueryServiceHelper.exists("pdm_ecoroute", ecoRouteId)){
								fmmEcoRoute = BusinessDataServiceHelper.loadSingle(ecoRouteId,"pdm_ecoroute");
							}else {
								fmmEcoRoute = BusinessDataServiceHelper.newDynamicObject("pdm_ecoroute");
								fmmEcoRoute.set("id",ecoRouteId);
							}

						}
						fmmEcoRoute.set("material", entryDO.getDynamicObject("proentrymaterialid"));
						fmmEcoRoute.set("unit", entryDO.getDynamicObject("proentrymaterialid").get("baseunit"));

						String froutestr = ECNLocalCacheUtils.serializeToBase64(fmmEcoRoute, serialiationCacheType);
						pc.put(ecoRouteId, froutestr);
						pc.put("mmc_pdm_selectbomid", String.valueOf(ecoRouteId));
					}
				}
				// setProductNewVersion then runs for the product and the child reopens empty in
				// add-new status.
				if(isBomChange  || isRouteChange){
					this.setProductNewVersion(newValue, "proentrymaterialid", newIndex);
					this.showEcobomPage("", OperationStatus.ADDNEW, true);
				}

			}

		} else if (propertyName.equalsIgnoreCase("pentrynewversion")
				|| propertyName.equalsIgnoreCase("pentrynewrtversion")) {
			Object newValue = propertyValue == null ? null : propertyValue.getNewValue();
			int newIndex = (propertyValue == null) ? -1 : propertyValue.getRowIndex();
			// The new version is pushed to the child under rule D and written into the cached eco
			// object as "version" or "routeversion"; a row whose object is not cached is left
			// alone.
			showInitVersionInfo(newValue, propertyName, newIndex);

			DynamicObject entryDO = this.getModel().getEntryRowEntity("pentry", newIndex);
			Long ecobomid = this.getEcoBomId(entryDO);
			if (!PlatformUtils.isNullLong(ecobomid)) {
				String bomstr = pc.get(String.valueOf(ecobomid));
				if(StringUtils.isEmpty(bomstr)){
					return ;
				}
				DynamicObject fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(bomstr, serialiationCacheType);
				fmmEcobom.set(isBomChange ?"version":"routeversion", newValue);
				String fbomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
				pc.put(String.valueOf(ecobomid), fbomstr);
				pc.put("mmc_pdm_selectbomid", String.valueOf(ecobomid));
			}
		} else if (propertyName.equalsIgnoreCase("bomauxproperty")) { // 辅助属性

			// Only the row's cached eco object gets the new aux property; nothing is pushed to the
			// child form here.
			Object newValue = (propertyValue == null) ? null : propertyValue.getNewValue();
			int newIndex = -1;
			if (propertyValue != null) {
				newIndex = propertyValue.getRowIndex();
			}
			DynamicObject entryDO = this.getModel().getEntryRowEntity("pentry", newIndex);
			Long ecobomid = this.getEcoBomId(entryDO);
			if (!PlatformUtils.isNullLong(ecobomid)) {
				String bomstr = pc.get(String.valueOf(ecobomid));
				if (bomstr != null && !"".equals(bomstr)) {
					DynamicObject fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(bomstr, serialiationCacheType);
					fmmEcobom.set("auxproperty", newValue);
					String fbomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
					pc.put(String.valueOf(ecobomid), fbomstr);
					pc.put("mmc_pdm_selectbomid", String.valueOf(ecobomid));
				}
			}
		} else if ("ecotype".equalsIgnoreCase(propertyName)){
			DynamicObject obj = dm.getEntryRowEntity("pentry", rowIndex);
			// BOM或工艺路线与产品都为空时不处理
			if(isBomChange){
				if(obj.get("pentrybom") == null && obj.get("proentrymaterialid") == null ){
					return ;
				}
			}else if(isRouteChange && obj.get("pentryroute") == null && obj.get("proentrymaterialid") == null ){
				return ;
			}

			// Turning adjustacttime from true to false asks first, storing the old type id and the
			// row; confirmCallBack then restores the type or applies it. Every other change,
			// including one to or from an empty type, is applied at once.
			if (propertyOldValueDO != null && propertyValueDO != null){
				boolean adjustActTimeOld = propertyOldValueDO.getBoolean("adjustacttime");
				boolean adjustActTimeNew = propertyValueDO.getBoolean("adjustacttime");
				if (!adjustActTimeNew && adjustActTimeOld){
					// 修改子单据行
					pc.put("ecotype",String.valueOf(propertyOldValueDO.getPkValue()));
					pc.put("ecotype-row",String.valueOf(rowIndex));
					String number = propertyValueDO.getString("number");
					fv.showConfirm(String.format(
							ResManager.loadKDString("%s变更类型对应“允许实施调整时间”字段已变更，是否更新组件实施时间为产品信息行生效时间？", "ECOEditPlugin_9",
									"mmc-pdm-formplugin", new Object[0]),
							number), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("ecotype"));
					return ;
				}
			}
			// 修改子单据行
			String pgid = getPageCache().get("mmc_eco_entryinfo");
			if (StringUtils.isEmpty(pgid)) {
				return;
			}
			IFormView efv = this.getView().getView(pgid);
			if (efv == null) {
				return;
			}
			// Applying sets all child action times to the row's valid date with the new type's
			// flag as editable state; for BOM changes "copentry" and the "tranqty" column follow
			// as well.
			DynamicObject newEcoType = (DynamicObject) propertyValue.getNewValue();
			boolean isAdjustTime = isAdjustActtime(newEcoType);
			Date pentryvaliddate = (Date) dm.getValue("pentryvaliddate", rowIndex);
			setActtimeByPentryValidDate(efv, this.getShowSubEntryNumber(), pentryvaliddate, isAdjustTime);
			if (this.isBomChange()) {
				setActtimeByPentryValidDate(efv, "copentry", pentryvaliddate,  isAdjustTime);
				this.setPendingQtyEnable(efv, newEcoType);
			}

			this.getView().sendFormAction(efv);
		}else if("pentryroute".equalsIgnoreCase(propertyName)){	//工艺路线部分
			if(!isRouteChange){
				return;
			}
			// Works like the pentrybom branch; before a new route is shown, all four route entries
			// of a loaded child are emptied so the previous route's rows do not remain.
			this.setIscopy(rowIndex);
			Object tempvalue = propertyValue.getNewValue();
			int newIndex = propertyValue.getRowIndex();
			if (tempvalue == null) {
				this.clearPageContent(fv, dm, newIndex);
				this.updateCacheBom(newIndex);
			}
			else{

				//清空子单据工艺路线数据
				String pgid = getPageCache().get("mmc_eco_entryinfo");
				if (!StringUtils.isEmpty(pgid))
				{
					IFormView efv = this.getView().getView(pgid);
					if (efv != null) {
						IDataModel subdm = efv.getModel();

						if (subdm.isDataLoaded()) {
							this.deleteSubEntrys(efv, subdm,"processentry");
							this.deleteSubEntrys(efv, subdm,"processentry1");
							this.deleteSubEntrys(efv, subdm,"entryentity");
							this.deleteSubEntrys(efv, subdm,"relentryentity");
						}
					}
				}
				this.updateRouteProductEntryShow(newIndex, tempvalue);
				this.updateCacheBom(newIndex);
			}
			this.setVersionIsLock(rowIndex);
		} else if ("changetype".equalsIgnoreCase(propertyName)){	//变更对象部分

			//记录变更前的变更对象
			pc.put("pc_changetype", propertyOldValueObj == null ?  "A" : propertyOldValueObj.toString());
			// The old change type is kept ("A" when there was none) so confirmCallBack can put it
			// back; with product rows present the change needs confirmation, because confirming
			// deletes them.
			if(this.getView().getModel().getEntryRowCount("pentry") > 0){
				String msg = ResManager.loadKDString("修改“变更对象”，会自动删除此行的组件信息数据，确定修改？", "ECOEditPlugin_28",
						"mmc-pdm-formplugin", new Object[0]);

				if(isRouteChange){
					msg = ResManager.loadKDString("修改“变更对象”将自动删除变更信息数据，是否确定修改？", "ECOEditPlugin_30",
							"mmc-pdm-formplugin", new Object[0]);
				}

				fv.showConfirm(msg, MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("changetype"));


			}else{
				this.showEcobomPage("", OperationStatus.ADDNEW, true);
			}
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		// Version locks are recomputed for all rows each time data is bound.
		super.afterBindData(e);
		this.setVersionIsLock(-1);
	}

    /**
     * The "tranqty" column of the child's "entry" rows is editable unless the eco type's pending
     * quantity type is "B"; a null type counts as empty and leaves it editable.
     */
    private void setPendingQtyEnable(IFormView formView, DynamicObject ecoType) {
    	String pendingQtyType = ecoType == null ? "" : ecoType.getString("pendingqtytype");
    	boolean enable = !"B".equals(pendingQtyType);
    	int entryRowCount = formView.getModel().getEntryRowCount("entry");
    	for(int i=0;i<entryRowCount;i++) {
    		formView.setEnable(enable, i, "tranqty");
    	}
    }

	/**
	 * 根据版本规则锁定或放开分录新版本字段
	 *
	 * @param rowIndex 小于0时处理所有行
	 */
	protected void setVersionIsLock(int rowIndex){
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		DynamicObjectCollection coll = dm.getEntryEntity("pentry");
		int size = coll.size();
		if(size <= 0){
			return ;
		}
		boolean isBomChange = this.isBomChange();
		String newVersionField = isBomChange ? "pentrynewversion" : "pentrynewrtversion";

		DynamicObject org = (DynamicObject)dm.getValue("org");
		for (int i = 0; i < size; i++) {
			if(rowIndex < 0 || rowIndex == i) {
				// Rows outside rule D get false; rows under D get isNeedVersion's answer for their
				// BOM type, product and the bill org. The value goes straight to setEnable, so the
				// new version field is editable only when isNeedVersion returns true.
				boolean enable = false;
				String entryversioncontrol = (String) dm.getValue("entryversioncontrol", i);

				if("D".equals(entryversioncontrol)){
					DynamicObject material = (DynamicObject) dm.getValue("proentrymaterialid", i);
					DynamicObject bomType = (DynamicObject) dm.getValue("bomtype",i);
					enable = isNeedVersion(bomType, material, org);
				}

				//锁定新版本
				fv.setEnable(enable, i, newVersionField);

			}
		}
	}

	/**
	 * 获取执行方式为新增的行，并判断是否存在其他执行方式的行
	 * @param edm
	 * @param idxs
	 * @param subEntryNumber
	 * @return
	 */
	protected boolean  getSubAddEntryModeRow(IDataModel edm, List<Integer> idxs, String subEntryNumber ){
		// Example: modes [A, B, blank, A] give idxs [0, 3] and return true; modes [A, blank] give
		// [0] and false. idxs is appended to, so callers pass a fresh list.
		DynamicObjectCollection entrys = edm.getEntryEntity(subEntryNumber);
		String entryModeField = this.getEntryModeField(subEntryNumber);
		boolean isUpdate = Boolean.FALSE;
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			String mode = MMCUtils.getDynamicObjectStringData(entry, entryModeField);
			if (StringUtils.equals(mode, "A")) {
				idxs.add(i);
			} else if (StringUtils.isNotBlank(mode)) {
				isUpdate = Boolean.TRUE;
			}
		}
		return isUpdate;
	}

	/**
	 * Writes the date as both valid date and action time on the listed rows only, then refreshes
	 * that entry and the child's valid date; an empty list does nothing.
	 */
	protected void setSubAddEntryModeActtimeValue(IFormView efv, IDataModel edm, List<Integer> idxs, String subEntryNumber, Date propertyValueDate) {
		if (idxs.isEmpty()) {
			return;
		}
		String acttimeField = this.getActtimeField(subEntryNumber);
		String entryValidDateField = this.getEntryValidDateField(subEntryNumber);
		for (Integer i : idxs) {
			edm.setValue(entryValidDateField, propertyValueDate, i);
			edm.setValue(acttimeField, propertyValueDate, i);
		}
		efv.updateView(subEntryNumber);
		efv.updateView("pentryvaliddate");
	}

	/**
	 * True only when the row has a product and its version rule is "D".
	 */
	protected boolean isInitVersionAndSendEcoType(int rowIndex) {
		DynamicObject entryDO = this.getModel().getEntryRowEntity("pentry", rowIndex);

		// 版本规则
		if (entryDO.getDynamicObject("proentrymaterialid") != null) {
			String versionControl = entryDO.getString("entryversioncontrol");
			if (versionControl != null && "D".equals(versionControl)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * 	如果版本为手工指定规则时并且没有单据编码规则时停止下面的生产流程
	 */
	private boolean bomCodeNumberStart(IFormView fv, int index) {
		DynamicObject entryDO = this.getModel().getEntryRowEntity("pentry", index);

		// 版本规则
		String versionControl = entryDO.getString("entryversioncontrol");
		// Rule D requires an enabled "bos_coderule" whose business object is the entity of the
		// current change type; other rules always pass. On failure the row's two product fields
		// are cleared and false is returned.
		if ("D".equals(versionControl)) {
			QFilter filter1 = new QFilter("bizobjectid", "=",this.getEntityByChangeType());
			QFilter filter2 = new QFilter("enable", "=", "1");
			Boolean hasCodeRule = QueryServiceHelper.exists("bos_coderule", new QFilter[] { filter1, filter2 });
			if (hasCodeRule) {
				return true;
			} else {
				if (this.isBomChange()){
					fv.showTipNotification(ResManager.loadKDString("BOM编码规则不存在或未启用，请核验。", "ECOEditPlugin_10", "mmc-pdm-formplugin", new Object[0]));
				}else {
					fv.showTipNotification(ResManager.loadKDString("工艺路线编码规则不存在或未启用，请核验。", "ECOEditPlugin_20", "mmc-pdm-formplugin", new Object[0]));
				}
				fv.getModel().setValue("proentrymaterial", null, index);
				fv.getModel().setValue("proentrymaterialid", null, index);
				return false;
			}
		} else {
			return true;
		}

	}

	/**
	 * 分录BOM发生变化时，同步产品信息和子页面。
	 *
	 * @param newIndex
	 * @param tempvalue
	 */
	private void updateBomProductEntryShow(int newIndex, Object tempvalue) {
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		DynamicObject entryDO = fv.getModel().getEntryRowEntity("pentry", newIndex);
		int seq = newIndex + 1;
		DynamicObject newBom = (DynamicObject) tempvalue;
		DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "material");

		DynamicObject materialMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "materialid");
		DynamicObject org = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "createorg");
		Object materialObject = material == null ? null : material.getPkValue();
		Long materialId = materialObject == null ? 0L
				: (materialObject instanceof Long ? (Long) materialObject : 0L);

		// The master material comes from the BOM, else from the production material's "masterid";
		// a missing production material or id 0 is then looked up from the master in the BOM's
		// creating org.
		if (materialMasterDO == null) {
			materialMasterDO = material == null ? null : MMCUtils.getDynamicObjectDynamicObjectData(material, "masterid");
		}
		Long materialMasterid = materialMasterDO == null ? 0L : materialMasterDO.getLong("id");
		if (material == null || materialId.equals(0L)) {
			material = MaterialMftQueryHelper.getDataCacheByMaterialID(materialMasterid, org.getLong("id"), null);
			if (material != null)
				materialId = material.getLong("id");
		}
		String bomnumber = MMCUtils.getDynamicObjectStringData(newBom, "number");
		DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "version");
		DynamicObject configuredcode = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "configuredcode");
		Long versionid = getDynamicObjectId(version);
		// BOM辅助属性
		DynamicObject auxproperty = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "auxproperty");
		Long auxpropertyPK = getDynamicObjectId(auxproperty);

		// 获取ecobomid 把现在的生成的BOM信息同步到缓存中
		String ecobomid = entryDO.getString("ecobomid");
		IPageCache pc = fv.getPageCache();
		String bomString = pc.get(ecobomid);
		String serialiationCacheType = this.getSerialiationCacheType();
		// The row's cached eco object drops its "entry" and "copentry" rows, which belonged to the
		// previous BOM.
		if (!StringUtils.isEmpty(bomString)) {
			DynamicObject tempbom = ECNLocalCacheUtils.deSerializeFromBase64(bomString, serialiationCacheType);
			if (tempbom != null) {
				tempbom.set("entry", null);
				tempbom.set("copentry", null);
				String fbomstr = ECNLocalCacheUtils.serializeToBase64(tempbom, serialiationCacheType);
				pc.put(ecobomid, fbomstr);
			}
		}
		// 设置主界面中对ecoBOM记录的值
		this.getPageCache().put("isIgnoreChangeListener", "true");
		// The row is written with the ignore flag set and in init mode, so these writes do not
		// re-enter propertyChanged.
		dm.beginInit();
		dm.setValue("bomtype", newBom.getDynamicObject("type"), newIndex);
		dm.setValue("pentrybom", newBom, newIndex);
		dm.setValue("proentrymaterial", materialId, newIndex);
		dm.setValue("proentrymaterialid", materialMasterid, newIndex);
		dm.setValue("bomauxproperty", auxpropertyPK, newIndex);
		dm.setValue("pentryoldversion", versionid, newIndex);
		dm.setValue("pentrynewversion", null, newIndex);
		dm.endInit();
		this.getPageCache().put("isIgnoreChangeListener", "false");
		// 更新子页面
		String pageid = fv.getPageCache().get("mmc_eco_entryinfo");
		IFormView efv = fv.getView(pageid);
		// If any child write throws, the change is marked "iscopy", so the following
		// updateCacheBom leaves the row's eco ids and the selection unchanged.
		try {
			efv.getModel().setValue("productno", seq);
			efv.getModel().setValue("number", bomnumber);
			efv.getModel().setValue("material", materialId);
			efv.getModel().setValue("materialid", materialMasterid);
			efv.getModel().setValue("version", versionid);

			this.setValueByNewBom(efv.getModel(),newBom);

			if (null!=configuredcode){
				efv.getModel().setValue("configuredcode", configuredcode.getPkValue());
			}
		} catch (Exception e) {
			this.getPageCache().put("iscopy", "true");
		}

		fv.updateView("pentry");
		fv.sendFormAction(efv);
	}

	/***
	 * 工艺路线产品信息同步
	 * @param newIndex
	 * @param tempvalue
	 */
	private void updateRouteProductEntryShow(int newIndex, Object tempvalue){
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		DynamicObject entryDO = fv.getModel().getEntryRowEntity("pentry", newIndex);
		int seq = newIndex + 1;
		DynamicObject newRoute = (DynamicObject) tempvalue;
		DynamicObject materialMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(newRoute, "material");
		DynamicObject org = MMCUtils.getDynamicObjectDynamicObjectData(newRoute, "createorg");
		// The production material is looked up from the route's master material in the route's
		// creating org.
		DynamicObject material = MaterialMftQueryHelper.getDataCacheByMaterialID(getDynamicObjectId(materialMasterDO), org.getLong("id"), null);
		String routeNumber = MMCUtils.getDynamicObjectStringData(newRoute, "number");
		String routeName = MMCUtils.getDynamicObjectStringData(newRoute, "name");
		DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(newRoute, "routeversion");
		DynamicObject configuredcode = MMCUtils.getDynamicObjectDynamicObjectData(newRoute, "configcode");
		Long versionid = getDynamicObjectId(version);
		// 辅助属性
		DynamicObject auxproperty = MMCUtils.getDynamicObjectDynamicObjectData(newRoute, "auxproperty");
		Long auxpropertyPK = getDynamicObjectId(auxproperty);

		// 获取ecorouteid 把现在的生成的工艺路线信息同步到缓存中
		String ecoRouteid = entryDO.getString("ecorouteid");
		IPageCache pc = fv.getPageCache();
		String routeString = pc.get(ecoRouteid);
		String serialiationCacheType = this.getSerialiationCacheType();
		if (!StringUtils.isEmpty(routeString)) {
			DynamicObject tempRoute = ECNLocalCacheUtils.deSerializeFromBase64(routeString, serialiationCacheType);
			if (tempRoute != null) {
				clearRouteEntry(tempRoute);
				String froutestr = ECNLocalCacheUtils.serializeToBase64(tempRoute, serialiationCacheType);
				pc.put(ecoRouteid, froutestr);
			}
		}
		// 设置主界面中对ecoRoute记录的值
		this.getPageCache().put("isIgnoreChangeListener", "true");
		dm.beginInit();
		dm.setValue("proentrymaterial", getDynamicObjectId(material), newIndex);
		dm.setValue("proentrymaterialid", getDynamicObjectId(materialMasterDO), newIndex);
		dm.setValue("bomauxproperty", auxpropertyPK, newIndex);
		dm.setValue("pentryoldrtversion", versionid, newIndex);
		dm.setValue("pentrynewrtversion", null, newIndex);
		dm.setValue("pentryroutename", routeName, newIndex);
		dm.endInit();
		this.getPageCache().put("isIgnoreChangeListener", "false");
		// 更新子页面
		String pageid = fv.getPageCache().get("mmc_eco_entryinfo");
		IFormView efv = fv.getView(pageid);
		IDataModel efModel =  efv.getModel();
		// Child writes here happen in init mode, and processtype is always set to "A"; a thrown
		// exception marks "iscopy" as in the BOM version.
		efModel.beginInit();
		try {
			efModel.setValue("createorg", getDynamicObjectId(org));
			efModel.setValue("processtype", "A");
			efModel.setValue("productno", seq);
			efModel.setValue("number", routeNumber);
			efModel.setValue("name", routeName);
			efModel.setValue("material", getDynamicObjectId(materialMasterDO));
			efModel.setValue("routeversion", versionid);
			efModel.setValue("ismainprocess", newRoute.getBoolean("ismainprocess"));
			efModel.setValue("fremark", newRoute.get("fremark"));

			this.setValueByNewRoute(efModel,newRoute);
			if (null!=configuredcode){
				efModel.setValue("configcode", configuredcode.getPkValue());
			}
		} catch (Exception ex) {
			this.getPageCache().put("iscopy", "true");
		}
		efModel.endInit();
		//设置wbs和替换件可编辑性
		this.setWbsAndReplaceEnable(dm,newIndex,efv);
		fv.updateView("pentry");
		fv.sendFormAction(efv);
	}
	/**
	 * WBS and the replacement field of the change type are editable in the child only when the
	 * row's version rule is "D"; a missing rule counts as empty.
	 */
	private void setWbsAndReplaceEnable(IDataModel dm, int newIndex, IFormView efv) {
		String entryVersionControl = dm.getValue("entryversioncontrol",newIndex) != null ? dm.getValue("entryversioncontrol",newIndex).toString() : "";
		boolean isInitVersion = "D".equals(entryVersionControl);
		efv.setEnable(isInitVersion, new String[]{"wbs"} );
		if(this.isBomChange()) {
			efv.setEnable(isInitVersion, new String[]{"replacenonum"});
		}else if(this.isRouteChange()) {
			efv.setEnable(isInitVersion, new String[]{"routereplacenum"});
		}
	}

	/**
	 * Only a loaded child form gets the new type, and the change is pushed to the client.
	 */
	private void changeSubPageType(Object newValue) {
		IPageCache pc = this.getView().getPageCache();
		String entrypageid = pc.get("mmc_eco_entryinfo");
		IFormView efv = this.getView().getView(entrypageid);

		IDataModel ebomDM = efv.getModel();

		if (!ebomDM.isDataLoaded()){
			return;
		}
		ebomDM.setValue("type", newValue);
		this.getView().sendFormAction(efv);
	}

	/**
	 * 清空指定行的子单据
	 */
	private void clearSubPageEntry(int rowIndex) {
		clearSubPageEntry(rowIndex, null);
	}

	/**
	 * 清空指定行的子单据
	 *
	 * @param rowIndex
	 * @param versionCtrl
	 */
	private void clearSubPageEntry(int rowIndex, String versionCtrl) {
		// versionCtrl is forwarded to clearEcoBomAndRouteEntry; null, used by the one-argument
		// form, allows the row's eco ids to be reset.
		String pgid = getPageCache().get("mmc_eco_entryinfo");
		if (StringUtils.isEmpty(pgid)) {
			return;
		}
		IFormView efv = this.getView().getView(pgid);
		// 是否需要删除生成的BOMID等
		this.clearEcoBomAndRouteEntry(efv, rowIndex, versionCtrl);
	}

	/**
	 * 删除分录数据
	 *
	 * @param efv
	 * @param subdm
	 * @param subEntryNumber
	 */
	private void deleteSubEntrys(IFormView efv, IDataModel subdm, String subEntryNumber) {
		// Deletes every row of the entry by listing all indexes, e.g. size 3 gives [0, 1, 2]; an
		// empty or null collection returns early without changing the child's status.
		DynamicObjectCollection subDyncol = subdm.getEntryEntity(subEntryNumber);
		if (PlatformUtils.isNullCollection(subDyncol)) {
			return;
		}
		ArrayList<Integer> indexList = new ArrayList<Integer>();
		for (int i = 0; i < subDyncol.size(); i++) {
			indexList.add(i);
		}
		int[] rowIndexes = indexList.stream().mapToInt(Integer::intValue).toArray();
		subdm.deleteEntryRows(subEntryNumber, rowIndexes);
		efv.setStatus(OperationStatus.ADDNEW);
		efv.updateView(subEntryNumber);
		this.getView().sendFormAction(efv);
	}

	/**
	 * 切换子页面
	 *
	 * @param newValue
	 * @param propertyName
	 */
	private void showInitVersionInfo(Object newValue, String propertyName, int newIndex) {
		// Under rule D the changed value goes to the matching child field: a production material
		// also fills an empty createorg and the master id, a product master goes to "materialid"
		// or "material" by change type, and new versions go to "version" or "routeversion". A null
		// rule becomes "null" through String.valueOf and never matches.
		String pgid = getPageCache().get("mmc_eco_entryinfo");
		if (StringUtils.isEmpty(pgid)) {
			return;
		}
		IFormView efv = this.getView().getView(pgid);
		IDataModel subdm = efv.getModel();

		String versionControl = String.valueOf(
				this.getModel().getValue("entryversioncontrol", newIndex));
		if (versionControl.equals("D")) {

			if (propertyName.equalsIgnoreCase("proentrymaterial") && this.isBomChange()) {    //手工输入
				Object  createorg = subdm.getValue("createorg");
				if(createorg == null){
					subdm.setValue("createorg",this.getModel().getValue("org"));
				}
				subdm.setValue("material", newValue);
				DynamicObject materialMaster = this.getMaterialMasterByObject(newValue);
				subdm.setValue("materialid", materialMaster.getPkValue());
			}
			if (propertyName.equalsIgnoreCase("proentrymaterialid")) {    //手工输入
				if(this.isBomChange() ){
					subdm.setValue("materialid", newValue);
				}else{
					subdm.setValue("material", newValue);
				}
			}
			if (propertyName.equalsIgnoreCase("pentrynewversion")) {
				subdm.setValue("version", newValue);
			}
			if (propertyName.equalsIgnoreCase("pentrynewrtversion")) {
				subdm.setValue("routeversion", newValue);
			}
		}

		// For route changes the child's edit-row and disable-row buttons are hidden under rule D.
		if(this.isRouteChange()){
			boolean isVisible = !versionControl.equals("D");
			efv.setVisible(isVisible,"editop_entry");					//编辑行
			efv.setVisible(isVisible,"disableop_entry");			//禁用行
		}

		efv.setStatus(OperationStatus.ADDNEW);
		this.getView().sendFormAction(efv);
	}

	/**
	 * 版本控制更新
	 *
	 * @param fv
	 * @param propertyValue
	 * @param dm
	 */
	private void initVersionControl(IFormView fv, ChangeData propertyValue, IDataModel dm) {

		// Rule D is accepted only on the first product row; any other row gets a message and its
		// old rule back. Example: choosing D on the second row (index 1) reverts it.
		String newValue = String.valueOf(propertyValue.getNewValue());
		String oldValue = String.valueOf(propertyValue.getOldValue());
		int newIndex = propertyValue.getRowIndex();

		if ("D".equals(newValue)) {
			if (newIndex > 0) {
				this.getView()
						.showMessage(ResManager.loadKDString("当前系统的初始版本只允许体现在产品分录的第一行分录中。",
								"ECOEditPlugin_11", "mmc-pdm-formplugin", new Object[0]));

				setValueWithIgnoreChange(dm, "entryversioncontrol", oldValue, newIndex);
				return;
			}
			// Switching to D drops BOM and route from the row, unlocks the product and locks the
			// BOM and route fields, so the product is entered directly.
			dm.setValue("pentrybom", null, newIndex);
			dm.setValue("pentryroute", null, newIndex);
			dm.setValue("pentryroutename", null, newIndex);
			fv.setEnable(true, newIndex, "proentrymaterialid");
			fv.setEnable(false, newIndex, "pentrybom");
			fv.setEnable(false, newIndex, "pentryroute");
			this.clearSubPageEntry(newIndex);
		} else if ("D".equals(oldValue)) {
			this.clearPageContent(fv, dm, newIndex);
			fv.setEnable(Boolean.TRUE, newIndex, "pentrybom");
		} else {
			this.clearSubPageEntry(newIndex, newValue);
		}
		this.setVersionIsLock(newIndex);
	}

	/**
	 * 根据ecobomid 删除缓存中的字段
	 *
	 * @param index
	 */
	private void clearPageCacheByEcobomid(int index) {
		// Uses the eco id field of the change type; the cache entry is removed and the row field
		// set to "0", which later handlers read as no eco object.
		IPageCache pc = this.getView().getPageCache();
		String ecoSubField = getEcoBomIdField();
		String ecoBomid = String.valueOf(this.getModel().getValue(ecoSubField, index));
		// 清空缓存中的内容
		pc.remove(ecoBomid);
		getModel().setValue(ecoSubField, "0", index);

	}

	/**
	 * 清空ECO做成的内容
	 *
	 * @param fv
	 * @param dm
	 * @param seq
	 */
	private void clearPageContent(IFormView fv, IDataModel dm, int seq) {
		// Row fields are cleared in init mode; the child header is cleared only when the child is
		// loaded, with route or BOM replacement fields by change type, before its entries and eco
		// ids are cleared.
		dm.beginInit();
		dm.setValue("proentrymaterial", null, seq);
		dm.setValue("proentrymaterialid", null, seq);
		dm.setValue("pentryoldversion", null, seq);
		dm.setValue("bomauxproperty", null, seq);
		dm.setValue("pentrynewversion", null, seq);
		dm.setValue("pentryoldrtversion", null, seq);
		dm.setValue("pentrynewrtversion", null, seq);
		dm.endInit();

		String pgid = getPageCache().get("mmc_eco_entryinfo");
		if (StringUtils.isEmpty(pgid)) {
			return;
		}
		IFormView efv = this.getView().getView(pgid);
		IDataModel subdm = efv.getModel();

		if(!subdm.isDataLoaded())
			return ;
		subdm.setValue("number",null);
		subdm.setValue("material",null);
		subdm.setValue("wbs",null);
		if (this.isRouteChange()) {
			subdm.setValue("name", null);
			subdm.setValue("routeid", null);
			subdm.setValue("routeversion", null);

			subdm.setValue("routereplacenum",null);
			subdm.setValue("routereplacename",null);
			subdm.setValue("routereplaceid",null);
			subdm.setValue("routereplaceentity",null);
			subdm.setValue("routereplace",null);
		} else {
			subdm.setValue("version", null);

			subdm.setValue("replacenonum",null);
			subdm.setValue("replacenoname",null);
			subdm.setValue("newreplaceno",null);
			subdm.setValue("replaceentity",null);
			subdm.setValue("replaceno",null);
		}
		// 是否需要删除生成的BOMID等
		this.clearEcoBomAndRouteEntry(efv, seq);

		fv.updateView("pentry");
		fv.sendFormAction(efv);
	}
	/**
	 * 注册监听器
	 *
	 * @param event
	 */
	@Override
	public void registerListener(EventObject event) {
		// F7 listeners are attached only to controls present on the form; the row click listener
		// needs the "pentry" grid.
		super.registerListener(event);
		if (event == null)
			return;
		addItemClickListeners("acptb_pentry");

		BasedataEdit pEntryNewVersionBE = getControl("pentrynewversion");
		if (pEntryNewVersionBE != null) {
			pEntryNewVersionBE.addBeforeF7SelectListener(this);
		}

		BasedataEdit pentrybom = getControl("pentrybom");
		if (pentrybom != null) {
			pentrybom.addBeforeF7SelectListener(this);
		}
		// 物品信息
		BasedataEdit pentryMaterialId = getControl("proentrymaterialid");
		if (pentryMaterialId != null) {
			pentryMaterialId.addBeforeF7SelectListener(this);
		}
		BizBasedataEdit pentryMaterial = getControl("proentrymaterial");
		if (pentryMaterial != null) {
			pentryMaterial.addBeforeF7SelectListener(this);
		}
		BasedataEdit pentryroute = getControl("pentryroute");
		if (pentryroute != null) {
			pentryroute.addBeforeF7SelectListener(this);
		}
		BasedataEdit pentryNewRtVersion = getControl("pentrynewrtversion");
		if (pentryNewRtVersion != null) {
			pentryNewRtVersion.addBeforeF7SelectListener(this);
		}

		// ECN变更类型
		BasedataEdit pentryEcoType = getControl("ecotype");
		if (pentryEcoType != null) {
			pentryEcoType.addBeforeF7SelectListener(this);
		}

		BasedataEdit bomType = getControl("bomtype");
		if (bomType != null) {
			bomType.addBeforeF7SelectListener(this);
		}
		EntryGrid entryGrid = this.getView().getControl("pentry");
		entryGrid.addRowClickListener(this);
	}

	/**
	 * 行点击事件监听
	 */
	public void entryRowClick(RowClickEvent evt) {
		IFormView fv = this.getView();
		IPageCache pc = this.getPageCache();
		IDataModel dm = this.getModel();
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		if (StringUtils.equals("pentry", entryGrid.getKey())) {
			int index = evt.getRow();
			String status = MMCUtils.getDataModelStringData(dm, "billstatus");
			int lastindex = -1;
			String lastIndexChangeType = "";
			if (StringUtils.isNotEmpty(pc.get("lastindex"))) {
				lastindex = Integer.parseInt(pc.get("lastindex"));
				lastIndexChangeType = pc.get("lastindexchangetype");
			}
			if (index >= 0) {
				// A second click on the same row under the same change type does nothing, which
				// keeps the child's unsaved edits; otherwise setCacheBomEntry first caches the
				// previous row's child data before the anchor moves.
				String changeType = getChangeType();
				// 如果第二次点击的是同一行
				if(index == lastindex && lastIndexChangeType.equals(changeType)){
					return ;
				}
				// 如果当前页面为ADDNEW，并且上一次点击过行，存在未保存上的内容
				this.setCacheBomEntry(lastindex, status, lastIndexChangeType);

				// 设置锚点
				pc.put("lastindex", String.valueOf(index));
				pc.put("lastindexchangetype", changeType);
				// ECO BOM 信息
				DynamicObject entryDO = this.getModel().getEntryRowEntity("pentry", index);
				Long ecoBomId = this.getEcoBomId(entryDO);
				// A row without an eco id gets a new eco object and the child reopens for it in
				// add-new status.
				if (PlatformUtils.isNullLong(ecoBomId)) {
					if (this.isBomChange()) {
						genEcoBomidAndEcoBom(entryDO, index);

					} else {
						genEcoRouteidAndEcoRoute(entryDO, index);
					}
					this.showEcobomPage("", OperationStatus.ADDNEW, true);
					return;

				} else {
					String ebomid = String.valueOf(ecoBomId);
					pc.put("mmc_pdm_selectbomid", ebomid);
					if (StringUtils.isNotEmpty(ebomid)) {
						// Bills not in status A show the eco object read-only. In status A, an
						// object stored in the database with no cached copy opens for edit from
						// the database; otherwise the child reopens in add-new status.
						if (!"A".equals(status)) {
							this.showEcobomPage(ebomid, OperationStatus.VIEW, true);
						} else {
							boolean isexist = checkIsExistsDB(ebomid);
							String ebomstr = pc.get(ebomid);
							// 如果当前物料版本规则为'D'
							if (isVersionCtrlD(index)) {
								// 版本规则为'D'时，用分录的新版本更新缓存中的版本
								String str = initVersionSetNewVersion(ebomstr, index);
								pc.put(ebomid, str);
							}
							if (isexist && StringUtils.isEmpty(ebomstr)) {
								this.showEcobomPage(ebomid, OperationStatus.EDIT, true);
							} else {
								this.showEcobomPage("", OperationStatus.ADDNEW, true);
							}
						}
					} else {
						this.showEcobomPage("", OperationStatus.ADDNEW, true);
					}
				}
			}
		}
	}

	/**
	 * 把上一次选中行的子单据数据写入缓存
	 *
	 * @param lastindex
	 * @param status
	 * @param lastIndexChangeType
	 */
	private void setCacheBomEntry(int lastindex, String status, String lastIndexChangeType) {
		//变更单新增状态，且上一次行标识不为-1
		if (lastindex < 0 || !("A".equals(status))) {
			return;
		}
		// A different change type since the last click means the child holds another kind of
		// object, so nothing is cached.
		if(!lastIndexChangeType.equals(getChangeType())){
			return ;
		}

		IPageCache pc = this.getView().getPageCache();
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		// 获取当前子页面的数据
		String entrypageid = pc.get("mmc_eco_entryinfo");
		IFormView efv = fv.getView(entrypageid);
		IDataModel ebomDM = efv.getModel();
		String serialiationCacheType = this.getSerialiationCacheType();
		boolean isLoad = ebomDM == null ? false : ebomDM.isDataLoaded();
		if (isLoad && StringUtils.isNotEmpty(entrypageid)) {
			try {
				DynamicObjectCollection dycol = null;
				Object yieldrate = null, group = null,configuredcode = null;
				String subEntryNumber = this.getSubEntryNumber();
				boolean isBomChange = this.isBomChange();
				boolean isRouteChange = this.isRouteChange();
				dycol = ebomDM.getEntryEntity(subEntryNumber);

				// 获取子页面中的数据，并进行ecoBOM记录中进行更新或新增
				if (isBomChange) {
					yieldrate = ebomDM.getValue("yieldrate");
					group = ebomDM.getValue("group");
					configuredcode = ebomDM.getValue("configuredcode");
				}
				DynamicObject entryRowEntity = dm.getEntryRowEntity("pentry", lastindex);
				Long ecobomid = this.getEcoBomId(entryRowEntity);
				// 分录还没有ECO ID时重新生成
				if (ecobomid == null || ecobomid.equals(0L)) {
                    // A row with no eco id yet gets a new id from genLongId for its entity,
                    // written to the row in init mode.
                    dm.beginInit();
					if (isBomChange) {
						ecobomid = ORM.create().genLongId("pdm_ecobom");
						dm.setValue("ecobomid", ecobomid, lastindex);
					} else if (isRouteChange) {
						ecobomid = ORM.create().genLongId("pdm_ecoroute");
						dm.setValue("ecorouteid", ecobomid, lastindex);
					}
					dm.endInit();
				}
				String ecobomIdStr = String.valueOf(ecobomid);
				String fmmEcobomStr = pc.get(ecobomIdStr);

				// With no cached copy the whole child entity is cached under the id; otherwise the
				// child's entries replace the cached ones and, for BOM rule D or for routes,
				// selected header fields are copied.
				if (StringUtils.isEmpty(fmmEcobomStr)) {
					DynamicObject ebomObj = ebomDM.getDataEntity(true);
					ebomObj.set("id", ecobomid);
					pc.put(ecobomIdStr, ECNLocalCacheUtils.serializeToBase64(ebomObj, serialiationCacheType));
				} else {
					DynamicObject fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(fmmEcobomStr,
							serialiationCacheType);
					if (fmmEcobom != null) {
						fmmEcobom.set(subEntryNumber, dycol);
						if (isRouteChange) {
							fmmEcobom.set(this.getShowSubEntryNumber(), ebomDM.getEntryEntity(this.getShowSubEntryNumber()));
							fmmEcobom.set("entryentity", ebomDM.getEntryEntity("entryentity"));
							fmmEcobom.set("relentryentity", ebomDM.getEntryEntity("relentryentity"));
						} else if (isBomChange) {
							fmmEcobom.set("copentry", ebomDM.getEntryEntity("copentry"));
						}

						if (isBomChange && null!=entryRowEntity){
							String contrVersion = entryRowEntity.getString("entryversioncontrol");
							if ("D".equals(contrVersion)) {
								fmmEcobom.set("group", group);
								fmmEcobom.set("yieldrate", yieldrate);
								fmmEcobom.set("configuredcode", configuredcode);
							}
						}
						if (isRouteChange ) {
							fmmEcobom.set("ismainprocess", ebomDM.getValue("ismainprocess"));
							fmmEcobom.set("fremark", ebomDM.getValue("fremark"));
							fmmEcobom.set("routereplace", ebomDM.getValue("routereplace"));
						}
						pc.put(ecobomIdStr, ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType));
					}
				}

			} catch (KDException e) {
				// A KDException is logged and rethrown unchanged.
				logger.error(e);
				throw e;
			}
		}
	}

	/**
	 * 判断如果当前版本规则为 D
	 */
	private boolean isVersionCtrlD(int index) {
		// Reads the row's "entryversioncontrol" directly from the entry collection.
		DynamicObjectCollection dyncol = this.getModel().getEntryEntity("pentry");
		DynamicObject dyn = dyncol.get(index);
		String versionCtr = dyn.getString("entryversioncontrol");

		return "D".equals(versionCtr);
	}
	/**
	 * 判断如果当前版本规则为 B
	 */
	private boolean isVersionCtrlB(int index) {
		DynamicObjectCollection dyncol = this.getModel().getEntryEntity("pentry");
		DynamicObject dyn = dyncol.get(index);
		String versionCtr = dyn.getString("entryversioncontrol");

		return "B".equals(versionCtr);
	}

	/**
	 * 版本规则为'D'时，把分录的新版本写入缓存数据
	 *
	 * @param ebomstr
	 * @param index
	 * @return
	 */
	private String initVersionSetNewVersion(String ebomstr, int index) {

		// A null cache string is returned as is; otherwise, under rule D, the row's new BOM or
		// route version replaces the cached version, and the object is re-serialized either way.
		DynamicObjectCollection dyncol = this.getModel().getEntryEntity("pentry");
		DynamicObject dyn = dyncol.get(index);
		String versionCtr = dyn.getString("entryversioncontrol");
		boolean isBomChange = this.isBomChange();
		DynamicObject newversion = isBomChange ? (DynamicObject) dyn.get("pentrynewversion") : (DynamicObject) dyn.get("pentrynewrtversion");
		if (null == ebomstr) {
			return ebomstr;
		}
		String serialiationCacheType = this.getSerialiationCacheType();
		DynamicObject fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(ebomstr, serialiationCacheType);
		if ("D".equals(versionCtr)) {
			fmmEcobom.set(isBomChange ? "version" : "routeversion", newversion);
		}
		String bomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
		return bomstr;
	}

	/**
	 * 根据分录生成ECOBOM并写入缓存
	 *
	 * @param entryDO
	 * @param index
	 */
	private void genEcoBomidAndEcoBom(DynamicObject entryDO, int index) {
		// Builds an eco BOM from the row with id 0L; under rule D it takes the new version and a
		// number from the "pdm_mftbom" code rule of the bill org. It is then cached, selected and
		// its id written to "ecobomid" and "ecobomdata" in init mode.
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		IPageCache pc = fv.getPageCache();
		DynamicObject org = (DynamicObject) fv.getModel().getValue("org");
		// 重新创建一个ECOBOM对象
		DynamicObject ecoBom = genEcoBOMByPEntry(entryDO, index, 0L);
		// 获取版本规则，
		String versionControl = entryDO.getString("entryversioncontrol");
		if ("D".equals(versionControl)) {// 当版本规则是D时取新版本规则
			DynamicObject newversion = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,  "pentrynewversion");
			ecoBom.set("version", newversion);
			String newnumber = CodeRuleServiceHelper.getNumber("pdm_mftbom", ecoBom, String.valueOf(org.getPkValue())); //带orgid
			ecoBom.set("number", newnumber);
		}
		String ecobomJson = ECNLocalCacheUtils.serializeToBase64(ecoBom, this.getSerialiationCacheType());
		Long fmmBomid = ecoBom.getLong("id");
		pc.put("mmc_pdm_selectbomid", String.valueOf(fmmBomid));
		pc.put(String.valueOf(fmmBomid), ecobomJson);
		dm.beginInit();
		dm.setValue("ecobomid", fmmBomid, index);
		dm.setValue("ecobomdata", fmmBomid, index);
		dm.endInit();
	}

	/**
	 * 根据分录生成ECO工艺路线并写入缓存
	 *
	 * @param entryDO
	 * @param index
	 */
	private void genEcoRouteidAndEcoRoute(DynamicObject entryDO, int index) {
		// Same steps as genEcoBomidAndEcoBom for an eco route, using the new route version, the
		// "pdm_route" code rule and the route id fields.
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		IPageCache pc = fv.getPageCache();
		DynamicObject org = (DynamicObject) fv.getModel().getValue("org");
		// 重新创建一个ECO工艺路线对象
		DynamicObject ecoRoute = genEcoRouteByPEntry(entryDO, index, 0L);
		// 获取版本规则
		String versionControl = entryDO.getString("entryversioncontrol");
		if ("D".equals(versionControl)) {// 当版本规则是D时取新版本规则
			DynamicObject newRouteversion = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
					"pentrynewrtversion");
			ecoRoute.set("routeversion", newRouteversion);
			String newnumber = CodeRuleServiceHelper.getNumber("pdm_route", ecoRoute, String.valueOf(org.getPkValue()));
			ecoRoute.set("number", newnumber);
		}
		String ecobomJson = ECNLocalCacheUtils.serializeToBase64(ecoRoute, this.getSerialiationCacheType());
		Long fmmRtid = ecoRoute.getLong("id");
		pc.put("mmc_pdm_selectbomid", String.valueOf(fmmRtid));
		pc.put(String.valueOf(fmmRtid), ecobomJson);
		dm.beginInit();
		dm.setValue("ecorouteid", fmmRtid, index);
		dm.setValue("ecoroutedata", fmmRtid, index);
		dm.endInit();
	}


	/**
	 * 检测子单据页面的变化情况
	 */
	public boolean checkChildIsChange(String pkid, OperationStatus opstatus) {
		IPageCache pc = getPageCache();
		String ecobomid = pc.get("mmc_pdm_selectbomid");
		// No selected eco id always counts as a change.
		if (StringUtils.isEmpty(ecobomid)) {
			// 如果缓存中没有子单据编号，则检查
			return true;
		} else {
			String bomjson = pc.get(ecobomid);
			// The key joins pk, change type and status, e.g. a null pk in add-new status gives
			// "0_<type>_ADDNEW", and the cached string is appended when present. Under the LC
			// cache type a non-view open with cached data always counts as a change.
			String pkStr = (pkid == null ? "0" : pkid) +"_"+ getChangeType()+ "_"+opstatus;
			if (StringUtils.isNotEmpty(bomjson)) {
				if (!OperationStatus.VIEW.equals(opstatus)
						&& isLcCacheType()) {
					pc.put("lastopenkeystring", pkStr);
					return true;
				} else
					pkStr += bomjson;
			}

			// An identical key means the same object would reopen unchanged, so showEcobomPage
			// skips it; a new key is remembered.
			String lastOpenKeyString = pc.get("lastopenkeystring");
			if (StringUtils.equals(lastOpenKeyString, pkStr)) {
				// 如果上次缓存中的ID如果没有变化，则跳过检查。
				return false;
			} else {
				pc.put("lastopenkeystring", pkStr);
				return true;
			}
		}
	}

	/**
	 * 打开ECO子页面
	 *
	 * @param pkid
	 * @param opstatus
	 * @param checkChange
	 */
	public void showEcobomPage(String pkid, OperationStatus opstatus, boolean checkChange) {
		// 如果子单据不发生改变的话。不进行刷新
		if(!checkChildIsChange(pkid,opstatus)){
			return;
		}
		IFormView fv = this.getView();
		IPageCache pc = this.getPageCache();
		// The new page id is read before showForm so it can be cached as the child page once the
		// form is shown in the "entryinfo" container.
		BaseShowParameter lsp = new BaseShowParameter();
		String pageId = lsp.getPageId();

		lsp.setFormId(getEcoEntityByChangeType());
		lsp.getOpenStyle().setTargetKey("entryinfo");
		lsp.getOpenStyle().setShowType(ShowType.InContainer);
		// A pk is passed only for a bill loaded from the database; a new bill always opens the
		// child without one.
		boolean isFromDatabase = (this.getModel().getDataEntity().getDataEntityState().getFromDatabase());
		if (StringUtils.isNotEmpty(pkid) && isFromDatabase) {
			lsp.setPkId(pkid);
		}
		lsp.setParentFormId(fv.getFormShowParameter().getFormId());
		lsp.setStatus(opstatus);
		// 关闭原来的页面
		String oldpage = pc.get("mmc_eco_entryinfo");
		if (!StringUtils.isEmpty(oldpage)) {
			IFormView efv = fv.getView(oldpage);
			// The old page id is cleared before the old form closes.
			pc.put("mmc_eco_entryinfo", null);
			efv.close();
		}
		fv.showLoading(
				new LocaleString(ResManager.loadKDString("加载中，请稍候。", "ECOEditPlugin_12", "mmc-pdm-formplugin", new Object[0])));
		fv.showForm(lsp);
		// 记录子页面ID
		pc.put("mmc_eco_entryinfo", pageId);
	}

	/**
	 * 数据绑定前事件
	 */
	public void beforeBindData(EventObject evt) {
		// The first row's eco id, when non-zero, becomes the selection and row anchor; status A
		// opens the child for edit, other statuses for view. Without it, a convert-result page
		// also drops any stale selection before the child opens empty.
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		IPageCache pc = this.getPageCache();
		DynamicObjectCollection pentry = dm.getEntryEntity("pentry");
		String status = MMCUtils.getDataModelStringData(dm, "billstatus");
		if (!PlatformUtils.isNullCollection(pentry)) {
			DynamicObject entry = pentry.get(0);
			String ecobomid = String.valueOf(this.getEcoBomId(entry));
			if (StringUtils.isNotEmpty(ecobomid) && !"0".equals(ecobomid)) {
				pc.put("mmc_pdm_selectbomid", ecobomid);
				pc.put("lastindex", "0");
				pc.put("lastindexchangetype", getChangeType());
				// 打开BOM对应的子页面
				if ("A".equals(status)) {
					this.showEcobomPage(ecobomid, OperationStatus.EDIT, true);
				}else {
					this.showEcobomPage(ecobomid, OperationStatus.VIEW, !("C".equals(status)));
				}
			} else {
				// 如果是转化结果页面，清除选中信息
				if (StringUtils.isNotEmpty(pc.get("isConvertResultPage"))) {
					pc.remove("mmc_pdm_selectbomid");
					pc.remove("lastindex");
				}
				this.showEcobomPage("", OperationStatus.ADDNEW, true);
			}
		} else {
			this.showEcobomPage("", OperationStatus.ADDNEW, true);
		}
	}

	/**
	 * 关闭单据时，是否需要检测的检测
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		super.beforeClosed(event);
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();

		event.setSkipNoField(true);
		dm.getDataEntity(true);
		String billStatus = MMCUtils.getDataModelStringData(dm, "billstatus");
		if (StringUtils.equals(billStatus, "A")) {
			event.setCheckDataChange(true);
			DynamicObjectCollection entrys = dm.getEntryEntity("pentry");
			for (DynamicObject entry : entrys) {
				// The eco id fields written by this plugin are marked unchanged, so they alone do
				// not raise the unsaved-changes prompt.
				int ordinal = entry.getDynamicObjectType().getProperty("ecobomid").getOrdinal();
				entry.getDataEntityState().setBizChanged(ordinal, false);
				ordinal = entry.getDynamicObjectType().getProperty("ecorouteid").getOrdinal();
				entry.getDataEntityState().setBizChanged(ordinal, false);
			}
		}else {
			event.setCheckDataChange(false);
		}

		//关闭父页面，记录要清除的缓存
		if (isLcCacheType()){
			// Under the LC cache type the eco ids are stored as a Set string so pageRelease can
			// clear them.
			Set<Long> ecoBomIdSet = this.getEcoBomIdSet();
			this.getPageCache().put("clearEcoBomIds",ecoBomIdSet.toString());
		}

		// When the bill itself changed, the platform's own check handles the prompt; otherwise a
		// bill in status A checks the child form.
		if(fv.getModel().getDataChanged()){
			return;
		}
		if(StringUtils.equals(billStatus,"A")){
			this.checkChildChange(event);
		}
	}

	private boolean checkChildChange(BeforeClosedEvent event){
		if (StringUtils.isNotEmpty(getPageCache().get("skipCheck"))){
			return false;
		}
		// 判断子单据有没有值改变
		IFormView view = this.getView().getView(this.getPageCache().get("mmc_eco_entryinfo"));
		// The child's "number" is marked unchanged before its change state is read, so a generated
		// number alone does not count.
		int numberOrdinal = view.getModel().getDataEntity().getDynamicObjectType().getProperty("number").getOrdinal();
		view.getModel().getDataEntity().getDataEntityState().setBizChanged(numberOrdinal,false);
		this.comCtrl(view);
		boolean check = view.getModel().getDataChanged();
		// Keys 2 and 6 label the dialog's buttons; confirmCallBack treats 6 as leaving without
		// saving.
		Map<Integer, String> map = new HashMap<>(16);
		map.put(2, ResManager.loadKDString("返回编辑", "ECOEditPlugin_13", "mmc-pdm-formplugin", new Object[0]));
		map.put(6, ResManager.loadKDString("直接退出", "ECOEditPlugin_14", "mmc-pdm-formplugin", new Object[0]));
		if (check && StringUtils.isEmpty(getPageCache().get("closeConfirm"))){
			String changeDesc = view.getModel().getChangeDesc();
			if (StringUtils.isNotEmpty(changeDesc)){
				String bomNumber = String.valueOf(view.getModel().getValue("number"));
				// 精准匹配
				String headTag = ResManager.loadKDString("单据头", "ECOEditPlugin_15", "mmc-pdm-formplugin", new Object[0]);
				String entryTagA = ResManager.loadKDString("组件信息", "ECOEditPlugin_17", "mmc-pdm-formplugin", new Object[0]);

				String entryTagB = ResManager.loadKDString("工序信息", "ECOEditPlugin_22", "mmc-pdm-formplugin", new Object[0]);

				// A change description starting with the header tag gets that tag replaced by the
				// text for this number; one starting with the component or process tag gets a
				// prefix.
				if (changeDesc.indexOf(headTag) == 0){
					changeDesc = changeDesc.replace(headTag,this.getChangeDescByChangeTypeA(bomNumber));
				}else if ((changeDesc.indexOf(entryTagA) == 0) || changeDesc.indexOf(entryTagB) == 0){
					changeDesc = this.getChangeDescByChangeTypeB(bomNumber) + changeDesc;
				}
				this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "ECOEditPlugin_19", "mmc-pdm-formplugin", new Object[0]), changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("continue_close"),map);
				event.setCancel(true);
				return true;
			}
		}else {
			// Without child changes, a "childChange" description left in the cache still raises
			// the same prompt.
			String childChange = this.getPageCache().get("childChange");
			if (StringUtils.isNotEmpty(childChange)){
				this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "ECOEditPlugin_19", "mmc-pdm-formplugin", new Object[0]), childChange, MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("continue_close"),map);
				event.setCancel(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * 过滤ECOBOM产品正确版本
	 *
	 * @param e
	 *            F7BeforeF7Event
	 */
	private void createProEntryMaterialIdf7(BeforeF7SelectEvent e) {
		// Limits products to non-variant materials, narrowed by getMaterialIdFilter when it
		// returns a filter, and routes the pick to the "bd_materialinfo" branch of closedCallBack.
		ListShowParameter fsp = (ListShowParameter) e.getFormShowParameter();
		if (fsp == null)
			return;
		int rowIndex = e.getRow();
		QFilter filter = new QFilter("isvariant", "=", false);

		QFilter filter2 = getMaterialIdFilter(rowIndex);

		if (filter2 != null){
			filter = filter.and(filter2);
		}
		fsp.getListFilterParameter().setFilter(filter);
		CloseCallBack ccb = new CloseCallBack(this, "bd_materialinfo");
		if (null != fsp)
			fsp.setCloseCallBack(ccb);
	}

	/**
	 * 获取BOMType
	 * @param e
	 */
	private void createBomTypef7(BeforeF7SelectEvent e) {
		ListShowParameter fsp = (ListShowParameter) e.getFormShowParameter();
		if (fsp == null)
			return;
		int rowIndex = e.getRow();

		// 版本规则为D
		if (isVersionCtrlD(rowIndex)) {
			// BOM types are narrowed by purpose according to the row's version rule; a later
			// setFilter replaces an earlier one.
			QFilter filter = new QFilter("purpose", "=", "A");
			fsp.getListFilterParameter().setFilter(filter);
		}
		if (isVersionCtrlB(rowIndex)) {
			QFilter filter = new QFilter("purpose", "in", Arrays.asList("A","C"));
			fsp.getListFilterParameter().setFilter(filter);
		}

	}

	/**
	 * 创建版本F7
	 *
	 * @param e
	 */
	private void createVersionf7(BeforeF7SelectEvent e, String oldVersionField, String type) {
		// Lists versions of the given type for the row's master material, excluding the row's old
		// version; with no material a filter on "id is null" is added so the list comes out empty.
		// For BOM versions ("A") the default version rule of the row's BOM type is also required.
		FormShowParameter fsp = e.getFormShowParameter();
		ListShowParameter lsp = fsp instanceof ListShowParameter? (ListShowParameter)fsp : null;
		ListFilterParameter lfp = lsp == null? null : lsp.getListFilterParameter();
	    if(lfp == null) {
	    	return;
	    }
		int rowIndex = e.getRow();

        IFormView fv = this.getView();
        IDataModel dm = fv.getModel();
		List qFilterList = new ArrayList(16);
		DynamicObject pEntryOldVersionDO = MMCUtils.getDataModelDynamicObjectData(dm, oldVersionField, rowIndex);
		Object pEntryOldVersionPKObj = pEntryOldVersionDO == null ? null : pEntryOldVersionDO.getPkValue();
		if (pEntryOldVersionPKObj != null) {
			qFilterList.add(new QFilter("id", "!=",
					Long.valueOf(Long.parseLong(pEntryOldVersionPKObj.toString()))));
		}

		DynamicObject pEntryBOMMaterialDO = getMaterialMasterByRow(dm,rowIndex);
		Object pEntryBOMMaterialPKObj = pEntryBOMMaterialDO == null ? null : pEntryBOMMaterialDO.getPkValue();
		if (pEntryBOMMaterialPKObj != null) {
			qFilterList.add(new QFilter("material", "=",
					Long.valueOf(Long.parseLong(pEntryBOMMaterialPKObj.toString()))));
		} else {
			qFilterList.add(new QFilter("id", "is null", null));
		}
		qFilterList.add(new QFilter("type", "=", type));
		if("A".equals(type)){
			DynamicObject bomType = MMCUtils.getDataModelDynamicObjectData(dm,"bomtype", rowIndex);
			if(bomType != null ){
				DynamicObject bomTypeRule = BOMVersionUtil.getBomTypeDefVersionRule(bomType);
				if(bomTypeRule != null){
					qFilterList.add(new QFilter("bomversionrule", "=",bomTypeRule.getPkValue()));
				}
			}
		}
		if (!MMCUtils.isEmptyList(qFilterList)) {
			lfp.setQFilters(qFilterList);
			lsp.setListFilterParameter(lfp);
			e.setFormShowParameter(lsp);
		}
	}

	private void createBomVersionf7(BeforeF7SelectEvent e) {
		createVersionf7(e, "pentryoldversion", "A");
	}

	/**
	 * BOM信息F7
	 *
	 * @param event
	 */
	private void createBomf7(BeforeF7SelectEvent event) {
		// Starts from the platform's default filters for the BOM field, then excludes the ids from
		// getBomOrRouteIdSet and requires the row's BOM type, status "C", enabled, ECN update
		// allowed by the type, an allowed purpose and the bill org as creator. The pick returns
		// through the "pdm_bom" callback.
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		// BOM基础属性
		BasedataProp pEntryBOMBP = getBomOrRouteBaseProp("pentrybom");
		int rowIndex;

		if (pEntryBOMBP == null)
			return;
		EntryGrid entryGrid = this.getView().getControl("pentry");
		if (entryGrid.getSelectRows().length == 0)
			return;
		// The row comes from the grid selection, not the event, so the first selected row decides
		// the filter.
		rowIndex = entryGrid.getSelectRows()[0];

		// BOM类型
		DynamicObject bomType = (DynamicObject)this.getModel().getValue("bomtype", rowIndex);
		FormShowParameter fsp = event.getFormShowParameter();
		if (fsp == null)
			return;
		ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
		ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
		if (lfp == null)
			return;
		CloseCallBack ccb = new CloseCallBack(this, "pdm_bom");
		lsp.setCloseCallBack(ccb);
		java.util.List<QFilter> qFilterList = new ArrayList<QFilter>();
		// 获取基础资料字段组装的默认条件
		List defaultFilterList = FilterUtil.buildBaseDataPropertyQFilters(dm, "pdm_mftbom", pEntryBOMBP, "pdm", "47150e89000000ac");
		if (!MMCUtils.isEmptyList(defaultFilterList)) {
			qFilterList.addAll(defaultFilterList);
		}
		// 不包含本身的其他BOM
		Set<Long> bomPKSet = getBomOrRouteIdSet("pentrybom", dm);
		if (!PlatformUtils.isNullSet(bomPKSet)) {
			// 加入过滤条件
			qFilterList.add(new QFilter("id", "not in", bomPKSet));
		}
		if (bomType != null) {
			qFilterList.add(new QFilter("type", "=", bomType.getPkValue()));
		}
		// 过滤条件 1、已审核；2、启用；3、BOM类型允许ECN更新
		qFilterList.add(new QFilter("status", "=", "C"));
		qFilterList.add(new QFilter("enable", "=", "1"));
		qFilterList.add(new QFilter("type.isecnupdate", "=", true));

		if(isVersionCtrlB(rowIndex)){
			qFilterList.add(new QFilter("type.purpose", "in", Arrays.asList("A", "C")));
		}else {
			qFilterList.add(new QFilter("type.purpose", "in", Arrays.asList("A", "B", "C")));
		}

		// 组织条件
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (null != org) {
			qFilterList.add(new QFilter("createorg", "=", Long.valueOf(Long.parseLong(org.getPkValue().toString()))));
		}
		if (!MMCUtils.isEmptyList(qFilterList)) {
			lfp.setQFilters(qFilterList);
			lsp.setListFilterParameter(lfp);
			lsp.setListSelectedRowCollection(null);
			event.setFormShowParameter(lsp);
		}
	}

	/**
	 * 工艺路线单据f7
	 *
	 * @param event
	 */
	private void createRoutef7(BeforeF7SelectEvent event) {
		// Same filter pattern for routes: default filters, excluded ids, status "C", enabled,
		// processtype "A" and the bill org, returning through "pdm_route".
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		// 路线基础属性
		BasedataProp pEntryRouteBP = getBomOrRouteBaseProp("pentryroute");
		if (pEntryRouteBP == null)
			return;
		EntryGrid entryGrid = this.getView().getControl("pentry");
		if (entryGrid.getSelectRows().length == 0)
			return;
		FormShowParameter fsp = event.getFormShowParameter();
		if (fsp == null)
			return;
		ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
		ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
		if (lfp == null)
			return;
		CloseCallBack ccb = new CloseCallBack(this, "pdm_route");
		lsp.setCloseCallBack(ccb);
		java.util.List<QFilter> qFilterList = new ArrayList<QFilter>();
		// 获取基础资料字段组装的默认条件
		List defaultFilterList = FilterUtil.buildBaseDataPropertyQFilters(dm, "pdm_route", pEntryRouteBP, "pdm", "47150e89000000ac");
		if (!MMCUtils.isEmptyList(defaultFilterList)) {
			qFilterList.addAll(defaultFilterList);
		}
		// 不包含本身的其他工艺路线
		Set<Long> routePKSet = getBomOrRouteIdSet("pentryroute", dm);
		if (!PlatformUtils.isNullSet(routePKSet)) {
			// 加入过滤条件
			qFilterList.add(new QFilter("id", "not in", routePKSet));
		}
		// 过滤条件 1、已审核；2、启用；3、工艺类型为A
		qFilterList.add(new QFilter("status", "=", "C"));
		qFilterList.add(new QFilter("enable", "=", "1"));
		qFilterList.add(new QFilter("processtype", "=", "A"));
		// 组织条件
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (null != org) {
			qFilterList.add(new QFilter("createorg", "=", Long.valueOf(Long.parseLong(org.getPkValue().toString()))));
		}
		if (!MMCUtils.isEmptyList(qFilterList)) {
			lfp.setQFilters(qFilterList);
			lsp.setListFilterParameter(lfp);
			lsp.setListSelectedRowCollection(null);
			event.setFormShowParameter(lsp);
		}
	}

	/**
	 * 工艺路线版本f7
	 *
	 * @param e
	 */
	private void createRouteVersionf7(BeforeF7SelectEvent e) {
		createVersionf7(e, "pentryoldrtversion", "B");
	}

	/**
	 * 变更类型F7
	 * 工艺路线变更时只取 statustype 为 A 的变更类型
	 *
	 * @param e
	 */
	private void createEcoTypef7(BeforeF7SelectEvent e) {
		// For route changes the filter is added to the existing ones rather than replacing them.
		if(isRouteChange()){
			ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
			QFilter filter = new QFilter("statustype", "=", "A");
			showParameter.getListFilterParameter().getQFilters().add(filter);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initDataByBom(e);
	}

	/**
	 * 根据BOM带出信息进行初始化
	 * @param e
	 */
	private void initDataByBom(EventObject e) {
		// Runs only when the bill was opened with an "ids" custom parameter, read as one BOM id.
		// The bill takes that BOM's org and type and change type "A", plus one product row with
		// the BOM, its material, version, the org's default eco type (0 when none) and today as
		// valid and execution date.
		BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
		Object ids = billShowParameter.getCustomParam("ids");
		if (ids == null) {
			return;
		}
		Long bomId = Long.parseLong(ids.toString());
		QFilter qFilter = new QFilter("id","=", bomId);
		DynamicObject bom = QueryServiceHelper.queryOne("pdm_mftbom",
				"createorg,type,material,materialid,version," + "replacenonum,replacenoname,newreplaceno,replaceentity,replaceno",
				qFilter.toArray());

		this.getModel().setValue("org", bom.get("createorg"));
		this.getModel().setValue("type", bom.get("type"));
		this.getModel().setValue("changetype", "A");
		Date currentDate = new Date();
		DynamicObject ecoType = EcoUtils.getDefaultEcoType(bom.getLong("createorg"));

		// 设置分录信息
		IDataModel dataModel = this.getModel();
		AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
		model.beginInit();
		// Fields and row values line up by position, so a new field needs its value at the same
		// place in addRow.
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("pentrybom", new Object[0]);
		vs.addField("bomtype", new Object[0]);
		vs.addField("proentrymaterial", new Object[0]);
		vs.addField("proentrymaterialid", new Object[0]);
		vs.addField("pentryoldversion", new Object[0]);
		vs.addField("ecotype", new Object[0]);
		vs.addField("pentryvaliddate", new Object[0]);
		vs.addField("pentryexecdate", new Object[0]);
		vs.addField("pentryexecmode", new Object[0]);
		vs.addRow(new Object[]{bomId, bom.getLong("type"), bom.getLong("material"), bom.getLong("materialid"), bom.getLong("version"),
				(ecoType == null) ? 0L : ecoType.getLong("id"), currentDate, currentDate, "A"});
		model.batchCreateNewEntryRow("pentry", vs);
		model.endInit();
		this.getView().updateView("pentry");
	}

	/**
	 * 清空子单据缓存清除创建的产品
	 * @param efv 子单据
	 * @param rowIndex 要删除行数
	 */
	private void clearEcoBomAndRouteEntry(IFormView efv,int rowIndex){
		this.clearEcoBomAndRouteEntry(efv,rowIndex,null);
	}

	/**
	 * Empties the entries of a loaded child. For route changes under rule A or B, "ismainprocess"
	 * is editable only under B. When versionCtrl is null and the child's pk exists in the
	 * database, the row's eco ids are reset to 0, the cache entry is removed, and the selection is
	 * set to "0" if it pointed there.
	 */
	private void clearEcoBomAndRouteEntry(IFormView efv, int rowIndex,String versionCtrl) {
		IDataModel subdm = efv.getModel();
		if(!subdm.isDataLoaded())
			return ;
		DynamicObject dataEntity = subdm.getDataEntity(true);
		Object ecoId = dataEntity.getPkValue();
		String subEntrys = this.getSubEntryNumber();
		// 清空子界面中分录内容
		deleteSubEntrys(efv, subdm, subEntrys);
		boolean isBomChange = this.isBomChange();
		if(isBomChange){
			deleteSubEntrys(efv, subdm, "copentry");
		}else if("B".equals(versionCtrl) || "A".equals(versionCtrl)){
			efv.setEnable("B".equals(versionCtrl), "ismainprocess");
			this.getView().sendFormAction(efv);
		}

		if (ecoId != null) {
			String ecoBomId = String.valueOf(ecoId);
			if (this.checkIsExistsDB(ecoBomId)&& (null == versionCtrl)) {
				getModel().setValue("ecobomid", 0L, rowIndex);
				getModel().setValue("ecobomdata", null, rowIndex);
				getModel().setValue("ecorouteid", 0L, rowIndex);
				getModel().setValue("ecoroutedata", null, rowIndex);
				IPageCache pc = getPageCache();
				String selectBomId = pc.get("mmc_pdm_selectbomid");
				if (ecoBomId.equals(selectBomId)) {
					pc.put("mmc_pdm_selectbomid", "0");
				}
				pc.remove(ecoBomId);
			}
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
        // Clears the "lccache" entries for the ids that beforeClosed stored as a Set string such
        // as "[1, 2]".
        String str = getPageCache().get("clearEcoBomIds");
        if (!kd.bos.util.StringUtils.isEmpty(str)) {
            Set<Long> ecoBomIdSet = PlatformUtils.ParseStringToLongSet(str);
            if (ecoBomIdSet != null && !ecoBomIdSet.isEmpty())
            {
               clearEhCacheData(ecoBomIdSet,CACHE_TYPE_LOCAL);
            }
        }
	}

	/**
	 * Deletes every product row along with its stored eco BOMs and routes, their cache entries
	 * and, for rule B rows, new versions whose "ecnbillno" is this bill number, then drops the row
	 * anchors and reopens an empty child form.
	 */
	private void removeAllPEntry(){
		IFormView view = this.getView();
		IDataModel dm = view.getModel();
		DynamicObjectCollection pentry = dm.getEntryEntity("pentry");
		Set<Long> ecoBomIdSet = new HashSet<>(16);
		Set<Long> ecoRouteIdSet = new HashSet<>(16);
		Set<Long> newVersionIdSet = new HashSet<>(16);

		int size = pentry == null ? 0 : pentry.size();
		String ecoBillNo = dm.getValue("billno").toString();
		for (int i = 0; i < size; i++) {


			DynamicObject entry = pentry.get(i);
			Long ecoBomId = entry.getLong("ecobomid");
			if(ecoBomId != null && !ecoBomId.equals(0L)) {
				ecoBomIdSet.add(ecoBomId);
			}

			Long ecoRouteId = entry.getLong("ecorouteid");
			if(ecoRouteId != null && !ecoRouteId.equals(0L)) {
				ecoRouteIdSet.add(ecoRouteId);
			}
			String versionCtrl = entry.getString("entryversioncontrol");
			if("B".equals(versionCtrl)){
				DynamicObject newVersion = entry.getDynamicObject("pentrynewversion");
				if(newVersion != null ){
					newVersionIdSet.add((Long)newVersion.getPkValue());
				}
				DynamicObject newRtVersion = entry.getDynamicObject("pentrynewrtversion");
				if(newRtVersion != null ){
					newVersionIdSet.add((Long)newRtVersion.getPkValue());
				}
			}

		}
		try {
			IPageCache pc = this.getPageCache();
			EntryGrid pEntryEG = getControl("pentry");
			if(!ecoBomIdSet.isEmpty()){

				DeleteServiceHelper.delete("pdm_ecobom",new QFilter[]{new QFilter("id","in",ecoBomIdSet)});
				clearEhCacheData(ecoBomIdSet,this.getSerialiationCacheType());
				for (Long data : ecoBomIdSet){
					pc.remove(String.valueOf(data));
				}

			}
			if(!ecoRouteIdSet.isEmpty()){

				DeleteServiceHelper.delete("pdm_ecoroute",new QFilter[]{new QFilter("id","in",ecoRouteIdSet)});
				clearEhCacheData(ecoRouteIdSet,this.getSerialiationCacheType());
				for (Long data : ecoRouteIdSet){
					pc.remove(String.valueOf(data));
				}
			}
			if(!newVersionIdSet.isEmpty()){
				QFilter qfilter = new QFilter("id" , "in",newVersionIdSet);
				qfilter.and(new QFilter("ecnbillno","=",ecoBillNo));
				// 删除本变更单建立的新版本
				DeleteServiceHelper.delete("bd_bomversion_new",new QFilter[]{qfilter});
			}
			// 清理缓存
			String lastindex = pc.get("lastindex");
			if (StringUtils.isNotEmpty(lastindex)) {
				pc.remove("lastindex");
				pc.remove("lastindexchangetype");
			}
			String entryinfo = pc.get("mmc_eco_entryinfo");
			if (StringUtils.isNotEmpty(entryinfo)) {
				pc.remove("mmc_eco_entryinfo");
			}
			String selectBomId = pc.get("mmc_pdm_selectbomid");
			if (StringUtils.isNotEmpty(selectBomId)) {
				pc.remove("mmc_pdm_selectbomid");
			}


			this.getView().getModel().deleteEntryData("pentry");
			if (pEntryEG != null)
				pEntryEG.clearEntryState();
		} catch (Exception e) {
			// Any failure is logged and rethrown as a KDBizException with the delete-failure
			// message.
			logger.error(e);
			throw new KDBizException(e, new ErrorCode("delete-ecobom-fial", String.format(
					ResManager.loadKDString("删除工程变更数据失败。", "ECOEditPlugin_25", "mmc-pdm-formplugin",new Object[0]))));
		}
		this.showEcobomPage("", OperationStatus.ADDNEW, false);

	}


	private void setValueByNewBom(IDataModel model,DynamicObject newBom) {


		for (String field : ECOBOM_UP_FIELD) {
			if (newBom.containsProperty(field))
				model.setValue(field, newBom.get(field));
		}
	}
	private void setValueByNewRoute(IDataModel model,DynamicObject newRoute) {
		for (String field : ECOROUTE_UP_FIELD) {
			if (newRoute.containsProperty(field))
				model.setValue(field, newRoute.get(field));
		}
	}

	/**
	 * 记录本次复制粘贴操作
	 * <br>
	 * 当开始复制的行和目标行不一致时 视为复制粘贴操作
	 * @param rowIndex
	 */
	private void setIscopy(int rowIndex) {
		// Example: a change on row 4 while row 1 is selected marks "iscopy". An exception while
		// reading the grid is only logged, leaving the mark unset.
		try {
			EntryGrid entryGrid = this.getView().getControl("pentry");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length > 0 && selectRows[0] != rowIndex){
				this.getPageCache().put("iscopy", "true");
			}
		}catch (Exception e){
			logger.info("copy error:"+e.getMessage());
		}

	}


}

/*
 * The base of the engineering change bill's edit plug-in: what the change object ("changetype":
 * "A" BOM, "B" route) decides (entities, child entries and their fields, the eco id field), the
 * eco objects built from a product row and merged back into it on save, the F7 helpers and the
 * version rule decisions. Its propertyChanged does not dispatch to the subclass's per-change
 * handler: the subclass does that itself, once per change.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.BOMVersionUtil;
import kd.mmc.pdm.common.util.MMCUtils;

public class ECOBaseEditPlugin extends AbstractBillPlugIn {

	private static final Log logger = LogFactory.getLog(ECOBaseEditPlugin.class);

	/** Eco objects as Base64 strings in the page cache. */
	protected static final String CACHE_TYPE_PAGE = "pagecache";
	/** Eco objects in the local in-process cache; the page cache holds only their keys. */
	protected static final String CACHE_TYPE_LOCAL = "lccache";

	private static final String ECOBOM = "pdm_ecobom";
	private static final String ECOROUTE = "pdm_ecoroute";

	// ------------------------------------------------------------ change object

	public String getChangeType() {
		Object changeType = this.getModel().getValue("changetype");
		return changeType == null ? "" : changeType.toString();
	}

	public boolean isBomChange() {
		return "A".equals(getChangeType());
	}

	public boolean isRouteChange() {
		return "B".equals(getChangeType());
	}

	/** The eco entity and child form: eco route for a route change, else eco BOM. */
	public String getEcoEntityByChangeType() {
		return isRouteChange() ? ECOROUTE : ECOBOM;
	}

	/** The entity changed: the route for a route change, else the manufacturing BOM. */
	public String getEntityByChangeType() {
		return isRouteChange() ? "pdm_route" : "pdm_mftbom";
	}

	/** The child's main entry: the components of an eco BOM, the processes of an eco route. */
	public String getSubEntryNumber() {
		return isRouteChange() ? "processentry" : "entry";
	}

	/** The child entry whose rows carry the execution mode, action time and valid date. */
	public String getShowSubEntryNumber() {
		return getSubEntryNumber();
	}

	public String getEntryModeField(String entryKey) {
		return "copentry".equals(entryKey) ? "copentrymode" : "entrymode";
	}

	public String getActtimeField(String entryKey) {
		return "copentry".equals(entryKey) ? "copacttime" : "acttime";
	}

	public String getEntryValidDateField(String entryKey) {
		return "copentry".equals(entryKey) ? "copentryvaliddate" : "entryvaliddate";
	}

	public String getEcoBomIdField() {
		return isRouteChange() ? "ecorouteid" : "ecobomid";
	}

	/** The row's eco id for the change type; 0 when the row has none. */
	public Long getEcoBomId(DynamicObject pentryRow) {
		if (pentryRow == null || !pentryRow.containsProperty(getEcoBomIdField())) {
			return 0L;
		}
		return pentryRow.getLong(getEcoBomIdField());
	}

	/** The non-zero eco ids of all product rows, in row order. */
	public Set<Long> getEcoBomIdSet() {
		Set<Long> ids = new LinkedHashSet<>();
		DynamicObjectCollection rows = this.getModel().getEntryEntity("pentry");
		if (rows != null) {
			for (DynamicObject row : rows) {
				Long id = getEcoBomId(row);
				if (!PlatformUtils.isNullLong(id)) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	// ------------------------------------------------------------ cache

	public String getSerialiationCacheType() {
		return CACHE_TYPE_PAGE;
	}

	public boolean isLcCacheType() {
		return CACHE_TYPE_LOCAL.equals(getSerialiationCacheType());
	}

	/** Drops the local-cache copies of these eco ids; page-cache copies are not touched here. */
	public void clearEhCacheData(Set<Long> ids, String cacheType) {
		if (ids == null || !CACHE_TYPE_LOCAL.equals(cacheType)) {
			return;
		}
		for (Long id : ids) {
			if (!PlatformUtils.isNullLong(id)) {
				ECNLocalCacheUtils.removeLocalCache(id);
			}
		}
	}

	/**
	 * Sets the value with "isIgnoreChangeListener" on, so the subclass's handler skips the change
	 * it raises.
	 */
	public void setValueWithIgnoreChange(IDataModel dm, String key, Object value, int row) {
		this.getPageCache().put("isIgnoreChangeListener", "true");
		try {
			dm.setValue(key, value, row);
		} finally {
			this.getPageCache().put("isIgnoreChangeListener", "false");
		}
	}

	// ------------------------------------------------------------ eco objects

	/**
	 * A new eco BOM for the row: the given id, or a new one for 0; the header from the row's BOM,
	 * BOM type, materials, aux property and valid date; no entries yet. The number is the BOM's
	 * (empty without a BOM).
	 */
	public DynamicObject genEcoBOMByPEntry(DynamicObject row, int rowIndex, Long ecoId) {
		DynamicObject ecoBom = ORM.create().newDynamicObject(ECOBOM);
		ecoBom.set("id", PlatformUtils.isNullLong(ecoId) ? ORM.create().genLongId(ECOBOM) : ecoId);
		DynamicObject bom = MMCUtils.getDynamicObjectDynamicObjectData(row, "pentrybom");
		String number = MMCUtils.getDynamicObjectStringData(bom, "number");
		ecoBom.set("number", number == null ? "" : number);
		ecoBom.set("productno", String.valueOf(rowIndex + 1));
		ecoBom.set("type", MMCUtils.getDynamicObjectDynamicObjectData(row, "bomtype"));
		ecoBom.set("material", MMCUtils.getDynamicObjectDynamicObjectData(row, "proentrymaterial"));
		ecoBom.set("materialid", MMCUtils.getDynamicObjectDynamicObjectData(row, "proentrymaterialid"));
		ecoBom.set("version", MMCUtils.getDynamicObjectDynamicObjectData(bom, "version"));
		ecoBom.set("auxproperty", MMCUtils.getDynamicObjectDynamicObjectData(row, "bomauxproperty"));
		DynamicObject org = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
		ecoBom.set("createorg", org != null ? org : this.getModel().getValue("org"));
		ecoBom.set("optioncontrol", MMCUtils.getDynamicObjectStringData(bom, "optioncontrol"));
		ecoBom.set("iscoproduct", MMCUtils.getDynamicObjectBooleanData(bom, "iscoproduct"));
		ecoBom.set("wbs", MMCUtils.getDynamicObjectData(bom, "wbs"));
		for (String field : new String[] { "configuredcode", "replacenonum", "replacenoname", "newreplaceno", "replaceentity", "replaceno" }) {
			ecoBom.set(field, MMCUtils.getDynamicObjectData(bom, field));
		}
		ecoBom.set("pentryvaliddate", MMCUtils.getDynamicObjectData(row, "pentryvaliddate"));
		return ecoBom;
	}

	/** The same for an eco route, from the row's route; the number and name are the route's. */
	public DynamicObject genEcoRouteByPEntry(DynamicObject row, int rowIndex, Long ecoId) {
		DynamicObject ecoRoute = ORM.create().newDynamicObject(ECOROUTE);
		ecoRoute.set("id", PlatformUtils.isNullLong(ecoId) ? ORM.create().genLongId(ECOROUTE) : ecoId);
		DynamicObject route = MMCUtils.getDynamicObjectDynamicObjectData(row, "pentryroute");
		String number = MMCUtils.getDynamicObjectStringData(route, "number");
		String name = MMCUtils.getDynamicObjectStringData(route, "name");
		ecoRoute.set("number", number == null ? "" : number);
		ecoRoute.set("name", name == null ? "" : name);
		ecoRoute.set("routeid", route);
		ecoRoute.set("processtype", route == null ? "A" : route.getString("processtype"));
		ecoRoute.set("productno", String.valueOf(rowIndex + 1));
		ecoRoute.set("routeversion", MMCUtils.getDynamicObjectDynamicObjectData(row, "pentryoldrtversion"));
		ecoRoute.set("ismainprocess", MMCUtils.getDynamicObjectBooleanData(route, "ismainprocess"));
		ecoRoute.set("fremark", MMCUtils.getDynamicObjectData(route, "fremark"));
		DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(row, "proentrymaterialid");
		ecoRoute.set("material", material);
		ecoRoute.set("unit", MMCUtils.getDynamicObjectDynamicObjectData(material, "baseunit"));
		ecoRoute.set("auxproperty", MMCUtils.getDynamicObjectDynamicObjectData(row, "bomauxproperty"));
		DynamicObject org = MMCUtils.getDynamicObjectDynamicObjectData(route, "createorg");
		ecoRoute.set("createorg", org != null ? org : this.getModel().getValue("org"));
		for (String field : new String[] { "configcode", "wbs", "routereplace", "routereplacenum", "routereplacename", "routereplaceid",
				"routereplaceentity" }) {
			ecoRoute.set(field, MMCUtils.getDynamicObjectData(route, field));
		}
		ecoRoute.set("pentryvaliddate", MMCUtils.getDynamicObjectData(row, "pentryvaliddate"));
		return ecoRoute;
	}

	/**
	 * Merges the row into its eco object for saving: the row's eco id, materials, aux property,
	 * eco type, valid date and the bill org; the BOM type and (under rule D) the new version for
	 * a BOM, the new route version for a route. An object already stored is saved as an update.
	 */
	public DynamicObject setEcoDataByPentry(DynamicObject row, DynamicObject ecoObj, Map<Long, DynamicObject> existing) {
		Long ecoId = getEcoBomId(row);
		if (!PlatformUtils.isNullLong(ecoId)) {
			ecoObj.set("id", ecoId);
		}
		boolean versionD = "D".equals(row.getString("entryversioncontrol"));
		if (isBomChange()) {
			ecoObj.set("type", row.getDynamicObject("bomtype"));
			ecoObj.set("material", row.getDynamicObject("proentrymaterial"));
			ecoObj.set("materialid", row.getDynamicObject("proentrymaterialid"));
			if (versionD) {
				ecoObj.set("version", row.getDynamicObject("pentrynewversion"));
			}
		} else {
			ecoObj.set("material", row.getDynamicObject("proentrymaterialid"));
			if (versionD) {
				ecoObj.set("routeversion", row.getDynamicObject("pentrynewrtversion"));
			}
		}
		ecoObj.set("productno", row.getString("seq"));
		ecoObj.set("auxproperty", row.getDynamicObject("bomauxproperty"));
		ecoObj.set("ecotype", row.getDynamicObject("ecotype"));
		ecoObj.set("pentryvaliddate", row.get("pentryvaliddate"));
		Object org = this.getModel().getValue("org");
		if (org != null) {
			ecoObj.set("createorg", org);
		}
		if (existing != null && existing.containsKey(ecoObj.getLong("id"))) {
			ecoObj.getDataEntityState().setFromDatabase(true);
		}
		return ecoObj;
	}

	/**
	 * On a second save of a stored bill: the eco objects of product rows deleted since the last
	 * save are deleted from the store.
	 */
	public void doSecondSaveDeal() {
		DynamicObject bill = this.getModel().getDataEntity();
		if (!bill.getDataEntityState().getFromDatabase()) {
			return;
		}
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), this.getView().getEntityId());
		if (stored == null) {
			return;
		}
		Set<Long> now = getEcoBomIdSet();
		List<Long> gone = new ArrayList<>();
		for (DynamicObject row : stored.getDynamicObjectCollection("pentry")) {
			Long id = getEcoBomId(row);
			if (!PlatformUtils.isNullLong(id) && !now.contains(id)) {
				gone.add(id);
			}
		}
		if (!gone.isEmpty()) {
			DeleteServiceHelper.delete(getEcoEntityByChangeType(), new QFilter[] { new QFilter("id", "in", gone) });
			logger.info("eco objects of deleted rows removed: " + gone);
		}
	}

	/**
	 * Fills the production material ("entrymaterial") of each component row that has only its
	 * master material ("entrymaterialid"), from the production information in the bill org.
	 */
	public List<DynamicObject> setSubMaterial(List<DynamicObject> ecoBoms, DynamicObject org) {
		if (org == null) {
			return ecoBoms;
		}
		for (DynamicObject ecoBom : ecoBoms) {
			for (DynamicObject entry : ecoBom.getDynamicObjectCollection("entry")) {
				DynamicObject master = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
				if (master != null && MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial") == null) {
					DynamicObject mft = MaterialMftQueryHelper.getDataCacheByMaterial(master, org);
					if (mft != null) {
						entry.set("entrymaterial", mft);
					}
				}
			}
		}
		return ecoBoms;
	}

	/** The eco object with this id is stored in the entity of the change type. */
	public boolean checkIsExistsDB(String ecoId) {
		if (MMCUtils.isEmptyString(ecoId) || !ecoId.matches("\\d+") || "0".equals(ecoId)) {
			return false;
		}
		return QueryServiceHelper.exists(getEcoEntityByChangeType(), Long.valueOf(ecoId));
	}

	public void clearRouteEntry(DynamicObject ecoRoute) {
		for (String entry : new String[] { "processentry", "processentry1", "entryentity", "relentryentity" }) {
			if (ecoRoute.containsProperty(entry)) {
				ecoRoute.getDynamicObjectCollection(entry).clear();
			}
		}
	}

	// ------------------------------------------------------------ picks and lookups

	/** The picked rows' primary keys, in pick order. */
	public List<Long> getIdFromReturnValue(ListSelectedRowCollection rows) {
		List<Long> ids = new ArrayList<>();
		if (rows != null) {
			for (ListSelectedRow row : rows) {
				Object pk = row.getPrimaryKeyValue();
				if (pk != null) {
					Long id = pk instanceof Long ? (Long) pk : Long.valueOf(pk.toString());
					if (!ids.contains(id)) {
						ids.add(id);
					}
				}
			}
		}
		return ids;
	}

	/**
	 * False (with a message) when a picked BOM or route is already on another product row than
	 * the selected one; true to go on.
	 */
	public boolean checkReturnIdIsExists(Set<Long> pickedIds, String fieldKey) {
		EntryGrid grid = this.getView().getControl("pentry");
		int selected = grid == null || grid.getSelectRows().length == 0 ? -1 : grid.getSelectRows()[0];
		DynamicObjectCollection rows = this.getModel().getEntryEntity("pentry");
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject value = MMCUtils.getDynamicObjectDynamicObjectData(rows.get(i), fieldKey);
			if (i != selected && value != null && pickedIds.contains(value.getLong("id"))) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString(
						"“%1$s”已在产品分录第%2$s行中，请重新选择。", "ECOBaseEditPlugin_1", "mmc-pdm-formplugin", new Object[0]),
						value.getString("number"), i + 1));
				return false;
			}
		}
		return true;
	}

	/** The bill's product-row field of a BOM or route, or null. */
	public BasedataProp getBomOrRouteBaseProp(String fieldKey) {
		DynamicProperty entry = this.getModel().getDataEntityType().getProperty("pentry");
		DynamicProperty prop = entry == null || entry.getItemType() == null ? null : entry.getItemType().getProperty(fieldKey);
		return prop instanceof BasedataProp ? (BasedataProp) prop : null;
	}

	/** The BOMs or routes already on product rows. */
	public Set<Long> getBomOrRouteIdSet(String fieldKey, IDataModel dm) {
		Set<Long> ids = new HashSet<>();
		for (DynamicObject row : dm.getEntryEntity("pentry")) {
			DynamicObject value = MMCUtils.getDynamicObjectDynamicObjectData(row, fieldKey);
			if (value != null) {
				ids.add(value.getLong("id"));
			}
		}
		return ids;
	}

	/** No extra filter on the product lookup. */
	public QFilter getMaterialIdFilter(int rowIndex) {
		return null;
	}

	// ------------------------------------------------------------ eco type and dates

	/** The default eco type of the bill org, or null. */
	public DynamicObject getDefaultEcoType() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		return org == null ? null : EcoUtils.getDefaultEcoType(org.getLong("id"));
	}

	public boolean isAdjustActtime(DynamicObject ecoType) {
		return ecoType != null && ecoType.getBoolean("adjustacttime");
	}

	/** A new row's valid and execution dates are today, its mode "A" and its eco type the default. */
	public void dealPenrtryDate(int rowIndex) {
		IDataModel dm = this.getModel();
		Date now = new Date();
		DynamicObject ecoType = getDefaultEcoType();
		dm.beginInit();
		dm.setValue("pentryvaliddate", now, rowIndex);
		dm.setValue("pentryexecdate", now, rowIndex);
		dm.setValue("pentryexecmode", "A", rowIndex);
		if (ecoType != null) {
			dm.setValue("ecotype", ecoType, rowIndex);
		}
		dm.endInit();
	}

	// ------------------------------------------------------------ version rules

	/** The version rule of the product row with this seq (1-based); empty when there is none. */
	public String getControlVersion(int seq) {
		for (DynamicObject row : this.getModel().getEntryEntity("pentry")) {
			if (row.getInt("seq") == seq) {
				String rule = row.getString("entryversioncontrol");
				return rule == null ? "" : rule;
			}
		}
		return "";
	}

	/**
	 * Whether a BOM of this type needs the product's production information: every purpose but
	 * "B" does.
	 */
	public boolean isNeedMaterialMft(DynamicObject bomType) {
		return bomType != null && !"B".equals(bomType.getString("purpose"));
	}

	/**
	 * Under rule D, whether the row's new version is entered: it needs a product, and for a BOM a
	 * BOM type with a default version rule.
	 */
	public boolean isNeedVersion(DynamicObject bomType, DynamicObject materialMaster, DynamicObject org) {
		if (materialMaster == null) {
			return false;
		}
		if (!isBomChange()) {
			return true;
		}
		return bomType != null && BOMVersionUtil.getBomTypeDefVersionRule(bomType) != null;
	}

	/**
	 * Under rule D, a row without a new version takes the product's only version of the change
	 * type ("bd_bomversion_new", type A BOM / B route), when it has exactly one.
	 */
	public void setProductNewVersion(Object newMaterial, String fieldKey, int rowIndex) {
		IDataModel dm = this.getModel();
		String versionField = isBomChange() ? "pentrynewversion" : "pentrynewrtversion";
		if (!"D".equals(dm.getValue("entryversioncontrol", rowIndex)) || dm.getValue(versionField, rowIndex) != null) {
			return;
		}
		DynamicObject master = getMaterialMasterByRow(dm, rowIndex);
		if (master == null) {
			return;
		}
		QFilter filter = new QFilter("material", "=", master.getPkValue());
		filter.and(new QFilter("type", "=", isBomChange() ? "A" : "B"));
		DynamicObject[] versions = BusinessDataServiceHelper.load("bd_bomversion_new", "id", new QFilter[] { filter });
		if (versions != null && versions.length == 1) {
			dm.setValue(versionField, versions[0].getPkValue(), rowIndex);
		}
	}

	// ------------------------------------------------------------ materials

	/** The master material of a production material (an object or its pk). */
	public DynamicObject getMaterialMasterByObject(Object productionMaterial) {
		DynamicObject mft = productionMaterial instanceof DynamicObject ? (DynamicObject) productionMaterial
				: productionMaterial == null ? null : BusinessDataServiceHelper.loadSingle(productionMaterial, "bd_materialmftinfo");
		return MMCUtils.getDynamicObjectDynamicObjectData(mft, "masterid");
	}

	/** The row's master material: the product, else the master of its production material. */
	public DynamicObject getMaterialMasterByRow(IDataModel dm, int row) {
		DynamicObject master = MMCUtils.getDataModelDynamicObjectData(dm, "proentrymaterialid", row);
		if (master == null) {
			DynamicObject mft = MMCUtils.getDataModelDynamicObjectData(dm, "proentrymaterial", row);
			master = mft == null ? null : getMaterialMasterByObject(mft);
		}
		return master;
	}

	public Long getDynamicObjectId(DynamicObject obj) {
		return obj == null || obj.getPkValue() == null ? 0L : Long.valueOf(obj.getPkValue().toString());
	}

	// ------------------------------------------------------------ view

	public boolean isViewStatus() {
		return OperationStatus.VIEW.equals(this.getView().getStatus());
	}

	/**
	 * The child's header fields that the bill writes itself (from the product row) are marked
	 * unchanged, so that only the user's own edits count as changes of the child.
	 */
	public void comCtrl(IFormView childView) {
		DynamicObject data = childView.getModel().getDataEntity();
		for (String field : new String[] { "productno", "number", "name", "type", "createorg", "material", "materialid",
				"version", "routeversion", "processtype", "unit", "auxproperty", "pentryvaliddate" }) {
			DynamicProperty p = data.getDynamicObjectType().getProperty(field);
			if (p != null) {
				data.getDataEntityState().setBizChanged(p.getOrdinal(), false);
			}
		}
	}

	/** The child's header tag in a change description, naming the BOM or route. */
	public String getChangeDescByChangeTypeA(String number) {
		return String.format(isRouteChange()
				? ResManager.loadKDString("工艺路线%s", "ECOBaseEditPlugin_2", "mmc-pdm-formplugin", new Object[0])
				: ResManager.loadKDString("BOM%s", "ECOBaseEditPlugin_3", "mmc-pdm-formplugin", new Object[0]), number);
	}

	/** The prefix before a change description of the child's entries, naming the BOM or route. */
	public String getChangeDescByChangeTypeB(String number) {
		return getChangeDescByChangeTypeA(number) + "-";
	}
}

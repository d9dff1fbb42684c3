/*
 * Expands a manufacturing BOM into a hierarchical entry grid for product configuration, and
 * returns the chosen configuration to the calling page on close. getEntryDataSet walks one BOM
 * level at a time. It gives each entry a fresh id and a dotted row number, then either parks the
 * entry in a per-page hidden list or adds a visible row through addNewRow, which applies checkbox
 * and quantity rules and copies the entry's data. callSelf then loads the child BOM of the entry's
 * material and recurses. The whole recursion shares the rowNum field, the page cache keys
 * "deadnode", "bomopentype", "qtyopt" and "material_<id>", and the hidden map keyed by page id.
 */
package kd.mmc.pdm.formplugin.productconfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.constants.Productconfig;
import kd.mmc.pdm.common.enums.BOMOpenTypeEnum;
import kd.mmc.pdm.common.objectbeen.FeatureValueObj;
import kd.mmc.pdm.common.objectbeen.ProdConfigureFeatureDefAndValObj;
import kd.mmc.pdm.common.util.MaterialUtil;

public class ProductConfigsEdit extends ProductConfigsBaseEdit implements RowClickEventListener {

	/**
	 * Message format filled in isRepeatBom with the dotted row number of a material that repeats
	 * one of its ancestors.
	 */
	private static final String MESSAGE = getNodeRepeat();

	/**
	 * View row index of the most recently added grid row. Row 0 is the root row written by
	 * setFirstRowData, and setRowData increments this before each new row, so child rows take view
	 * rows 1, 2 and so on in the order they are appended.
	 */
	private int rowNum = 0;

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
	private Long createGenLongId(ORM create) {
		return create.genLongId("pdm_mftbom");
	}

	/**
	 * Expands one BOM level, where fnum is the parent's dotted row number and pid the parent row's
	 * id. Each entry's pnum is fnum plus "." plus its seq, so fnum "1.2" and seq 30 give "1.2.30".
	 */
	private void getEntryDataSet(DynamicObjectCollection bomEntrys,
			DynamicObjectCollection bomTreeEntrys, String fnum, Long pid,
			QFilter superBomIds, DynamicObject bomTreeEntry,
			Map<String, Long> isRepectDynamicObject, String optioncontrol) {
		if (bomEntrys.isEmpty()) {
			return;
		}
		IFormView fv = getView();
		IPageCache pc = fv.getPageCache();
		ORM create = ORM.create();
		for (int index = 0; index < bomEntrys.size(); index++) {
			DynamicObject bomEntry = (DynamicObject) bomEntrys.get(index);
			// The source entry id is read before the id is replaced and ends up in
			// superbomentryid, so the row can still be traced to its BOM entry. The new id becomes
			// the pid of its children in callSelf.
			long superBomEntryId = bomEntry.getLong("id");
			bomEntry.set("id", createGenLongId(create));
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
					 index, isRepectDynamicObject, optioncontrol, superBomEntryId);
			if (isRepeatBom(fnum, pnum, bomEntry, isRepectDynamicObject)) {
				getView().getPageCache().put("deadnode", pnum);
				return ;
			} else if (StringUtils.equals(pc.get("bomopentype"),
					BOMOpenTypeEnum.SINGLESTAGE.getValue())){
				continue;
			}
			callSelf(superBomIds, bomTreeEntrys, pnum, bomEntry, bomTreeEntry,
					isRepectDynamicObject);
		}
	}

	/**
	 * setRowData must run before copyProperies. It advances rowNum, which setAuxproperty uses as
	 * the new row's index, and it writes the minimum and maximum quantity that copyProperies
	 * checks against.
	 */
	private void addNewRow(DynamicObjectCollection bomTreeEntrys, Long pid,
			DynamicObject bomEntry, String pnum,  int index
			,Map<String, Long> isRepectDynamicObject, String optioncontrol
			, long superBomEntryId) {
		DynamicObject newBomEntry = (DynamicObject) bomTreeEntrys.addNew();
		Long materialId = bomEntry.getDynamicObject("entrymaterialid")
				.getLong("id");
		setRowData(bomTreeEntrys, pid, bomEntry, newBomEntry);
		isRepectDynamicObject.put(pnum, materialId);
		setAuxproperty(bomEntry.getDynamicObject("entrymaterialid"), rowNum);
		copyProperies(bomEntry, newBomEntry, pnum, pid, index,
				optioncontrol, superBomEntryId);
	}

	private void setRowData(DynamicObjectCollection bomTreeEntrys, Long pid,
			DynamicObject dynamicObject, DynamicObject newBomEntry) {
		DynamicObject parent = getParentInfo(bomTreeEntrys, pid);
		boolean qtyoptOptctl = dynamicObject.getBoolean("qtyopt");
		boolean optOptctl = dynamicObject.getBoolean("opt");
		boolean preferoptOptctl = dynamicObject.getBoolean("preferopt");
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
			setPageCacheCtrlQty(dynamicObject);

			newBomEntry.set("maxqtyopt", dynamicObject.get("maxqtyopt"));
			newBomEntry.set("minqtyopt", dynamicObject.get("minqtyopt"));
			newBomEntry.set("entryqtydenominator", 1);
			newBomEntry.set("entryqtynumerator", dynamicObject.get("minqtyopt"));
			getView().setEnable(true, rowNum, "entryqty");
			getView().setEnable(true, rowNum, "entryqtydenominator");
			getView().setEnable(true, rowNum, "entryqtynumerator");
		} else {
			// These fixed 1/1 values are only defaults: copyProperies afterwards copies the source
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
	private boolean onlyConfigData(DynamicObject dynamicObject,
			DynamicObject object, String pnum, Long pid, int index, String optioncontrol,
			long superBomEntryId) {

		boolean flag = !dynamicObject.getBoolean("qtyopt") && !dynamicObject.getBoolean("opt")
					 && !dynamicObject.getBoolean("preferopt");
		boolean onlyConfigData = false;
		DynamicObject matObj = dynamicObject.getDynamicObject("entrymaterialid");

		if (matObj == null) {
			return true;
		}

		String configproperties = matObj.getString("configproperties");

		if (StringUtils.equals(getPageCache().get("bomopentype"),
				BOMOpenTypeEnum.CONFIGURABLE.getValue())) {
			Boolean isUseAuxpty = Boolean.FALSE;
			Object tempObj = dynamicObject.get("entrymaterialid");
			if (StringUtils.isNotBlank(tempObj)) {

				isUseAuxpty = isUseAuxpty((DynamicObject) tempObj);
			}
			List<DynamicObject> hidelist = (List<DynamicObject>) Productconfig.getHiddenMap().get(getView().getPageId());

			if (!isUseAuxpty && !"2".equals(configproperties) && !"3".equals(configproperties) && flag) {

				if (null == hidelist) {
					hidelist = new ArrayList<>();
				}
				DynamicObject target = new DynamicObject(object.getDynamicObjectType());
				// Such entries always have qtyopt false, so copyProperies skips the min and max
				// comparison and never reads the unset quantity bounds on the new object.
				copyProperies(dynamicObject, target, pnum, pid, index,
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
			Map<String, Long> isRepectDynamicObject) {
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
					superBomEntry, isRepectDynamicObject, optioncontrol);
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

	private void copyProperies(DynamicObject source, DynamicObject target, String pnum,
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

		BigDecimal divide = BigDecimal.ONE;
		boolean isQtyOpt = source.getBoolean("qtyopt");
		// With a positive denominator, the ratio is taken at the numerator's scale with rounding
		// mode 4 (half up). A quantity-optional entry outside [min, max] is reset to min/1; for
		// example, 5.00/2 gives 2.50, and with min 1 and max 2 the row becomes 1/1. Otherwise the
		// source pair is copied, and a zero or negative denominator gives 1/1.
		if (sourceQtyDenom.compareTo(BigDecimal.ZERO) > 0) {
			divide = sourceQtyNumer.divide(sourceQtyDenom, sourceQtyNumer
					.scale(), 4);
			BigDecimal maxQtyopt = target.getBigDecimal("maxqtyopt");
			BigDecimal minQtyopt = target.getBigDecimal("minqtyopt");
			if (isQtyOpt
					&& (divide.compareTo(minQtyopt) < 0
					|| divide.compareTo(maxQtyopt) > 0)) {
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
	private boolean isRepeatBom(String pnum, String selfNum, DynamicObject dynamicObject,
			Map<String, Long> isRepectDynamicObject) {
		boolean retFlag = false;
		Long materialId = dynamicObject.getDynamicObject("entrymaterialid").getLong("id");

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
			if (isRepectDynamicObject.get(rowNum).longValue() == materialId.longValue()) {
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
	private Set<Integer> ParseStringToIntSet(String str) {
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

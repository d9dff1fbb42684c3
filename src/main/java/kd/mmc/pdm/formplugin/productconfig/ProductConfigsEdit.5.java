/*
 * Backs the product configuration edit page, where a user checks assembly rows in the BOM tree and
 * sets feature values, then previews or saves the configuration. Changes to the production org or
 * the variable material are validated by checkSchme. On failure it rolls back; on success
 * reloadView clears the entries and reloads them. After the save operations, afterDoOperation
 * copies BOM error details, the saved id and the config code from the operation options into the
 * page cache and the model. isFrontOperateError later reads those cached errors to block the next
 * operation. Rows hidden for this page id are kept in Productconfig's hidden map.
 * getCheckedAssemblyData merges them back into the tree, and afterDoOperation removes them again.
 */
package kd.mmc.pdm.formplugin.productconfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.constants.Productconfig;
import kd.mmc.pdm.common.enums.BOMOpenTypeEnum;
import kd.mmc.pdm.common.enums.ProductConfigPageTypeEnum;

/**
 * 产品配置单主编辑页面<br>
 * 用于用户手动配置或查看配置单
 */
public class ProductConfigsEdit extends ProductConfigsBaseEdit implements RowClickEventListener{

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
		for (Integer integer : selectRows) {
			int i = integer.intValue();
			selectRow.append(i).append(',');
		}
		operate.getOption().setVariableValue("selectTreeList", selectRow.toString());
	}

	private Set<Long> checkPItemSelected(){  
		IDataModel model = getModel();
		// Holds only the ids of rows whose checkbox is off; checked rows add nothing to the set.
		Set<Long> notCheckedIdSet = new HashSet<>(64);
		
		DynamicObjectCollection entryCol = model.getEntryEntity("treeentryentity");
		for(int i=0 ; i<entryCol.size() ; i++){
			DynamicObject entryObj = (DynamicObject)entryCol.get(i);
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
		String exceptionMassage = getPageCache().get("exceptionMessage");

		// Runs only when nothing was edited and an earlier save left a BOM error in the page
		// cache. It relies on the errorSuperBomId and errorSuperBomModifytime entries that
		// afterDoOperation stores alongside the message.
		if (!dataChanged && !StringUtils.isBlank(exceptionMassage)) {
			String superBomId = getPageCache().get("errorSuperBomId");
			DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(superBomId, "pdm_mftbom");
			Long modifytime = Long.parseLong(getPageCache().get("errorSuperBomModifytime"));
			Date newModifytime = loadSingle.getDate("modifytime");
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
		
		if (!getModel().getDataChanged() && !StringUtils.isBlank(exceptionMassage)) {
			getView().showErrorNotification(exceptionMassage);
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
			List<DynamicObject> hideMap = (List) Productconfig.getHiddenMap().get(getView().getPageId());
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
		// Reads configtype from productconfigplan without a null check, so a plan must already be
		// chosen before the preview is opened.
		DynamicObject value = (DynamicObject) getModel().getValue("productconfigplan");
		String  type = value.getString("configtype");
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
		String bomopentype = (String)getPageCache().get("bomopentype");
		DynamicObjectCollection decs = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
		// copy shares the tree's row type and receives only the rows whose checkbox is set.
		DynamicObjectCollection copy = new DynamicObjectCollection(decs.getDynamicObjectType(),decs);
		for (DynamicObject next : decs) {
			if (next.getBoolean("checkbox")) {
				copy.add(next);
			}
		}
		List<DynamicObject> hidelist = (List) Productconfig.getHiddenMap().get(getView().getPageId());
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
			// entryseq values are sorted as strings, so the order is lexicographic; keys "1",
			// "1.1" and "2" come out in that order.
			ArrayList<String> list = new ArrayList<>(keySet);
			Collections.sort(list);
			result.clear();
			for (int index = 0; index < list.size(); index++) {
				String string = list.get(index);
				DynamicObject dynamicObject = compareMap.get(string);
				// Renumbers seq from 1 in the sorted order. With the keys above the seq values
				// become 1, 2 and 3, and setSelectComponentSeqList collects these new numbers.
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
		TreeEntryGrid grid =   (TreeEntryGrid)getView().getControl("treeentryentity"); 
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
				if (!checkSchme(changeSet[0],"org")) return;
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
				setRelationFeaure(changeData);
				int index = getModel().getEntryCurrentRowIndex("entryentity");
				DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
				hideFeature(entryCol, null, index);//隐藏不满足条件的特征值
				break;
			default:
		}
	}
	private boolean checkSchme(ChangeData changeData,String type) {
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
		// Any non-null new value wipes the tree, feature entries, super BOM and plan, even if
		// validation later rejects the change.
		if (newValue != null) {
			beforLoadToDeleteData();
		}
		// A missing org or material gives -1, so the check stops here without loading a scheme.
		if (materielL ==-1 || proOrg == -1) {
			return false;
		}
		// Starts from existSchme's message text; a non-empty result means the change must be
		// rejected.
		String s = existSchme(proOrg, materielL ,material);
		if (material !=null) {
			String materialtype = material.getString("configproperties");
			// Only a material whose configproperties is "2" may be configured; any other value
			// adds a formatted message naming the material.
			if (!materialtype.equalsIgnoreCase("2")) {
				s += String.format(ResManager.loadKDString("\u7269\u6599\u201c%s\u201d\u987b\u4e3a\u914d\u7f6e\u4ef6\uff0c\u624d\u80fd\u8fdb\u884c\u914d\u7f6e\u3002\u00a0", "ProductConfigsBaseEdit_0", "mmc-pdm-formplugin", new Object[0]), 
						material.getString("name"));
				s += "\r\n";
			}
		}
		if(StringUtil.isNotEmpty(s)){
			getView().showTipNotification(s);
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
		if (!checkSchme(changeDatas,"material")) {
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
		beforLoadToDeleteData();
	}
	
	private void setRelationFeaure(ChangeData changeData) {
		Object newVal = changeData.getNewValue();
		changeData.getRowIndex();
		int index = getModel().getEntryCurrentRowIndex("entryentity");
		
		// Only a cleared value removes the related rows. The current row must still have a
		// featureid, because its id is read directly.
		if (newVal == null || ("").equals(newVal)) {
			DynamicObject entryObj = (DynamicObject)getModel().getEntryRowEntity("entryentity", index);
			DynamicObject featureObj = entryObj.getDynamicObject("featureid");
			String featureId =  featureObj.getString("id");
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
		beforLoadToDeleteData();
		getModel().createNewEntryRow("treeentryentity");
		loadView(proOrgPk);
	}

	private void beforLoadToDeleteData() {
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
			BigDecimal divide = entryNumerator.divide(entryDenominator,scale,BigDecimal.ROUND_HALF_UP);
			if ( divide.compareTo( minqtyopt ) <0 || divide.compareTo( maxqtyopt ) >0) {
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
			DynamicObject entry = (DynamicObject)entryEntity.get(i);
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
	
	private void checkedChild(DynamicObject[] objs,int rowNum) {
		// rowNum indexes the grid's data entities, which are the rows the checkbox change refers
		// to.
		DynamicObject obj = objs[rowNum];
		boolean checkvalue = obj.getBoolean("checkbox");

		// Checking a row is handed to selfIsChecked; unchecking only clears cacheSeq in the page
		// cache.
		if (checkvalue) {
			//选中自己对自己
			selfIsChecked( objs, rowNum );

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
}

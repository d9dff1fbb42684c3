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
package kd.mmc.pdm.formplugin.productconfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.common.objectbeen.FeatureValueObj;
import kd.mmc.pdm.common.objectbeen.ProdConfigureFeatureDefAndValObj;

/**
 * 产品配置清单编辑界面插件
 */
public class ProductConfigsEdit extends ProductConfigsBaseEdit implements RowClickEventListener {
    /**
     * Format string for the duplicate-node tip; beforeDoOperation fills its placeholder with the
     * "deadnode" page cache value.
     */
    private static final String MESSAGE = getNodeRepeat();
    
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
    		DynamicObject entryDO =(DynamicObject) entryEntity.get(i);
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
        String string="donothing_savelist,donothing_savefeaturelist";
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

        // The org id is the createorg primary key parsed as a long; in variant mode the check
        // above has already ensured createorg is present.
        long orgId = Long.parseLong(useorg.getPkValue().toString());
        //判断是否有“产品配置清单”的“新增”操作的功能权限
        if(StringUtils.contains(string, operate.getOperateKey()) && !this.getPermissionByUser(orgId)){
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
                DynamicObject entryDO = (DynamicObject) entryEntity.get(i);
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
        String qtyOpt = (String)this.getView().getPageCache().get("qtyopt");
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
            List<ProdConfigureFeatureDefAndValObj> defAndValObj=(List<ProdConfigureFeatureDefAndValObj>)JSONObject.parseObject(defAndValObjString,new TypeReference<List<ProdConfigureFeatureDefAndValObj>>(){});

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
    		DynamicObject featureEntryDO = (DynamicObject) featureEntryDOC.get(i);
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
    	setDefalutSelectValue(featureDefSelMap,proConfFeatureDefs);
    	return JSON.toJSONString(proConfFeatureDefs);
    }

    

	/**
	 * 设置特征定义选择的默认值，如果特征定义没有特征值，把分录中的值都放进去
	 * */
	private void setDefalutSelectValue(Map<String, List<DynamicObject>> featureDefSelMap,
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
				setFeaturValueChoose(featureValues,featureEntryList);
			}
			
			featureDefAndValObj.setFeatureValues(featureValues);
		}
	}

	/**
	 * 设置特征定义选项是否选中
	 * */
	private void setFeaturValueChoose(List<FeatureValueObj> featureValues, List<DynamicObject> featureEntryList) {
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
				DynamicObject featureValueDO = (DynamicObject)featureValueDOC.get(i);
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
	
}

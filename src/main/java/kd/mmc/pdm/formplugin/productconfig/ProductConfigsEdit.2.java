/*
 * Drives the feature-value grid of a product configuration form. A click on a row's feature value
 * field gathers that row's feature definition, the candidate values that pass precondition rules
 * against the current selections, and the values already entered. It then opens a modal value
 * selector. When the selector closes, the returned map goes through the item-selector write-back
 * and then the relation and condition steps, in that order. Private helpers also rebuild the grid
 * from plan and model feature rows, copy material quantities between entries, read plan settings
 * and toggle editability, all through the form model's "entryentity" rows and the page cache.
 */
package kd.mmc.pdm.formplugin.productconfig;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.proconfig.proconfigEdit.ProConfigPreConditionBusiness;

/**
 * Form plugin built on ProductConfigsBaseEdit that also registers itself as the row click listener
 * of the "entryentity" grid and as the click listener of the selector text fields.
 */
public class ProductConfigsEdit extends ProductConfigsBaseEdit implements RowClickEventListener {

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
            List<Map<String, Object>> cacheManualDataList = this.queryFeatureValueCacheManualData(view, model, row);
            valueData = cacheManualDataList;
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
        Map<Long, Boolean> dataMapA = new HashMap<>(16);
        Map<Long, Boolean> dataMapB = new HashMap<>(16);
        String sp = "featureinfo.featuretype.issolid issolid,featureinfo.featuretype.entryentity.featurenum featurenumid";
        DynamicObjectCollection coll = QueryServiceHelper.query("pdm_proconfigscheme", sp,
            new QFilter[] {new QFilter("id", "=", productConfigPlanDO.getPkValue())});
        for (DynamicObject data : coll) {
            Long featurenumid = data.getLong("featurenumid");
            boolean issolid = data.getBoolean("issolid");
            dataMapA.put(featurenumid, issolid);
        }
        sp = "featureinfo.subentryentity.featureid featureid,featureinfo.subentryentity.featurevalue featurevalue";
        coll = QueryServiceHelper.query("pdm_proconfigscheme", sp,
            new QFilter[] {new QFilter("id", "=", productConfigPlanDO.getPkValue())});
        for (DynamicObject data : coll) {
            Long featureid = data.getLong("featureid");
            String featurevalue = data.getString("featurevalue");
            dataMapB.put(featureid, StringUtils.isEmpty(featurevalue));
        }
        // Solid features keep true; non-solid ones take the empty-value flag. For example, feature
        // 5 solid gives true; feature 7 not solid with an empty plan value gives true, and with
        // value "X" gives false; a non-solid feature missing from the second query gets null.
        for (Map.Entry<Long, Boolean> entrys : dataMapA.entrySet()) {
            Long featurenumid = entrys.getKey();
            boolean issolid = entrys.getValue();
            // Only existing keys are overwritten in this loop, so the map's key set does not
            // change while it is iterated.
            if (!issolid) {
                dataMapA.put(featurenumid, dataMapB.get(featurenumid));
            }
        }
        return dataMapA;
    }

    /**
     * Rebuilds the feature grid from plan feature rows merged with model feature rows, grouped by
     * featurenumberid; the first-seen order of ids across both collections decides the order of
     * the new rows.
     */
    private void setComponentFeature(DynamicObjectCollection configureFeatures,
                                     DynamicObjectCollection modelFreatures, Map<Long, Boolean> fsMap, String status) {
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
                List<DynamicObject> featueValList = configFeatureMap.getOrDefault(featureNumID, new ArrayList<>(4));
                featueValList.add(configureEntryDO);
                configFeatureMap.put(featureNumID, featueValList);
                if (!seqList.contains(featureNumID)) {
                    seqList.add(featureNumID);
                }
            }
        }
        boolean existsModelEntry = true;
        // 构型特征
        Map<String, List<DynamicObject>> modelFeatureMap = new HashMap<>(8);
        if (modelFreatures != null && !modelFreatures.isEmpty()) {
            for (DynamicObject modelFeature : modelFreatures) {
                String featureNumID = modelFeature.getString("featurenumberid");
                List<DynamicObject> featueValList = modelFeatureMap.getOrDefault(featureNumID, new ArrayList<>(4));
                featueValList.add(modelFeature);
                modelFeatureMap.put(featureNumID, featueValList);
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
            List<DynamicObject> features = modelFeatureMap.get(featureNumID);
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
     * Merges plan rows into one feature's model rows. A model row with an empty value and a value
     * id that is empty or "0" takes the plan row's value, value id, name and process and counts as
     * a match. Otherwise a match needs equal value id and value. Plan rows with no match are
     * appended.
     */
    private List<DynamicObject> handleEqualsEntry(List<DynamicObject> valueList, List<DynamicObject> confFeatureList) {
        // With no model list, or no plan rows, the model list is returned as it is.
        if (valueList == null || confFeatureList == null || confFeatureList.isEmpty()) {
            return valueList;
        }
        List<DynamicObject> mulFeaturVals = new ArrayList<>(4);
        for (int i = 0; i < confFeatureList.size(); i++) {
            DynamicObject confFeature = confFeatureList.get(i);
            DynamicObject featureIDDO = confFeature.getDynamicObject("featureid");
            String featureNumID = confFeature.getString("featurenumberid");
            String featureValID = confFeature.getString("featurevalueid");
            String featureVal = confFeature.getString("featurevalue");
            String featureValName = confFeature.getString("featurevaluename");
            String configProcess = confFeature.getString("configprocess");
            boolean isExsit = false;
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
                    isExsit = true;
                    continue;
                }
                if (StringUtils.equals(modelFeatureValID, featureValID) && StringUtils.equals(featureVal, modelFeatureVal)) {
                    isExsit = true;
                }
            }
            if (!isExsit) {
                mulFeaturVals.add(confFeature);
            }
        }
        if (!mulFeaturVals.isEmpty()) {
            valueList.addAll(mulFeaturVals);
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
                Object configurEntryAux = configureEntryDO.get("entryauxproperty");
                Object configurEntryQty = configureEntryDO.get("entryqty");
                Object configurEntryQtyNumerator = configureEntryDO.get("entryqtynumerator");
                Object configurEntryQtyDe = configureEntryDO.get("entryqtydenominator");
                modelEntryDO.set("checkbox", true);
                modelEntryDO.set("entryauxproperty", configurEntryAux);
                modelEntryDO.set("entryqty", configurEntryQty);
                modelEntryDO.set("entryqtynumerator", configurEntryQtyNumerator);
                modelEntryDO.set("entryqtydenominator", configurEntryQtyDe);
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
    private void writeDynamicConllectionData(DynamicObjectCollection entryEntity,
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
            DynamicObject newEntryDO = (DynamicObject)newEntryEntity.get(i);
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

}

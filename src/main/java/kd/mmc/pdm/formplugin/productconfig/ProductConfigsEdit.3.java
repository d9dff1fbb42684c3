/*
 * Keeps the product configuration grid "entryentity" in step with the feature rules of the chosen
 * configuration plan. It evaluates rule formulas against the feature values already picked, then
 * adds or deletes feature rows. It also inserts related-feature rows after a value is chosen, and
 * writes multi-select results back into the grid. All methods work on the model's current rows, so
 * any method that deletes rows returns a shifted row index for the next step to use. Which rows
 * may edit "featurevalue" is remembered between calls under the page cache key "cachelockrows".
 */
package kd.mmc.pdm.formplugin.productconfig;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.mmc.pdm.business.proconfig.proconfigEdit.ProConfigPreConditionBusiness;
import kd.mmc.pdm.business.proconfig.proconfigEdit.ProdConfigFeatureSearchBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.PDMFormulaRunBusiness;

public class ProductConfigsEdit extends ProductConfigsBaseEdit implements RowClickEventListener{
	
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
			DynamicObject entryObj = (DynamicObject) entryCol.get(i);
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
			DynamicObject featureTypeEntry = (DynamicObject) featureTypeCol.get(i);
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
			DynamicObject featureTypeEntry = (DynamicObject) featureTypeCol.get(i);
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
			DynamicObject entryObj = (DynamicObject) entryCol.get(i);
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
	 * @param entrtCol
	 * @return Map<特征id, Set<String>>
	 * 参数二：Map<Long, Map<String, String>> featureEntryIds 
	 * 	键：特征id
	 *  值：特征值和公式
	 */
	private Map<Long,Set<String>> getFeatureFormula(DynamicObjectCollection entrtCol, Map<Long, Map<String, String>> featureEntryIds) {
		// Reads rules from each row's feature object: whole-feature rules from "configentity" and
		// per-value rules from "treeentryentity", then loads every rule in one batch lookup.
		Map<Long,Set<Long>> featureRuleMap = new HashMap<>(entrtCol.size());
		Set<Long> ruleIdSet = new HashSet<>(entrtCol.size());
		Map<Long,Map<String,Long>> entryFeatureIdMap = new HashMap<>(entrtCol.size());
		
		for (int i = 0;i < entrtCol.size(); i++) {
			DynamicObject entryObj = (DynamicObject) entrtCol.get(i);							
			DynamicObject featureObj = entryObj.getDynamicObject("featureid");
			// Rows without a feature have no rules; duplicate rows of one feature rebuild the same
			// rule set and overwrite it.
			if (featureObj == null) {
				// 值为空的条目不判断公式
				continue;
			}
			long featureId = featureObj.getLong("id");
			DynamicObjectCollection ruleCol = featureObj.getDynamicObjectCollection("configentity");
			Set<Long> featureRuleSet = new HashSet<>(entrtCol.size());
			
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
		Map<Long,Set<String>> featureFormulaMap = new HashMap<>(entrtCol.size());
		
		for (Entry<Long, Set<Long>> entry:entrySet) {
			long featureId = entry.getKey();
			Set<Long> ruleSet = entry.getValue();
			Set<String> formulaSet = new HashSet<>(entrySet.size());
			
			for (Long l:ruleSet) {
				long ruleId = l;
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
			DynamicObject entryObj = (DynamicObject) entryCol.get(i);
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
			String cacheIds = getPageCache().get("cachelockrows");
			// Parses the text written by Set.toString under "cachelockrows", such as "[-1, 3]".
			lockIndexSet = ParseStringToIntSet(cacheIds);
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
			DynamicObject entryDO = (DynamicObject) entryEntity.get(i);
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
			getPageCache().put("cachelockrows",lockIndexSet.toString());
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
}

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
package kd.mmc.pdm.formplugin.productconfig;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.pdm.common.enums.BOMOpenTypeEnum;
import kd.mmc.pdm.common.enums.ConfigTypeEnum;
import kd.mmc.pdm.common.objectbeen.FeatureValueObj;
import kd.mmc.pdm.common.objectbeen.ProdConfigureFeatureDefAndValObj;
import kd.mmc.pdm.common.util.PDMCustFormulaFuntions;

/**
 * Handlers here write checkbox and quantity values back through getModel().setValue. Tree rows are
 * addressed by each row's rownum field, so rownum must match the grid row index.
 */
public class ProductConfigsEdit extends ProductConfigsBaseEdit implements RowClickEventListener {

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

            // fnum 1 is the sequence of the root row. isRepectDynamicObject maps a sequence to a
            // material id; it is passed into getEntryDataSet already seeded with the root's
            // material under that sequence.
            String fnum = "1";
            // 递归取值树形分录
            Map<String, Long> isRepectDynamicObject = new HashMap<>();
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
                isRepectDynamicObject.put(fnum, materialPK);
            }

            // 超级BOM选配属性
            String optioncontrol = superBom.getString("optioncontrol");
            // Arguments are evaluated left to right, so bomTreeEntrys.remove(0) runs last. It
            // takes the row at index 0 out of the collection and passes it in; when the collection
            // started empty, that is the row prepared by setFirstRowData.
            getEntryDataSet(superBom.getDynamicObjectCollection("entry"), bomTreeEntrys, fnum,
                    superBom.getLong("id"), superBomIds, bomTreeEntrys.remove(0), isRepectDynamicObject,
                    optioncontrol);
            // 刷新页面 树形面板
            getView().updateView("treeentryentity");
            TreeEntryGrid grid = (TreeEntryGrid) getView().getControl("treeentryentity");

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
                        DynamicObject featureInfo = (DynamicObject) allFeatureDefs.get(i);

                        boolean isSolid = solidMap.get(featureInfo.getPkValue());
                        featureInfo.getDynamicObject("featureid");
                        DynamicObject materialMunDO = scheme.getDynamicObject("materielnum");

                        String schmeNumber = "";
                        if (materialMunDO != null) {
                            schmeNumber = materialMunDO.getString("number");
                        }
                        // 处理新建分录特征项数据
                        int lockIndex = createFeatureRowData(entryct, featureInfo, schmeNumber, isSolid);
                        // 处理锁定特征值数据
                        lockIndexSet.add(lockIndex);
                    }
                }
                // The set is stored in its toString form, for example [-1, 3], so anything reading
                // cachelockrows must parse that text.
                getPageCache().put("cachelockrows", lockIndexSet.toString());
            }
            // 更新缓存
            getModel().updateCache();
            getView().updateView("entryentity");
            getView().updateView("featuretreeentryentity");

            getView().setVisible(Boolean.FALSE, "tabpageap");
            getView().setVisible(Boolean.FALSE, "savelist");
            Tab tab = (Tab) getView().getControl("tabap");
            tab.activeTab("tabpageap1");
            TreeEntryGrid grid = (TreeEntryGrid) getView().getControl("featuretreeentryentity");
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
    private void addDefRowFromSchemeMamualValue(List<DynamicObject> emptyIDList, Set<String> featureValueSet,
                                                List<FeatureValueObj> featureValues) {
        // Adds a display entry for each manual scheme value not already in featureValueSet, using
        // the value's index in emptyIDList as its sequence. The set is only read here, so two
        // equal values in emptyIDList are both added.
        for (int j = 0; j < emptyIDList.size(); j++) {
            DynamicObject fetureDO = emptyIDList.get(j);

            String featureValue = fetureDO.getString("featurevalue");
            String featureValueName = fetureDO.getString("featurevaluename");
            String featureValueID = fetureDO.getString("featurevalueid");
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

            DynamicObject featuerDO = (DynamicObject) allFeatureDefs.get(i);
            if (featuerDO == null) {
                continue;
            }
            String featureValue = featuerDO.getString("featurevalue");
            if (StringUtils.isEmpty(featureValue)) {
                continue;
            }
            DynamicObject featureDefDO = featuerDO.getDynamicObject("featureid");
            String featurePK = "";
            if (featureDefDO != null) {
                featurePK = String.valueOf(featureDefDO.getPkValue());
            } else {
                featurePK = featuerDO.getString("featurenumberid");
            }

            if (StringUtils.isEmpty(featurePK)) {
                continue;
            }
            // getOrDefault followed by put stores a new list the first time a key appears; later
            // rows with that key append to the same list.
            List<DynamicObject> defaultList = defaultSelectValueMap.getOrDefault(featurePK, new ArrayList<>(4));
            defaultList.add(featuerDO);
            defaultSelectValueMap.put(featurePK, defaultList);
        }
        return defaultSelectValueMap;
    }

    /**
     * 创建指定特征项分录
     *
     * @param entryDOC    特征项分录
     * @param featureInfo 特定特征项数据
     * @param schmeNumber 方案编码
     * @param isSolid     是否是立即计算
     * @return 分录行, -1表示不锁定行
     */
    private int createFeatureRowData(DynamicObjectCollection entryDOC, DynamicObject featureInfo, String schmeNumber,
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
                            "mmc-pdm-formplugin", new Object[0]), schmeNumber);
            // 特征项值非可选时，记下来
            setFeatureValueNotEnableCache(featureDef);
        } else {
            // 设置默认值
            valueSourceStr = ResManager.loadKDString("值状态：未设置；值来源类型：；值来源：；", "ProductConfigsEdit_1",
                    "mmc-pdm-formplugin", new Object[0]);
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
            DynamicObject featureValueEntryDO = (DynamicObject) featureValueEntryDOC.get(i);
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

            DynamicObject featureTypeInfo = (DynamicObject) featureDefs.get(i);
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
        DynamicObjectCollection newFeatureDefCol = (DynamicObjectCollection) featureDefDOC.clone();
        for (int j = 0; j < newFeatureDefCol.size(); j++) {
            DynamicObject featureDefEntryDO = (DynamicObject) newFeatureDefCol.get(j);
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
}

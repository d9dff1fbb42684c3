/*
 * Server side of the configurator's two saves (donothing_savelist: the chosen component rows;
 * donothing_savefeaturelist: the chosen feature values). The form hands it, as operation
 * variables, the stored configuration's id ("ids"), whether the form changed ("dataChanged"),
 * the seq numbers of the chosen tree rows ("selectTreeList"), the variant flag ("isvarmat"), the
 * scheme's configuration type ("configtype") and the feature definitions with their values
 * ("featureRows"). It stores the product configuration (pdm_productconfigure), gives it a
 * configuration code (bd_configuredcode) and hands back "ids" and "configcode". When the super
 * BOM is no longer audited and enabled, it saves nothing and reports the BOM error in
 * "exceptionMessage", "errorSuperBomId" and "errorSuperBomModifytime".
 */
package kd.mmc.pdm.opplugin.productconfig;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.objectbeen.FeatureValueObj;
import kd.mmc.pdm.common.objectbeen.ProdConfigureFeatureDefAndValObj;

public class ProductConfigSaveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ProductConfigSaveOp.class);

    private static final String ENTITY = "pdm_productconfigure";

    /** Header fields copied from the form into the stored configuration. */
    private static final String[] HEAD_FIELDS = {"prodorgid", "createorg", "deliverorg", "materielno", "varmaterial",
        "superbom", "productconfigplan", "simula", "datetime", "srcentity", "srcid", "srcentryentity", "srcentryid"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = getOption();
        for (DynamicObject form : e.getDataEntities()) {
            String bomError = checkSuperBom(form, option);
            if (bomError != null) {
                e.setCancelOperation(true);
                e.setCancelMessage(bomError);
                return;
            }
            DynamicObject config = null;
            String ids = option.containsVariable("ids") ? option.getVariableValue("ids") : null;
            if (StringUtils.isNotEmpty(ids)) {
                config = BusinessDataServiceHelper.loadSingle(Long.valueOf(ids), ENTITY);
            }
            boolean changed = !"false".equals(option.getVariableValue("dataChanged"));
            if (config == null || changed) {
                if (config == null) {
                    config = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                    config.set("status", "A");
                }
                for (String field : HEAD_FIELDS) {
                    config.set(field, form.get(field));
                }
                if ("donothing_savelist".equals(e.getOperationKey())) {
                    copyChosenRows(form, config, option.getVariableValue("selectTreeList"));
                } else {
                    copyChosenFeatures(form, config, option.getVariableValue("featureRows"));
                }
                if (config.getDynamicObject("masterconfigcode") == null) {
                    config.set("masterconfigcode", newConfigCode(config.getDynamicObject("materielno")));
                }
                SaveServiceHelper.save(new DynamicObject[] {config});
            }
            option.setVariableValue("ids", String.valueOf(config.getPkValue()));
            DynamicObject configCode = config.getDynamicObject("masterconfigcode");
            if (configCode != null) {
                option.setVariableValue("configcode", String.valueOf(configCode.getPkValue()));
            }
        }
    }

    /** The message when the form's super BOM is no longer audited and enabled (and the error variables set); otherwise null. */
    private static String checkSuperBom(DynamicObject form, OperateOption option) {
        DynamicObject superBom = form.getDynamicObject("superbom");
        if (superBom == null) {
            return null;
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(superBom.getPkValue(), "pdm_mftbom");
        if (stored != null && "C".equals(stored.getString("status")) && "1".equals(stored.getString("enable"))) {
            return null;
        }
        String message = String.format(ResManager.loadKDString("超级BOM“%s”已不是审核且可用的状态，请检查超级BOM。",
            "ProductConfigSaveOp_0", "mmc-pdm-formplugin"), superBom.getString("number"));
        Date modifytime = stored == null ? null : stored.getDate("modifytime");
        option.setVariableValue("exceptionMessage", message);
        option.setVariableValue("errorSuperBomId", String.valueOf(superBom.getPkValue()));
        option.setVariableValue("errorSuperBomModifytime", String.valueOf(modifytime == null ? 0L : modifytime.getTime()));
        logger.info(message);
        return message;
    }

    /** The chosen tree rows (by seq, comma separated) of the form go into the configuration; seq repeats per level, so a row under a row left out is left out too. */
    private static void copyChosenRows(DynamicObject form, DynamicObject config, String selectTreeList) {
        Set<String> seqs = new HashSet<>(16);
        if (StringUtils.isNotEmpty(selectTreeList)) {
            for (String seq : selectTreeList.split(",")) {
                if (!seq.trim().isEmpty()) {
                    seqs.add(seq.trim());
                }
            }
        }
        DynamicObjectCollection rows = config.getDynamicObjectCollection("treeentryentity");
        rows.clear();
        Set<Long> leftOut = new HashSet<>(16);
        for (DynamicObject row : form.getDynamicObjectCollection("treeentryentity")) {
            if (!row.getBoolean("checkbox") || leftOut.contains(row.getLong("pid")) || !seqs.contains(row.getString("seq"))) {
                leftOut.add(row.getLong("id"));
                continue;
            }
            DynamicObject copy = rows.addNew();
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                if (!"seq".equals(p.getName())) {
                    copy.set(p.getName(), row.get(p.getName()));
                }
            }
        }
    }

    /** The chosen values of the feature definitions (JSON of ProdConfigureFeatureDefAndValObj) go into the configuration, with the link and process of the form's row. */
    private static void copyChosenFeatures(DynamicObject form, DynamicObject config, String featureRows) {
        DynamicObjectCollection rows = config.getDynamicObjectCollection("entryentity");
        rows.clear();
        if (StringUtils.isEmpty(featureRows)) {
            return;
        }
        List<ProdConfigureFeatureDefAndValObj> defs = JSON.parseObject(featureRows,
            new TypeReference<List<ProdConfigureFeatureDefAndValObj>>() {});
        for (ProdConfigureFeatureDefAndValObj def : defs) {
            if (def.getFeatureValues() == null) {
                continue;
            }
            for (FeatureValueObj value : def.getFeatureValues()) {
                if (!value.isFeatureValueChoose()) {
                    continue;
                }
                DynamicObject row = rows.addNew();
                row.set("featureid", Long.valueOf(def.getFeatureDefId()));
                row.set("featurenumberid", def.getFeatureDefId());
                row.set("featurevalue", value.getFeatureValue());
                row.set("featurevaluename", value.getFeatureValueName());
                row.set("featurevalueid", value.getFeatureValueId());
                for (DynamicObject formRow : form.getDynamicObjectCollection("entryentity")) {
                    DynamicObject feature = formRow.getDynamicObject("featureid");
                    String key = feature == null ? formRow.getString("featurenumberid") : String.valueOf(feature.getPkValue());
                    if (def.getFeatureDefId().equals(key) && StringUtils.equals(value.getFeatureValue(), formRow.getString("featurevalue"))) {
                        row.set("fromfeatureid", formRow.get("fromfeatureid"));
                        row.set("configprocess", formRow.get("configprocess"));
                        break;
                    }
                }
            }
        }
    }

    /** A new automatic configuration code of the material: its number, "-" and the next number of its codes that no code uses yet. */
    private static DynamicObject newConfigCode(DynamicObject material) {
        DynamicObject code = BusinessDataServiceHelper.newDynamicObject("bd_configuredcode");
        long materialId = material == null ? 0L : material.getLong("id");
        int used = QueryServiceHelper.query("bd_configuredcode", "id",
            new QFilter[] {new QFilter("material", "=", materialId)}).size();
        String prefix = (material == null ? "" : material.getString("number")) + "-";
        while (!QueryServiceHelper.query("bd_configuredcode", "id",
            new QFilter[] {new QFilter("number", "=", prefix + (used + 1))}).isEmpty()) {
            used++;
        }
        code.set("number", prefix + (used + 1));
        code.set("material", material);
        code.set("createtype", "0");
        SaveServiceHelper.save(new DynamicObject[] {code});
        return code;
    }
}

/*
 * Base of the product configurator's form plug-in: checks of the show parameters, the parent
 * page's cache (one configurator per parent page), the configuration scheme and super BOM of a
 * material in an org, and the header the configurator fills from them.
 */
package kd.mmc.pdm.formplugin.productconfig;

import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ProductConfigsBaseEdit extends AbstractBillPlugIn {

    /**
     * What the configurator reads of a super BOM (pdm_mftbom) and its entry rows.
     */
    private static final String BOM_SELECT_ITEMS = "id,materialid,materialid.baseunit,material,optioncontrol,type,"
        + "entry.id,entry.seq,entry.entrymaterialid,entry.entrymaterialid.configproperties,entry.entrymaterialid.baseunit,"
        + "entry.entrymaterialid.isuseauxpty,entry.entryunit,entry.entryversion,entry.entryauxproperty,entry.entryqtytype,"
        + "entry.entryqty,entry.entryqtynumerator,entry.entryqtydenominator,entry.entryfixscrap,entry.entryscraprate,"
        + "entry.entryvaliddate,entry.entryinvaliddate,entry.mutuexcopt,entry.opt,entry.qtyopt,entry.preferopt,"
        + "entry.minqtyopt,entry.maxqtyopt,entry.entrytype";

    /**
     * "" when the custom parameters allow loading: a material (a number; "0" for the variant
     * configurator, which takes its material from the variant material) and, if given, a numeric
     * org. Otherwise the message.
     */
    protected String validCustParaVal(PreOpenFormEventArgs e) {
        Map<String, Object> customParams = e.getFormShowParameter().getCustomParams();
        Object material = customParams.get("material");
        if (material == null || !isNumber(material)) {
            return ResManager.loadKDString("请传入选配的物料。", "ProductConfigsBaseEdit_1", "mmc-pdm-formplugin");
        }
        if (customParams.get("source") == null && Long.parseLong(material.toString()) <= 0) {
            return ResManager.loadKDString("请传入选配的物料。", "ProductConfigsBaseEdit_1", "mmc-pdm-formplugin");
        }
        Object org = customParams.get("org");
        if (org != null && StringUtils.isNotBlank(org) && !isNumber(org)) {
            return ResManager.loadKDString("生产组织参数无效。", "ProductConfigsBaseEdit_2", "mmc-pdm-formplugin");
        }
        return "";
    }

    private static boolean isNumber(Object value) {
        return value instanceof Long || value instanceof Integer || value.toString().matches("^-?[0-9]+$");
    }

    /** The page cache of the parent page, or null when there is none. */
    protected IPageCache getParentPageCache(String parentPageId) {
        if (StringUtils.isBlank(parentPageId)) {
            return null;
        }
        return new PageCache(parentPageId);
    }

    protected IPageCache getParentPageCache() {
        return getParentPageCache(getView().getFormShowParameter().getParentPageId());
    }

    /** The key under which the parent page notes that this configurator form is open. */
    protected String getOnlyPageCacheKey(FormShowParameter fsp) {
        return "productconfig_open_" + fsp.getFormId();
    }

    /** A message when the material keeps no super BOM or more than one in the org; otherwise "". */
    protected String existSuperBom(Long orgId, Long materialId, DynamicObject material) {
        DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", "id,type", superBomFilters(orgId, materialId));
        if (boms.length == 0) {
            return String.format(ResManager.loadKDString("物料“%s”没有可用的超级BOM。", "ProductConfigsBaseEdit_3",
                "mmc-pdm-formplugin"), material.getString("name"));
        }
        if (boms.length > 1) {
            return String.format(ResManager.loadKDString("物料“%s”维护了多个超级BOM，按BOM类型的优先级选用。",
                "ProductConfigsBaseEdit_4", "mmc-pdm-formplugin"), material.getString("name"));
        }
        return "";
    }

    private static QFilter[] superBomFilters(Long orgId, Long materialId) {
        return new QFilter[] {new QFilter("materialid", "=", materialId),
            BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId), new QFilter("status", "=", "C"),
            new QFilter("enable", "=", "1"), new QFilter("version", "=", 0L)};
    }

    /** "" when the material has a usable configuration scheme and super BOM in the org; otherwise the message. */
    protected String existSchme(Long proOrg, Long materialId, DynamicObject material) {
        String name = material == null ? String.valueOf(materialId) : material.getString("name");
        QFilter[] schemeFilters = new QFilter[] {new QFilter("materielnum", "=", materialId),
            BaseDataServiceHelper.getBaseDataFilter("pdm_proconfigscheme", proOrg), new QFilter("status", "=", "C"),
            new QFilter("enable", "=", "1")};
        if (getPriorityMax(schemeFilters) == null) {
            return String.format(ResManager.loadKDString("物料“%s”在该组织下没有可用的配置方案。", "ProductConfigsBaseEdit_5",
                "mmc-pdm-formplugin"), name);
        }
        if (BusinessDataServiceHelper.load("pdm_mftbom", "id", superBomFilters(proOrg, materialId)).length == 0) {
            return String.format(ResManager.loadKDString("物料“%s”在该组织下没有可用的超级BOM。", "ProductConfigsBaseEdit_6",
                "mmc-pdm-formplugin"), name);
        }
        return "";
    }

    /** Of the configuration schemes matching the filters, the one of the highest priority; null when none. */
    protected DynamicObject getPriorityMax(QFilter[] filters) {
        DynamicObject best = null;
        for (DynamicObject scheme : BusinessDataServiceHelper.load("pdm_proconfigscheme", null, filters)) {
            if (best == null || scheme.getInt("priority") > best.getInt("priority")) {
                best = scheme;
            }
        }
        return best;
    }

    protected String getSelectItems() {
        return BOM_SELECT_ITEMS;
    }

    /** Fills the header from the opening parameters, the super BOM and the scheme, firing no change events. */
    protected void setHeadInfo(Long org, Long deliverOrg, Long material, String srcEntity, Long srcId,
            String srcEntryEntity, Long srcEntryId, boolean simula, DynamicObject superBom, DynamicObject scheme) {
        IDataModel model = getModel();
        model.beginInit();
        model.setValue("prodorgid", org);
        model.setValue("createorg", org);
        model.setValue("deliverorg", deliverOrg > 0 ? deliverOrg : org);
        model.setValue("materielno", material);
        model.setValue("superbom", superBom);
        model.setValue("productconfigplan", scheme);
        model.setValue("simula", simula);
        model.setValue("srcentity", srcEntity);
        model.setValue("srcid", srcId);
        model.setValue("srcentryentity", srcEntryEntity);
        model.setValue("srcentryid", srcEntryId);
        model.endInit();
    }
}

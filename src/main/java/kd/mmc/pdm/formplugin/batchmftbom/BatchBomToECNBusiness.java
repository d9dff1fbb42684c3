/*
 * The change-notice route of the batch BOM change. For one chunk of BOMs of one BOM type it
 * creates one engineering change bill (pdm_bom_eco): per BOM a change BOM (pdm_ecobom) that is
 * the BOM with the batch edit form's change rows applied, and a bill row pointing to the BOM and
 * its change BOM. Only audited BOMs can be changed this way; the others are reported.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

public class BatchBomToECNBusiness {

    private static final Log logger = LogFactory.getLog(BatchBomToECNBusiness.class);

    private static final BatchBomToECNBusiness INSTANCE = new BatchBomToECNBusiness();

    private static final String ECO_ENTITY = "pdm_bom_eco";
    private static final String ECOBOM_ENTITY = "pdm_ecobom";
    private static final String[] BOM_ENTRY_FIELDS = {"entrymaterialid", "entryqtynumerator", "entryqtydenominator"};

    public static BatchBomToECNBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the change bill for the BOMs and returns how many BOMs it carries; the reasons of
     * the BOMs left out and the bill number go to errorMsg.
     */
    public int doEcnmodify(IDataModel parentModel, Long[] bomPks, DynamicObjectCollection changeEntries,
            Map<String, Object> param, StringBuffer errorMsg) {
        BatchMFTBomRangeEditPlugin handler = new BatchMFTBomRangeEditPlugin();
        handler.changeTypeParam = (String) param.get("changetype");
        handler.modifyField = new ArrayList<>();
        JSONArray fields = (JSONArray) param.get("modifyFileds");
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                handler.modifyField.add(fields.getString(i));
            }
        }
        Object org = param.get("changeOrg");
        DynamicObject[] boms = BusinessDataServiceHelper.load(bomPks,
                EntityMetadataCache.getDataEntityType(BatchBOMUtils.BOM_ENTITY));
        List<DynamicObject[]> changed = new ArrayList<>();
        for (DynamicObject bom : boms) {
            String number = bom.getString("number");
            if (!"C".equals(MMCUtils.getDynamicObjectStringData(bom, "status"))) {
                errorMsg.append(String.format(ResManager.loadKDString("BOM（%s）未审核，不能通过变更单变更。",
                        "BatchBomToECNBusiness_0", "mmc-pdm-formplugin"), number));
                continue;
            }
            DynamicObject ecoBom = toEcoBom(bom, (DynamicObject) param.get("typeObj"));
            handler.errorEntry.setLength(0);
            if (!handler.execBatchBOMHandle(changeEntries, ecoBom, ecoBom.getDynamicObject("type"), number,
                    new HashSet<>(1))) {
                errorMsg.append(handler.errorEntry);
                continue;
            }
            changed.add(new DynamicObject[] {bom, ecoBom});
        }
        if (changed.isEmpty()) {
            return 0;
        }
        DynamicObject eco = BusinessDataServiceHelper.newDynamicObject(ECO_ENTITY);
        long ecoId = ORM.create().genLongId(ECO_ENTITY);
        eco.set("id", ecoId);
        eco.set("billno", "ECO-" + ecoId);
        eco.set("billstatus", "A");
        eco.set("org", org == null ? null : Long.valueOf(org.toString()));
        DynamicObjectCollection rows = eco.getDynamicObjectCollection("pentry");
        List<DynamicObject> ecoBoms = new ArrayList<>(changed.size());
        for (DynamicObject[] pair : changed) {
            ecoBoms.add(pair[1]);
        }
        SaveServiceHelper.save(ecoBoms.toArray(new DynamicObject[0]));
        for (DynamicObject[] pair : changed) {
            DynamicObject row = rows.addNew();
            row.set("pentrybom", pair[0]);
            row.set("ecobomid", pair[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {eco});
        errorMsg.append(String.format(ResManager.loadKDString("已生成变更单%1$s（%2$s个BOM）。",
                "BatchBomToECNBusiness_1", "mmc-pdm-formplugin"), eco.getString("billno"), changed.size()));
        logger.info(String.format("batch change bill %s of BOM type %s", eco.getString("billno"), param.get("typePK")));
        return changed.size();
    }

    /** The change BOM of a BOM: its header and a copy of its component rows. */
    private DynamicObject toEcoBom(DynamicObject bom, DynamicObject type) {
        DynamicObject ecoBom = BusinessDataServiceHelper.newDynamicObject(ECOBOM_ENTITY);
        ecoBom.set("number", bom.getString("number"));
        ecoBom.set("type", type != null ? type : bom.getDynamicObject("type"));
        ecoBom.set("createorg", bom.getDynamicObject("createorg"));
        ecoBom.set("billstatus", "A");
        DynamicObjectCollection rows = ecoBom.getDynamicObjectCollection("entry");
        for (DynamicObject bomRow : bom.getDynamicObjectCollection("entry")) {
            DynamicObject row = rows.addNew();
            for (String f : BOM_ENTRY_FIELDS) {
                row.set(f, bomRow.get(f));
            }
        }
        return ecoBom;
    }
}

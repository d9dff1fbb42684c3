/*
 * Lets a user choose which BOM entry fields take part in a comparison, using eight check boxes.
 * When the form opens, it fills the check boxes from a JSON string held in the parent view's
 * "fieldset" value. Any property change clears the business-change flags of those eight fields. On
 * the "sure" operation, the eight choices are written as JSON to a distributed cache under a key
 * built from the current user's id, and then the form closes.
 */
package kd.mmc.pdm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 对比字段设置
 */
public class BOMCompareFieldSetPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        IDataModel parentModel = view.getParentView().getModel();
        Object fieldSetObj = parentModel.getValue("fieldset");
        // A missing value or an empty string skips loading, so the check boxes keep their default
        // values.
        if(fieldSetObj != null && !"".equals(fieldSetObj.toString())){
            // The whole string is lowercased before parsing so that the keys match this form's
            // lowercase field keys. For example, "entrymaterialId", as written in
            // beforeDoOperation, becomes "entrymaterialid"; the boolean values are already
            // lowercase and stay the same.
            String fieldSetStr = fieldSetObj.toString().toLowerCase();
            JSONObject json = JSONObject.parseObject(fieldSetStr);
            Set<Map.Entry<String, Object>> entrySet = json.entrySet();
            for(Map.Entry<String,Object> entry : entrySet){
                // Each JSON key is used directly as a field key of this form, and its parsed value
                // is set as it is.
                model.setValue(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        // This runs on every property change, not only on the eight check boxes. It resets the
        // business-change flag of each of the eight fields, looked up by property ordinal, so the
        // data entity does not record these selections as business changes.
        IDataModel model = view.getModel();
        //清除字段设置的业务变更标记：物料编码/物料版本/物料属性/辅助属性/数量类型/单位/替代策略/生产类型
        model.getDataEntity().getDataEntityState()
                .setBizChanged(this.getModel().getDataEntityType().getProperty("entrymaterialid").getOrdinal(), false);
        model.getDataEntity().getDataEntityState()
                .setBizChanged(this.getModel().getDataEntityType().getProperty("entryversion").getOrdinal(), false);
        model.getDataEntity().getDataEntityState()
                .setBizChanged(this.getModel().getDataEntityType().getProperty("entrymaterialattr").getOrdinal(), false);
        model.getDataEntity().getDataEntityState()
                .setBizChanged(this.getModel().getDataEntityType().getProperty("entryauxproperty").getOrdinal(), false);
        model.getDataEntity().getDataEntityState()
                .setBizChanged(this.getModel().getDataEntityType().getProperty("entryqtytype").getOrdinal(), false);
        model.getDataEntity().getDataEntityState()
                .setBizChanged(this.getModel().getDataEntityType().getProperty("entryunit").getOrdinal(), false);
        model.getDataEntity().getDataEntityState()
                .setBizChanged(this.getModel().getDataEntityType().getProperty("entryisreplace").getOrdinal(), false);
        model.getDataEntity().getDataEntityState()
                .setBizChanged(this.getModel().getDataEntityType().getProperty("copentrytype").getOrdinal(), false);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        RequestContext rc = RequestContext.get();
        long userId = rc.getCurrUserId();
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Only the "sure" operation is handled here; every other operation passes through
        // untouched.
        if("sure".equals(operateKey)){
            //分录字段
            boolean entryMat = (boolean)model.getValue("entrymaterialid");
            // Like the line above, each field value is unboxed by a cast to boolean, so a null
            // value would throw a NullPointerException at this point.
            boolean entryVer = (boolean)model.getValue("entryversion");
            boolean entryMatAttr = (boolean)model.getValue("entrymaterialattr");
            boolean entryProp = (boolean)model.getValue("entryauxproperty");
            boolean entryQtyType = (boolean)model.getValue("entryqtytype");
            boolean entryUnit = (boolean)model.getValue("entryunit");
            boolean entryisreplace = (boolean)model.getValue("entryisreplace");
            boolean productiontype = (boolean)model.getValue("copentrytype");


            JSONObject obj = new JSONObject();
            // The key "entrymaterialId" differs in case from the field key "entrymaterialid"; it
            // maps back to the field only once the string is lowercased, as afterBindData does.
            obj.put("entrymaterialId", entryMat);
            obj.put("entryversion", entryVer);
            obj.put("entrymaterialattr", entryMatAttr);
            obj.put("entryauxproperty", entryProp);
            obj.put("entryqtytype", entryQtyType);
            obj.put("entryunit", entryUnit);
            obj.put("entryisreplace", entryisreplace);
            obj.put("copentrytype", productiontype);
            // Including the user id keeps each user's selection separate; for example, user 1001
            // gets the key "bom-compare-fieldset-1001".
            String cacheKey = "bom-compare-fieldset-" + userId;
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bom-compare-fieldset");
            // The selection is stored as a JSON string with a timeout of 60, so any reader must
            // fetch it within that window.
            cache.put(cacheKey, obj.toJSONString(), 60);
            // The form closes only after the cache write, so the stored selection is already in
            // place once the form is gone.
            view.close();

        }

    }


}

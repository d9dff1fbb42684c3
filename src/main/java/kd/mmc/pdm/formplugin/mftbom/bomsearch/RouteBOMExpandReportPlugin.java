/*
 * Builds the rows of the route-based BOM expansion report from the filter panel's values. The
 * base-data filters are packed as ids (0 when empty) into a one-element JSON array and sent to
 * BomSearchServiceImpl.bomExpandByRoute. The expanded rows are then read from a distributed cache
 * under the key the service returns. An empty template DataSet from BomForwardSearchBusiness
 * supplies the column layout. Each returned row is trimmed or padded to those columns before being
 * turned into the result set. Every error path returns the template as-is, with the reason put
 * into the query message.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.mservice.BomSearchServiceImpl;

public class RouteBOMExpandReportPlugin extends AbstractReportListDataPlugin{

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        FilterInfo filterInfo = param.getFilter();

        Date searchDate = filterInfo.getDate("searchdate");

        DynamicObject materialObj = filterInfo.getDynamicObject("materialno");
        DynamicObject orgObj = filterInfo.getDynamicObject("org");

        DynamicObject bomVerObj = filterInfo.getDynamicObject("bomversion");
        DynamicObject routeversionObj = filterInfo.getDynamicObject("routeversion");

        DynamicObject bomExpandConfigObj = filterInfo.getDynamicObject("bomexpandconfig");
        DynamicObject configcodeObj = filterInfo.getDynamicObject("configcode");
        DynamicObject insteadObj = filterInfo.getDynamicObject("insteadnum");
        DynamicObject routereplaceObj = filterInfo.getDynamicObject("routereplace");
        DynamicObject wbsObj = filterInfo.getDynamicObject("bomwbs");
        DynamicObject routewbsObj = filterInfo.getDynamicObject("routewbs");

        DynamicObject bomObj = filterInfo.getDynamicObject("bomno");
        DynamicObject routenoObj = filterInfo.getDynamicObject("routeno");

        // Set by RouteBomExpandEditPlugin.beforeQuery from the chosen auxiliary property, or 0
        // when none is chosen.
        final long auxpropertyId = filterInfo.getLong("auxpropertyId");
        param.setMessage("");
        // Purchase expansion defaults to on when the filter panel carries no purchaseexpand
        // property.
        boolean purchaseexpand = true;
        if(filterInfo.containProp("purchaseexpand")){
            purchaseexpand = filterInfo.getBoolean("purchaseexpand");
        }

        BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");

        JSONObject paramObject = new JSONObject();
        // Every base-data filter is sent as its id, with 0 standing for an empty field.
        paramObject.put("org", orgObj==null?0:orgObj.getLong("id"));
        paramObject.put("bomId", bomObj==null?0:bomObj.getLong("id"));
        paramObject.put("routeId", routenoObj==null?0:routenoObj.getLong("id"));
        paramObject.put("materialid", materialObj==null?0:materialObj.getLong("id"));
        paramObject.put("expandConfig", bomExpandConfigObj==null?0:bomExpandConfigObj.getLong("id"));
        paramObject.put("purexpand", purchaseexpand);
        paramObject.put("num", demandCountTmp);
        paramObject.put("searchDate", searchDate);
        paramObject.put("version", bomVerObj==null?0:bomVerObj.getLong("id"));
        paramObject.put("wbs", wbsObj==null?0:wbsObj.getLong("id"));
        paramObject.put("configcode", configcodeObj==null?0:configcodeObj.getLong("id"));
        paramObject.put("replaceno", insteadObj==null?0:insteadObj.getLong("id"));
        paramObject.put("routeversion", routeversionObj==null?0:routeversionObj.getLong("id"));
        paramObject.put("routereplace", routereplaceObj==null?0:routereplaceObj.getLong("id"));
        paramObject.put("routewbs", routewbsObj==null?0:routewbsObj.getLong("id"));

        paramObject.put("auxproperty",auxpropertyId);
        paramObject.put("redistimeout",-1);
        // The service takes a JSON array string; one parameter object is sent, so the first result
        // element is the only one read below.
        JSONArray paramArray = new JSONArray();
        paramArray.add(paramObject);

        BomSearchServiceImpl imp = new BomSearchServiceImpl();
        String results = imp.bomExpandByRoute(paramArray.toJSONString());

        // 表结构
        BomForwardSearchBusiness business = new BomForwardSearchBusiness("false",demandCountTmp,false,bomExpandConfigObj,purchaseexpand,"A",true);
        // This set supplies the RowMeta that the service rows are fitted to later, and it is what
        // gets returned on every error or empty-result path.
        DataSet set = business.getLevelData(new QFilter[] { new QFilter("id", "=", -1L)});
        set = business.addTmpField(set);
        JSONArray result = JSON.parseArray(results);
        JSONObject data = (JSONObject)result.get(0);
        // A failure is recognised by the string "false" in success, compared ignoring case; the
        // message comes from msg, falling back to errorMsg when msg is null or empty.
        if (StringUtils.equalsIgnoreCase("false", data.getString("success"))) {
            String errorInfo = data.getString("msg");
            if (errorInfo == null || "".equals(errorInfo)) {
                errorInfo = data.getString("errorMsg");
            }
            param.setMessage("expand error:" + errorInfo);
            return set;
        }
        String res = "" ;
        // The whole result text is searched for "true"; when it is absent, the else branch sets a
        // message and returns the template.
        if (result.toString().indexOf("true")>=0){
            String dataKey = data.getString("dataKey");
            // 缓存取数据
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache("mmc-fmm-bomsearch");
            // The rows do not come back in the service reply but in the shared cache under
            // dataKey; the entry is removed right after reading, so each key is consumed once.
            res = cache.get(dataKey);
            cache.remove(dataKey);

            // bomid is added before rowMeta is taken, so the column list used for trimming
            // contains bomid and the id-to-bomid copy below is kept.
            set = set.addFields(new String[]{"0L"}, new String[]{"bomid"});

            // 业务运算
            RowMeta rowMeta = set.getRowMeta();
            JSONArray resArray = JSONArray.parseArray(res);
            List<Map<String,Object>> list = new ArrayList<>(64);
            try {
                for (int i = 0; i < resArray.size(); ++i) {
                    JSONObject resJson = (JSONObject) resArray.get(i);

                    // 移除结构中没有的字段
                    Set<String> fieldsSet = resJson.keySet();
                    Map<String,Object> dataMap = new HashMap<>(fieldsSet.size());
                    for (String keyString : fieldsSet) {
                         // pconfigurecodeid and topWbsId are dropped from every row, matched
                         // ignoring case.
                         if (!"pconfigurecodeid".equalsIgnoreCase(keyString) && !"topWbsId".equalsIgnoreCase(keyString)){
                            dataMap.put(keyString, resJson.get(keyString));
                                                   // id为bomid
                            if ("id".equalsIgnoreCase(keyString)) {
                                // The service's id field is also exposed as the report's bomid
                                // column.
                                dataMap.put("bomid", resJson.get(keyString));
                            }
                            // 时间相关字段置换
                            if ("entryinvaliddate".equals(keyString) || "entryvaliddate".equals(keyString)) {
                                // The two entry date fields are re-read as Date objects,
                                // overwriting the raw JSON value stored just above.
                                dataMap.put(keyString, resJson.getDate(keyString));
                            }
                        }
                    }
                    list.add(dataMap);
                }
            }catch (Exception e){
                param.setMessage("expand error:" + e.getMessage());
                return set;
            }

            // When no rows came back, the empty template is returned with its columns intact.
            if (list.isEmpty()) {
                return set;
            }

            String[] fieldNumbers = rowMeta.getFieldNames();
            // The first row's keys stand for all rows when deciding which columns to pad or drop.
            Set<String> keyStringSet = new HashSet<>(list.get(0).keySet());
            // 数据集对应元数据相同字段放入
            Set<String> rowMetaFieldSet = new HashSet<>(64);
            // Example: with template columns a, b, bomid and first-row keys a, bomid, x, every row
            // gets b = null here and loses x in the next loop.
            for (String fieldNumber : fieldNumbers) {
                rowMetaFieldSet.add(fieldNumber);
                // 遍历元数据，据json中字段不存在时以null填充
                if (!keyStringSet.contains(fieldNumber)) {
                    for (Map<String, Object> dataMap:
                         list) {
                        dataMap.put(fieldNumber, null);
                    }
                }
            }
            // 遍历json数据，按照元数据移除多余字段
            for (String fieldNumber : keyStringSet) {
                if (!rowMetaFieldSet.contains(fieldNumber)){
                    for (Map<String, Object> dataMap:
                         list) {
                        dataMap.remove(fieldNumber);
                    }
                }
            }
            // The normalized maps are turned into the final set using the template's RowMeta, so
            // column order and types follow the template.
            set = MMCUtils.parseToDataSet(this,list,rowMeta);

            return set;
        } else {
            param.setMessage("expand error: result.toString().indexOf(true) < 0 ");
            return set;
        }
    }

}

/*
 * Background job that computes routing difference rows for a set of change route entry ids and
 * reports through page caches. run installs the captured request context on the pool thread, then
 * doTask configures the logger returned by EffectRangeProcessLogger.get(), widens the ids through
 * GetEcoEffectManuftechBusiness and builds the grid rows. It always writes opProgressPro "100" to
 * its own page, and opexception as well on failure. On success, the rows as JSON and, if enabled,
 * the process record ids go to the parent page's cache.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectManuftechBusiness;
import kd.mmc.pdm.business.ecoplatform.log.EffectRangeProcessLogger;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 工艺差异多线程
 *
 */
public class MyTaskGetManftechDiffData implements Runnable {

	private static Log logger = LogFactory.getLog(MyTaskGetManftechDiffData.class);
	
    private RequestContext rc;

    private String pageId;

    private String parentPageId;
    
    private Set<Long> ecoRouteEntryIdSet;

    //是否允许处理规则记录
    private boolean allowProcessRecord;

    /**
     * allowProcessRecord keeps its default of false, so the logger is disabled and no record ids
     * are passed up.
     */
    public MyTaskGetManftechDiffData(RequestContext rc, String pageId,String parentpageId,Set<Long> ecoRouteEntryIdset) { // 把要用的参数带进来
        this.rc = rc;
        this.pageId = pageId;
        this.parentPageId = parentpageId;
        this.ecoRouteEntryIdSet = ecoRouteEntryIdset;
    }

    public MyTaskGetManftechDiffData(RequestContext rc, String pageId,String parentpageId,Set<Long> ecoRouteEntryIdset,boolean allowProcessRecord) { // 把要用的参数带进来
        this.rc = rc;
        this.pageId = pageId;
        this.parentPageId = parentpageId;
        this.ecoRouteEntryIdSet = ecoRouteEntryIdset;
        this.allowProcessRecord = allowProcessRecord;
    }    
    @Override
    public void run() {
        // The context captured on the form thread is copied onto this pool thread before any
        // service call runs.
        RequestContext.copyAndSet(rc);
        this.doTask();
    }

    /**
     * 任务具体内容
     * @return 工艺差异数据
     */
    private List<Map<String, Object>> doTask() {
        List<Map<String, Object>> gridList = new ArrayList<>(16);
        EffectRangeProcessLogger effectRangeProcessLogger = EffectRangeProcessLogger.get();
        try {
            // setBomChange is false here and true in the stock task; setEnable follows the flag
            // from the show parameters.
            effectRangeProcessLogger.setBomChange(false);
            effectRangeProcessLogger.setEnable(allowProcessRecord);
            GetEcoEffectManuftechBusiness impl = GetEcoEffectManuftechBusiness.getInstance();
            // The result map is read under ecoBillIdSet, routeIdSet and allEcoRouteEntryIdSet; a
            // missing key passes a null set on to genDiffManuftechData.
            Map<String, Set<Long>> allData = impl.getEffectAllData(ecoRouteEntryIdSet,false,true);
            Set<Long> allEcoBillIdSet = allData.get("ecoBillIdSet");
            Set<Long> allRouteIdSet = allData.get("routeIdSet");
            Set<Long> allEcoRouteEntryIdSet = allData.get("allEcoRouteEntryIdSet");
            
            gridList = impl.genDiffManuftechData(allRouteIdSet,allEcoBillIdSet,allEcoRouteEntryIdSet,pageId);
        } catch (Exception e) {
        	logger.error(e);
            PageCache pageCache = new PageCache(pageId);
            // Progress is set to 100 on failure too, but the dialog checks opexception first and
            // shows the error instead of closing.
            pageCache.put("opProgressPro", "100");
            pageCache.put("opexception", PlatformUtils.getExceptionString(e));
            return gridList;
        }
        PageCache pageCache = new PageCache(pageId);
        pageCache.put("opProgressPro", "100");
        // With no parent page id, only the progress flag is written and the computed rows are
        // dropped.
        if (!StringUtils.isEmpty(parentPageId)) {
            pageCache = new PageCache(parentPageId);//此处为向父级页面传递数据。
            
            // An empty or null row list is stored as an empty string rather than a JSON array.
            if(PlatformUtils.isNullList(gridList)){
                pageCache.put("pc_gridlistjsonstring", "");
            }else{
                String jsonString = JSONArray.toJSONString(gridList);//将集合转换成json字符串
                pageCache.put("pc_gridlistjsonstring", jsonString);
            }
            if (allowProcessRecord) {
                // These are the record ids gathered by the logger during this run, serialized as
                // JSON for the parent page.
                List<Object> processRecordIds = effectRangeProcessLogger.getProcessRecordIds();
                pageCache.put("processRecordIds", SerializationUtils.toJsonString(processRecordIds));
            }
        }
        return gridList;
    }

}

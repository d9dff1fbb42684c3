/*
 * Background job that computes stock difference rows for a set of BOM change entry ids and reports
 * through page caches. run installs the captured request context on the pool thread, then doTask
 * configures the logger returned by EffectRangeProcessLogger.get(), widens the ids through
 * GetEcoEffectOrderBusiness and builds the grid rows. Its own page always gets opProgressPro
 * "100", plus opexception on failure. On success, the rows as JSON and, when recording is allowed,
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
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.business.ecoplatform.log.EffectRangeProcessLogger;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 库存差异多线程
 * 
 *
 */
public class MyTaskGetStockDiffData implements Runnable {
	
	private static Log logger = LogFactory.getLog(MyTaskGetStockDiffData.class);

    private RequestContext rc;

    private String pageId;

    private String parentPageId;
    
    private Set<Long> ecoBomEntryIdSet;

    //是否允许处理规则记录
    private boolean allowProcessRecord;
    
    /**
     * allowProcessRecord stays false with this constructor, so recording is disabled and
     * processRecordIds is never written.
     */
    public MyTaskGetStockDiffData(RequestContext rc, String pageId,String parentpageId,Set<Long> ecoBomEntryIdSet) { // 把要用的参数带进来
        this.rc = rc;
        this.pageId = pageId;
        this.parentPageId = parentpageId;
        this.ecoBomEntryIdSet = ecoBomEntryIdSet;
    }
    
    public MyTaskGetStockDiffData(RequestContext rc, String pageId,String parentpageId,Set<Long> ecoBomEntryIdSet,boolean allowProcessRecord) { // 把要用的参数带进来
        this.rc = rc;
        this.pageId = pageId;
        this.parentPageId = parentpageId;
        this.ecoBomEntryIdSet = ecoBomEntryIdSet;
        this.allowProcessRecord = allowProcessRecord;
    }

    @Override
    public void run() {
        // A copy of the context captured on the form thread is installed here before doTask calls
        // any service.
        RequestContext.copyAndSet(rc);
        this.doTask();
    }

    /**
     * 任务具体内容
     * @return 库存差异数据
     */
    private List<Map<String, Object>> doTask() {
    	List<Map<String, Object>> gridList = new ArrayList<>(16);
    	EffectRangeProcessLogger effectRangeProcessLogger = EffectRangeProcessLogger.get();
    	try {
    		// setBomChange is true here and false in the routing task; setEnable follows
    		// allowProcessRecord.
    		effectRangeProcessLogger.setBomChange(true);
    		effectRangeProcessLogger.setEnable(allowProcessRecord);
    		   GetEcoEffectOrderBusiness impl = GetEcoEffectOrderBusiness.getInstance();
    		   // The map is read under ecoBillIdSet, childBomIdSet and allEcoBomEntryIdSet; a
    		   // missing key passes a null set on to genDiffStockData.
    		   Map<String, Set<Long>> allData = impl.getEffectAllData(ecoBomEntryIdSet,false,true);
    		   Set<Long> allEcoBillIdSet = allData.get("ecoBillIdSet");
    		   Set<Long> allChildBomIdSet = allData.get("childBomIdSet");
    		   Set<Long> allEcoBomEntryIdSet = allData.get("allEcoBomEntryIdSet");
    		   
    		   
    		   gridList = impl.genDiffStockData(allChildBomIdSet,allEcoBillIdSet,allEcoBomEntryIdSet,pageId);
		} catch (Exception e) {
			logger.error(e);
			PageCache pageCache = new PageCache(pageId);
			// On failure the dialog sees opexception before it reads the 100, so it shows the
			// error text instead of closing.
			pageCache.put("opProgressPro", "100");
			pageCache.put("opexception", PlatformUtils.getExceptionString(e));
			return gridList;
		}
    	
    	PageCache pageCache = new PageCache(pageId);
        pageCache.put("opProgressPro", "100");
        // Without a parent page id, the rows are computed but only the progress flag is stored.
        if (!StringUtils.isEmpty(parentPageId)) {
            pageCache = new PageCache(parentPageId);//此处为向父级页面传递数据。
            // An empty or null result is stored as an empty string, not as an empty JSON array.
            if(PlatformUtils.isNullList(gridList)){
                pageCache.put("pc_gridlistjsonstring", "");
            }else{
                String jsonString = JSONArray.toJSONString(gridList);//将集合转换成json字符串
                pageCache.put("pc_gridlistjsonstring", jsonString);
            }
            if (allowProcessRecord) {
                // The ids the logger gathered during this run are serialized as JSON for the
                // parent page.
                List<Object> processRecordIds = effectRangeProcessLogger.getProcessRecordIds();
                pageCache.put("processRecordIds", SerializationUtils.toJsonString(processRecordIds));
            }
        }
        return gridList;
    }

   

  
}

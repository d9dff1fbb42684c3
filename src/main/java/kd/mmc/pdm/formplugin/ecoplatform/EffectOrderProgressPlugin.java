/*
 * Progress dialog that starts a background difference analysis and shows its state, using the page
 * cache to talk to the worker. afterBindData calls start, which reads entrys, rowSize, changeType
 * and allowProcessRecord from the show parameters and seeds the cache keys. It then submits a
 * stock task ("A") or a routing task ("B") to a single-thread pool. The task writes opProgressPro
 * and opexception into this page's cache. On each tick, onProgress turns those keys into a
 * percentage and a label, and closes the dialog at 100. beforeClosed asks for confirmation while a
 * job is running and passes opexception up to the parent page.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.ConvertUtils;

/**
 * 差异处理：进度条
 *
 */
public class EffectOrderProgressPlugin extends AbstractFormPlugin implements ProgresssListener{

    /**
     * Static with one thread, so analyses started from different dialogs in the same JVM run one
     * after another in submit order.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("EffectOrderProgressPlugin", 1);
    private static final Log logger = LogFactory.getLog(EffectOrderProgressPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        //进度文本
       
        String progressStop = this.getPageCache().get("opProgressStop");
        
        // start sets opProgressStop to "0", and confirmCallBack sets it to "1" after a confirmed
        // exit. A blank value means start never seeded it, for example when entrys was empty.
        if(StringUtils.isBlank(progressStop)) {
            e.setProgress(0);
            e.setText(ResManager.loadKDString(" 未开始 ", "EffectOrderProgressPlugin_0", "mmc-pdm-formplugin"));
            return;
        }
        int progress=0;
        String text = ResManager.loadKDString("进行中。", "EffectOrderProgressPlugin_1", "mmc-pdm-formplugin");
        // 异常
        String bfException = this.getPageCache().get("opexception");
        // Once an exception string is present, normal reporting stops. bfexceptionTag "1" lets
        // beforeClosed close without the prompt, and the bar's percentage is left as it was.
        if (!kd.bos.util.StringUtils.isEmpty(bfException)) {
          setProgressTip(ResManager.loadKDString("生成过程出现异常，请联系系统管理员查看日志。", "EffectOrderProgressPlugin_2", "mmc-pdm-formplugin"));
          e.setText(ResManager.loadKDString("出现异常 ", "EffectOrderProgressPlugin_3", "mmc-pdm-formplugin"));
          getPageCache().put("bfexceptionTag","1");
          logger.info("获取工单差异出现异常："+bfException);
          return;
        }

        //进度条结束
        String cacheProgress = this.getPageCache().get("opProgressPro");
        if(StringUtils.isNotBlank(cacheProgress)) {
            progress = Integer.parseInt(cacheProgress);
        }
        // The tasks only ever write "0" or "100", so reaching 100 closes the dialog through
        // complete; the shown value is capped at 99.
        if(progress >= 100) {
            progress = 99;//设置text为完成的时候，进度条最大99
            text = ResManager.loadKDString(" 完成 ", "EffectOrderProgressPlugin_4", "mmc-pdm-formplugin");
            complete();
        }
        // The cancel check runs after the completion check, so a finished job still closes even
        // after a cancel. This branch only changes the text; nothing here stops the submitted
        // task.
        if("1".equals(progressStop)){
            text = ResManager.loadKDString("已取消执行。", "EffectOrderProgressPlugin_5", "mmc-pdm-formplugin");
            e.setText(text);
            setProgressTip(ResManager.loadKDString("当前任务已终止。", "EffectOrderProgressPlugin_6", "mmc-pdm-formplugin"));
            return;
        }
        
   
        String numStr = this.getPageCache().get("dealnum");
        String stepTitleName = this.getPageCache().get("steptitlename");
        // dealnum holds rowSize. With rowSize 40, progress 0 gives "0/40", and progress capped at
        // 99 gives 40*99/100 = 39 in integer division, so "39/40".
        final int num =numStr==null?0:Integer.parseInt(numStr);
        int indexNum = num * progress / 100;
        // start clears steptitlename, so the counter text is shown unless something else has
        // written a title into this page's cache.
        if(kd.bos.util.StringUtils.isEmpty(stepTitleName)){
          stepTitleName = String.format(ResManager.loadKDString("处理进度：%1$s/%2$s。", "EffectOrderProgressPlugin_7", "mmc-pdm-formplugin"), indexNum,num);
        }
        setProgressTip(stepTitleName);
        e.setProgress(progress);
        e.setText(text);
    }

    /**
     * A changeType other than "A" or "B" still starts the bar but submits no task, so no worker
     * ever sets progress to 100.
     */
    private   void start(){
        IFormView parentView = this.getView().getParentView();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        JSONArray entrys = (JSONArray) params.get("entrys");
        String rowSize = params.get("rowSize").toString();
        // With no entries, complete closes the dialog at once, and iscomplete "1" lets
        // beforeClosed pass without the prompt.
        if(null == entrys || entrys.isEmpty()){ //如果工程变更单分录数组为空，就不执行了，直接关闭当前动态表单
            complete();
        } else {
            String changeType = params.get("changeType").toString();
            Set<Long> ecoEntryIdSet = PlatformUtils.jsonArrayToSet(entrys);
            
            //初始化
            this.getView().getPageCache().put("dealnum", rowSize);
            this.getView().getPageCache().put("opexception", "");
            this.getView().getPageCache().put("steptitlename", "");
            ProgressBar progressBar = this.getView().getControl("progressbarap");
            progressBar.setPercent(0, ResManager.loadKDString("开始分析差异。", "EffectOrderProgressPlugin_8", "mmc-pdm-formplugin"));
            // These keys are seeded before the bar runs. opProgressStop "0" marks the job as
            // running, and bfexceptionTag "0" is the condition that makes beforeClosed prompt.
            this.getPageCache().put("opProgressStop", "0");
            this.getPageCache().put("opProgressPro", "0");
            this.getPageCache().put("bfexceptionTag","0");
            progressBar.start();
            progressBar.run(true);
            // The task gets both page ids so it can write progress here and results to the parent
            // from the pool thread. RequestContext.get() is captured on this thread and handed
            // over, because the task installs it itself.
            String pageId = this.getView().getPageId();//当前页面唯一标识
            String parentPageId = parentView.getPageId();//父页面唯一标识，用来向父页面返回数据
            this.setProgressTip(String.format(ResManager.loadKDString("处理进度：0/%1$s。", "EffectOrderProgressPlugin_9", "mmc-pdm-formplugin"),rowSize));
    
            boolean allowProcessRecord = ConvertUtils.toBoolean(params.get("allowProcessRecord")); //true:允许处理规则记录
            if("A".equals(changeType)){
                MyTaskGetStockDiffData myTask = new MyTaskGetStockDiffData(RequestContext.get(), pageId , parentPageId, ecoEntryIdSet,allowProcessRecord);
                threadPool.execute(myTask);
            } else if("B".equals(changeType)){
                MyTaskGetManftechDiffData myTask = new MyTaskGetManftechDiffData(RequestContext.get(), pageId, parentPageId, ecoEntryIdSet,allowProcessRecord);
                threadPool.execute(myTask);
            }
        }
    }
    
    /**
     * iscomplete is set before close, so the beforeClosed that close triggers lets the dialog
     * shut.
     */
    private void complete(){
        this.getPageCache().put("iscomplete", "1");
        this.getView().close();
    }
    private void setProgressTip(String tip){
        Label lblTip  = this.getControl("lblprogress");
        lblTip.setText(tip);
    }
    

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        
        super.beforeClosed(e);
        boolean finished ="1".equals(this.getPageCache().get("iscomplete"));
        // The prompt shows only while the job is unfinished, not yet confirmed, and free of any
        // seen exception. Cancelling the event keeps the dialog open until confirmCallBack
        // answers.
        if(!finished&&!"1".equals(this.getPageCache().get("afterconfirm"))&&"0".equals(getPageCache().get("bfexceptionTag"))){
            ConfirmCallBackListener listener = new ConfirmCallBackListener("checkContinue",this);
            this.getView().showConfirm(ResManager.loadKDString("退出将终止当前任务，是否继续退出？", "EffectOrderProgressPlugin_10", "mmc-pdm-formplugin"), MessageBoxOptions.YesNo, listener);
            e.setCancel(true);
            return;
        }
        // After a confirmed exit, opexception is not copied to the parent.
        if("1".equals(this.getPageCache().get("afterconfirm"))){
            return;
        }
        // After a normal finish or an error, the parent page's cache gets this page's opexception
        // value, which may be null or empty.
        this.getView().getParentView().getPageCache().put("opexception", this.getPageCache().get("opexception"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if("checkContinue".equals(callBackId)){
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Any result other than No counts as yes. The view is not closed here; the next close
            // attempt passes through the afterconfirm branch, and the next tick shows the
            // cancelled text.
            if (!MessageBoxResult.No.equals(result)) {
                this.getPageCache().put("afterconfirm", "1");
                this.getPageCache().put("opProgressStop", "1");
            }
        }
    }
    
}

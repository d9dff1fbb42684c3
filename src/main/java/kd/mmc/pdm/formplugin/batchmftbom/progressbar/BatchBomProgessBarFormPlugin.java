/*
 * Runs a modal progress form for a batch BOM change. After data binding, it reads the BOM ids and
 * options passed by the parent form, seeds the page cache with an initial state and hands the work
 * to a background thread. The progress bar then polls onProgress, which reads only page-cache keys
 * to show a percent, a text and a step label, and closes the form one poll after progress reaches
 * 100. beforeClosed and confirmCallBack use the same cache to ask before a running job is
 * abandoned and to record a stop request.
 */
package kd.mmc.pdm.formplugin.batchmftbom.progressbar;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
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
import kd.mmc.pdm.formplugin.batchmftbom.BatchMFTBomRangeEditPlugin;

public class BatchBomProgessBarFormPlugin extends AbstractFormPlugin
        implements ProgresssListener {

    /**
     * Static and sized to one thread, so the jobs started from every instance of this form share a
     * single worker.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool(
            "BatchBomProgessBarFormPlugin", 1);

    private static final Log logger = LogFactory
            .getLog(BatchBomProgessBarFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what makes the bar call onProgress on each poll; without it the form
        // would never update or close itself.
        ProgressBar bar = this.getView().getControl(
                ProgessBarCacheTagConst.PROGRESSBAR);
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        // The stop flag also serves as the run state: blank means start has not run yet, "0" means
        // running, and "1" means the user confirmed an exit.
        String progressStop = this.getPageCache()
                .get(ProgessBarCacheTagConst.OPPROGRESSSTOP);
        if (StringUtils.isBlank(progressStop)) {
            e.setProgress(0);
            e.setText(ResManager.loadKDString("未开始",
                    "BatchBomProgessBarFormPlugin_0", "mmc-pdm-formplugin"));
            return;
        }
        int progress = 0;
        String text = ResManager.loadKDString("进行中。",
                "BatchBomProgessBarFormPlugin_1", "mmc-pdm-formplugin");
        // An exception text takes priority over both progress and cancellation. Setting the
        // exception tag to "1" also lets beforeClosed close the form without asking for
        // confirmation.
        String bfException = this.getPageCache()
                .get(ProgessBarCacheTagConst.OPEXCEPTION);
        if (!kd.bos.util.StringUtils.isEmpty(bfException)) {
            this.setProgressTip(ResManager.loadKDString("变更过程出现异常，请联系系统管理员查看日志。",
                    "BatchBomProgessBarFormPlugin_2",
                    "mmc-pdm-formplugin"));
            e.setText(ResManager.loadKDString("出现异常 ",
                    "BatchBomProgessBarFormPlugin_3", "mmc-pdm-formplugin"));
            // 标记业务逻辑异常
            this.getPageCache().put(ProgessBarCacheTagConst.BFEXCEPTIONTAG,
                    "1");
            logger.info("获取Bom出现异常：" + bfException);
            return;
        }
        String cacheProgress = this.getPageCache()
                .get(ProgessBarCacheTagConst.OPPROGRESSPRO);
        if (StringUtils.isNotBlank(cacheProgress)) {
            progress = Integer.parseInt(cacheProgress);
        }
        boolean completed = false;
        // A finished job is shown at 99 with the text for complete. ISCOMPLETE is set only at the
        // end of this call, so the form closes on the following poll, after the final state has
        // been shown.
        if (progress >= 100) {
            progress = 99;
            text = ResManager.loadKDString("完成",
                    "BatchBomProgessBarFormPlugin_4", "mmc-pdm-formplugin");
            completed = true;
        }
        // This check comes after the clamp but returns before the percent is written, so the bar
        // keeps the last value it showed.
        if ("1".equals(progressStop)) {
            text = ResManager.loadKDString("已取消执行。",
                    "BatchBomProgessBarFormPlugin_5", "mmc-pdm-formplugin");
            e.setText(text);
            this.setProgressTip(ResManager.loadKDString("当前任务已终止。",
                    "BatchBomProgessBarFormPlugin_6",
                    "mmc-pdm-formplugin"));
            return;
        }
        String numStr = this.getPageCache()
                .get(ProgessBarCacheTagConst.DEALNUM);
        String stepTitleName = this.getPageCache()
                .get(ProgessBarCacheTagConst.STEPTITLENAME);
        // Example: with 20 BOMs and a cached progress of 45, indexNum is 20*45/100 = 9, shown as
        // 9/20. At 100, the clamped 99 is raised back to 100, so the label reads 20/20. Integer
        // division rounds down.
        int num = numStr == null ? 0 : Integer.parseInt(numStr);
        int indexNum = num * (completed ? (progress + 1) : progress) / 100;
        // A non-empty step title in the cache replaces the count label.
        if (kd.bos.util.StringUtils.isEmpty(stepTitleName)) {
            stepTitleName = String.format(ResManager.loadKDString("处理进度：%1$s/%2$s。",
                    "BatchBomProgessBarFormPlugin_7",
                    "mmc-pdm-formplugin"), indexNum, num);
        }
        this.setProgressTip(stepTitleName);
        e.setProgress(progress);
        e.setText(text);
        // 完成标记
        if ("1".equals(
                this.getPageCache().get(ProgessBarCacheTagConst.ISCOMPLETE))) {
            this.complete();
        }
        if (completed) {
            this.getPageCache().put(ProgessBarCacheTagConst.ISCOMPLETE, "1");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        boolean finished = "1".equals(
                this.getPageCache().get(ProgessBarCacheTagConst.ISCOMPLETE));
        // The prompt appears only while the job runs normally: not complete, not already
        // confirmed, and the exception tag still at the "0" written by start. Cancelling the event
        // keeps the form open until the user answers.
        if (!finished
                && !"1".equals(this.getPageCache()
                        .get(ProgessBarCacheTagConst.AFTERCONFIRM))
                && "0".equals(this.getPageCache()
                        .get(ProgessBarCacheTagConst.BFEXCEPTIONTAG))) {
            // 未结束 需要确认.
            ConfirmCallBackListener listener = new ConfirmCallBackListener(
                    "checkContinue", this);
            this.getView().showConfirm(
                    ResManager.loadKDString("退出将终止当前任务，是否继续退出？",
                            "BatchBomProgessBarFormPlugin_9",
                            "mmc-pdm-formplugin"),
                    MessageBoxOptions.YesNo, listener);
            e.setCancel(true);
            return;
        } else if ("1".equals(this.getPageCache()
                .get(ProgessBarCacheTagConst.AFTERCONFIRM))) {
            // 确认继续了
            return;
        }
        // On a normal close, the exception text, which may be empty, is copied into the parent
        // view's page cache. After a confirmed exit, the method has already returned above and
        // copies nothing.
        this.getView().getParentView().getPageCache().put(
                ProgessBarCacheTagConst.OPEXCEPTION,
                this.getPageCache().get(ProgessBarCacheTagConst.OPEXCEPTION));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 检查是否继续变更.
        if ("checkContinue".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Any answer other than No counts as consent. Both flags are set, so the next close
            // skips the prompt and the next poll reports cancellation.
            if (!MessageBoxResult.No.equals(result)) {
                this.getPageCache().put(ProgessBarCacheTagConst.AFTERCONFIRM,
                        "1");
                // 标记终止意图
                this.getPageCache().put(ProgessBarCacheTagConst.OPPROGRESSSTOP,
                        "1");
            }
        }
    }

    private void start() {
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        // 获取传入参数
        Map<String, Object> params = this.getView().getFormShowParameter()
                .getCustomParams();
        // An empty array gives an empty id array and a total of 0.
        JSONArray bomidsarr = (JSONArray) params.get("bomidArr");
        Long[] bomids = new Long[0];
        if (bomidsarr.size() > 0) {
            bomids = new Long[bomidsarr.size()];
            for (int i = 0; i < bomidsarr.size(); i++) {
                bomids[i] = bomidsarr.getLong(i);
            }
        }
        // Every key is reset before the job is queued, so onProgress never reads state left by an
        // earlier run. The "0" stop and exception flags mark the job as running.
        this.getView().getPageCache().put(ProgessBarCacheTagConst.DEALNUM,
                bomids.length + "");
        // 异常
        this.getView().getPageCache()
                .put(ProgessBarCacheTagConst.OPEXCEPTION, "");
        // 步骤提示值
        this.getView().getPageCache()
                .put(ProgessBarCacheTagConst.STEPTITLENAME, "");
        // 进度
        this.getView().getPageCache()
                .put(ProgessBarCacheTagConst.OPPROGRESSPRO, "0");
        // 开始标记
        this.getView().getPageCache()
                .put(ProgessBarCacheTagConst.OPPROGRESSSTOP, "0");
        // 业务逻辑异常.
        this.getView().getPageCache()
                .put(ProgessBarCacheTagConst.BFEXCEPTIONTAG, "0");

        // 设置进度条
        ProgressBar progressBar = this.getView()
                .getControl(ProgessBarCacheTagConst.PROGRESSBAR);
        progressBar.setPercent(0, ResManager.loadKDString("开始变更。",
                "BatchBomProgessBarFormPlugin_8", "mmc-pdm-formplugin"));
        // 开启进度条
        progressBar.start();
        progressBar.run(true);
        // 设置步骤信息
        this.setProgressTip(String.format(ResManager.loadKDString("处理进度：%1$s/%2$s。",
                "BatchBomProgessBarFormPlugin_7",
                "mmc-pdm-formplugin"), "0", bomids.length + ""));
        // Only "B" selects the job that receives the whole parameter map. Any other value,
        // including a missing one, which reads as "null", takes the range-edit path.
        String updateType = String.valueOf(params.get("updatetype"));
        if ("B".equals(updateType)) {
            BatchBomENCChange batchBomENCChange = new BatchBomENCChange(
                    RequestContext.get(),
                    this.getView().getPageId(), parentView.getPageId(), bomids,
                    params, parentModel);
            threadPool.execute(batchBomENCChange);
        } else {
            // The range-edit plugin is bound to the parent view. It is given the change
            // organization (0 when none is passed), the fields to modify and the change type
            // before being passed to the background job.
            BatchMFTBomRangeEditPlugin plugin = new BatchMFTBomRangeEditPlugin();
            plugin.setView(parentView);
            Long changeOrg = 0L;
            Object changeOrgParam = params.get("changeOrg");
            if (changeOrgParam != null) {
                changeOrg = Long.valueOf(changeOrgParam.toString());
            }
            List<String> modifyFields = new ArrayList<>(15);
            JSONArray modifyField = (JSONArray) params.get("modifyFileds");
            if (modifyField.size() > 0) {
                for (Object s : modifyField) {
                    modifyFields.add((String) s);
                }
            }
            plugin.changeOrg = changeOrg;
            plugin.modifyField = modifyFields;
            plugin.changeTypeParam = (String) params.get("changetype");
            BatchBomChange batchBomChange = new BatchBomChange(
                    RequestContext.get(), this.getView().getPageId(),
                    parentView.getPageId(), bomids, parentModel, plugin);
            threadPool.execute(batchBomChange);
        }
    }

    private void complete() {
        // Setting the flag before closing makes beforeClosed treat the close as finished, so no
        // confirmation is shown.
        this.getPageCache().put(ProgessBarCacheTagConst.ISCOMPLETE, "1");
        this.getView().close();
    }

    private void setProgressTip(String tip) {
        Label lblTip = this.getControl(ProgessBarCacheTagConst.LBLPROGRESS);
        lblTip.setText(tip);
    }
}

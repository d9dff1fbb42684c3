/*
 * Runs an engineering change estimate from a form where the user picks a scheduling organization
 * and a scheme; the exec operation then starts a calculation through the msplan runtime service
 * and opens its log. When the form is created, the organization defaults from the user's permitted
 * organizations. Binding then defaults a scheme for that organization, and changing the
 * organization clears the scheme. Before a run, a mutex on the scheme is taken, a log row is
 * created and filled, and the calculation is started. The form then closes, and a background task
 * polls the log status and releases the mutex. The schedulingSchemeId field is the shared state
 * that links taking the mutex to releasing it.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsRecord;

/**
 * 变更评估执行
 */
public class EcoEstimateExecPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(EcoEstimateExecPlugin.class);

    private static final String SCHEDULING_ORG = "scheduling_org";
    private static final String PDM_ECOESTIMATE_EXEC = "pdm_ecoestimate_exec";
    private static final String CACULATE_LOG = "mrp_caculate_log";
    private static final String PLANGRAMENTITY = "pdm_planprogram_eco";

    private static final String METRICS_ENTITY_NAME = "pdm_ecoestimate_exec";
    private static final String METRICS_OP_NUMBER = "eco_estimate_exec";

    /**
     * Set in addDataMutex and read by release. It is therefore the key shared by the lock and the
     * unlock, including when release runs later on the pool thread.
     */
    private String schedulingSchemeId = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The btncalc button and the billnos control both report clicks to this plugin.
        Button runitem = this.getControl("btncalc");
        //运行
        runitem.addClickListener(this);

        this.addClickListeners("billnos");
    }

    /**
     * Collects the org ids of bos_org_structure rows with view 4 and isctrlunit set. Duplicates
     * collapse in the set, and an empty query gives an empty set.
     */
    public static Set<Long> getOrgIdsByProductView() {
        Set<Long> idSet = new HashSet<>();
        QFilter viewfilter = new QFilter("view", "=", 4L);
        QFilter ctrlfilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
        String selectProperties = "org,isctrlunit";
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getOrgIdsByProductView", "bos_org_structure", selectProperties, new QFilter[]{viewfilter, ctrlfilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long id = row.getLong("org");
                idSet.add(id);
            }
        }
        return idSet;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject org = (DynamicObject) this.getModel().getValue(SCHEDULING_ORG);
        DynamicObject program = (DynamicObject) this.getModel().getValue("scheduling_scheme");
        // A scheme is filled in only when an organization is set and no scheme is chosen yet. This
        // keeps a scheme the user picked, and propertyChanged clears the scheme whenever the
        // organization changes.
        if (org != null && program == null) {
            QFilter qFilter = new QFilter("status", "=", "C");
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("estimatetype", "=", "A"));
            qFilter.and(BaseDataServiceHelper.getBaseDataFilter(PLANGRAMENTITY, org.getLong("id")));
            // Only enabled schemes of the org's base data with status C and estimatetype A
            // qualify. When several match, whichever entry the map's iterator returns first is
            // used.
            Map<Object, DynamicObject> schemeMap = BusinessDataServiceHelper.loadFromCache(PLANGRAMENTITY, new QFilter[]{qFilter});
            if (schemeMap != null && !schemeMap.isEmpty()) {
                program = schemeMap.entrySet().iterator().next().getValue();
                if (program != null) {
                    this.getModel().setValue("scheduling_scheme", program);
                    this.getView().updateView("scheduling_scheme");
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long userId = RequestContext.get().getCurrUserId();
        // The set of organizations the user may run pdm_ecoestimate_exec for in the pdm app
        // decides the default scheduling organization.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId,
                BizAppServiceHelp.getAppIdByAppNumber("pdm"), PDM_ECOESTIMATE_EXEC, "47150e89000000ac");
        List<Long> orgIds = result.getHasPermOrgs();
        Set<Long> productViewOrgIds = getOrgIdsByProductView();
        long orgid = RequestContext.get().getOrgId();
        // Example: permitted orgs [5, 7] and current org 7, which is in the view set, gives 7.
        // Current org 9 gives 5, the first permitted org.
        if (!orgIds.isEmpty()) {
            setOrgByPermission(orgid, orgIds, productViewOrgIds);
        } else if (result.hasAllOrgPerm() && productViewOrgIds.contains(orgid)) {
            this.getModel().setValue(SCHEDULING_ORG, RequestContext.get().getOrgId());
        }
    }

    /**
     * orgIds must not be empty, because the else branch reads element 0. afterCreateNewData calls
     * this only after checking that.
     */
    public void setOrgByPermission(long orgid, List<Long> orgIds, Set<Long> productViewOrgIds) {
        if (orgIds.contains(orgid) && productViewOrgIds.contains(orgid)) {
            this.getModel().setValue(SCHEDULING_ORG, RequestContext.get().getOrgId());
        } else {
            this.getModel().setValue(SCHEDULING_ORG, orgIds.get(0));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Clearing the scheme keeps a scheme tied to the previous organization from surviving the
        // change, and it lets afterBindData's empty-scheme rule apply again.
        if (SCHEDULING_ORG.equals(key)) {
            this.getModel().setValue("scheduling_scheme", null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String key = op.getOperateKey();

        if ("exec".equals(key)) {
            if (!this.validate(e)) {
                return;
            }
            // The loading mask is shown before the mutex and service calls, and the finally block
            // hides it even when beforeCalculate throws.
            this.getView().showLoading(new LocaleString(
                    ResManager.loadKDString("计算准备中，请稍等。",
                            "EcoEstimateExecPlugin_0", "mmc-pdm-formplugin", new Object[0])));
            try {
                this.beforeCalculate(e);
            } finally {
                this.getView().hideLoading();
            }
        }
    }


    /**
     * 验证操作
     *
     * @param e 前置事件参数
     */
    private boolean validate(BeforeDoOperationEventArgs e) {
        return true;
    }

    /**
     * 开始计算
     *
     * @param e
     */
    private void beforeCalculate(BeforeDoOperationEventArgs e) {
        // When the mutex cannot be taken, nothing is started and no metrics are recorded;
        // addDataMutex has already shown the error.
        if (this.addDataMutex()) {
            IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
            metricsRecord.setEntity(METRICS_ENTITY_NAME);
            metricsRecord.setNumber(METRICS_OP_NUMBER);
            metricsRecord.recordStartTime();

            // Order matters here. initRuntime creates the log row and returns its id, writeLog
            // fills that row, and only then does execSchedulingScheme start the calculation with
            // the same id.
            try {
                Long logid = (Long) DispatchServiceHelper.invokeBizService("mpscmm",
                        "msplan", "IMRPCalcRuntimeService", "initRuntime", new Object[]{CACULATE_LOG});
                this.writeLog(logid);
                this.execSchedulingScheme(logid);
            } catch (Exception exception) {
                this.release();
                throw exception;
            }
            // Metrics are only reported after a start without exception; a rethrown failure skips
            // them.
            metricsRecord.setIdcount("1");
            IntellExceBizMetricsHelper.bizMetrics(metricsRecord.getStartTime(),
                    METRICS_ENTITY_NAME, metricsRecord.getLabels());

        }
    }

    /**
     * Takes the mutex for PLANGRAMENTITY keyed by the chosen scheme's primary key. A scheme must
     * be selected, or getPkValue is called on null.
     */
    private boolean addDataMutex() {

        StringBuilder errMsg = new StringBuilder();
        DynamicObject schedulingScheme = (DynamicObject) this.getModel().getValue("scheduling_scheme");
        this.schedulingSchemeId = schedulingScheme.getPkValue().toString();
        boolean success = MutexHelper.require(PLANGRAMENTITY, String.valueOf(this.schedulingSchemeId), "releasemutex", true, errMsg);
        if (!success) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "该方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。",
                    "EcoEstimateExecPlugin_4", "mmc-pdm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * 单个运算方案处理
     *
     * @param ctxId
     */

    private void execSchedulingScheme(long ctxId) {
        DynamicObject org = (DynamicObject) this.getModel().getValue(SCHEDULING_ORG);
        String title = ResManager.loadKDString("工程变更评估", "EcoEstimateExecPlugin_5",
                "mmc-pdm-formplugin", new Object[0]);
        // The startCalc call receives the log id, the organization's id and name, this form's id
        // and the title, and returns the id that the log form is opened with.
        Long eventId = (Long) DispatchServiceHelper.invokeBizService("mpscmm",
                "msplan", "IMRPCalcRuntimeService", "startCalc",
                new Object[]{ctxId, null, org.getLong("id"), org.getString("name"),
                        this.getView().getFormShowParameter().getFormId(), title, CACULATE_LOG});
        this.showLogForm(eventId);
    }

    /**
     * 写入运行日志记录值
     *
     * @param ctxId
     * @return
     */
    private DynamicObject writeLog(Long ctxId) {
        // The algo cache id is stored under the log id before the log row is filled, so it is
        // already in the cache when startCalc runs.
        this.putAlgoCacheId(ctxId);
        String title = ResManager.loadKDString("工程变更评估", "EcoEstimateExecPlugin_5",
                "mmc-pdm-formplugin", new Object[0]);
        DynamicObject schedulingScheme = (DynamicObject) this.getModel().getValue("scheduling_scheme");
        // The row loaded here is the one initRuntime created for ctxId. It is completed with
        // organization, scheme, plan date, creator, start time and the ECO run type, then saved.
        DynamicObject caculateLog = BusinessDataServiceHelper.loadSingle(ctxId, CACULATE_LOG);
        DynamicObject org = (DynamicObject) this.getModel().getValue(SCHEDULING_ORG);
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        caculateLog.set("status", "C");
        caculateLog.set("enable", "1");
        caculateLog.set("plantype", title);
        caculateLog.set("plangram", schedulingScheme.getLong("id"));
        caculateLog.set("programname", schedulingScheme.getString("name"));
        caculateLog.set("programnumber", schedulingScheme.getString("number"));
        caculateLog.set("plangramentity", PLANGRAMENTITY);
        caculateLog.set("plandate", this.getModel().getValue("plandate"));
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("startdate", new Date());
        caculateLog.set("operatmode", title);
        caculateLog.set("operatmodekey", this.getView().getFormShowParameter().getFormId());
        caculateLog.set("runtype", "ECO");
        SaveServiceHelper.update(caculateLog);
        return caculateLog;
    }


    private void putAlgoCacheId(Long ctxId) {

        FormShowParameter param = getView().getFormShowParameter();
        String algoCacheId = (String) param.getCustomParam("algoCacheId");
        // Only a non-empty algoCacheId custom parameter is stored. It goes into the CACULATE_LOG
        // cache region, keyed by the log id, under the field algoCacheId.
        if (StringUtils.isNotEmpty(algoCacheId)) {
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACULATE_LOG);
            cache.put(ctxId.toString(), "algoCacheId", algoCacheId);
        }
    }

    private void showLogForm(Long id) {
        // This form is closed and the log bill opens in a new main tab. The mutex stays held until
        // the pooled task below sees the calculation leave status D.
        getView().close();
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("pdm_ecocal_log");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setPkId(id);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("id", id);
        formShowParameter.setCustomParam("forward", "eco");
        formShowParameter.setCaption(getView().getFormShowParameter().getFormName());
        getView().showForm(formShowParameter);
        ThreadPools.executeOnce("EcoEstimateExecPlugin", () -> {
            doRelease(id);
        });
    }

    /**
     * Polls the log every 3 seconds while calculatestatus is D, then always releases the mutex.
     * The loop breaks once i exceeds 10000, which is 10001 sleeps or 30003 seconds. Any other
     * status, including the empty string for a missing row, releases at once.
     */
    private void doRelease(Long id) {
        String status = getCalcStatus(id);
        int i = 0;
        while ("D".equals(status)) {
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            i++;
            status = getCalcStatus(id);
            if (i > 10000) {
                break;
            }
        }
        release();
    }

    private void release() {
        MutexHelper.release(PLANGRAMENTITY, "releasemutex", String.valueOf(this.schedulingSchemeId));
    }

    /**
     * Returns the empty string when no log row has this id, which ends doRelease's polling.
     */
    private String getCalcStatus(Long id) {
        String status = "";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(CACULATE_LOG,
                "calculatestatus", new QFilter[]{new QFilter("id", "=", id)});
        if (dynamicObject != null) {
            status = dynamicObject.getString("calculatestatus");
        }
        return status;
    }

}

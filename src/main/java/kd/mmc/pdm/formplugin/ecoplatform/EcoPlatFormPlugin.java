/*
 * Hosts two report pages in one tab control, the change application platform and the change
 * platform. Each report opens inside its own container, and the page id it gets is kept in the
 * page cache. A new form opens the application report at once. Selecting a tab opens that tab's
 * report only if its cached page id is still empty, so each report is created at most once per
 * page.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;

public class EcoPlatFormPlugin  extends AbstractFormPlugin implements TabSelectListener  {
    private static final String APPLYCACHE = "applycache";
    private static final String CHANGECACHE = "changecache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tabap = this.getControl("tabap");
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        showInContainerReportForm("pdm_eco_applyplatform","applyflex",APPLYCACHE);

    }

    /**
     * The page id is cached right after showForm. tabSelected treats a non-empty entry as "already
     * shown" and skips opening the report again.
     */
    private void showInContainerReportForm(String formId, String targetId,String pageCacheStr) {
        ReportShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetId);

        final StyleCss style = new StyleCss();
        style.setWidth("100%");
        style.setHeight("100%");
        formShowParameter.getOpenStyle().setInlineStyleCss(style);
        this.getView().showForm(formShowParameter);
        this.getPageCache().put(pageCacheStr, formShowParameter.getPageId());
    }
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        if ("tabpageap".equals(tabKey)) {
            String cachePageId = this.getPageCache().get(APPLYCACHE);
            if (StringUtils.isEmpty(cachePageId)) {
                showInContainerReportForm("pdm_eco_applyplatform", "applyflex", APPLYCACHE);
            }
        } else if ("tabpageap1".equals(tabKey)) {
            String cachePageId = this.getPageCache().get(CHANGECACHE);
            if (StringUtils.isEmpty(cachePageId)) {
                showInContainerReportForm("pdm_eco_changeplatform", "changeflex", CHANGECACHE);
            }
        }
    }
}

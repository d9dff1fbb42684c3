/*
 * Backs a developer tool form with three actions, routed by control key. The "execute" toolbar
 * item turns key/value rows from an entry grid into a parameter map, calls a business service
 * named by the cloud, app, service and method fields, and shows the returned map as pretty-printed
 * JSON. The "query" button opens a common query report inside a container, filtered by a cache id
 * and by a source type built from the same four fields. The "query_structure" button loads a
 * cached data set by id and shows its field names and fields as JSON.
 */
package kd.mmc.pdm.formplugin.tool;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.Serializable;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ServiceVerifyFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two buttons and the toolbar are listened to; click() and itemClick() dispatch
        // by key, and any other key does nothing.
        addClickListeners("query", "query_structure");
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("execute".equals(evt.getItemKey())) {
            execute();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("query".equals(key)) {
            query();
        } else if ("query_structure".equals(key)) {
            queryStructure();
        }
    }

    private void queryStructure() {
        String cacheId = (String) this.getModel().getValue("cacheid_structure");
        // A blank or missing id stops here with a tip, before the cache lookup.
        if (StringUtils.isBlank(cacheId)) {
            this.getView().showTipNotification("cacheId is empty.");
            return;
        }

        // The cached data set is looked up by id, and only its row metadata is read, not its rows.
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
        RowMeta rowMeta = cacheDataSet.getRowMeta();
        ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
        ObjectWriter objectWriter = objectMapper.writerWithDefaultPrettyPrinter();
        String fieldNameJson = null;
        try {
            // Field names and field descriptions are serialised separately with the same pretty
            // printer and joined by a CRLF in a single editor.
            fieldNameJson = objectWriter.writeValueAsString(rowMeta.getFieldNames());
            String fieldJson = objectWriter.writeValueAsString(rowMeta.getFields());
            CodeEdit codeEdit = this.getControl("codeeditap_structure");
            codeEdit.setText(fieldNameJson + "\r\n" + fieldJson);
        } catch (JsonProcessingException e) {
            // Jackson serialisation failures are rethrown unchecked instead of being shown as a
            // tip.
            throw new RuntimeException(e);
        }

    }

    private void execute() {
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entry_param");
        if (entryEntities.isEmpty()) {
            this.getView().showTipNotification("param is empty.");
            return;
        }
        // Builds one parameter per grid row, keyed by param_key. When two rows share a key, the
        // first row's value wins; for example, rows a=1 and a=2 give {a=1}.
        Map<String, Serializable> params = entryEntities.stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("param_key"),
                        dynamicObject -> dynamicObject.getString("param_value"), (v1, v2) -> v1));
        // The four service names come straight from the form fields, and the whole parameter map
        // is passed as the single call argument. The result is cast to a map of string keys.
        final Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService((String) this.getModel().getValue("cloud"), (String) this.getModel().getValue("app"), (String) this.getModel().getValue("service"), (String) this.getModel().getValue("method"), new Object[] { params });

        ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
        try {
            // Pretty-prints the service result into the "codeeditap" editor.
            String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
            CodeEdit codeEdit = this.getControl("codeeditap");
            codeEdit.setText(json);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

    }

    private void query() {
        String cacheId = (String) this.getModel().getValue("cacheid");
        if (StringUtils.isBlank(cacheId)) {
            this.getView().showTipNotification("cacheId is empty.");
            return;
        }

        // The report opens inside this form's "flex_report" container rather than as a separate
        // page.
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        reportShowParameter.setFormId("msplan_report_commonquery");
        final OpenStyle openStyle = reportShowParameter.getOpenStyle();
        openStyle.setTargetKey("flex_report");
        openStyle.setShowType(ShowType.InContainer);
        ReportQueryParam reportQueryParam = new ReportQueryParam();
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // The cache id and source type are set here as report filter items, and below under the
        // "initValue" custom parameter, so both places carry the same two values.
        filterInfo.addFilterItem("cacheid", cacheId);
        String sourceType = buildSourceType();
        filterInfo.addFilterItem("sourcetype", sourceType);
        reportShowParameter.setQueryParam(reportQueryParam);

        Map<String, Object> initValueMap = new HashMap<>(4);
        initValueMap.put("cacheid", cacheId);
        initValueMap.put("sourcetype", sourceType);
        reportShowParameter.setCustomParam("initValue", initValueMap);
        this.getView().showForm(reportShowParameter);
    }

    private String buildSourceType() {
        // Joins the four values with dots; for example, cloud "c", app "a", service "s" and method
        // "m" give "c.a.s.m". An unset value appears as the text "null" through string
        // concatenation.
        return this.getModel().getValue("cloud") + "." + this.getModel().getValue("app") + "." + this.getModel().getValue("service") + "." + this.getModel().getValue("method");
    }
}

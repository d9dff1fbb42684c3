/*
 * Backs a dialog that gathers spreadsheet input for a batch BOM forward or back search and hands
 * it to the form that opened it. Each uploaded file is read from the temporary file cache and
 * passed to BomBatchImportUtils.dealWorkbookDatas. That call also receives the previously cached
 * data, the bombatchquerytype param, the upload uid, the replacement entities and the org id, and
 * its result string becomes the new page-cache entry. Removing an upload drops cached entries with
 * the same uid, and OK returns the cached string to the parent and closes. The download button
 * builds and downloads a one-sheet template whose headers depend on the query type.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * BOM正反查：批量正反查导入插件
 *
 */
public class BomBatchSearchImportPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String BTNDOWNLOAD = "btndownload";// 下载模板
    private static final String BTNOK = "imbtnok";// 确定
    private static final String FILEIMPORT = "fileimport";// 导入
    /**
     * Page-cache key for the accumulated import JSON shared by the upload, remove and OK handlers;
     * the same key names that JSON in the params returned to the parent.
     */
    private static final String EXCELIMPORTDATA = "excelimportdata";// 已导入的数据(用于导入多个document)
    private static Log log = LogFactory.getLog(BomBatchSearchImportPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons route to click, and the attachment panel's upload and remove events route
        // to afterUpload and afterRemove on this plugin.
        this.addClickListeners(new String[] {BTNOK, BTNDOWNLOAD});
        AttachmentPanel attachmentPanel = this.getControl(FILEIMPORT);
        attachmentPanel.addUploadListener(this);
    }

    /**
     * 获取缓存中已导入的数据
     * 
     * @return 已导入数据的JSON字符串
     */
    private String getExcelDataJson() {
        // Null or empty means no file has been accepted yet; click tests this with
        // StringUtils.isEmpty before returning anything.
        return this.getView().getPageCache().get(EXCELIMPORTDATA);
    }

    /**
     * 是否批量正查
     *
     * @return boolean
     **/
    private boolean isBatchForwardSearch() {
        final String type = this.getView().getFormShowParameter().getCustomParam("bombatchquerytype");
        // The match ignores case, and a missing param makes both this and isBatchBackSearch return
        // false.
        return "bombatchforwardsearch".equalsIgnoreCase(type);
    }

    /**
     * 是否批量反查
     *
     * @return boolean
     **/
    private boolean isBatchBackSearch() {
        final String type = this.getView().getFormShowParameter().getCustomParam("bombatchquerytype");
        return "bombatchbacksearch".equalsIgnoreCase(type);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTNOK.equals(key)) {
            String excelData = this.getExcelDataJson();
            if (StringUtils.isEmpty(excelData)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("未获取到Excel数据,请先上传Excle文件。", "BomBatchSearchImportPlugin_0", "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            IFormView view = this.getView();
            FormShowParameter showParam = view.getFormShowParameter();
            // The import JSON is returned together with the custom params the dialog was opened
            // with, under the EXCELIMPORTDATA key.
            Map<String, Object> param = showParam.getCustomParams();
            param.put(EXCELIMPORTDATA, excelData);
            view.returnDataToParent(param);
            view.close();
        } else if (BTNDOWNLOAD.equals(key)) {
            this.downExcelModel();
        }
    }

    /**
     * 下载模板
     */
    private void downExcelModel() {
        // When neither type matches, the name stays empty while getEntryHeadNames still returns
        // the back-search columns, since its else branch covers every non-forward case.
        String excelName = "";// Excel名称
        if (this.isBatchForwardSearch()) {
            excelName = ResManager.loadKDString("BOM批量正查数据导入模板.xlsx", "BomBatchSearchImportPlugin_1", "mmc-pdm-formplugin", new Object[0]);
        } else if (this.isBatchBackSearch()) {
            excelName = ResManager.loadKDString("BOM批量反查数据导入模板.xlsx", "BomBatchSearchImportPlugin_2", "mmc-pdm-formplugin", new Object[0]);
        }
        String[] entryHeadNames = this.getEntryHeadNames();
        this.createExcel(excelName, entryHeadNames);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each entry is a map carrying type, url and uid. Files are parsed in turn, and each call
        // reads the cache entry written by the previous one.
        Object[] urls = evt.getUrls();
        for (Object url : urls) {
            Map<String, Object> map = (Map<String, Object>) url;
            this.parsingFiles((String) map.get("type"), (String) map.get("url"), (String) map.get("uid"));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        Object[] delUrls = evt.getUrls();
        String cachedData = this.getExcelDataJson();
        // With nothing cached, a removal changes nothing.
        if (StringUtils.isNotEmpty(cachedData)) {
            List cachedDataList = SerializationUtils.fromJsonString(cachedData, List.class);
            // The uid links cached entries to the upload they came from, as parsingFiles passes it
            // to dealWorkbookDatas.
            String delUrlUid = (String) ((Map) delUrls[0]).get("uid");
            List delList = new ArrayList();
            for (int i = 0; i < cachedDataList.size(); i++) {
                Map cachedDataMap = (Map) cachedDataList.get(i);
                String cachedDataUid = (String) cachedDataMap.get("uid");
                if (StringUtils.equals(delUrlUid, cachedDataUid)) {
                    delList.add(cachedDataMap);
                }
            }
            // Matches are gathered first and removed after the loop, so the list is not changed
            // while it is being indexed.
            cachedDataList.removeAll(delList);
            this.getView().getPageCache().put(EXCELIMPORTDATA, SerializationUtils.toJsonString(cachedDataList));
        }

    }

    /**
     * 解析文件
     *
     * @param type 后缀
     * @param fileUrl 文件
     * @param uid 上传文件标识
     */
    private void parsingFiles(String type, String fileUrl, String uid) {
        TempFileCacheDownloadable downloadCache =
            (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inputStream = null;
        try {
            // The query string of the file URL carries configKey and id, which locate the file in
            // the temporary file cache. Each pair is split on "=", so "configKey=a&id=b" becomes
            // {configKey=a, id=b}.
            String[] queryParams = new URL(fileUrl).getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap<>(1);
            int keyIndex = 0;
            int valueIndex = 1;
            for (String queryParam : queryParams) {
                String[] parts = queryParam.split("=");
                downloadFileParams.put(parts[keyIndex], parts[valueIndex]);
            }
            String queryType = this.getView().getFormShowParameter().getCustomParam("bombatchquerytype");
            String oldExcelData = this.getExcelDataJson();
            TempFileCacheDownloadable.Content content = downloadCache.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            // If no cached file is found, parsing ends quietly and the page cache is left as it
            // was.
            if (content == null) {
                return;
            }
            inputStream = content.getInputStream();
            List<String> bomReplaceEntitys = this.getEntityFromFormParams();
            Long orgId = this.getOrgId();
            // The earlier cached JSON is passed in and the returned resultString overwrites the
            // cache entry, so whatever this call returns becomes the whole import state.
            Map<String, String> resultMap =
                BomBatchImportUtils.dealWorkbookDatas(inputStream, oldExcelData, queryType, uid, bomReplaceEntitys, orgId);
            // A non-empty errorString is shown and the cache is left unchanged, so only error-free
            // results are stored. A null resultString stores an empty string, which click treats
            // as no data.
            String errorString = resultMap.get("errorString") == null ? "" : resultMap.get("errorString");
            if (!kd.bos.util.StringUtils.isEmpty(errorString)) {
                this.getView().showTipNotification(errorString);
            } else {
                this.getView().getPageCache().put(EXCELIMPORTDATA,
                    resultMap.get("resultString") == null ? "" : resultMap.get("resultString"));
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL, is rethrown as KDBizException, with the
            // message used as both the error code and the text.
            throw new KDBizException(new ErrorCode(e.getMessage(), e.getMessage()), e);
        } finally {
            // The stream is only obtained partway through the try, so it is closed here. A close
            // failure is logged rather than thrown.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * 获取替代号实体
     *
     * @return java.util.List
     **/
    private List<String> getEntityFromFormParams() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object replaceEntityObj = customParams.get("replaceentitys");
        List<String> replaceEntitys = new ArrayList<>(16);
        // fastjson's JSONArray is itself a List, so it must be tested first to get per-item string
        // conversion and blank filtering. A plain List is used as given without filtering, and any
        // other value yields an empty list.
        if (replaceEntityObj instanceof JSONArray) {
            JSONArray replaceEntityArray = (JSONArray) replaceEntityObj;
            for (int i = 0; i < replaceEntityArray.size(); i++) {
                String entity = replaceEntityArray.getString(i);
                if (StringUtils.isNotEmpty(entity)) {
                    replaceEntitys.add(entity);
                }
            }
        } else if (replaceEntityObj instanceof List) {
            replaceEntitys = (List<String>) replaceEntityObj;
        }
        return replaceEntitys;
    }

    /**
     * 获取组织
     *
     * @return java.lang.Long
     **/
    private Long getOrgId() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgIdObj = customParams.get("orgid");
        // A missing orgid gives 0; otherwise the value's string form is parsed, and a non-numeric
        // value throws NumberFormatException.
        return orgIdObj == null ? 0L : Long.parseLong(orgIdObj.toString());
    }

    /**
     * 获取头部名称
     *
     * @return java.lang.String[]
     **/
    private String[] getEntryHeadNames() {
        // Both layouts have six columns and differ only in the second, which holds the
        // configuration number for a forward search and the feature class for a back search.
        if (this.isBatchForwardSearch()) {
            return new String[] {this.getQueryMaterialHeadName(), this.getQueryConfigureCodeHeadName(),
                this.getQueryBomVersionHeadName(), this.getQueryWBSHeadName(), this.getQueryInsteadNumHeadName(), this.getQueryQtyHeadName()};
        } else {
            return new String[] {this.getQueryMaterialHeadName(), this.getQueryFeatureTypeHeadName(),
                this.getQueryBomVersionHeadName(), this.getQueryWBSHeadName(), this.getQueryInsteadNumHeadName(), this.getQueryQtyHeadName()};
        }
    }

    /**
     * 物料编码列标题
     *
     * @return java.lang.String
     **/
    private String getQueryMaterialHeadName() {
        return ResManager.loadKDString("物料编码", "BomBatchSearchImportPlugin_3", "mmc-pdm-formplugin", new Object[0]);
    }

    /**
     * 批量反查物料特征类标题
     *
     * @return java.lang.String
     **/
    private String getQueryFeatureTypeHeadName() {
        return ResManager.loadKDString("特征类.编码", "BomBatchSearchImportPlugin_4", "mmc-pdm-formplugin", new Object[0]);
    }

    /**
     * BOM版本号标题
     *
     * @return java.lang.String
     **/
    private String getQueryBomVersionHeadName() {
        return ResManager.loadKDString("BOM版本号.编码", "BomBatchSearchImportPlugin_5", "mmc-pdm-formplugin", new Object[0]);
    }

    /**
     * BOM替代号标题
     *
     * @return java.lang.String
     **/
    private String getQueryInsteadNumHeadName() {
        return ResManager.loadKDString("BOM替代号", "BomBatchSearchImportPlugin_6", "mmc-pdm-formplugin", new Object[0]);
    }

    /**
     * 需求基本数量标题
     *
     * @return java.lang.String
     **/
    private String getQueryQtyHeadName() {
        return ResManager.loadKDString("需求基本数量", "BomBatchSearchImportPlugin_7", "mmc-pdm-formplugin", new Object[0]);
    }

    /**
     * 配置号标题
     *
     * @return java.lang.String
     **/
    private String getQueryConfigureCodeHeadName() {
        return ResManager.loadKDString("配置号", "BomBatchSearchImportPlugin_8", "mmc-pdm-formplugin", new Object[0]);
    }

    /**
     * WBS号标题
     *
     * @return java.lang.String
     **/
    private String getQueryWBSHeadName() {
        return ResManager.loadKDString("WBS号", "BomBatchSearchImportPlugin_10", "mmc-pdm-formplugin", new Object[0]);
    }

    /**
     * 生成Excel
     *
     * @param excelName 导出名称
     * @param entryHeadNames java.lang.String[] 单据体字段名称
     **/
    private void createExcel(String excelName, String[] entryHeadNames) {
        // The workbook is built entirely in memory, and the stream is closed by try-with-resources
        // after the bytes are copied out.
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            final XSSFWorkbook workbook = new XSSFWorkbook();
            CellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setAlignment(HorizontalAlignment.CENTER); // 居中
            cellStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            final XSSFSheet sheet = workbook.createSheet(ResManager.loadKDString("批量导入数据", "BomBatchSearchImportPlugin_9", "mmc-pdm-formplugin", new Object[0]));
            final XSSFRow row = sheet.createRow(0);
            for (int i = 0; i < entryHeadNames.length; i++) {
                // POI measures column width in 1/256 of a character, so 7000 is about 27
                // characters per column.
                sheet.setColumnWidth(i, 7000);
                // Header cells are typed as strings and share one centred, solid-filled style
                // created once outside the loop.
                final XSSFCell cell = row.createCell(i, CellType.STRING);
                cell.setCellValue(entryHeadNames[i]);
                cell.setCellStyle(cellStyle);
            }
            // 反查的模版需要添加说明
            if (this.isBatchBackSearch()) {
                this.createSheetTips(sheet, row, workbook);
            }
            workbook.write(byteArrayOutputStream);
            // The written bytes are wrapped as an input stream because saveAsUrl takes a stream.
            // The view then downloads from the returned cache URL.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());// 创建 ByteArrayInputStream 对象
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The last argument is 3600 * 2 = 7200.
            String url = tempFileCache.saveAsUrl(excelName, byteArrayInputStream, 3600 * 2);
            this.getView().download(url);
        } catch (IOException e) {
            log.error(e);
            throw new RuntimeException(e);
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 添加提示信息到sheet
     * 
     * @param sheet Excel sheet页
     * @param row Excel行
     * @param workbook Excel工作簿
     */
    private void createSheetTips(XSSFSheet sheet, XSSFRow row, XSSFWorkbook workbook) {
        // Row index 8 is the ninth row, so the note sits below the header with seven empty rows
        // (indices 1 to 7) in between.
        final XSSFRow tipRow = sheet.createRow(8);
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        CellStyle newStyle = workbook.createCellStyle();
        newStyle.setFont(font);
        // Only the first cell of that row gets the red-font style and the note text.
        Cell cell = tipRow.createCell(0);
        cell.setCellStyle(newStyle);
        cell.setCellValue(this.getBackSearchExcelTips());
    }

    /**
     * 获取反查说明
     * 
     * @return java.lang.String
     **/
    private String getBackSearchExcelTips() {
        // The note text comes from BomBatchImportUtils, not from this plugin's own resource
        // strings.
        return BomBatchImportUtils.getBackSearchExcelTips();
    }

}

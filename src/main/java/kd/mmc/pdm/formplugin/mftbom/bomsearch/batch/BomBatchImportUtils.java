/*
 * Turns an uploaded BOM batch query workbook into JSON query rows for forward or back search.
 * dealWorkbookDatas walks the data rows of the first sheet and reads six trimmed cell texts per
 * row. It hands them to readRow, which resolves each number through find and collects that row's
 * errors, while qty parses the quantity. A row with errors is reported by its sheet row number
 * instead of being added, and the merged JSON is returned only when the whole sheet is free of
 * errors.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * BOM批量正反查：Excel导入数据的解析。
 * <p>
 * The first sheet of the workbook has a header row and then one query row per line, in the
 * template's columns: material number, configured code number (forward) or feature type number
 * (back), BOM version number, WBS number, BOM replacement number and quantity. Numbers are
 * resolved to the records the org sees; the unit is the material's base unit (the feature type's
 * basic unit). Any error leaves the imported data as it was.
 */
public class BomBatchImportUtils {

    private static final String PROJECT = "mmc-pdm-formplugin";

    /**
     * Reads the workbook: "resultString" is the JSON array of the old rows and the new ones (each
     * with the upload's uid); "errorString" names every wrong cell, and then there is no
     * resultString.
     */
    public static Map<String, String> dealWorkbookDatas(InputStream in, String oldJson, String queryType, String uid,
            List<String> replaceEntities, Long orgId) throws IOException {
        // Any query type other than forward search, including null, is treated as back search.
        boolean forward = "bombatchforwardsearch".equalsIgnoreCase(queryType);
        // New rows are appended after the old ones, so a later import adds to the earlier rows
        // rather than replacing them.
        JSONArray rows = StringUtils.isEmpty(oldJson) ? new JSONArray() : JSON.parseArray(oldJson);
        StringBuilder errors = new StringBuilder();
        int added = 0;
        try (XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row header = sheet.getRow(0);
            DataFormatter formatter = new DataFormatter();
            // Row 0 is the header and getLastRowNum is the last row index, so the bound is
            // inclusive; a row that getRow returns as null reads as all blank and is skipped.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                String[] cells = new String[6];
                boolean blank = true;
                for (int c = 0; c < cells.length; c++) {
                    Cell cell = row == null ? null : row.getCell(c);
                    cells[c] = cell == null ? "" : formatter.formatCellValue(cell).trim();
                    blank &= cells[c].isEmpty();
                }
                // Blank rows are skipped, and so is the note row of the back search template,
                // whose first cell holds the note text; this check runs in both modes.
                if (blank || getBackSearchExcelTips().equals(cells[0])) {
                    continue;
                }
                JSONObject data = new JSONObject();
                StringBuilder rowErrors = new StringBuilder();
                readRow(forward, cells, header, formatter, replaceEntities, orgId, data, rowErrors);
                // A numeric quantity cell is read from its raw value, not from the formatted
                // display text.
                BigDecimal qty = qty(row == null ? null : row.getCell(5), cells[5]);
                // Zero, negative, empty or unparseable quantities all fail here; for example, text
                // "abc" gives null and "-1" gives signum -1.
                if (qty == null || qty.signum() <= 0) {
                    rowErrors.append(ResManager.loadKDString("需求基本数量必须大于0。", "BomBatchImportUtils_2", PROJECT));
                }
                // A row with any error is left out; its messages follow its row label, so the
                // sheet row at index 4 is reported as row 5.
                if (rowErrors.length() > 0) {
                    errors.append(String.format(ResManager.loadKDString("第%1$s行：", "BomBatchImportUtils_3", PROJECT),
                        r + 1)).append(rowErrors).append("\r\n");
                    continue;
                }
                data.put("queryqty", qty);
                data.put("uid", uid);
                rows.add(data);
                added++;
            }
        }
        // A sheet with only a header, blank rows or the note row gets this error, so it never
        // returns the unchanged old list as a success.
        if (errors.length() == 0 && added == 0) {
            errors.append(ResManager.loadKDString("Excel中没有可导入的数据。", "BomBatchImportUtils_4", PROJECT));
        }
        Map<String, String> result = new HashMap<>(4);
        // errorString is always present and is empty on success; resultString is added only in
        // that case.
        result.put("errorString", errors.toString().trim());
        if (errors.length() == 0) {
            result.put("resultString", rows.toJSONString());
        }
        return result;
    }

    private static void readRow(boolean forward, String[] cells, Row header, DataFormatter formatter,
            List<String> replaceEntities, Long orgId, JSONObject data, StringBuilder rowErrors) {
        // Column titles come from the header row, so messages name each column as the template
        // shows it; a missing header cell falls back to its 1-based column number.
        String[] names = new String[6];
        for (int c = 0; c < names.length; c++) {
            Cell cell = header == null ? null : header.getCell(c);
            names[c] = cell == null ? String.valueOf(c + 1) : formatter.formatCellValue(cell);
        }
        // The material is looked up in both modes; a given number that is not found is an error,
        // and an empty one is judged only by the mode checks below.
        DynamicObject material = find("bd_material", "id,baseunit", cells[0], orgId, null, names[0], rowErrors);
        DynamicObject second = null;
        if (forward) {
            if (cells[0].isEmpty()) {
                rowErrors.append(String.format(ResManager.loadKDString("%1$s不能为空。", "BomBatchImportUtils_5", PROJECT),
                    names[0]));
            }
            // In forward mode the material is required, and the configured code is narrowed to
            // that material when one was found.
            second = find("bd_configuredcode", "id", cells[1], orgId, material, names[1], rowErrors);
            data.put("queryconfigurecode", id(second));
        } else {
            second = find("mpdm_featuretype", "id,basicunit", cells[1], orgId, null, names[1], rowErrors);
            // Filling both or neither fails: back search takes either a material or a feature
            // type, never both.
            if (cells[0].isEmpty() == cells[1].isEmpty()) {
                rowErrors.append(String.format(ResManager.loadKDString("“%1$s”与“%2$s”必须填写且只能填写其中一项。",
                    "BomBatchImportUtils_6", PROJECT), names[0], names[1]));
            }
            data.put("queryfeaturetype", id(second));
        }
        data.put("querymaterial", id(material));
        // The unit is the material's base unit when one is found; otherwise, in back mode only, it
        // is the feature type's basic unit, else null.
        data.put("queryunit", material != null ? Long.valueOf(material.getLong("baseunit"))
            : second != null && !forward ? Long.valueOf(second.getLong("basicunit")) : null);
        // The BOM version is narrowed to the found material, so a version number that belongs to
        // another material reads as not found.
        data.put("querybomversion", id(find("bd_bomversion_new", "id", cells[2], orgId, material, names[2], rowErrors)));
        data.put("querybomwbs", id(find("bd_wbs", "id", cells[3], orgId, null, names[3], rowErrors)));
        // The replacement entities are tried in list order and the first with this number wins;
        // this lookup has no org filter, and a number found in no entity is an error.
        if (!cells[4].isEmpty()) {
            for (String entity : replaceEntities) {
                DynamicObject replaceNo = QueryServiceHelper.queryOne(entity, "id,number,name",
                    new QFilter[] {new QFilter("number", "=", cells[4])});
                if (replaceNo != null) {
                    data.put("queryreplaceentity", entity);
                    data.put("queryreplacenonum", replaceNo.getString("number"));
                    data.put("queryreplacenoname", replaceNo.getString("name"));
                    data.put("queryreplacenoid", replaceNo.getLong("id"));
                    break;
                }
            }
            if (!data.containsKey("queryreplacenoid")) {
                rowErrors.append(notFound(names[4], cells[4]));
            }
        }
    }

    /** The record of the number that the org sees (of the material, where it has one), or null. */
    private static DynamicObject find(String entity, String select, String number, Long orgId, DynamicObject material,
            String name, StringBuilder rowErrors) {
        // An empty number is not an error here; readRow applies the rules for required cells.
        if (number.isEmpty()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("number", "=", number));
        // The base-data filter limits the match to the base data of the given org.
        filters.add(BaseDataServiceHelper.getBaseDataFilter(entity, orgId));
        if (material != null) {
            filters.add(new QFilter("material", "=", material.getLong("id")));
        }
        DynamicObject found = QueryServiceHelper.queryOne(entity, select, filters.toArray(new QFilter[0]));
        if (found == null) {
            rowErrors.append(notFound(name, number));
        }
        return found;
    }

    private static String notFound(String name, String number) {
        return String.format(ResManager.loadKDString("%1$s“%2$s”不存在。", "BomBatchImportUtils_1", PROJECT), name, number);
    }

    private static Long id(DynamicObject o) {
        return o == null ? null : o.getLong("id");
    }

    /**
     * A numeric cell gives its double value with trailing zeros stripped, so 3.0 becomes 3; any
     * other cell parses its formatted text, and text that is not a number gives null.
     */
    private static BigDecimal qty(Cell cell, String text) {
        if (cell != null && cell.getCellType() == CellType.NUMERIC) {
            return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
        }
        try {
            return text.isEmpty() ? null : new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The note of the back search template. */
    public static String getBackSearchExcelTips() {
        return ResManager.loadKDString("说明：每行的“物料编码”与“特征类.编码”必须填写且只能填写其中一项；“需求基本数量”必须大于0。",
            "BomBatchImportUtils_0", PROJECT);
    }
}

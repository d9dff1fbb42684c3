/*
 * Checks the Excel import path of the batch search grid. Each test builds real .xlsx files with
 * Apache POI in a JUnit temp directory and uploads them into the pdm_bomexcelimport child form
 * opened by op:importexcelentry. A confirmed upload fills the parent grid. The first test shows
 * that a file with an unknown number yields only a row-level tip, while a valid file maps numbers
 * to ids, quantities and units. The second downloads the back search template from the memory
 * temp-file cache and reads its header row and note cell.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import static kd.mmc.pdm.formplugin.mftbom.bomsearch.batch.BomBatchSearchTest.BACK;
import static kd.mmc.pdm.formplugin.mftbom.bomsearch.batch.BomBatchSearchTest.FORWARD;
import static kd.mmc.pdm.formplugin.mftbom.bomsearch.batch.BomBatchSearchTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.tempfile.MemoryTempFileCache;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

/** Excel import into the batch search grid (pdm_bomexcelimport) and its templates. */
class BomBatchSearchImportTest {

    /**
     * Actions prefixed with this id and > go to the import child form instead of the search form.
     */
    private static final String IMPORT = "pdm_bomexcelimport";

    @TempDir
    Path dir;

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Runner.loadData(new File("src/test/resources/mftbom/batchsearch.json"));
    }

    /**
     * Writes each entry of rows as one sheet row, so rows[0] becomes the header line, and returns
     * the path for the upload action; Numbers become numeric cells and everything else, empty
     * strings included, becomes text.
     */
    private String xlsx(String name, Object[]... rows) throws IOException {
        File f = dir.resolve(name).toFile();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Quantities must be numeric cells; String.valueOf(2) would store the text
                    // "2".
                    if (rows[r][c] instanceof Number) {
                        row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
                    } else {
                        row.createCell(c).setCellValue(String.valueOf(rows[r][c]));
                    }
                }
            }
            wb.write(out);
        }
        return f.getPath();
    }

    /**
     * Header of the forward template; its second column is the configured code, where the back
     * template has the feature type.
     */
    private static final Object[] HEAD = {"物料编码", "配置号", "BOM版本号.编码", "WBS号", "BOM替代号", "需求基本数量"};

    @Test
    void importFillsTheGridAndAFileWithAnUnknownNumberChangesNothing() throws IOException {
        FormView v = open(FORWARD, "op:importexcelentry");
        // The tip says row 3 for the second data row because the header occupies sheet row 1; one
        // tip lists both the unknown material XX and the unknown replacement number R9.
        Runner.act(v, IMPORT + ">upload:fileimport:" + xlsx("bad.xlsx", HEAD, new Object[] {"A", "", "", "", "", 2},
            new Object[] {"XX", "", "", "", "R9", 1}));
        assertEquals(List.of("[" + IMPORT + "] tip: 第3行：物料编码“XX”不存在。BOM替代号“R9”不存在。"), Screen.take());
        // The bad upload left the grid unchanged, so the expected string below holds only this
        // file's two rows.
        Runner.act(v, IMPORT + ">upload:fileimport:" + xlsx("good.xlsx", HEAD, new Object[] {"A", "CC-A", "", "", "R1", 2},
            new Object[] {"B", "", "B-V1", "", "", 1}));
        Runner.act(v, IMPORT + ">click:imbtnok");
        // Each row reads material id / configured code id, or the BOM version id when there is no
        // code / replacement number / replacement id / quantity / unit id; the second row has no
        // replacement number, hence null and 0.
        assertEquals("1001/901/R1/777/2/10 1002/501/null/0/1/10", v.getModel().getEntryEntity("queryentry").stream()
            .map(r -> r.getDynamicObject("querymaterial").getPkValue() + "/" + (r.getDynamicObject("queryconfigurecode") != null
                ? r.getDynamicObject("queryconfigurecode").getPkValue() : r.getDynamicObject("querybomversion").getPkValue())
                + "/" + r.get("queryreplacenonum") + "/" + r.get("queryreplacenoid") + "/"
                + r.getBigDecimal("queryqty").stripTrailingZeros().toPlainString() + "/" + r.getDynamicObject("queryunit").getPkValue())
            .reduce((a, b) -> a + " " + b).orElse(""));
    }

    @Test
    void backTemplateHasTheHeaderRowAndTheNote() throws IOException {
        FormView v = open(BACK, "op:importexcelentry");
        // Drops the messages from opening the import form, so get(0) is the download line.
        Screen.take();
        Runner.act(v, IMPORT + ">click:btndownload");
        String line = Screen.take().get(0);
        // Cuts out the URL between http and the parenthesised file name, because the URL differs
        // on each run.
        String url = line.substring(line.indexOf("http"), line.indexOf(" ("));
        assertEquals("[" + IMPORT + "] download: " + url + " (BOM批量反查数据导入模板.xlsx)", line);
        try (XSSFWorkbook wb = new XSSFWorkbook(MemoryTempFileCache.INSTANCE.get(url).getInputStream())) {
            Sheet sheet = wb.getSheet("批量导入数据");
            StringBuilder head = new StringBuilder();
            sheet.getRow(0).forEach(c -> head.append(c.getStringCellValue()).append('|'));
            assertEquals("物料编码|特征类.编码|BOM版本号.编码|WBS号|BOM替代号|需求基本数量|", head.toString());
            // Row 9 (index 8) of the sheet carries the back search note text from
            // BomBatchImportUtils.
            assertEquals(BomBatchImportUtils.getBackSearchExcelTips(), sheet.getRow(8).getCell(0).getStringCellValue());
        }
        Runner.act(v, IMPORT + ">close");
    }
}

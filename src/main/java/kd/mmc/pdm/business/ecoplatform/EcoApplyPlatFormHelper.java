/*
 * Query and pager of the change application platform (report pdm_eco_applyplatform). querydata
 * reads the filter fields of the report form: applyorg_filter (required: no org, no rows),
 * changetype_filter (",A,B,": the bills' changetype in those values; empty = all) and, when
 * createtimeselect is "D" (a date range), the days of createtime_filter (the start and end keys
 * come from the DateRangeEdit control; a missing end leaves that side open). Other
 * createtimeselect choices do not limit the creation time. It queries the pdm_ecnapply entry
 * lines (one grid row per line, ordered by bill number and line), keeps the total line count in
 * page cache count_cache and fills grid entryentitys with the lines of the current page:
 * pageindex (1-based, kept within the pages) of pagesize lines (a combo of numbers, 20 when
 * empty). The pager methods only move pageindex; its propertyChanged reloads through
 * toPageIndex.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工程变更申请平台查询与分页
 */
public class EcoApplyPlatFormHelper {

    private static final Log log = LogFactory.getLog(EcoApplyPlatFormHelper.class);

    public static final String ENTRY = "entryentitys";
    /**
     * Written on every load as the decimal text of the total line count, so it becomes "0" when no
     * apply org is chosen or nothing matches.
     */
    public static final String COUNT_CACHE = "count_cache";
    public static final String PAGEINDEX = "pageindex";
    public static final String PAGESIZE = "pagesize";
    /**
     * Used whenever pagesize is empty, not a String, or parses to zero or less.
     */
    public static final int DEFAULT_PAGESIZE = 20;

    /** 网格字段与申请单查询字段（同序） */
    private static final String[] GRID_FIELDS = {"billid", "entryid", "billno", "billstatus", "changetype", "org",
        "applydept", "applyuser", "pentrychangeorg", "pentrymaterialid", "pentrymaterial", "pentrybomtype",
        "pentrybomid", "pentryroute", "pentryauxproperty", "pentryecotype", "pentryecoreason", "pentryremark",
        "pentryrowstatus"};
    /**
     * Each alias here must equal the GRID_FIELDS entry at the same place, because load reads each
     * result row by GRID_FIELDS names; adding a column means adding it to both.
     */
    private static final String SELECT = "id billid,pentryentity.id entryid,billno,billstatus,changetype,org,"
        + "applydept,applyuser,pentryentity.pentrychangeorg pentrychangeorg,"
        + "pentryentity.pentrymaterialid pentrymaterialid,pentryentity.pentrymaterial pentrymaterial,"
        + "pentryentity.pentrybomtype pentrybomtype,pentryentity.pentrybomid pentrybomid,"
        + "pentryentity.pentryroute pentryroute,pentryentity.pentryauxproperty pentryauxproperty,"
        + "pentryentity.pentryecotype pentryecotype,pentryentity.pentryecoreason pentryecoreason,"
        + "pentryentity.pentryremark pentryremark,pentryentity.pentryrowstatus pentryrowstatus";

    private EcoApplyPlatFormHelper() {
    }

    /** 按过滤条件查询当前页 */
    public static void querydata(IReportView view, AbstractFormDataModel model) {
        // Keeps the page index the model already shows; load clamps it to the new page count, so
        // page 5 under a filter now giving 30 lines at size 20 shows page 2.
        load(view, model, pageIndex(model), pageSize(model));
    }

    /** 跳转到指定页 */
    public static void toPageIndex(IReportView view, AbstractFormDataModel model, Integer pageIndex) {
        // A null index starts from page 1; load still clamps larger values to the last page.
        load(view, model, pageIndex == null ? 1 : pageIndex, pageSize(model));
    }

    /** 改变每页行数后回到第一页 */
    public static void toPageSize(IReportView view, AbstractFormDataModel model, int pageSize) {
        // Uses the size passed in, not the model's pagesize value, and always shows page 1.
        load(view, model, 1, pageSize);
    }

    public static void atFirst(IDataModel model) {
        model.setValue(PAGEINDEX, 1);
    }

    public static void toFront(IDataModel model) {
        int index = pageIndex(model);
        // On page 1 nothing is set, so no reload happens.
        if (index > 1) {
            model.setValue(PAGEINDEX, index - 1);
        }
    }

    public static void toBack(IDataModel model, int totalCount) {
        int index = pageIndex(model);
        // The long cast keeps index times size from overflowing int; with size 20, page 2 moves on
        // for 45 lines (40 < 45) but not for 40.
        if ((long) index * pageSize(model) < totalCount) {
            model.setValue(PAGEINDEX, index + 1);
        }
    }

    public static void toLast(IDataModel model, int totalCount) {
        // Zero lines still give page 1 through pageCount.
        model.setValue(PAGEINDEX, pageCount(totalCount, pageSize(model)));
    }

    private static int pageCount(int totalCount, int pageSize) {
        // Ceiling division that needs a positive pageSize: 45 lines at size 20 give (45 + 19) / 20
        // = 3 pages, and the max keeps an empty result at one page.
        return Math.max(1, (totalCount + pageSize - 1) / pageSize);
    }

    private static int pageIndex(IDataModel model) {
        Object index = model.getValue(PAGEINDEX);
        // Any non-Integer or non-positive value counts as page 1.
        return index instanceof Integer && (Integer) index > 0 ? (Integer) index : 1;
    }

    private static int pageSize(IDataModel model) {
        Object size = model.getValue(PAGESIZE);
        if (size instanceof String && !((String) size).trim().isEmpty()) {
            // Text that is not a whole number makes parseInt throw NumberFormatException, which
            // nothing here catches.
            int pageSize = Integer.parseInt(((String) size).trim());
            return pageSize > 0 ? pageSize : DEFAULT_PAGESIZE;
        }
        return DEFAULT_PAGESIZE;
    }

    private static void load(IReportView view, AbstractFormDataModel model, int pageIndex, int pageSize) {
        // Stays empty when filters returns null, so the grid is cleared, the count is 0 and the
        // index becomes 1.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        QFilter[] filters = filters(view, model);
        if (filters != null) {
            // All matching lines are fetched in one query and paged in memory; sorting by bill
            // number, then line seq, keeps each line on the same page between loads.
            rows = QueryServiceHelper.query("pdm_ecnapply", SELECT, filters, "billno,pentryentity.seq");
        }
        int total = rows.size();
        // Clamps the request into 1..pageCount, e.g. page 7 with 45 lines at size 20 becomes page
        // 3.
        int index = Math.min(Math.max(pageIndex, 1), pageCount(total, pageSize));
        view.getPageCache().put(COUNT_CACHE, String.valueOf(total));
        model.beginInit();
        // endInit sits in finally so the model leaves init mode even when filling the grid throws.
        try {
            model.setValue(PAGEINDEX, index);
            model.deleteEntryData(ENTRY);
            TableValueSetter setter = new TableValueSetter(GRID_FIELDS);
            // Takes indexes from (index-1)*size up to the smaller of total and index*size; page 3
            // of 45 at size 20 covers 40..44, five rows.
            for (int i = (index - 1) * pageSize; i < total && i < index * pageSize; i++) {
                DynamicObject row = rows.get(i);
                Object[] values = new Object[GRID_FIELDS.length];
                for (int c = 0; c < GRID_FIELDS.length; c++) {
                    // Values go in GRID_FIELDS order, matching the setter's columns.
                    values[c] = row.get(GRID_FIELDS[c]);
                }
                setter.addRow(values);
            }
            model.batchCreateNewEntryRow(ENTRY, setter);
        } finally {
            model.endInit();
        }
        EntryGrid grid = view.getControl(ENTRY);
        // Without that control the state reset is skipped, but updateView still runs.
        if (grid != null) {
            grid.clearEntryState();
        }
        view.updateView(ENTRY);
        log.info("pdm_eco_applyplatform: " + total + " lines, page " + index + " of size " + pageSize);
    }

    /** 过滤条件；未选申请组织时为 null（不查询） */
    private static QFilter[] filters(IReportView view, IDataModel model) {
        Object org = model.getValue("applyorg_filter");
        // Without a chosen org, returning null makes load skip the query entirely.
        if (!(org instanceof DynamicObject)) {
            return null;
        }
        QFilter filter = new QFilter("org", "=", ((DynamicObject) org).getPkValue());
        Object changeType = model.getValue("changetype_filter");
        if (changeType instanceof String) {
            // ",A,B," splits into "", "A", "B"; blanks are dropped, giving {A, B}, while ",,"
            // gives an empty set and no changetype filter.
            Set<String> types = Arrays.stream(((String) changeType).split(",")).map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toSet());
            if (!types.isEmpty()) {
                filter.and(new QFilter("changetype", "in", types));
            }
        }
        DateRangeEdit range = view.getControl("createtime_filter");
        // The constant-first equals tolerates a null choice; without the range control no date
        // limit applies.
        if ("D".equals(model.getValue("createtimeselect")) && range != null) {
            Object start = model.getValue(range.getStartDateFieldKey());
            Object end = model.getValue(range.getEndDateFieldKey());
            if (start instanceof Date) {
                filter.and(new QFilter("createtime", ">=", dayStart((Date) start, 0)));
            }
            if (end instanceof Date) {
                // The end bound is the start of the day after the end date and exclusive, so the
                // whole end day counts: an end of the 10th at 15:30 becomes createtime before the
                // 11th at 00:00.
                filter.and(new QFilter("createtime", "<", dayStart((Date) end, 1)));
            }
        }
        return new QFilter[] {filter};
    }

    private static Date dayStart(Date date, int addDays) {
        // Uses the JVM's default time zone and locale, so day boundaries follow the server clock.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Added after zeroing the time; add rolls over month and year, so the 31st plus one day is
        // the 1st of the next month.
        c.add(Calendar.DAY_OF_MONTH, addDays);
        return c.getTime();
    }
}

/*
 * Compares the feature entries of two product-configuration records (entity
 * pdm_productconfigurebk) and fills the form's entry grid with their differences. After data
 * binding, the form loads two records: the one bound to the form and the one passed in the
 * "source" parameter. It orders them by modify time and uses their formatted times as the two
 * value column headers. loadData matches entry rows in four passes that share two sets of consumed
 * row ids, so each pass only sees rows the earlier passes left. The rows it collects then replace
 * the grid's contents in one batch.
 */
package kd.mmc.pdm.formplugin.productconfig;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FeatureComparePlugin extends AbstractFormPlugin {
    public static final String FEATUREID = "featurenumberid";
    public static final String FEATUREVALUEID = "featurevalueid";
    public static final String FEATUREVALUENAME = "featurevaluename";
    public static final String FEATUREVALUE = "featurevalue";

    public FeatureComparePlugin() {
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding so that the model's "id" value is already set when the records are
        // loaded.
        this.loadView();
    }

    private void loadView() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        IFormView view = this.getView();
        IDataModel dataModel = view.getModel();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // One record is the one bound to this form and the other is named by the "source" custom
        // parameter; the grid is left untouched unless both load.
        Object pkid1 = dataModel.getValue("id");
        Object pkid2 = customParams.get("source");
        DynamicObject obj1 = null;
        DynamicObject obj2 = null;
        if (pkid1 != null) {
            obj1 = BusinessDataServiceHelper.loadSingle(pkid1, "pdm_productconfigurebk");
        }

        if (pkid2 != null) {
            obj2 = BusinessDataServiceHelper.loadSingle(pkid2, "pdm_productconfigurebk");
        }

        if (obj1 != null && obj2 != null) {
            Date modifytime1 = obj1.getDate("modifytime");
            Date modifytime2 = obj2.getDate("modifytime");
            // The older record becomes the left (data1) side. If either time is missing or the
            // times are equal, the source record goes left instead.
            if (modifytime1 != null && modifytime2 != null && modifytime1.compareTo(modifytime2) < 0) {
                this.setEntryHead(obj1, obj2);
                this.loadData(obj1, obj2);
            } else {
                this.setEntryHead(obj2, obj1);
                this.loadData(obj2, obj1);
            }

        }
    }

    /**
     * obj1 is the left record and obj2 the right one. Rows are written in pass order: B rows (the
     * feature is on both sides with different values), then C rows (left only), then A rows (right
     * only). Identical pairs produce no row. Example: left F1/10, F2/20, F3/30 against right
     * F1/10, F2/21, F4/40 gives B for F2 (names of 20 and 21), C for F3 and A for F4, while F1 is
     * dropped.
     */
    private void loadData(DynamicObject obj1, DynamicObject obj2) {
        DynamicObjectCollection entry1 = obj1.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entry2 = obj2.getDynamicObjectCollection("entryentity");
        TableValueSetter vs = new TableValueSetter(new String[]{"featureid", "data1", "data2", "op"});

        // These sets hold the ids of entry rows already paired or emitted; every later pass skips
        // them, so the passes must run in this order. The 50 is only an initial capacity.
        Set<Long> setentid1 = new HashSet(50);
        Set<Long> setentid2 = new HashSet(50);

        //相同特征值,相同特征录入值
        Long eid2;
        Long featid2;
        Long valueid2;
        String val2;
        if (entry1 != null && !entry1.isEmpty()) {
            for (DynamicObject item : entry1) {
                Long eid1 = item.getLong("id");
                if (!setentid1.contains(eid1)) {
                    Long featid = this.stringParseLong(item.getString(FEATUREID));
                    Long valueid = this.stringParseLong(item.getString(FEATUREVALUEID));
                    String val1 = item.getString(FEATUREVALUE);
                    if (entry2 != null && !entry2.isEmpty()) {
                        for (DynamicObject item2 : entry2) {
                             eid2 = item2.getLong("id");
                            if (!setentid2.contains(eid2)) {
                                 featid2 = this.stringParseLong(item2.getString(FEATUREID));
                                 valueid2 = this.stringParseLong(item2.getString(FEATUREVALUEID));
                                 val2 = item2.getString(FEATUREVALUE);
                                // Feature ids that fail to parse become -1, and the positive check
                                // keeps such rows from ever pairing.
                                if (featid2.equals(featid) && featid2.compareTo(0L) > 0) {
                                    // Rows count as identical when their value ids are equal and
                                    // positive, or when both are equal but not positive and the
                                    // free-text values match ignoring case, e.g. "Red" and "red".
                                    if (valueid2.equals(valueid) && (valueid2.compareTo(0L) > 0 || val1.equalsIgnoreCase(val2))) {
                                        setentid1.add(eid1);
                                        setentid2.add(eid2);
                                        // The break makes one left row consume at most one right
                                        // row, so duplicate features pair off one to one.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (entry1 != null && !entry1.isEmpty()) {
            for (DynamicObject item : entry1) {
                Long eid1 = item.getLong("id");
                if (setentid1.contains(eid1)) {
                    continue;
                }
                boolean isfind = false;
                Long featid = this.stringParseLong(item.getString(FEATUREID));
                String data2 = "";
                String op = "B";
                String data1 = item.getString(FEATUREVALUENAME);
                // With no right entries this pass emits nothing, and the left rows are all
                // reported by the next pass.
                if (entry2 == null || entry2.isEmpty()) {
                    continue;
                }
                for (DynamicObject item2 : entry2) {
                    eid2 = item2.getLong("id");
                    if (setentid2.contains(eid2)) {
                        continue;
                    }
                    featid2 = this.stringParseLong(item2.getString(FEATUREID));
                    valueid2 = this.stringParseLong(item2.getString(FEATUREVALUEID));
                    if (featid2.equals(featid) && featid2.compareTo(0L) > 0) {
                        // Only the right row's value id decides which fields are shown: if it is
                        // not positive, both sides show free-text values instead of value names.
                        if (valueid2.compareTo(0L) <= 0) {
                            data1 = item.getString(FEATUREVALUE);
                            data2 = item2.getString(FEATUREVALUE);
                        } else {
                            data2 = item2.getString(FEATUREVALUENAME);
                        }

                        setentid1.add(eid1);
                        setentid2.add(eid2);
                        isfind = true;
                        break;
                    }
                }
                if (isfind) {
                    vs.addRow(new Object[]{featid, data1, data2, op});
                }
            }
        }

        // Third pass: left rows still unconsumed and without an unconsumed right row of the same
        // feature. Marking them consumed here means the fourth pass never pairs a right row
        // against them.
        if (entry1 != null && !entry1.isEmpty()) {
            for (DynamicObject item : entry1) {
                Long eid1 = item.getLong("id");
                if (setentid1.contains(eid1)) {
                    continue;
                }
                boolean isfind = false;
                Long featid = this.stringParseLong(item.getString(FEATUREID));
                String data2 = "";
                String op = "C";
                String data1 = item.getString(FEATUREVALUENAME);
                if (entry2 != null && !entry2.isEmpty()) {
                    for (DynamicObject item2 : entry2) {
                        eid2 = item2.getLong("id");
                        if (setentid2.contains(eid2)) {
                            continue;
                        }
                        featid2 = this.stringParseLong(item2.getString(FEATUREID));
                        if (featid2.equals(featid) && featid2.compareTo(0L) > 0) {
                            isfind = true;
                            break;
                        }
                    }
                }

                if (!isfind) {
                    setentid1.add(eid1);
                    vs.addRow(new Object[]{featid, data1, data2, op});
                }
            }
        }
        // Fourth pass, the mirror of the third. Here the loop variable names are swapped, so
        // "item" iterates the right entries and "item2" the left.
        if (entry2 != null && !entry2.isEmpty()) {
            for (DynamicObject item : entry2) {
                Long eid1 = item.getLong("id");
                if (setentid2.contains(eid1)) {
                    continue;
                }
                boolean isfind = false;
                Long featid = this.stringParseLong(item.getString(FEATUREID));
                String data2 = "";
                String op = "A";
                String data1 = item.getString(FEATUREVALUENAME);
                if (entry1 != null && !entry1.isEmpty()) {
                    for (DynamicObject item2 : entry1) {
                        eid2 = item2.getLong("id");
                        if (setentid1.contains(eid2)) {
                            continue;
                        }
                        featid2 = this.stringParseLong(item2.getString(FEATUREID));
                        if (featid2.equals(featid) && featid2.compareTo(0L) > 0) {
                            isfind = true;
                            break;
                        }
                    }
                }
                if (!isfind) {
                    setentid2.add(eid1);
                    // The right row's value name is held in data1 but written to the data2 column,
                    // leaving the left column empty.
                    vs.addRow(new Object[]{featid, "", data1, op});
                }

            }
        }

        this.batchCreateNewEntry("entryentity", vs);
    }

    /**
     * Replaces all rows of the given entry grid with the rows collected in the setter, then
     * refreshes the grid.
     */
    private void batchCreateNewEntry(String entryEntity, TableValueSetter tableValueSetter) {
        EntryGrid entryGrid = this.getView().getControl(entryEntity);
        AbstractFormDataModel model = (AbstractFormDataModel) entryGrid.getModel();
        DynamicObjectCollection entryRows = model.getEntryEntity(entryEntity);
        // Existing rows are removed first, so running the comparison again does not append a
        // second copy of the result.
        if (entryRows != null && !entryRows.isEmpty()) {
            this.getModel().deleteEntryData(entryEntity);
        }

        model.beginInit();
        model.batchCreateNewEntryRow(entryEntity, tableValueSetter);
        model.endInit();
        // Resets the changed flag so the generated rows are not treated as user edits to the form.
        this.getModel().setDataChanged(false);
        this.getView().updateView(entryEntity);
    }

    /**
     * Labels the data1 and data2 columns with the modify times of the left and right records,
     * matching the order loadData uses.
     */
    private void setEntryHead(DynamicObject obj1, DynamicObject obj2) {
        EntryGrid grid = this.getControl("entryentity");
        Date m1 = obj1.getDate("modifytime");
        Date m2 = obj2.getDate("modifytime");
        grid.setColumnProperty("data1", "header", new LocaleString(this.formatDate(m1)));
        grid.setColumnProperty("data2", "header", new LocaleString(this.formatDate(m2)));
    }

    private String formatDate(Date date) {
        // a record without modify time gets an empty header
        if (date == null) {
            return "";
        }
        // Uses the server's default time zone, so the header reflects server-local time, e.g.
        // "2020-01-31 08:05:09" for that pattern.
        LocalDateTime dateTime = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return dateTime.format(formatter);
    }

    /**
     * Returns -1 for null, empty or non-numeric text, since Long.valueOf throws
     * NumberFormatException in each case. The comparisons rely on this negative value never
     * passing their positive-id checks.
     */
    private Long stringParseLong(String s) {
        try {
            return Long.valueOf(s);
        } catch (Exception e) {
            return -1L;
        }
    }
}

/*
 * Host stand-in: a plug-in of an entry grid's export.
 */
package kd.bos.form.plugin;

public interface IExportEntryPlugin {

    default void afterExportEntry(AfterExportEntryEvent e) {
    }
}

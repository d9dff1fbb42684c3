/*
 * Host stand-in: an entry grid was exported; the plug-in may name the file.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

public class AfterExportEntryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String fileName;

    public AfterExportEntryEvent(Object source, String fileName) {
        super(source);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}

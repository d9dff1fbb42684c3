/*
 * Host stand-in for kd.bos.form.control.events.UploadEvent: the files of an upload or removal,
 * each a map with "type" (the file extension), "url" (in the temporary file cache) and "uid".
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}

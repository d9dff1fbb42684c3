/*
 * Host stand-in for kd.bos.form.control.AttachmentPanel: a panel the user uploads files to.
 * upload (stand-in support) puts a file into the temporary file cache and tells the listeners.
 */
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener l) {
        if (!uploadListeners.contains(l)) {
            uploadListeners.add(l);
        }
    }

    /** Stand-in support: the user uploads a file; gives its uid. */
    public String upload(String name, byte[] bytes) {
        Map<String, Object> file = new HashMap<>(4);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name,
            new ByteArrayInputStream(bytes), 7200);
        String uid = "rc-upload-" + url.substring(url.lastIndexOf('=') + 1, url.lastIndexOf('=') + 9);
        file.put("type", name.substring(name.lastIndexOf('.') + 1));
        file.put("url", url);
        file.put("uid", uid);
        file.put("name", name);
        UploadEvent e = new UploadEvent(this, new Object[] {file});
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(e);
        }
        return uid;
    }
}

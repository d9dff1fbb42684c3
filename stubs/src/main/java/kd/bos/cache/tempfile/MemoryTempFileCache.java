/*
 * Host stand-in: the temporary file cache kept in memory. A file saved here gets a URL like
 * http://localhost/tempfile/download.do?configKey=tempfile&id=<id>; the time-out is not enforced.
 */
package kd.bos.cache.tempfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.TempFileCache;

public class MemoryTempFileCache implements TempFileCache, TempFileCacheDownloadable {

    public static final MemoryTempFileCache INSTANCE = new MemoryTempFileCache();
    private static final String CONFIG_KEY = "tempfile";

    private final Map<String, Content> files = new ConcurrentHashMap<>();

    @Override
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            files.put(id, new Content(name, in.readAllBytes()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "http://localhost/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    @Override
    public Content get(String configKey, String id) {
        return CONFIG_KEY.equals(configKey) ? files.get(id) : null;
    }

    /** Stand-in support: the file of a URL given by saveAsUrl, or null. */
    public Content get(String url) {
        int i = url.indexOf("&id=");
        return i < 0 ? null : files.get(url.substring(i + 4));
    }
}

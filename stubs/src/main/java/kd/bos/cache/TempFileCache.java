/*
 * Host stand-in for kd.bos.cache.TempFileCache: the cache of temporary files (uploads and
 * downloads), reached through URLs.
 */
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    /** Keeps the file for the given seconds and gives the URL it is downloaded from. */
    String saveAsUrl(String name, InputStream in, int timeout);
}

/*
 * Host stand-in for kd.bos.cache.tempfile.TempFileCacheDownloadable: reads a temporary file by
 * the configKey and id of its URL.
 */
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {

    Content get(String configKey, String id);

    class Content {

        private final String filename;
        private final byte[] bytes;

        public Content(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }

        public String getFilename() {
            return filename;
        }

        public InputStream getInputStream() {
            return new java.io.ByteArrayInputStream(bytes);
        }
    }
}

// Stand-in for the platform's kd.bos.cache.TempFileCache: temporary files kept in memory, reached by URL (see README).
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.url.UrlService;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the stream's bytes and returns the URL they are downloaded from. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            String url = UrlService.getDomainContextUrl() + "/tempfile/download.do?id=" + (files.size() + 1) + "&name=" + name;
            files.put(url, in.readAllBytes());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        byte[] file = files.get(url);
        return file == null ? null : new ByteArrayInputStream(file);
    }

    /** Stand-in part: the bytes of a kept file, or null. */
    public byte[] bytes(String url) {
        return files.get(url);
    }
}

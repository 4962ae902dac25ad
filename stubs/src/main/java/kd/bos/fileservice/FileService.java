// Stand-in for the platform's kd.bos.fileservice.FileService: the file server, here the files' bytes kept in memory by path (see README).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    FileService() {
    }

    /** Stores the item's content at its path and returns that path. */
    public String upload(FileItem item) {
        try {
            files.put(item.getPath(), item.getInputStream().readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public boolean exists(String path) {
        return files.containsKey(path);
    }

    public void delete(String path) {
        files.remove(path);
    }
}

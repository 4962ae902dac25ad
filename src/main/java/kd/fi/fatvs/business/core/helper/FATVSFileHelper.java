/*
 * Static helpers for media files in the attachment file service. One helper turns a stored path
 * into a full URL, one deletes by path and one downloads a remote URL into the media directory.
 * Empty paths are ignored, so callers can pass fields that were never filled.
 */
package kd.fi.fatvs.business.core.helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 数字员工存储文件（音视频）的访问地址、保存与删除。
 */
public final class FATVSFileHelper {

    /** 生成的音视频在文件服务器上的目录 */
    private static final String MEDIA_DIR = "/fatvs/media/";

    private FATVSFileHelper() {
    }

    /** 由文件服务器路径得到可播放的地址；无路径为空。 */
    public static String getUrlByPath(String path) {
        // Null or empty gives "" instead of a URL.
        return StringUtils.isEmpty(path) ? "" : UrlService.getAttachmentFullUrl(path);
    }

    /** 删除文件服务器上的文件。 */
    public static void deleteFileByPath(String path) {
        // A null or empty path does nothing, so callers may pass the path of a record whose
        // generation never finished.
        if (StringUtils.isNotEmpty(path)) {
            FileServiceFactory.getAttachmentFileService().delete(path);
        }
    }

    /**
     * 下载媒体地址的文件并保存到文件服务器，返回其路径。
     *
     * @param url 媒体服务给出的文件地址
     * @param fileName 保存的文件名
     */
    public static String saveFileByUrl(String url, String fileName) {
        // Streams the download straight into the upload without buffering it all. The file is
        // stored under MEDIA_DIR + fileName, and the path returned by upload is handed back.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            // The input stream closes before disconnect runs in the finally block.
            try (InputStream in = conn.getInputStream()) {
                return FileServiceFactory.getAttachmentFileService()
                    .upload(new FileItem(fileName, MEDIA_DIR + fileName, in));
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("文件下载失败：%s", "FATVSFileHelper_0", "fi-fatvs-business"), url));
        }
    }
}

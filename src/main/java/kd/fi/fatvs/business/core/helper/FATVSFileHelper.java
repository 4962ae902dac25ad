package kd.fi.fatvs.business.core.helper;

/**
 * 数字员工存储文件（音视频）的访问地址与删除。
 */
public final class FATVSFileHelper {

    private FATVSFileHelper() {
    }

    /** 由文件服务器路径得到可播放的地址。 */
    public static String getUrlByPath(String path) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 删除文件服务器上的文件。 */
    public static void deleteFileByPath(String path) {
        throw new UnsupportedOperationException("TODO");
    }
}

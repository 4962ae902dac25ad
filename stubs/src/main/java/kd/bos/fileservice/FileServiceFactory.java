// Stand-in for the platform's kd.bos.fileservice.FileServiceFactory: hands out the one in-memory attachment file server of this process (see README).
package kd.bos.fileservice;

public final class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}

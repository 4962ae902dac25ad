// Stand-in for the platform's kd.bos.url.UrlService: URLs on the domain of the data file's settings "domainUrl" (see README).
package kd.bos.url;

import standin.Store;

public final class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        String url = Store.get().settings.getString("domainUrl");
        return url == null || url.isEmpty() ? "http://localhost:8080/ierp" : url;
    }

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return getDomainContextUrl();
    }

    /** The full URL of a stored image path; a path that already is a URL is kept. */
    public static String getImageFullUrl(String path) {
        return path == null || path.startsWith("http") ? path
                : getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }

    public static String getAttachmentFullUrl(String path) {
        return getImageFullUrl(path);
    }
}

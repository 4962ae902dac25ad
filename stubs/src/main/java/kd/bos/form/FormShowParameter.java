// Stand-in for the platform's kd.bos.form.FormShowParameter: what a form is opened with (see README).
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.bill.OperationStatus;

/**
 * In this stub setAppId, setHasRight and setShowClose drop their arguments, whereas the platform's
 * class keeps them for the form it opens.
 */
public class FormShowParameter {
    private String formId;
    private String caption;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private String pageId;
    private String parentPageId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public void setAppId(String appId) {
    }

    /** No form here is opened by the platform's own app, so there is none. */
    public String getServiceAppId() {
        return null;
    }

    public void setHasRight(boolean hasRight) {
    }

    public void setShowClose(boolean showClose) {
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}

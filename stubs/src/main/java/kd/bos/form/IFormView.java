// Stand-in for the platform's kd.bos.form.IFormView: an open form with its plug-ins, model, controls and
// page cache; what it shows the user (messages, confirms, opened forms, enabled/visible changes) is
// printed by the host (see README).
package kd.bos.form;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import standin.Host;
import standin.Meta;
import kd.bos.cache.CacheFactory;
import standin.Operations;
import standin.Store;
import standin.Values;

/**
 * In this stub the form view is a class, and most of what the platform would send to the browser,
 * such as notifications, enable and visible changes or opened forms, is only printed through Host
 * or dropped.
 */
public class IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.",
        "kd.bos.filter.", "kd.bos.form.container.", "kd.bos.form.cardentry.", "kd.bos.ext.form.control.",
        "kd.bos.report.", "kd.bos.form.chart."};
    private final IClientViewProxy clientProxy = new IClientViewProxy();

    private final Meta meta;
    private final FormShowParameter param;
    private final IFormView parent;
    private final List<AbstractFormPlugin> plugins;
    private final Map<String, Control> controls = new HashMap<>();
    private final IPageCache pageCache = new IPageCache();
    private IDataModel model;
    private Object returnData;
    /** Stand-in wiring: the opener's field that a pick in this F7 list, or the record saved in this quick-add form, fills. */
    public String f7Field;
    /** Stand-in wiring: the mandatory flags that plug-ins set on fields at run time (setMustInput). */
    public final Map<String, Boolean> mustInput = new HashMap<>();
    private final Set<String> disabled = new HashSet<>();
    private final Set<String> hidden = new HashSet<>();

    public IFormView(Meta meta, FormShowParameter param, IFormView parent, List<AbstractFormPlugin> plugins) {
        this.meta = meta;
        this.param = param;
        this.parent = parent;
        this.plugins = plugins;
    }

    public Meta meta() {
        return meta;
    }

    /** An entity's list (opened with a ListShowParameter naming the bill form) rather than a form. */
    public boolean isList() {
        return param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null;
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        plugins.forEach(event);
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public Object getReturnData() {
        return returnData;
    }

    public FormShowParameter getFormShowParameter() {
        return param;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IFormView getParentView() {
        return parent;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control != null) {
            return (T) control;
        }
        JSONObject controlMeta = meta.control(key);
        String type = controlMeta != null ? controlMeta.getString("type") : isList() && "billlistap".equals(key)
                ? "BillList" : fieldControl(key);
        if (type == null) {
            return null;
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                control = (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                break;
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (control == null) {
            throw new IllegalStateException("No control class " + type);
        }
        control.bind(key, this);
        controls.put(key, control);
        return (T) control;
    }

    private String fieldControl(String key) {
        DynamicProperty p = meta.type.getProperty(key);
        if (p == null) {
            return null;
        }
        return p.getKind().endsWith("basedata") ? "BasedataEdit" : "entry".equals(p.getKind()) ? "EntryGrid" : "Control";
    }

    public void showTipNotification(String msg) {
        Host.print("[tip] " + msg);
    }

    public void showSuccessNotification(String msg) {
        Host.print("[success] " + msg);
    }

    /**
     * The duration is ignored in this stub, whereas the platform shows the notice for the given
     * number of milliseconds.
     */
    public void showSuccessNotification(String msg, Integer millis) {
        showSuccessNotification(msg);
    }

    public void showErrorNotification(String msg) {
        Host.print("[error] " + msg);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Host.confirm(this, msg, options, listener);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        Host.confirm(this, msg, options, listener);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        Host.confirm(this, msg + (buttonNames == null || buttonNames.isEmpty() ? "" : " " + buttonNames.values()),
                options, listener);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        showConfirm(msg, detail, options, type, listener, buttonNames);
        Host.confirmValue(customValue);
    }

    public void showMessage(String msg) {
        Host.print("[message] " + msg);
    }

    public void showErrMessage(String msg, String detail) {
        Host.print("[error] " + msg + (detail == null || detail.isEmpty() ? "" : " " + detail));
    }

    public void showOperationResult(OperationResult result) {
        result.getValidateResult().getValidateErrors().forEach(v -> v.getAllErrorInfo()
                .forEach(e -> Host.print("[error] " + e.getMessage())));
    }

    public void setFormTitle(LocaleString title) {
        Host.print("[title] " + title);
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Host.print("[control " + key + "] " + metadata);
    }

    public void openUrl(String url) {
        Host.print("[open url] " + url);
    }

    public String getPageId() {
        return param.getPageId();
    }

    /**
     * This stub does the same lookup as getView, whereas the platform returns the view without
     * loading its plug-ins.
     */
    public IFormView getViewNoPlugin(String pageId) {
        return Host.find(pageId);
    }

    public IFormView getView(String pageId) {
        return Host.find(pageId);
    }

    /** The portal page the forms are opened in; none when the data file's settings say "portal": false. */
    public IFormView getMainView() {
        return Boolean.FALSE.equals(Store.get().settings.getBoolean("portal")) ? null : Host.portal();
    }

    public void activate() {
        Host.activate(this);
    }

    /**
     * Does nothing in this stub, whereas the platform pushes the given view's pending actions to
     * the browser.
     */
    public void sendFormAction(IFormView view) {
    }

    /**
     * Every requested type gets the client proxy in this stub, whereas the platform returns the
     * service for the given class.
     */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) clientProxy;
    }

    public void showForm(FormShowParameter parameter) {
        Host.open(parameter, this);
    }

    /**
     * Does nothing in this stub, whereas the platform refreshes the whole form in the browser.
     */
    public void updateView() {
    }

    /**
     * The row is ignored in this stub, whereas the platform refreshes just that row of the
     * control.
     */
    public void updateView(String key, int row) {
        updateView(key);
    }

    public void updateView(String key) {
        DynamicProperty p = meta.type.getProperty(key);
        if (p == null || !"entry".equals(p.getKind())) {
            return;
        }
        List<DynamicObject> rows = model.getEntryEntity(key);
        StringBuilder out = new StringBuilder("[grid " + key + "] " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            out.append("\n  #").append(i).append(' ').append(p.getItemType().getProperties().stream()
                    .filter(f -> !"seq".equals(f.getName()))
                    .map(f -> f.getName() + "=" + Values.show(row.get(f.getName()))).collect(Collectors.joining(" | ")));
        }
        Host.print(out.toString());
    }

    public void setEnable(Boolean enable, String... keys) {
        mark(disabled, !Boolean.TRUE.equals(enable), "", keys);
        Host.print("[enable] " + String.join(", ", keys) + " = " + enable);
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        mark(disabled, !Boolean.TRUE.equals(enable), "[" + row + "]", keys);
        Host.print("[enable] " + String.join(", ", keys) + "[" + row + "] = " + enable);
    }

    private static void mark(Set<String> marked, boolean on, String row, String... keys) {
        for (String key : keys) {
            if (on) {
                marked.add(key + row);
            } else {
                marked.remove(key + row);
            }
        }
    }

    /** Stand-in wiring: whether the plug-ins disabled a control, or its row of an entry. */
    public boolean isDisabled(String key, int row) {
        return disabled.contains(key) || disabled.contains(key + "[" + row + "]");
    }

    /** Stand-in wiring: whether the plug-ins hid a control (a hidden field is not asked for on save). */
    public boolean isHidden(String key) {
        return hidden.contains(key);
    }

    public void setVisible(Boolean visible, String... keys) {
        mark(hidden, !Boolean.TRUE.equals(visible), "", keys);
        Host.print("[visible] " + String.join(", ", keys) + " = " + visible);
    }

    public void close() {
        Host.close(this);
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public OperationResult invokeOperation(String key) {
        return Operations.invoke(this, key);
    }

    public void download(String url) {
        byte[] file = CacheFactory.getCommonCacheFactory().getTempFileCache().bytes(url);
        Host.print("[download] " + url + (file == null ? "" : " (" + file.length + " bytes)"));
    }
}

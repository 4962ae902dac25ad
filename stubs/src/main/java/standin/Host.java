// Stand-in part: the host program that opens forms (the plug-ins' life cycle: preOpenForm, initialize,
// registerListener, afterCreateNewData / afterLoadData, beforeBindData, afterBindData; an app's parameter
// form is filled from the app's stored parameters, an F7 list runs the entity's list plug-ins), keeps the stack of
// open forms, closes them back to their opener's closedCallBack, holds the open confirm box, and gathers
// what the user would see.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;

public final class Host {
    private static final StringBuilder OUT = new StringBuilder();
    private static final Deque<IFormView> STACK = new ArrayDeque<>();
    private static IFormView confirmView;
    private static ConfirmCallBackListener confirmListener;
    private static MessageBoxOptions confirmOptions;
    private static String confirmValue;
    private static IFormView portal;
    private static FormShowParameter refused;
    private static final Map<FormShowParameter, String> FIELDS = new IdentityHashMap<>();
    private static int pages;

    private Host() {
    }

    public static void reset() {
        OUT.setLength(0);
        STACK.clear();
        confirmListener = null;
        portal = null;
        refused = null;
        pages = 0;
        FIELDS.clear();
    }

    public static synchronized void print(String line) {
        OUT.append(line).append('\n');
    }

    /** What was printed since the last call. */
    public static synchronized String take() {
        String out = OUT.toString();
        OUT.setLength(0);
        return out;
    }

    public static IFormView active() {
        if (STACK.isEmpty()) {
            throw new IllegalStateException("No form is open");
        }
        return STACK.peek();
    }

    /** The portal page that forms are opened in (the main view). */
    public static IFormView portal() {
        if (portal == null) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bos_portal");
            param.setPageId("root");
            portal = new FormView(Meta.get("bos_portal"), param, null, new ArrayList<>());
            portal.setModel(new AbstractFormDataModel(portal, new DynamicObject(portal.meta().type)));
        }
        return portal;
    }

    /** An open form by its page id. */
    public static IFormView find(String pageId) {
        if (pageId != null && pageId.equals(portal().getPageId())) {
            return portal;
        }
        return STACK.stream().filter(v -> pageId != null && pageId.equalsIgnoreCase(v.getPageId())).findFirst().orElse(null);
    }

    /** The most recently opened form with that form id (runner verb focus). */
    public static IFormView findForm(String formId) {
        return STACK.stream().filter(v -> formId.equals(v.getFormShowParameter().getFormId())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No open form " + formId));
    }

    public static void activate(IFormView view) {
        STACK.remove(view);
        STACK.push(view);
        print("[activate] " + view.getFormShowParameter().getFormId());
    }

    /** Opens a form as the platform does; a plug-in may refuse it in preOpenForm. */
    public static IFormView open(FormShowParameter param, IFormView parent) {
        return build(param, parent, true);
    }

    /** Opens an F7 list or a quick-add form for the opener's field ("field[row]") that its pick or saved record fills. */
    public static IFormView openFor(FormShowParameter param, IFormView opener, String field) {
        FIELDS.put(param, field);
        return open(param, opener);
    }

    /** The same open with the view built after preOpenForm: where tests begin behind a licence check. */
    public static IFormView openBehindCheck(FormShowParameter param) {
        return build(param, find(param.getParentPageId()), false);
    }

    /** The show parameter of the last open that a plug-in refused (a test goes on behind the check with it). */
    public static FormShowParameter refused() {
        return refused;
    }

    private static IFormView build(FormShowParameter param, IFormView parent, boolean preOpen) {
        boolean list = param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null;
        Meta meta = Meta.get(list ? ((ListShowParameter) param).getBillFormId() : param.getFormId());
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String cls : meta.list(list ? "listPlugins" : "plugins")) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + cls, e);
            }
        }
        if (param.getPageId() == null) {
            param.setPageId("page" + (++pages));
        }
        if (param.getParentPageId() == null) {
            param.setParentPageId(parent != null ? parent.getPageId() : portal().getPageId());
        }
        IFormView view = new FormView(meta, param, parent, plugins);
        view.f7Field = FIELDS.get(param);
        plugins.forEach(p -> p.setView(view));
        if (preOpen) {
            PreOpenFormEventArgs e = new PreOpenFormEventArgs(param);
            view.fire(p -> p.preOpenForm(e));
            if (e.isCancel()) {
                refused = param;
                print("[refused] " + meta.caption() + ": " + e.getCancelMessage());
                return null;
            }
        }
        String name = list ? meta.id + " list" : param.getFormId();
        String caption = param.getCaption() != null ? param.getCaption() : meta.caption();
        print("[open] " + name + " (" + caption + ") status=" + param.getStatus() + " " + param.getOpenStyle().getShowType()
                + (param.getCustomParams().isEmpty() ? "" : " params=" + param.getCustomParams()));
        STACK.push(view);
        boolean stored = !list && ("bill".equals(meta.model()) || "base".equals(meta.model()));
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        DynamicObject data = stored && pk != null ? Store.get().load(meta.id, pk) : null;
        view.setModel(new AbstractFormDataModel(view, data != null ? data : new DynamicObject(meta.type)));
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(new EventObject(view)));
        if (data == null) {
            JSONObject defaults = meta.json.getJSONObject("defaults");
            if (defaults != null) {
                defaults.forEach((k, v) -> view.getModel().getDataEntity().set(k, v));
            }
            if ("param".equals(meta.model())) {
                Store.get().appParam(meta.json.getString("app")).forEach((k, v) -> {
                    if (meta.type.getProperty(k) != null) {
                        view.getModel().getDataEntity().set(k, v);
                    }
                });
            }
            BizDataEventArgs created = new BizDataEventArgs(view);
            view.fire(p -> p.createNewData(created));
        }
        if (list) {
            BillList billList = (BillList) view.getControl("billlistap");
            plugins.stream().filter(p -> p instanceof AbstractListPlugin)
                    .forEach(p -> billList.addSetFilterListener((AbstractListPlugin) p));
        }
        EventObject e = new EventObject(view);
        if (data != null) {
            view.fire(p -> p.afterLoadData(e));
        } else {
            view.fire(p -> p.afterCreateNewData(e));
        }
        view.fire(p -> p.beforeBindData(e));
        view.fire(p -> p.afterBindData(e));
        for (String key : lists(view)) {
            ((BillList) view.getControl(key)).refresh();
        }
        load(view);
        if (stored || "param".equals(meta.model())) {
            print("[fields] " + fields(view));
        }
        return view;
    }

    /** A form's refresh: a stored record is loaded again (afterLoadData), then the data is bound again. */
    public static void rebind(IFormView view) {
        EventObject e = new EventObject(view);
        if (view.getModel().isDataLoaded()) {
            view.getModel().setDataEntity(Store.get().load(view.meta().id, view.getModel().getDataEntity().getPkValue()));
            view.fire(p -> p.afterLoadData(e));
        }
        view.fire(p -> p.beforeBindData(e));
        view.fire(p -> p.afterBindData(e));
    }

    /** The controls of a view that load their own data (report lists, ...) load it. */
    public static void load(IFormView view) {
        for (String key : view.meta().controls().keySet()) {
            if (view.getControl(key) instanceof Loadable) {
                ((Loadable) view.getControl(key)).load();
            }
        }
    }

    /** The keys of the BillList controls of a view. */
    public static List<String> lists(IFormView view) {
        List<String> keys = new ArrayList<>();
        if (view.isList()) {
            keys.add("billlistap");
        }
        view.meta().controls().forEach((k, v) -> {
            if ("BillList".equals(((JSONObject) v).getString("type"))) {
                keys.add(k);
            }
        });
        return keys;
    }

    /** The header fields of a form with a value, as the user sees them. */
    public static String fields(IFormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        return data.getDynamicObjectType().getProperties().stream()
                .filter(p -> !"entry".equals(p.getKind()) && !"id".equals(p.getName()))
                .map(DynamicProperty::getName)
                .filter(f -> !Values.show(data.get(f)).matches("|null|\\[]"))
                .map(f -> f + "=" + Values.show(data.get(f))).collect(Collectors.joining(" | "));
    }

    public static void close(IFormView view) {
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        view.fire(p -> p.beforeClosed(before));
        STACK.remove(view);
        print("[close] " + view.getFormShowParameter().getFormId());
        if (view.f7Field != null && !view.isList() && view.getModel().isDataLoaded()) {
            fill(view, List.of(view.getModel().getDataEntity().getPkValue()));
        }
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        Object target = callBack == null ? null : callBack.getPlugin();
        if (target instanceof String && view.getParentView() != null) {
            target = view.getParentView().plugins().stream().filter(p -> p.getClass().getName().equals(callBack.getPlugin()))
                    .findFirst().orElse(null);
        }
        if (target instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) target).closedCallBack(
                    new ClosedCallBackEvent(view, callBack.getActionId(), view.getReturnData()));
        } else if (callBack != null && callBack.getPlugin() instanceof IFormView) {
            IFormView list = (IFormView) callBack.getPlugin();
            lists(list).forEach(k -> ((BillList) list.getControl(k)).refresh());
        }
    }

    /** Sets the opener's field ("field[row]") that an F7 list or a quick-add form was opened for. */
    public static void fill(IFormView view, List<Object> pks) {
        String field = view.f7Field.replaceAll("\\[.*", "");
        int row = Integer.parseInt(view.f7Field.replaceAll(".*\\[|]", ""));
        boolean many = "mulbasedata".equals(view.getParentView().getModel().getProperty(field).getKind());
        view.getParentView().getModel().setValue(field, many ? pks : pks.get(0), row);
    }

    public static void confirm(IFormView view, String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmView = view;
        confirmListener = listener;
        confirmOptions = options;
        confirmValue = null;
        print("[confirm] " + msg + " (" + options + ")");
    }

    /** The custom value a confirm box hands back to its callback. */
    public static void confirmValue(String value) {
        confirmValue = value;
    }

    /** The user answers the open confirm box (runner verb answer). */
    public static void answer(boolean yes) {
        if (confirmListener == null) {
            throw new IllegalStateException("No confirm box is open");
        }
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(confirmView, listener.getCallBackId(), yes
                ? MessageBoxResult.Yes : confirmOptions == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel
                : MessageBoxResult.No);
        e.setCustomVaule(confirmValue);
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(e);
        } else {
            confirmView.fire(p -> p.confirmCallBack(e));
        }
    }
}

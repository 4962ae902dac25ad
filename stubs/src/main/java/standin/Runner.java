// Stand-in part: the runner, the host's user. `java standin.Runner DATA.json SCRIPT.txt` loads the data
// file, then runs the script one user action a line on the active form and prints after each what the
// user would see. Verbs: open FORMID [list] [pk=N] [status=addnew|edit|view] [name=value|name=NL (a Long) ...],
// set FIELD[ROW] VALUE, click KEY, item TOOLBAR ITEM, op KEY, select LIST ROWS, hyperlink LIST FIELD ROW,
// row GRID ROW, tab TAB TABKEY, search KEY TEXT, f7 FIELD [ROW], pick ROWS, quickadd FIELD, answer yes|no,
// event KEY ARGS, upload KEY URL[,URL], ticks [N], filter GRID JSON, focus FORMID, close, print.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;

public final class Runner {
    public Runner(String dataJson) {
        Host.reset();
        JSONObject file = JSON.parseObject(dataJson);
        new Store(file);
        // Each new Runner resets the distributed sessionless cache to the data file's "cache"
        // object, or to an empty one when the file has none. The platform's distributed cache is a
        // shared server-side store, and nothing reloads it from a file.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache()
                .reset(file.getJSONObject("cache") == null ? new JSONObject() : file.getJSONObject("cache"));
        MediaServer.start();
        ChatServer.start();
    }

    public static void main(String[] args) throws Exception {
        Runner runner = new Runner(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
        for (String line : Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                System.out.print(runner.run(line));
            } catch (RuntimeException e) {
                System.out.print(Host.take());
                System.out.println("[exception] " + e);
            }
        }
    }

    /** Runs one action and returns what the user sees after it. */
    public String run(String line) {
        String[] w = line.trim().split("\\s+");
        if (("set".equals(w[0]) || "op".equals(w[0]) && "save".equals(w[1]))
                && Host.active().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            throw new IllegalStateException("The form is read-only (VIEW): " + line);
        }
        switch (w[0]) {
            case "open":
                Host.open(parameter(w), null);
                break;
            case "set":
                int row = w[1].contains("[") ? Integer.parseInt(w[1].replaceAll(".*\\[|]", "")) : 0;
                String field = w[1].replaceAll("\\[.*", "");
                String value = rest(line, 2);
                if (Host.active().isDisabled(field, row)) {
                    Host.print("[disabled] " + field + " can't be typed into");
                    break;
                }
                boolean many = "mulbasedata".equals(Host.active().getModel().getProperty(field).getKind());
                Host.active().getModel().setValue(field, "null".equals(value) ? null
                        : many ? Arrays.asList(value.split(",")) : value, row);
                break;
            case "click":
                Host.active().getControl(w[1]).click();
                break;
            case "item":
                Host.active().getControl(w[1]).itemClick(w[2]);
                break;
            case "op":
                Host.active().invokeOperation(w[1]);
                break;
            case "select":
                ((BillList) Host.active().getControl(w[1])).select(rows(w[2]));
                break;
            case "hyperlink":
                Control link = Host.active().getControl(w[1]);
                if (link instanceof BillList) {
                    ((BillList) link).hyperlink(w[2], Integer.parseInt(w[3]));
                } else {
                    ((AbstractGrid) link).hyperlink(w[2], Integer.parseInt(w[3]));
                }
                break;
            case "row":
                ((AbstractGrid) Host.active().getControl(w[1])).rowClick(Integer.parseInt(w[2]));
                break;
            case "tab":
                ((Tab) Host.active().getControl(w[1])).selectTab(w[2]);
                break;
            case "search":
                Control search = Host.active().getControl(w[1]);
                if (search instanceof FilterContainer) {
                    ((FilterContainer) search).search(rest(line, 2));
                } else {
                    ((Search) search).search(rest(line, 2));
                }
                break;
            case "event":
                IFormView target = Host.active();
                CustomEventArgs args = new CustomEventArgs(target, w[1], w[1], rest(line, 2));
                target.fire(p -> p.customEvent(args));
                break;
            case "upload":
                ((Image) Host.active().getControl(w[1])).upload(w[2].split(","));
                break;
            case "ticks":
                ticks(w.length > 1 ? Integer.parseInt(w[1]) : 100);
                break;
            case "filter":
                ((FilterGrid) Host.active().getControl(w[1])).input(rest(line, 2));
                break;
            case "quickadd":
                quickAdd(w[1]);
                break;
            case "f7":
                f7(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0);
                break;
            case "pick":
                pick(rows(w[1]));
                break;
            case "answer":
                Host.answer("yes".equals(w[1]));
                break;
            case "close":
                Host.active().close();
                break;
            case "focus":
                Host.activate(Host.findForm(w[1]));
                break;
            case "print":
                IFormView view = Host.active();
                Host.print("[form] " + view.getFormShowParameter().getFormId() + " status="
                        + view.getFormShowParameter().getStatus());
                Host.print("[fields] " + Host.fields(view));
                view.meta().type.getProperties().stream().filter(p -> "entry".equals(p.getKind()))
                        .forEach(p -> view.updateView(p.getName()));
                break;
            default:
                throw new IllegalArgumentException("Unknown action: " + line);
        }
        Tasks.awaitAll();
        return Host.take();
    }

    private static String rest(String line, int words) {
        return line.trim().split("\\s+", words + 1).length > words ? line.trim().split("\\s+", words + 1)[words] : "";
    }

    private static int[] rows(String list) {
        return Arrays.stream(list.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    private static FormShowParameter parameter(String[] w) {
        boolean list = w.length > 2 && "list".equals(w[2]);
        FormShowParameter param;
        if (list) {
            param = new ListShowParameter();
            ((ListShowParameter) param).setBillFormId(w[1]);
            param.setFormId("bos_list");
        } else {
            String model = Meta.get(w[1]).model();
            param = "base".equals(model) ? new BaseShowParameter()
                    : "bill".equals(model) ? new BillShowParameter() : new FormShowParameter();
            param.setFormId(w[1]);
        }
        for (int i = list ? 3 : 2; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            if ("pk".equals(kv[0])) {
                ((BillShowParameter) param).setPkId(Long.parseLong(kv[1]));
                param.setStatus(OperationStatus.EDIT);
            } else if ("status".equals(kv[0])) {
                param.setStatus(OperationStatus.valueOf(kv[1].toUpperCase()));
            } else {
                param.setCustomParam(kv[0], kv[1].matches("-?\\d+L") ? Long.valueOf(kv[1].replace("L", "")) : kv[1]);
            }
        }
        return param;
    }

    private static void f7(String field, int row) {
        IFormView view = Host.active();
        if (view.isDisabled(field, row)) {
            Host.print("[disabled] " + field + " can't be chosen");
            return;
        }
        DynamicProperty p = view.getModel().getProperty(field);
        BasedataEdit edit = (BasedataEdit) view.getControl(field);
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(p.getRefEntity());
        param.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, param, row);
        edit.f7Listeners().forEach(l -> l.beforeF7Select(e));
        if (!e.isCancel()) {
            Host.openFor(param, view, field + "[" + row + "]");
        }
    }

    /** Ticks pass for the running progress bars of the active form until they stop (at most n ticks). */
    private static void ticks(int n) {
        IFormView view = Host.active();
        for (int i = 0; i < n; i++) {
            List<ProgressBar> running = view.meta().controls().keySet().stream().map(view::getControl)
                    .filter(c -> c instanceof ProgressBar && ((ProgressBar) c).isRunning())
                    .map(c -> (ProgressBar) c).collect(Collectors.toList());
            if (running.isEmpty()) {
                return;
            }
            running.forEach(ProgressBar::tick);
            Tasks.awaitAll();
        }
    }

    private static void quickAdd(String field) {
        IFormView view = Host.active();
        BasedataEdit edit = (BasedataEdit) view.getControl(field);
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId(view.getModel().getProperty(field).getRefEntity());
        BeforeQuickAddNewEvent e = new BeforeQuickAddNewEvent(edit, param);
        edit.quickAddListeners().forEach(l -> l.beforeQuickAddNew(e));
        Host.openFor(param, view, field + "[0]");
    }

    private static void pick(int[] rows) {
        IFormView f7 = Host.active();
        BillList list = (BillList) f7.getControl("billlistap");
        list.select(rows);
        f7.returnDataToParent(list.getSelectedRows());
        f7.close();
        if (f7.f7Field != null) {
            Host.fill(f7, list.getSelectedRows().stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList()));
        }
    }
}

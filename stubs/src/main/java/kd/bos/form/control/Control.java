// Stand-in for the platform's kd.bos.form.control.Control: a control of an open form, with its click and
// toolbar item listeners (see README).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    /** Stand-in wiring: the host binds a control to its form when the form first asks for it. */
    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The user clicks this control (runner verb click). */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        new ArrayList<>(clickListeners).forEach(l -> l.beforeClick(before));
        if (!before.isCancel()) {
            new ArrayList<>(clickListeners).forEach(l -> l.click(new EventObject(this)));
            JSONObject meta = view.meta().control(key);
            if (meta != null && meta.getString("operation") != null) {
                view.invokeOperation(meta.getString("operation"));
            }
        }
    }

    /** The user clicks an item of this toolbar (runner verb item). */
    public void itemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        new ArrayList<>(itemClickListeners).forEach(l -> l.beforeItemClick(before));
        if (!before.isCancel()) {
            new ArrayList<>(itemClickListeners).forEach(l -> l.itemClick(new ItemClickEvent(this, itemKey)));
            JSONObject meta = view.meta().control(key);
            if (meta != null && meta.getJSONObject("items") != null && meta.getJSONObject("items").getString(itemKey) != null) {
                view.invokeOperation(meta.getJSONObject("items").getString(itemKey));
            }
        }
    }
}

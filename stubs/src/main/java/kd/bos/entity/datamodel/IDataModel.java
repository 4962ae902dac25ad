// Stand-in for the platform's kd.bos.entity.datamodel.IDataModel: the data of an open form (one
// DynamicObject with its entries); a changed value is printed and raises propertyChanged (see README).
package kd.bos.entity.datamodel;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import standin.Host;
import standin.Values;

/**
 * A concrete class here, built from a view and a DynamicObject, while the platform's IDataModel is
 * an interface that a form plugin gets from its view rather than constructs.
 */
public class IDataModel {
    private final IFormView view;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private boolean initializing;

    public IDataModel(IFormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    /** True for a stored record opened by its pk. */
    public boolean isDataLoaded() {
        return dataEntity.getLong("id") != 0L;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDynamicObjectType();
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** Stand-in wiring: the data a save or a reload puts in the form. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** The entry holding a field, or null for a header field. */
    private String entryOf(String key) {
        String base = key.endsWith("_id") && dataEntity.getDynamicObjectType().getProperty(key) == null
                ? key.substring(0, key.length() - 3) : key;
        if (dataEntity.getDynamicObjectType().getProperty(base) != null) {
            return null;
        }
        for (DynamicProperty p : dataEntity.getDynamicObjectType().getProperties()) {
            if ("entry".equals(p.getKind()) && p.getItemType().getProperty(base) != null) {
                return p.getName();
            }
        }
        throw new IllegalArgumentException("No field " + key + " on form " + view.getFormShowParameter().getFormId());
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? dataEntity : getEntryRowEntity(entry, row);
    }

    public DynamicProperty getProperty(String key) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.getDynamicObjectType().getProperty(key)
                : dataEntity.getDynamicObjectType().getProperty(entry).getItemType().getProperty(key);
    }

    public Object getValue(String key) {
        return getValue(key, 0);
    }

    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        Object old = owner.get(key);
        owner.set(key, value);
        Object now = owner.get(key);
        if (Objects.equals(Values.show(old), Values.show(now))) {
            return;
        }
        if (initializing) {
            return;
        }
        dataChanged = true;
        String entry = entryOf(key);
        Host.print("[value] " + key + (entry == null ? "" : "[" + row + "]") + " = " + Values.show(now));
        ChangeData[] changes = {new ChangeData(row, old, now)};
        view.fire(p -> p.propertyChanged(new PropertyChangedArgs(getProperty(key), changes)));
    }

    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    public DynamicObject getEntryRowEntity(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String key) {
        return getEntryEntity(key).size();
    }

    public void deleteEntryData(String key) {
        getEntryEntity(key).clear();
    }

    public int createNewEntryRow(String key) {
        DynamicObject row = getEntryEntity(key).addNew();
        row.set("seq", getEntryRowCount(key));
        return getEntryRowCount(key) - 1;
    }

    public int createNewEntryRow(String key, int row, DynamicObject data) {
        DynamicObjectCollection rows = getEntryEntity(key);
        DynamicObject added = data != null ? data : new DynamicObject(rows.getDynamicObjectType());
        rows.add(row, added);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        // Unlike the platform's model, this overload and deleteEntryRow print each row change,
        // while createNewEntryRow(key) prints nothing.
        Host.print("[row] " + key + "[" + row + "] added");
        return row;
    }

    public void deleteEntryRow(String key, int row) {
        getEntryEntity(key).remove(row);
        Host.print("[row] " + key + "[" + row + "] deleted");
    }

    /** The focused row of an entry: the selected row of its grid, else the first row (-1 when empty). */
    public int getEntryCurrentRowIndex(String key) {
        Control grid = view.getControl(key);
        int[] selected = grid instanceof AbstractGrid ? ((AbstractGrid) grid).getSelectRows() : new int[0];
        return selected.length > 0 ? selected[0] : getEntryRowCount(key) > 0 ? 0 : -1;
    }

    /** Changes made between beginInit and endInit raise no propertyChanged and are not printed. */
    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public int[] batchCreateNewEntryRow(String key, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(key);
        }
        return rows;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}

// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a field with the
// kind named in the stand-in metadata (text, mtext, int, long, decimal, date, boolean, combo, basedata,
// mulbasedata, entry, raw) (see README).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;
    private IDataEntityType parent;
    private int ordinal;
    private LocaleString displayName;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    void attach(IDataEntityType parent, int ordinal) {
        this.parent = parent;
        this.ordinal = ordinal;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The entity a basedata / mulbasedata field refers to. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry or of a mulbasedata field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /** The field's caption, or null. */
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}

// Stand-in for the platform's kd.bos.entity.property.EntryProp: an entry of rows (see README).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, kind, refEntity, itemType);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}

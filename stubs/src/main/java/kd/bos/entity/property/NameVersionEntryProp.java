// Stand-in for the platform's kd.bos.entity.property.NameVersionEntryProp: a name-version entry (see README).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class NameVersionEntryProp extends EntryProp {
    public NameVersionEntryProp(String name, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, kind, refEntity, itemType);
    }
}

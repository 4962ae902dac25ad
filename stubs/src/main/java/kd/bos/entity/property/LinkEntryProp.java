// Stand-in for the platform's kd.bos.entity.property.LinkEntryProp: a link entry (see README).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LinkEntryProp extends EntryProp {
    public LinkEntryProp(String name, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, kind, refEntity, itemType);
    }
}

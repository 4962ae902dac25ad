// Stand-in for the platform's kd.bos.entity.MainEntityType: the type of a stored entity, built from its
// metadata file (see README).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }
}

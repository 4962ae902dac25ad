// Stand-in for the platform's kd.bos.entity.property.BigIntProp: a long integer field (see README).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BigIntProp extends DynamicProperty {
    public BigIntProp(String name, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, kind, refEntity, itemType);
    }
}

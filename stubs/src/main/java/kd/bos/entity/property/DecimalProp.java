// Stand-in for the platform's kd.bos.entity.property.DecimalProp: a decimal field (see README).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, kind, refEntity, itemType);
    }
}

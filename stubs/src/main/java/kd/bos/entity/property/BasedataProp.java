// Stand-in for the platform's kd.bos.entity.property.BasedataProp: a reference to base data (see README).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Meta;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, kind, refEntity, itemType);
    }

    /** The referenced entity's type. */
    public DynamicObjectType getComplexType() {
        return Meta.get(getRefEntity()).type;
    }
}

// Stand-in for the platform's kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: the fields of a
// type, in order, found by name (see README).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    public DataEntityPropertyCollection(Collection<DynamicProperty> properties) {
        super(properties);
    }

    public DynamicProperty get(String name) {
        return stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }
}

// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty: a field added
// by code to a type, holding any value (see README).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty(String name, Class<?> type, Object defaultValue) {
        super(name, "raw", null, null);
    }
}

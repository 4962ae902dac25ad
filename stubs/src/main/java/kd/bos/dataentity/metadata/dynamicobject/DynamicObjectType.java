// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the fields of an
// entity, a form model or a query result (see README).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }
}

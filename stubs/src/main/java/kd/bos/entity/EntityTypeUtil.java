// Stand-in for the platform's kd.bos.entity.EntityTypeUtil: the filter fields and filter-grid columns of an entity
// type: its fields (entry fields as entry.field unless only the main entity is asked for), a base data field as
// one dotted field per text field of the referenced entity (field.number, field.name), captioned alike (see README).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;

public class EntityTypeUtil {
    private static final Set<String> KINDS = Set.of("text", "mtext", "combo", "mulcombo", "int", "long", "decimal", "date", "boolean");

    /** The fields of the type that a filter may use, entry fields included unless onlyMainEntity. */
    public List<FilterField> getFilterFields(MainEntityType entityType, boolean onlyMainEntity) {
        List<FilterField> fields = new ArrayList<>();
        for (DynamicProperty p : entityType.getProperties()) {
            if (p instanceof EntryProp) {
                if (!onlyMainEntity) {
                    addFields(fields, p.getItemType(), p.getName() + ".", caption(p) + ".");
                }
            } else {
                addField(fields, p, "", "");
            }
        }
        return fields;
    }

    private static void addFields(List<FilterField> fields, DynamicObjectType type, String prefix, String captionPrefix) {
        type.getProperties().forEach(p -> addField(fields, p, prefix, captionPrefix));
    }

    private static void addField(List<FilterField> fields, DynamicProperty p, String prefix, String captionPrefix) {
        if (p instanceof BasedataProp) {
            String control = "bos_user".equals(p.getRefEntity()) ? "user" : "basedata";
            for (DynamicProperty ref : ((BasedataProp) p).getComplexType().getProperties()) {
                if (ref instanceof TextProp) {
                    fields.add(field(prefix + p.getName() + "." + ref.getName(),
                            captionPrefix + caption(p) + "." + caption(ref), ref, p, control));
                }
            }
        } else if (KINDS.contains(p.getKind()) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
            fields.add(field(prefix + p.getName(), captionPrefix + caption(p), p, p, null));
        }
    }

    private static FilterField field(String name, String caption, DynamicProperty prop, DynamicProperty src, String control) {
        FilterField field = new FilterField();
        field.setFullFieldName(name);
        field.setFullFieldCaption(caption);
        field.setFieldProp(prop);
        field.setSrcFieldProp(src);
        field.setSrcFieldKey(src.getName());
        field.setBaseDataFilterControlType(control);
        return field;
    }

    private static String caption(DynamicProperty p) {
        return p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString();
    }

    /** The column definitions of a filter grid bound to the type: fieldName, caption and kind of each filter field. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (FilterField field : getFilterFields(entityType, false)) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", field.getFullFieldName());
            column.put("caption", field.getFullFieldCaption());
            column.put("kind", field.getFieldProp().getKind());
            columns.add(column);
        }
        return columns;
    }
}

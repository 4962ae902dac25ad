// Stand-in for the platform's kd.bos.entity.EntityTypeUtil: the filter fields and filter-grid columns of an entity type (see README).
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {
    /** The fields of the type that a filter may use, entry fields included. */
    public List<FilterField> getFilterFields(MainEntityType entityType, boolean onlyMainEntity) {
        throw new UnsupportedOperationException("TODO");
    }

    /** The column definitions of a filter grid bound to the type. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        throw new UnsupportedOperationException("TODO");
    }
}

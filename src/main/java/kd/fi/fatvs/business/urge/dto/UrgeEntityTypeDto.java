/*
 * Carries what UrgeBizObjExtPropHelper builds for an urge business object: the entity type with
 * extension properties appended, and one filter column map per extension property with fieldName,
 * caption, kind and, for enums, items.
 */
package kd.fi.fatvs.business.urge.dto;

import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * 含扩展属性的催办业务对象类型及其过滤列。
 */
public class UrgeEntityTypeDto {

    private MainEntityType mainEntityType;

    private List<Map<String, Object>> filterColumns;

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }
}

// Stand-in for the platform's kd.bos.form.control.FilterGrid: a filter condition grid bound to an entity; it
// shows its columns and condition, and takes the rows a user enters (runner verb filter KEY JSON); its entity type
// is accepted and ignored, as the plug-ins give the columns (see README).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import standin.Host;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final FilterGridState filterGridState = new FilterGridState();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        Host.print("[filter " + key + "] " + entityNumber + " columns " + filterColumns.stream()
                .map(c -> c.get("fieldName") + ":" + c.get("caption")).collect(Collectors.joining(", ", "[", "]")));
    }

    /** The condition the user has entered. */
    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    /** Shows the given condition in the grid. */
    public void SetValue(FilterCondition filterCondition) {
        filterGridState.setFilterCondition(filterCondition);
        Host.print("[filter " + key + "] condition " + show(filterCondition));
    }

    /** The user enters the grid's rows: a JSON array of {fieldName, compareType, value} on its columns. */
    public void input(String json) {
        FilterCondition condition = new FilterCondition();
        for (Object row : JSON.parseArray(json)) {
            Map<String, Object> r = (Map<String, Object>) row;
            if (filterColumns.stream().noneMatch(c -> String.valueOf(c.get("fieldName")).equals(r.get("fieldName")))) {
                throw new IllegalArgumentException("No column " + r.get("fieldName") + " in filter grid " + key);
            }
            condition.getFilterRow().add(r);
        }
        SetValue(condition);
    }

    private static String show(FilterCondition condition) {
        return condition == null ? "[]" : condition.getFilterRow().stream()
                .map(r -> r.get("fieldName") + " " + r.get("compareType") + " " + r.get("value"))
                .collect(Collectors.joining(" and ", "[", "]"));
    }
}

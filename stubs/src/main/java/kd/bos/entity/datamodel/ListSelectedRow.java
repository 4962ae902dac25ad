// Stand-in for the platform's kd.bos.entity.datamodel.ListSelectedRow: a selected list row (see README).
package kd.bos.entity.datamodel;

/**
 * Holds only a primary key, row key, number and name, far fewer values than the platform's list
 * row.
 */
public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final int rowKey;
    private String number;
    private String name;

    public ListSelectedRow(Object primaryKeyValue, int rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.rowKey = rowKey;
    }

    public ListSelectedRow(Object primaryKeyValue, int rowKey, String number, String name) {
        this(primaryKeyValue, rowKey);
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}

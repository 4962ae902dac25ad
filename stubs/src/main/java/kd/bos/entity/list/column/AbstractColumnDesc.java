// Stand-in for the platform's kd.bos.entity.list.column.AbstractColumnDesc: a column of a list (see README).
package kd.bos.entity.list.column;

public class AbstractColumnDesc {
    private final String key;

    public AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

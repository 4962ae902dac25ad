// Stand-in for the platform's kd.bos.list.column.ListOperationColumnDesc: the operation column of a list (see README).
package kd.bos.list.column;

import kd.bos.entity.list.column.AbstractColumnDesc;

public class ListOperationColumnDesc extends AbstractColumnDesc {
    public ListOperationColumnDesc(String key) {
        super(key);
    }
}

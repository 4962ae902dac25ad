// Stand-in for the platform's kd.bos.dataentity.entity.DataEntityState: which fields of a record count as
// changed by the user; the marks are accepted and ignored, as nothing here reads them (see README).
package kd.bos.dataentity.entity;

public class DataEntityState {
    public void setBizChanged(int ordinal, boolean changed) {
    }
}

// Stand-in for the platform's kd.bos.entity.datamodel.AbstractFormDataModel: the model of an open form,
// which can also fill an entry from a TableValueSetter (see README).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class AbstractFormDataModel extends IDataModel {
    public AbstractFormDataModel(IFormView view, DynamicObject dataEntity) {
        super(view, dataEntity);
    }

    public void batchCreateNewEntryRow(String key, TableValueSetter values) {
        for (Object[] row : values.getRows()) {
            int index = createNewEntryRow(key);
            for (int i = 0; i < values.getFields().size(); i++) {
                setValue(values.getFields().get(i), row[i], index);
            }
        }
    }
}

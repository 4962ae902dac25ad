// Stand-in for the platform's kd.bos.form.field.ComboEdit: a combo field's editor (see README).
package kd.bos.form.field;

import java.util.List;
import standin.Host;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        Host.print("[combo " + key + "] " + items);
    }
}

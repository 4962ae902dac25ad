// Stand-in for the platform's kd.bos.form.field.TextEdit: a text field's editor (see README).
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}

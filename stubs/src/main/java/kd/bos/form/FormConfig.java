// Stand-in for the platform's kd.bos.form.FormConfig: the runtime configuration of a form (here its model kind) (see README).
package kd.bos.form;

public class FormConfig {
    private final String modelType;

    public FormConfig(String modelType) {
        this.modelType = modelType;
    }

    /** bill, base, dynamic or report, as in the form's metadata file. */
    public String getModelType() {
        return modelType;
    }
}

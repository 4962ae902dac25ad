// Stand-in for the platform's kd.bos.form.FormMetadataCache: form configurations read from the stand-in metadata (see README).
package kd.bos.form;

import standin.Meta;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(Meta.get(formId).model());
    }
}

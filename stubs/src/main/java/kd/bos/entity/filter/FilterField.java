// Stand-in for the platform's kd.bos.entity.filter.FilterField: a field a filter may use, with its dotted full name and caption (see README).
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FilterField {
    private DynamicProperty fieldProp;
    private DynamicProperty srcFieldProp;
    private String srcFieldKey;
    private String fullFieldName;
    private String fullFieldCaption;
    private String baseDataFilterControlType;

    /** The property the full name ends at (for base data, the referenced entity's field). */
    public DynamicProperty getFieldProp() {
        return fieldProp;
    }

    public void setFieldProp(DynamicProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    /** The property of the entity itself that the path starts from. */
    public DynamicProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(DynamicProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }

    public void setSrcFieldKey(String srcFieldKey) {
        this.srcFieldKey = srcFieldKey;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public String getFullFieldCaption() {
        return fullFieldCaption;
    }

    public void setFullFieldCaption(String fullFieldCaption) {
        this.fullFieldCaption = fullFieldCaption;
    }

    /** For a base data field the kind of its filter control (e.g. "user"); otherwise null. */
    public String getBaseDataFilterControlType() {
        return baseDataFilterControlType;
    }

    public void setBaseDataFilterControlType(String baseDataFilterControlType) {
        this.baseDataFilterControlType = baseDataFilterControlType;
    }
}

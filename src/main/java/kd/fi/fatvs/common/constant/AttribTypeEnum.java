/*
 * Maps the stored attribute-type code of an extension attribute to the field kind it becomes on a
 * business object, found by code with null for an unknown code.
 */
package kd.fi.fatvs.common.constant;

/**
 * 扩展属性的属性类型（attribtype），及其在业务对象上作为字段的类型。
 */
public enum AttribTypeEnum {
    TEXT("1", "文本", "text"),
    ENUM("2", "枚举", "combo"),
    DECIMAL("3", "数值", "decimal");

    private final String value;

    private final String name;

    private final String fieldKind;

    AttribTypeEnum(String value, String name, String fieldKind) {
        this.value = value;
        this.name = name;
        this.fieldKind = fieldKind;
    }

    public String getValue() {
        return value;
    }

    /** 字段类型：text、combo、decimal。 */
    public String getFieldKind() {
        return fieldKind;
    }

    /** 按值查找，找不到返回 null。 */
    public static AttribTypeEnum getAttribTypeByValue(String value) {
        // Linear scan over the three constants; equals never matches a null argument, so null
        // input also returns null.
        for (AttribTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}

/*
 * Maps the stored reminder-target type code to a constant. Only "1" and "2" match, and every other
 * code, null included, gives null.
 */
package kd.fi.fatvs.common.enums;

/**
 * 催办对象类型（urgeusertype）。
 */
public enum UrgeUserEnum {
    USER("1"), // 用户
    OBJECT("2"); // 业务对象

    private final String value;

    UrgeUserEnum(String value) {
        this.value = value;
    }

    /** 按值查找，找不到返回 null。 */
    public static UrgeUserEnum getUrgeUserByValue(String value) {
        for (UrgeUserEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}

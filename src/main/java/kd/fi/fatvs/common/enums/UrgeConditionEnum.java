/*
 * Maps the stored condition-type code of a reminder scheme, "1" or "2", to a constant by linear
 * scan. Any other code, null included, yields null, so callers must handle that.
 */
package kd.fi.fatvs.common.enums;

/**
 * 催办方案的条件方式（conditiontype）。
 */
public enum UrgeConditionEnum {
    FILTER("1"), // 按条件
    PLUGIN("2"); // 按插件

    private final String value;

    UrgeConditionEnum(String value) {
        this.value = value;
    }

    /** 按值查找，找不到返回 null。 */
    public static UrgeConditionEnum getUrgeConditionByValue(String value) {
        for (UrgeConditionEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}

/*
 * Maps the stored repeat-mode code of a reminder scheme, "1" through "6", to a constant. Lookup
 * compares exact strings, so "01", " 1" and null all return null.
 */
package kd.fi.fatvs.common.enums;

/**
 * 催办方案的重复方式（timerepeatmodel）。
 */
public enum UrgeRepeatModelEnum {
    MON("1"), // 每月
    WEEK("2"), // 每周
    DAY("3"), // 每天
    HOUR("4"), // 每小时
    MIN("5"), // 每分钟
    CUSTOM("6"); // 自定义

    private final String value;

    UrgeRepeatModelEnum(String value) {
        this.value = value;
    }

    /** 按值查找，找不到返回 null。 */
    public static UrgeRepeatModelEnum getRepeatModelByCode(String value) {
        for (UrgeRepeatModelEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}

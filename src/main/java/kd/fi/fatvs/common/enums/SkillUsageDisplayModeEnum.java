/*
 * Maps the stored display-mode code of a skill's usage to a constant, and lookup never returns
 * null.
 */
package kd.fi.fatvs.common.enums;

/**
 * 技能用途的展示方式（fatvs_skill.displaymode 下拉项的值）。
 */
public enum SkillUsageDisplayModeEnum {
    /** 指标 */
    INDICATOR("1"),
    /** 运行分析页面 */
    ANALYSIS_PAGE("2");

    private final String value;

    SkillUsageDisplayModeEnum(String value) {
        this.value = value;
    }

    /** 按值查找；未设置或未知的展示方式按指标展示。 */
    public static SkillUsageDisplayModeEnum getSkillUsageDisplayModeEnumByValue(String value) {
        for (SkillUsageDisplayModeEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        // Null fails every equals check and lands here, as do "3" and the empty string, all giving
        // INDICATOR.
        return INDICATOR;
    }
}

package kd.fi.fatvs.common.enums;

/**
 * 技能用途的展示方式（displaymode）；取值待与元数据核对。
 */
public enum SkillUsageDisplayModeEnum {
    INDICATOR("1", "指标"),
    ANALYSIS_PAGE("2", "运行分析页面");

    private final String value;

    private final String name;

    SkillUsageDisplayModeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** 按值查找，找不到返回 null。 */
    public static SkillUsageDisplayModeEnum getSkillUsageDisplayModeEnumByValue(String value) {
        for (SkillUsageDisplayModeEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}

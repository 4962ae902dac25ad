/*
 * Maps a skill's stored control-type code to a constant and a localized name. Lookup never returns
 * null, because any code that does not match falls back to one constant.
 */
package kd.fi.fatvs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 技能的权限管控方式（fatvs_skill.unlocktype 下拉项的值）。
 */
public enum SkillUnlockTypeEnum {
    FEATURE("1", "特性管控"),
    APP("2", "应用管控"),
    ISOMERISM("3", "异构管控");

    private final String value;

    private final String name;

    SkillUnlockTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, "SkillUnlockTypeEnum_" + value, "fi-fatvs-common");
    }

    /** 按值查找；空值或未知值按异构管控处理（不清空应用和许可分组）。 */
    public static SkillUnlockTypeEnum getSkillUnlockTypeEnumByValue(String value) {
        for (SkillUnlockTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        // equals never matches a null argument, so null input, an empty string and a code such as
        // "4" all end here.
        return ISOMERISM;
    }
}

/*
 * Maps the stored voice-type code of a digital employee to a localized display name, with null for
 * an unknown code.
 */
package kd.fi.fatvs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数字员工语音的类型（fatvs_employeevoice.type）：1 男声，2 女声，3 童声。
 */
public enum EmployeeVoiceTypeEnum {
    MALE("1", "男声"),
    FEMALE("2", "女声"),
    CHILD("3", "童声");

    private final String value;

    private final String name;

    EmployeeVoiceTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        // The resource key is built from the code, so FEMALE reads "EmployeeVoiceTypeEnum_2" in
        // the fi-fatvs-common project, and the Chinese literal is passed as the default text.
        return ResManager.loadKDString(name, "EmployeeVoiceTypeEnum_" + value, "fi-fatvs-common");
    }

    /** 按值查找，找不到返回 null。 */
    public static EmployeeVoiceTypeEnum getEVoiceByValue(String value) {
        for (EmployeeVoiceTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}

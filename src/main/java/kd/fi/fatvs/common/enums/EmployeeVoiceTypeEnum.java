package kd.fi.fatvs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数字员工语音的类型（fatvs_employeevoice.type）。
 * TODO: 常量待按元数据的下拉项补充，调用处没有点名任何常量。
 */
public enum EmployeeVoiceTypeEnum {
    ;

    private final String value;

    private final String name;

    EmployeeVoiceTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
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

/*
 * Maps the stored interaction-type code to a localized display name; getInteractValue returns null
 * for any code other than "1", "2" or "3", null included.
 */
package kd.fi.fatvs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 交互方式：1 视频（动态形象），2 语音（需有声音），3 图片。
 */
public enum InteractTypeEnum {
    VIDEO("1", "视频交互"),
    AUDIO("2", "语音交互"),
    PICTURE("3", "图片交互");

    private final String value;
    private final String name;

    InteractTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        // Resource key is the prefix plus the code, so AUDIO reads InteractTypeEnum_2, with the
        // Chinese name passed as the default text.
        return ResManager.loadKDString(name, "InteractTypeEnum_" + value, "fi-fatvs-common");
    }

    public static InteractTypeEnum getInteractValue(String value) {
        for (InteractTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}

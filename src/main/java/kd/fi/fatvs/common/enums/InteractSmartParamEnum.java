/*
 * Defaults and localized descriptions for the portrait smart-screen and all-in-one scene
 * parameters, found by name with null for an unknown one. Only width and height differ from the PC
 * enum.
 */
package kd.fi.fatvs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 智慧屏、一体机场景（竖屏）的音视频生成参数及默认值。
 */
public enum InteractSmartParamEnum {
    /**
     * Width and height are swapped relative to the PC scene, giving a portrait frame 1080 wide and
     * 1920 high, and the other five defaults are the same.
     */
    WIDTH("width", 1080, "视频宽度（像素）"),
    HEIGHT("height", 1920, "视频高度（像素）"),
    FPS("fps", 25, "视频帧率"),
    SAMPLERATE("samplerate", 16000, "音频采样率"),
    SPEED("speed", 50, "语速（0-100）"),
    VOLUME("volume", 50, "音量（0-100）"),
    PITCH("pitch", 50, "音调（0-100）");

    private final String name;
    private final int paramValue;
    private final String description;

    InteractSmartParamEnum(String name, int paramValue, String description) {
        this.name = name;
        this.paramValue = paramValue;
        this.description = description;
    }

    public int getParamValue() {
        return paramValue;
    }

    public String getDescription() {
        // Keyed by ordinal() under its own prefix, so FPS reads InteractSmartParamEnum_2; moving a
        // constant moves its translation.
        return ResManager.loadKDString(description, "InteractSmartParamEnum_" + ordinal(), "fi-fatvs-common");
    }

    public static InteractSmartParamEnum getInteractSmartParamEnumByName(String name) {
        for (InteractSmartParamEnum value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }
}

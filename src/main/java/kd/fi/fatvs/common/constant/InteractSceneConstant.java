/*
 * Holds the ordered parameter names for media generation in two scene kinds as read-only lists.
 * Both lists name the same seven parameters, matching the names in the two scene parameter enums,
 * and the wrappers make add or set throw UnsupportedOperationException.
 */
package kd.fi.fatvs.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 交互场景常量：音视频生成参数名（顺序即参数分录的行序）。
 */
public final class InteractSceneConstant {

    /** PC 场景的生成参数 */
    public static final List<String> PARAM_LIST = Collections.unmodifiableList(
            Arrays.asList("width", "height", "fps", "samplerate", "speed", "volume", "pitch"));

    /** 智慧屏、一体机场景的生成参数 */
    public static final List<String> SMART_PARAM_LIST = Collections.unmodifiableList(
            Arrays.asList("width", "height", "fps", "samplerate", "speed", "volume", "pitch"));

    private InteractSceneConstant() {
    }
}

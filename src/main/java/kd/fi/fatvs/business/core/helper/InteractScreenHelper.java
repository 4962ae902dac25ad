package kd.fi.fatvs.business.core.helper;

import java.util.Map;

/**
 * 智能大屏初始化所需信息的查询。
 */
public final class InteractScreenHelper {

    private InteractScreenHelper() {
    }

    /** 交互场景的页面展示信息。 */
    public static Map<String, Object> queryInteractScreenInfo(String scenenum) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 语音合成与识别接口信息。 */
    public static Map<String, Object> queryXfyunInfo() {
        throw new UnsupportedOperationException("TODO");
    }

    /** 场景的虚拟人配置。 */
    public static Map<String, Object> queryIflytekLiveInfo(String scenenum) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 场景的数字员工信息。 */
    public static Map<String, Object> queryEmployeeInfo(String scenenum) {
        throw new UnsupportedOperationException("TODO");
    }
}

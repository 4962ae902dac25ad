package kd.fi.fatvs.business.core.helper;

import java.util.Map;

import kd.fi.fatvs.business.core.dto.request.IFlyTekRequestDTO;

/**
 * 讯飞服务：语音合成、虚拟人视频、自我介绍媒体地址与参数。
 */
public final class FATVSIFlyTekHelper {

    private FATVSIFlyTekHelper() {
    }

    /** 数字员工自我介绍语音或视频的地址。 */
    public static String getSelfMediaUrlByEmployeeId(long employeeId) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 已保存的讯飞参数（如 cosmic_avatar），不返回 null。 */
    public static Map<String, Object> getIFlyTekParam() {
        throw new UnsupportedOperationException("TODO");
    }

    /** 媒体地址是否有值且仍可用；为 false 时调用方重新生成。 */
    public static boolean checkMediaOutOfDate(String mediaUrl) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 生成虚拟人视频，返回地址；失败返回空。 */
    public static String getVideoUrl(IFlyTekRequestDTO requestDTO) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 合成语音，返回音频地址。 */
    public static String getAudioUrl(IFlyTekRequestDTO requestDTO) {
        throw new UnsupportedOperationException("TODO");
    }
}

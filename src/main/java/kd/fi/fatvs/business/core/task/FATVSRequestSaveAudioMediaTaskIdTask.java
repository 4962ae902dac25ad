package kd.fi.fatvs.business.core.task;

import java.util.Map;

/**
 * 为音视频管理记录（fatvs_audio_video_managem）请求生成音频或视频，并保存任务号。
 */
public final class FATVSRequestSaveAudioMediaTaskIdTask {

    private static final FATVSRequestSaveAudioMediaTaskIdTask INSTANCE = new FATVSRequestSaveAudioMediaTaskIdTask();

    private FATVSRequestSaveAudioMediaTaskIdTask() {
    }

    public static FATVSRequestSaveAudioMediaTaskIdTask getInstance() {
        return INSTANCE;
    }

    /** 请求语音合成并保存任务号。 */
    public void requestAndSaveAudioTaskId(Long audioVideoId, String content) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 请求视频生成并保存任务号；params 为交互参数（名称 -> 值）。 */
    public void requestAndSaveMediaTaskId(Long audioVideoId, String content, Map<String, Object> params) {
        throw new UnsupportedOperationException("TODO");
    }
}

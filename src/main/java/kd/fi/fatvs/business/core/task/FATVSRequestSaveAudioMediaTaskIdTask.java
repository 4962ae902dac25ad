/*
 * Starts audio or video generation for one audio/video management record, then tracks it. The
 * record is loaded by id and a request is built from its employee's voice and image. request sends
 * it and stores the returned task id on a fresh filepath record. It reuses the filepath,
 * video-request and background-wait helpers of FATVSRequestSaveMediaTaskIdTask, and the background
 * wait sets generate_status to done or failed. A failed request sets the failed status and
 * rethrows.
 */
package kd.fi.fatvs.business.core.task;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fatvs.business.core.dto.request.IFlyTekRequestDTO;
import kd.fi.fatvs.business.core.helper.FATVSIFlyTekHelper;

/**
 * 为音视频管理记录（fatvs_audio_video_managem）请求生成音频或视频，并保存任务号。
 * 记录置为生成中，任务号记在新的文件路径上；任务完成后置为已生成，失败置为生成失败。
 */
public final class FATVSRequestSaveAudioMediaTaskIdTask {

    /**
     * Stateless singleton, shared by all callers.
     */
    private static final FATVSRequestSaveAudioMediaTaskIdTask INSTANCE = new FATVSRequestSaveAudioMediaTaskIdTask();

    /**
     * Entity of the audio/video management record.
     */
    private static final String ENTITY = "fatvs_audio_video_managem";

    /** 生成状态：1 已生成，2 生成中，-1 生成失败 */
    private static final String STATUS_DONE = "1";

    /**
     * Set as soon as a task id is saved.
     */
    private static final String STATUS_GENERATING = "2";

    /**
     * Set when the request is rejected or the background wait fails.
     */
    private static final String STATUS_FAILED = "-1";

    private FATVSRequestSaveAudioMediaTaskIdTask() {
    }

    public static FATVSRequestSaveAudioMediaTaskIdTask getInstance() {
        return INSTANCE;
    }

    /** 请求语音合成并保存任务号（发音人为记录员工的语音）。 */
    public void requestAndSaveAudioTaskId(Long audioVideoId, String content) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(audioVideoId, ENTITY);
        // Speech request: no params are set, so speed stays 0.
        request(record, new IFlyTekRequestDTO(voiceNumber(record), content, "mp3"));
    }

    /** 请求视频生成并保存任务号；params 为交互参数（名称 -> 值）。 */
    public void requestAndSaveMediaTaskId(Long audioVideoId, String content, Map<String, Object> params) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(audioVideoId, ENTITY);
        // With no employee, both the voice and the image number are sent as null.
        DynamicObject employee = record.getDynamicObject("employee");
        // params must hold numeric speed plus width and height, because videoRequest reads them
        // directly.
        request(record, FATVSRequestSaveMediaTaskIdTask.videoRequest(voiceNumber(record),
            employee == null ? null : employee.getInt("imagenumber"), content, params));
    }

    /**
     * Follows the employee to its voice and returns that voice's number; a missing link at any
     * step gives null.
     */
    private static String voiceNumber(DynamicObject record) {
        DynamicObject employee = record.getDynamicObject("employee");
        DynamicObject voice = employee == null ? null : employee.getDynamicObject("voice");
        return voice == null ? null : voice.getString("number");
    }

    private static void request(DynamicObject record, IFlyTekRequestDTO requestDTO) {
        String taskId;
        try {
            taskId = FATVSIFlyTekHelper.requestMediaTask(requestDTO);
        } catch (KDBizException e) {
            record.set("generate_status", STATUS_FAILED);
            SaveServiceHelper.update(record);
            throw e;
        }
        // The new filepath is saved and linked before the old one is dropped, so the record never
        // points at a deleted filepath.
        DynamicObject oldFilepath = record.getDynamicObject("filepath");
        DynamicObject filepath = FATVSRequestSaveMediaTaskIdTask.newFilepath(taskId);
        record.set("filepath", filepath);
        record.set("generate_status", STATUS_GENERATING);
        SaveServiceHelper.update(record);
        FATVSRequestSaveMediaTaskIdTask.dropFilepath(oldFilepath);
        // Only the key is captured. The callback runs later on a pool thread and reloads the
        // record, so it does not overwrite changes made in between.
        Object id = record.getPkValue();
        // If a newer request replaces this filepath first, the callback is skipped and the status
        // stays as the newer request set it.
        FATVSRequestSaveMediaTaskIdTask.saveMediaWhenDone(filepath.getLong("id"), taskId, ok -> {
            DynamicObject current = BusinessDataServiceHelper.loadSingle(id, ENTITY);
            // A record deleted in the meantime is left alone.
            if (current != null) {
                current.set("generate_status", ok ? STATUS_DONE : STATUS_FAILED);
                SaveServiceHelper.update(current);
            }
        });
    }
}

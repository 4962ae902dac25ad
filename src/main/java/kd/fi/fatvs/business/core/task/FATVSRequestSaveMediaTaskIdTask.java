/*
 * Starts generation of a digital employee's self-introduction audio or video and finishes it in
 * the background. The public method reads the employee and its PC scene (scene "1"), decides
 * whether and what to generate, and sends the request to FATVSIFlyTekHelper. It then stores the
 * task id on a new fatvs_filepath record linked to the employee and drops the old one.
 * saveMediaWhenDone polls on a shared pool, downloads the result into the file service and writes
 * its path. The package-level helpers are shared with FATVSRequestSaveAudioMediaTaskIdTask. In
 * both classes the new filepath is saved and linked before the old one is deleted, and a
 * background result whose filepath has meanwhile been deleted is discarded along with its file.
 */
package kd.fi.fatvs.business.core.task;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.fatvs.business.core.dto.request.IFlyTekRequestDTO;
import kd.fi.fatvs.business.core.helper.FATVSFileHelper;
import kd.fi.fatvs.business.core.helper.FATVSIFlyTekHelper;
import kd.fi.fatvs.common.constant.InteractSceneConstant;
import kd.fi.fatvs.common.enums.InteractSceneParamEnum;

/**
 * 为数字员工请求生成自我介绍语音或视频，并保存任务号。
 * 任务号记在新的文件路径（fatvs_filepath）上并关联到员工；任务完成后后台保存文件并写入路径。
 */
public final class FATVSRequestSaveMediaTaskIdTask {

    /**
     * Logs rejected requests and failed background tasks.
     */
    private static final Log log = LogFactory.getLog(FATVSRequestSaveMediaTaskIdTask.class);

    /**
     * Stateless singleton.
     */
    private static final FATVSRequestSaveMediaTaskIdTask INSTANCE = new FATVSRequestSaveMediaTaskIdTask();

    /**
     * Pool used by saveMediaWhenDone, and so shared by the background waits of both request
     * classes.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("FATVSRequestSaveMediaTaskIdTask",
        1, 4, "fatvs");

    /**
     * Entity that stores a task id and, once finished, the file path.
     */
    static final String FILEPATH = "fatvs_filepath";

    /** 交互方式：1 视频，2 语音 */
    private static final String INTERACT_VIDEO = "1";

    /**
     * Speech interaction type.
     */
    private static final String INTERACT_AUDIO = "2";

    private FATVSRequestSaveMediaTaskIdTask() {
    }

    public static FATVSRequestSaveMediaTaskIdTask getInstance() {
        return INSTANCE;
    }

    /**
     * 交互方式为空时（形象或语音变更）按员工 PC 场景的设置重新生成；自我介绍以外的交互类别、图片方式或缺少语音、形象时不生成。
     * 失败只记录日志。
     *
     * @param employeeId 数字员工 id
     * @param interactType 交互方式，可为 null
     * @param selfIntroduction 自我介绍文本，可为 null
     * @param interactSort 交互类别，0 或空为自我介绍
     */
    public void requestAndSaveMediaTaskId(Long employeeId, String interactType, String selfIntroduction,
            String interactSort) {
        // A null id or an unknown employee makes the call do nothing.
        DynamicObject employee = employeeId == null ? null
            : BusinessDataServiceHelper.loadSingle(employeeId, "fatvs_employee");
        if (employee == null) {
            return;
        }
        // Looks up the employee's PC scene. A given interaction category narrows the match.
        QFilter sceneFilter = new QFilter("scene", "=", "1").and("employee", "=", employeeId);
        if (StringUtils.isNotEmpty(interactSort)) {
            sceneFilter = sceneFilter.and("interactsort", "=", interactSort);
        }
        DynamicObject scene = BusinessDataServiceHelper.loadSingle("fatvs_interactscene",
            "interacttype,selfintroduction,interactsort,paramentryentity", sceneFilter.toArray());
        // With no interaction type given, all three values come from the scene. With one given,
        // the caller's values are used and the scene supplies only parameters.
        if (interactType == null) {
            if (scene == null) {
                return;
            }
            interactType = scene.getString("interacttype");
            selfIntroduction = scene.getString("selfintroduction");
            interactSort = scene.getString("interactsort");
        }
        DynamicObject voice = employee.getDynamicObject("voice");
        // Stops unless the category is empty or "0" and there is text and a voice. For example,
        // category "2" stops here, while "0" with text and a voice goes on.
        if (StringUtils.isNotEmpty(interactSort) && !"0".equals(interactSort) || StringUtils.isEmpty(selfIntroduction)
            || voice == null) {
            return;
        }
        // Defaults first, then scene rows overwrite them by name, so videoRequest always finds
        // width, height and speed.
        Map<String, Object> params = defaultParams();
        if (scene != null) {
            scene.getDynamicObjectCollection("paramentryentity")
                .forEach(row -> params.put(row.getString("paramname"), row.getInt("paramvalue")));
        }
        IFlyTekRequestDTO requestDTO;
        // Video needs interaction type "1" and employee imagetype "2". Type "1" with any other
        // imagetype also fails the audio test and returns.
        if (INTERACT_VIDEO.equals(interactType) && "2".equals(employee.getString("imagetype"))) {
            requestDTO = videoRequest(voice.getString("number"), employee.getInt("imagenumber"), selfIntroduction, params);
        } else if (INTERACT_AUDIO.equals(interactType)) {
            requestDTO = new IFlyTekRequestDTO(voice.getString("number"), selfIntroduction, "mp3");
            requestDTO.setParams(params);
        } else {
            return;
        }
        try {
            // Same order as the audio class: request, save the new filepath, link it, then drop
            // the old one.
            String taskId = FATVSIFlyTekHelper.requestMediaTask(requestDTO);
            DynamicObject oldFilepath = employee.getDynamicObject("filepath");
            DynamicObject filepath = newFilepath(taskId);
            employee.set("filepath", filepath);
            SaveServiceHelper.update(employee);
            dropFilepath(oldFilepath);
            // No callback work is needed: the employee already references this filepath, and the
            // background writes the path into it.
            saveMediaWhenDone(filepath.getLong("id"), taskId, ok -> {
            });
        } catch (KDBizException e) {
            log.error("数字员工" + employeeId + "的自我介绍媒体生成失败：" + e.getMessage());
        }
    }

    /** 交互参数的默认值（参数名 -> 值）。 */
    static Map<String, Object> defaultParams() {
        // One entry per name in PARAM_LIST, with each enum's default value.
        Map<String, Object> params = new HashMap<>(8);
        for (String name : InteractSceneConstant.PARAM_LIST) {
            params.put(name, InteractSceneParamEnum.getInteractSceneParamEnumByName(name).getParamValue());
        }
        return params;
    }

    /** 虚拟人视频请求：画面宽高与语速（50 为正常）取自参数（调用方传入含默认值的全部参数），其余参数原样传给服务。 */
    static IFlyTekRequestDTO videoRequest(String voiceNumber, Integer imageNumber, String text,
            Map<String, Object> params) {
        // Background type, mask region and alpha are fixed, and the background image is a static
        // file under the tenant's domain URL. Width and height go through String.valueOf, so a
        // missing key becomes "null". Speed is divided by 50: 50 gives 1.0f and 75 gives 1.5f, and
        // a missing speed throws NullPointerException.
        IFlyTekRequestDTO requestDTO = new IFlyTekRequestDTO(voiceNumber, imageNumber, text, "0", "[0,0,1080,960]",
            UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode())
                + "/kingdee/fi/fatvs/fatvs_smart_screen/static/537498f2-d2b9-4c14-8af4-9db6ca0d2b51.png",
            String.valueOf(params.get("width")), String.valueOf(params.get("height")), "mp4",
            ((Number) params.get("speed")).floatValue() / 50f, "0");
        // All parameters are also passed on, including width, height and speed.
        requestDTO.setParams(params);
        return requestDTO;
    }

    /** 新建记有任务号、尚无路径的文件路径。 */
    static DynamicObject newFilepath(String taskId) {
        // Saved at once so it has an id to link and to hand to the background task. The path stays
        // empty until the task finishes.
        DynamicObject filepath = BusinessDataServiceHelper.newDynamicObject(FILEPATH);
        filepath.set("taskid", taskId);
        SaveServiceHelper.save(new DynamicObject[] {filepath});
        return filepath;
    }

    /** 删除不再使用的文件路径及其文件。 */
    static void dropFilepath(DynamicObject filepath) {
        // Deletes the row first and then its file. A null filepath or an empty path is skipped.
        if (filepath != null) {
            DeleteServiceHelper.delete(FILEPATH, new QFilter("id", "=", filepath.getLong("id")).toArray());
            FATVSFileHelper.deleteFileByPath(filepath.getString("path"));
        }
    }

    /** 后台等待任务完成，保存文件并写入文件路径；done 得到是否成功（文件路径已被替换时不回调）。 */
    static void saveMediaWhenDone(long filepathId, String taskId, Consumer<Boolean> done) {
        // The caller returns at once; polling and downloading happen on the pool.
        THREAD_POOL.execute(() -> {
            boolean ok = false;
            String path = null;
            try {
                String url = FATVSIFlyTekHelper.getMediaUrlByTaskId(taskId);
                // The file name is the part after the last '/': ".../out/x.mp4" gives "x.mp4". A
                // URL with no '/' is used whole.
                path = FATVSFileHelper.saveFileByUrl(url, url.substring(url.lastIndexOf('/') + 1));
                ok = true;
            } catch (KDBizException e) {
                log.error("媒体任务" + taskId + "处理失败：" + e.getMessage());
            }
            // Reloaded by id because a newer request may have dropped this filepath while the task
            // ran.
            DynamicObject filepath = BusinessDataServiceHelper.loadSingle(filepathId, FILEPATH);
            if (filepath == null) {
                // A result for a replaced filepath is removed, and the callback is not called. A
                // null path is ignored.
                FATVSFileHelper.deleteFileByPath(path);
                return;
            }
            // On failure the filepath keeps only its task id.
            if (ok) {
                filepath.set("path", path);
                SaveServiceHelper.update(filepath);
            }
            done.accept(ok);
        });
    }
}

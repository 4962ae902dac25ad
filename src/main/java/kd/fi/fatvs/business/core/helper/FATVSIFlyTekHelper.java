/*
 * Static client for the speech and avatar media service. requestMediaTask posts to /tts or /video
 * and returns a task id. getMediaUrlByTaskId polls /task/{id} until it reports done or failed.
 * Both go through call, which reads the service address from the cached "fatvs" app parameters
 * each time and accepts only HTTP 200 answers with code 0. The getVideoUrl and getAudioUrl
 * wrappers block for the whole poll and turn failures into "".
 */
package kd.fi.fatvs.business.core.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fatvs.business.core.dto.request.IFlyTekRequestDTO;

/**
 * 讯飞服务：语音合成、虚拟人视频、自我介绍媒体地址与参数。
 * 服务地址为应用参数 mediaurl；生成请求返回任务号，按任务号查询状态，完成后得到文件地址。
 */
public final class FATVSIFlyTekHelper {

    private static final Log log = LogFactory.getLog(FATVSIFlyTekHelper.class);

    /** 应用编码，讯飞参数保存在该应用的参数中 */
    private static final String APP_ID = "fatvs";

    /** 应用参数：讯飞服务地址 */
    private static final String PARAM_MEDIA_URL = "mediaurl";

    /** 查询任务的次数与间隔（毫秒） */
    private static final int POLL_TIMES = 120;

    /**
     * Combined with POLL_TIMES, a task gets about 120 × 1 s = two minutes of waiting, not counting
     * request time.
     */
    private static final long POLL_INTERVAL = 1000L;

    /**
     * Read timeout of 30 s per request. The connect limit is a fixed 5 s in open.
     */
    private static final int TIMEOUT = 30000;

    private FATVSIFlyTekHelper() {
    }

    /** 数字员工自我介绍语音或视频的地址；未生成或生成中为空。 */
    public static String getSelfMediaUrlByEmployeeId(long employeeId) {
        // The path comes from the employee's filepath record. While a task is still running that
        // record has a task id but no path yet.
        DynamicObject emp = QueryServiceHelper.queryOne("fatvs_employee", "filepath.path path",
            new QFilter("id", "=", employeeId).toArray());
        String path = emp == null ? null : emp.getString("path");
        return StringUtils.isEmpty(path) ? "" : FATVSFileHelper.getUrlByPath(path);
    }

    /** 已保存的讯飞参数（如 cosmic_avatar），不返回 null。 */
    public static Map<String, Object> getIFlyTekParam() {
        // Copies the cached parameters so callers such as queryXfyunInfo can remove keys without
        // changing the cache.
        return new HashMap<>(SystemParamServiceHelper.loadAppParameterFromCache(APP_ID));
    }

    /** 媒体地址是否有值且仍可用；为 false 时调用方重新生成。 */
    public static boolean checkMediaOutOfDate(String mediaUrl) {
        // An empty URL reports false, so the caller regenerates.
        if (StringUtils.isEmpty(mediaUrl)) {
            return false;
        }
        try {
            // HEAD fetches only headers. A status of exactly 200 means usable, so a 204 or 404
            // counts as out of date.
            HttpURLConnection conn = open(mediaUrl, "HEAD");
            try {
                return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                conn.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** 生成虚拟人视频或合成语音（按请求的格式），返回地址；失败返回空。 */
    public static String getVideoUrl(IFlyTekRequestDTO requestDTO) {
        // Blocks for up to the whole poll. Any KDBizException from either step is logged and gives
        // "".
        try {
            return getMediaUrlByTaskId(requestMediaTask(requestDTO));
        } catch (KDBizException e) {
            log.error("讯飞媒体生成失败：" + e.getMessage());
            return "";
        }
    }

    /** 合成语音，返回音频地址；失败返回空。 */
    public static String getAudioUrl(IFlyTekRequestDTO requestDTO) {
        // Same path as video; the format in the request decides whether /tts or /video is called.
        return getVideoUrl(requestDTO);
    }

    /**
     * 请求生成媒体（格式 mp4 为虚拟人视频，否则为语音），返回任务号。
     *
     * @throws KDBizException 服务未配置、不可用或拒绝请求
     */
    public static String requestMediaTask(IFlyTekRequestDTO dto) {
        // Case-insensitive check: "MP4" means video; "mp3" or null means speech.
        boolean video = "mp4".equalsIgnoreCase(dto.getFormat());
        JSONObject body = new JSONObject();
        body.put("voice", dto.getVoiceNumber());
        body.put("text", dto.getText());
        body.put("format", dto.getFormat());
        // Speed and params are always sent. A speech request built with three arguments sends
        // speed 0 and possibly null params.
        body.put("speed", dto.getSpeed());
        body.put("params", dto.getParams());
        if (video) {
            body.put("image", dto.getImageNumber());
            body.put("bgType", dto.getBgType());
            body.put("maskRegion", dto.getMaskRegion());
            body.put("bgImage", dto.getBgImageUrl());
            body.put("width", dto.getWidth());
            body.put("height", dto.getHeight());
            body.put("alpha", dto.getAlpha());
        }
        // A 200/code-0 answer that lacks taskId returns null.
        return call(video ? "/video" : "/tts", body).getString("taskId");
    }

    /**
     * 查询任务直到完成，返回生成文件的地址。
     *
     * @throws KDBizException 任务失败、超时或服务不可用
     */
    public static String getMediaUrlByTaskId(String taskId) {
        // Polls up to POLL_TIMES, sleeping between attempts. Any status other than "done" or
        // "failed" just waits.
        for (int i = 0; i < POLL_TIMES; i++) {
            JSONObject task = call("/task/" + taskId, null);
            String status = task.getString("status");
            if ("done".equals(status)) {
                return task.getString("url");
            }
            if ("failed".equals(status)) {
                throw fail(task.getString("message"));
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw fail(ResManager.loadKDString("任务超时。", "FATVSIFlyTekHelper_1", "fi-fatvs-business"));
    }

    /** 调用讯飞服务：有 body 时 POST JSON，否则 GET；返回 code 为 0 的应答。 */
    private static JSONObject call(String path, JSONObject body) {
        // Goes through getIFlyTekParam, so a changed address applies on the next call.
        String baseUrl = (String) getIFlyTekParam().get(PARAM_MEDIA_URL);
        if (StringUtils.isEmpty(baseUrl)) {
            throw fail(ResManager.loadKDString("未配置讯飞服务地址。", "FATVSIFlyTekHelper_2", "fi-fatvs-business"));
        }
        try {
            // A null body means a status query by GET; otherwise the JSON body is POSTed.
            HttpURLConnection conn = open(baseUrl + path, body == null ? "GET" : "POST");
            try {
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = conn.getResponseCode();
                JSONObject answer;
                // Below 400 the normal stream is read, otherwise the error stream, which may be
                // null. A null stream makes answer null and raises "HTTP <status>".
                try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                    answer = in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                // Success needs status 200 and code 0: a 201 with code 0 fails, and a 200 with
                // code 5 fails with the service's message.
                if (answer == null || status != HttpURLConnection.HTTP_OK || answer.getIntValue("code") != 0) {
                    throw fail(answer == null ? "HTTP " + status : answer.getString("message"));
                }
                return answer;
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            // Network errors are reported through the same localized failure.
            throw fail(e.getMessage());
        }
    }

    /**
     * Opens a connection with a 5 s connect limit and a TIMEOUT read limit.
     */
    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod(method);
        return conn;
    }

    /**
     * Builds the exception without throwing it; callers write "throw fail(...)".
     */
    private static KDBizException fail(String reason) {
        return new KDBizException(String.format(
            ResManager.loadKDString("讯飞服务调用失败：%s", "FATVSIFlyTekHelper_0", "fi-fatvs-business"), reason));
    }
}

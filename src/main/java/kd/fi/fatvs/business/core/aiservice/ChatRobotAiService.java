/*
 * Client for a remote chat robot reached over HTTP, which is the only AiService implementation
 * shown. Each of the three interface methods maps to an action path ("init", "chat", "guide") and
 * goes through post. post reads the base address, builds a JSON body carrying the session id,
 * signs the request and returns the raw body of any 2xx answer. Instances are immutable and hold
 * the robot's identity. One HttpClient is shared by all of them.
 */
package kd.fi.fatvs.business.core.aiservice;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 对话机器人的 HTTP 客户端：地址取应用参数 chatroboturl，按应用标识和密钥签名请求
 * （X-App-Id、X-Timestamp、X-Signature = HmacSHA256(密钥, 应用标识 + 时间戳) 的十六进制）。
 */
final class ChatRobotAiService implements AiService {

    /** 对话机器人服务地址的设置项 */
    static final String URL_SETTING = "chatroboturl";

    /**
     * Shared by every instance and thread. The 5-second limit covers connecting only; each request
     * sets its own 30-second limit.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    private final String robotId;

    private final String appId;

    private final String secretKey;

    /**
     * Sent in every request body. It is null for the first init call, as the factory's caller
     * documents.
     */
    private final String sessionId;

    ChatRobotAiService(String robotId, String appId, String secretKey, String sessionId) {
        this.robotId = robotId;
        this.appId = appId;
        this.secretKey = secretKey;
        this.sessionId = sessionId;
    }

    @Override
    public String getInitMsg() throws IOException {
        return post("init", null);
    }

    @Override
    public String chat(String inputContent) throws IOException {
        return post("chat", inputContent);
    }

    @Override
    public String chatGuide() throws IOException {
        return post("guide", null);
    }

    /**
     * Builds the URL {base}/robot/{robotId}/{action} and posts it. Every failure, including a
     * missing address, interruption or a non-2xx status, surfaces as IOException.
     */
    private String post(String action, String question) throws IOException {
        // Read from the cached "fatvs" app parameters on every call, so a changed address takes
        // effect without new instances.
        String baseUrl = (String) SystemParamServiceHelper.loadAppParameterFromCache("fatvs").get(URL_SETTING);
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IOException("No chat robot address (setting " + URL_SETTING + ")");
        }
        Map<String, Object> body = new HashMap<>(2);
        body.put("sessionId", sessionId);
        // init and guide pass null, so their body holds only sessionId.
        if (question != null) {
            body.put("question", question);
        }
        // The millisecond timestamp goes into both X-Timestamp and the signed text, so the two
        // must come from this one value.
        String timestamp = String.valueOf(System.currentTimeMillis());
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/robot/"
                        + URLEncoder.encode(robotId, StandardCharsets.UTF_8) + "/" + action))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json; charset=utf-8")
                .header("X-App-Id", appId == null ? "" : appId)
                .header("X-Timestamp", timestamp)
                .header("X-Signature", sign(appId + timestamp))
                .POST(HttpRequest.BodyPublishers.ofString(SerializationUtils.toJsonString(body), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response;
        try {
            response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers up the stack can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        // Integer division keeps the 2xx class: 200, 201 and 204 pass, while 302 or 500 give 3 or
        // 5 and raise with the response body.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Chat robot answered HTTP " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    /**
     * Returns the lowercase hex of the HmacSHA256 digest. The 32-byte digest becomes 64
     * characters.
     */
    private String sign(String text) throws IOException {
        if (secretKey == null || secretKey.isEmpty()) {
            // With no key configured, the X-Signature header is sent as an empty string instead of
            // failing.
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x pads each byte to two digits and reads it as unsigned, so byte 10 gives
                // "0a" and byte -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}

// Stand-in part: the outside chat robot (the smart screen's dialogue robot), a small HTTP server on
// 127.0.0.1 (com.sun.net.httpserver). POST /robot/{robotId}/init|chat|guide with JSON {sessionId, question}
// and the headers X-App-Id and X-Signature (401 without them). init opens a session and greets, chat answers
// from the question, guide lists the questions put to that robot (most asked first). Its base URL goes into
// the app parameter the own client reads (settings appParam.fatvs.chatroboturl) unless one is given.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ChatServer {
    private static HttpServer server;
    private static String baseUrl;
    private static final AtomicInteger SESSIONS = new AtomicInteger();
    /** Per robot: question -> times asked, in first-asked order. */
    private static final Map<String, Map<String, Integer>> ASKED = new ConcurrentHashMap<>();
    /** Per session: questions asked so far. */
    private static final Map<String, Integer> TURNS = new ConcurrentHashMap<>();

    private ChatServer() {
    }

    /** Starts the server once (idempotent); called by the runner when it loads a data file. */
    public static synchronized void start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/robot/", ChatServer::handle);
            server.start();
            // the server's dispatcher thread is no daemon: stop the server when the thread that started it ends
            Thread owner = Thread.currentThread();
            Thread watcher = new Thread(() -> {
                try {
                    owner.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                synchronized (ChatServer.class) {
                    server.stop(0);
                    server = null;
                }
            });
            watcher.setDaemon(true);
            watcher.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        ASKED.clear();
        SESSIONS.set(0);
        TURNS.clear();
        Store.get().appParam("fatvs").putIfAbsent("chatroboturl", baseUrl);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        JSONObject in = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String appId = ex.getRequestHeaders().getFirst("X-App-Id");
        String sign = ex.getRequestHeaders().getFirst("X-Signature");
        if (!"POST".equals(ex.getRequestMethod()) || path.length != 4) {
            reply(ex, 404, error(404, "no such robot service"));
        } else if (appId == null || appId.isEmpty() || sign == null || sign.isEmpty()) {
            reply(ex, 401, error(401, "app id and signature required"));
        } else {
            String robot = path[2];
            String session = in == null || in.getString("sessionId") == null
                    ? robot + "-" + SESSIONS.incrementAndGet() : in.getString("sessionId");
            JSONObject out = new JSONObject(true);
            out.put("code", 0);
            out.put("sessionId", session);
            switch (path[3]) {
                case "init":
                    out.put("data", text("您好，我是对话机器人" + robot + "，请问有什么可以帮您？"));
                    break;
                case "chat":
                    String question = in == null ? null : in.getString("question");
                    if (question == null || question.trim().isEmpty()) {
                        reply(ex, 400, error(400, "question is empty"));
                        return;
                    }
                    int turn = TURNS.merge(session, 1, Integer::sum);
                    int times = ASKED.computeIfAbsent(robot, k -> new LinkedHashMap<>()).merge(question.trim(), 1, Integer::sum);
                    JSONObject answer = text("关于“" + question.trim() + "”：这是本会话的第" + turn + "个问题，该问题已被问过"
                            + times + "次。");
                    answer.put("question", question.trim());
                    out.put("data", answer);
                    break;
                case "guide":
                    out.put("data", List.of(Map.of("body", guide(robot))));
                    break;
                default:
                    reply(ex, 404, error(404, "no such robot service"));
                    return;
            }
            reply(ex, 200, out);
        }
    }

    /** The robot's asked questions as guide cards, most asked first (at most 5). */
    private static List<Object> guide(String robot) {
        List<Map.Entry<String, Integer>> asked = new ArrayList<>(ASKED.getOrDefault(robot, Map.of()).entrySet());
        asked.sort((a, b) -> b.getValue() - a.getValue());
        List<Object> body = new ArrayList<>();
        for (int i = 0; i < Math.min(5, asked.size()); i++) {
            Map.Entry<String, Integer> q = asked.get(i);
            List<Object> items = List.of(Map.of("url", baseUrl + "/robot/" + robot + "/guide" + (i + 1) + ".png"),
                    Map.of("text", "已被问过" + q.getValue() + "次", "spacing", "Small"));
            body.add(Map.of("selectAction", Map.of("title", q.getKey()), "columns", List.of(Map.of("items", items))));
        }
        return body;
    }

    private static JSONObject text(String content) {
        JSONObject data = new JSONObject(true);
        data.put("type", "text");
        data.put("content", content);
        return data;
    }

    private static JSONObject error(int code, String msg) {
        JSONObject out = new JSONObject(true);
        out.put("code", code);
        out.put("msg", msg);
        return out;
    }

    private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

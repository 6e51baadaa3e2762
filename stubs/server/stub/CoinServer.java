/*
 * Stand-in for the SDK's back end, which is not to be had here: an HTTP server on 127.0.0.1 at a
 * free port, with its state in memory. Tests and the example start it in-process and point
 * SdkConfig.host at url(). Its public fields hold what a real back end is configured with.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinServer {

    /** The ad-control answer: {fbIds, adStgs, rslist, ctmp}. */
    public volatile JSONObject adControl = new JSONObject(Map.of("fbIds", List.of(), "adStgs", List.of(), "rslist", List.of(), "ctmp", "1"));

    /** The attribution that /api/v1/users/dt answers; "" while unknown. */
    public volatile String apkType = "";

    public volatile String apkBuyType = "";

    /** Comma-separated contacts of the service file; null leaves the file unpublished (404). */
    public volatile String serviceQq = "";

    public volatile String serviceQqW = "";

    /** Every reported event body, in order. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();

    /** Every request's path, in order. */
    public final List<String> paths = new CopyOnWriteArrayList<>();

    private static final Map<String, Long> ITEMS = Map.of("w1", 100L, "w5", 500L);

    private final Map<String, User> usersByCode = new HashMap<>();

    private final Map<String, User> usersByToken = new HashMap<>();

    private final Set<String> rewardedIds = new HashSet<>();

    private final HttpServer server;

    private static class User {
        long uid;
        long coin;
        int rewardedReports;
        boolean captchaDue;
        final List<JSONObject> records = new ArrayList<>();
    }

    /** A reply whose code is not "0". */
    private static class Failure extends Exception {
        final String code;
        final Object data;

        Failure(String code, String msg, Object data) {
            super(msg);
            this.code = code;
            this.data = data;
        }
    }

    public CoinServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        paths.add(path);
        String text;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            text = out.toString(StandardCharsets.UTF_8);
        }
        String reply;
        int status = 200;
        try {
            if (path.equals("/config/customer_service.json")) {
                status = serviceQq == null ? 404 : 200;
                reply = new JSONObject().put("service_qq", serviceQq).put("service_qq_w", serviceQqW).toString();
            } else if (path.equals("/captcha")) {
                reply = "<html><body><button onclick=\"captcha.onVerified('" + UUID.randomUUID()
                        + "')\">Verify</button></body></html>";
            } else {
                JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                User user = usersByToken.get(exchange.getRequestHeaders().getFirst("token"));
                reply = envelope("0", "ok", answer(exchange, path, body, user));
            }
        } catch (Failure failure) {
            reply = envelope(failure.code, failure.getMessage(), failure.data);
        } catch (JSONException e) {
            reply = envelope("400", e.getMessage(), null);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String envelope(String code, String msg, Object data) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("code", code).put("msg", msg).putOpt("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply.toString();
    }

    private Object answer(HttpExchange exchange, String path, JSONObject body, User user) throws JSONException, Failure {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "/api/v1/users/login":
                return login(query.getOrDefault("code", ""));
            case "/api/v1/ad/control":
                return adControl(body.optJSONObject("errRsnData"));
            case "/api/v1/users/dt":
                return new JSONObject().put("apkType", apkType).put("apkBuyType", apkBuyType);
            case "/api/v1/event":
                events.add(body);
                return new JSONObject();
            default:
                break;
        }
        if (user == null) {
            throw new Failure("401", "no such token", null);
        }
        switch (path) {
            case "/api/v1/users":
                return new JSONObject().put("uid", user.uid).put("coin", user.coin);
            case "/api/v1/task/withdrawal":
                if ("GET".equals(exchange.getRequestMethod())) {
                    return new JSONObject().put("coin", user.coin).put("items", new JSONObject(ITEMS));
                }
                Long price = ITEMS.get(body.optString("code"));
                if (price == null) {
                    throw new Failure("400", "unknown code", null);
                }
                take(user, price, body.optInt("channel"));
                return true;
            case "/api/v1/task/withdrawal/apply":
                long amount = body.has("amount") ? body.getLong("amount") : user.coin;
                take(user, amount, body.optInt("payChannel"));
                return new JSONObject().put("amount", amount).put("coin", user.coin);
            case "/api/v1/task/withdrawal/record":
                return new JSONArray(user.records);
            case "/api/v1/task/behaviorReward":
                long reward = rewardedIds.add(body.optString("uid")) ? 10 : 0;
                user.coin += reward;
                return new JSONObject().put("reward", reward).put("coin", user.coin);
            case "/api/v1/task/adar":
                return adReport(user, body);
            default:
                throw new Failure("404", "no such path", null);
        }
    }

    private JSONObject login(String code) throws JSONException, Failure {
        if (code.isEmpty()) {
            throw new Failure("400", "empty code", null);
        }
        User user = usersByCode.get(code);
        String token = UUID.randomUUID().toString();
        if (user == null) {
            user = new User();
            user.uid = 1000 + usersByCode.size();
            usersByCode.put(code, user);
        }
        usersByToken.put(token, user);
        return new JSONObject().put("accessToken", token).put("uid", user.uid);
    }

    /** Takes the coins and records the withdrawal, newest first; 402 when there are too few. */
    private static void take(User user, long amount, int channel) throws JSONException, Failure {
        if (amount > user.coin) {
            throw new Failure("402", "not enough coins", null);
        }
        user.coin -= amount;
        user.records.add(0, new JSONObject().put("amount", amount).put("channel", channel).put("time", System.currentTimeMillis()));
    }

    /**
     * A rewarded report (ptype 2) credits baseAmount; every third one makes a captcha due, and
     * while it is due only a report with a vcToken earns.
     */
    private static JSONObject adReport(User user, JSONObject body) throws JSONException {
        long reward = 0;
        if (body.optInt("ptype") == 2 && (!user.captchaDue || !body.optString("vcToken").isEmpty())) {
            reward = body.optLong("baseAmount");
            user.coin += reward;
            user.captchaDue = ++user.rewardedReports % 3 == 0;
        }
        return new JSONObject().put("reward", reward).put("coin", user.coin)
                .put("serverTime", System.currentTimeMillis() / 1000).put("vcVerify", user.captchaDue);
    }

    /** Any reason counted 3 times or more forbids ads until the end of the day (4031). */
    private Object adControl(JSONObject counts) throws JSONException, Failure {
        if (counts != null) {
            Iterator<String> reasons = counts.keys();
            while (reasons.hasNext()) {
                String reason = reasons.next();
                if (counts.optLong(reason) >= 3) {
                    long etime = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1;
                    throw new Failure("4031", "ads forbidden", new JSONObject().put("reason", reason).put("etime", etime));
                }
            }
        }
        return adControl;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}

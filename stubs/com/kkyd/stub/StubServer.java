package com.kkyd.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend, which can't be had: a small HTTP server on the plain JDK that
 * computes every answer from stubs/data.txt and the request. API calls are JSON POSTs to /api/CODE;
 * pages are plain GETs. Run it with main() (port 8765 unless given), or start(0) from a test.
 */
public class StubServer {

    private final HttpServer server;
    private final Map<String, String[]> books = new LinkedHashMap<>();
    private final Map<String, String[]> topics = new LinkedHashMap<>();
    private final List<String[]> discover = new ArrayList<>();
    private final Map<String, String[]> items = new LinkedHashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, Integer> balances = new LinkedHashMap<>();

    private StubServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/data.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("book")) {
                books.put(f[1], f);
            } else if (f[0].equals("topic")) {
                topics.put(f[1], f);
            } else if (f[0].equals("discover")) {
                discover.add(f);
            } else if (f[0].equals("item")) {
                items.put(f[1], f);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stub server at " + stub.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The test's own in-process call: the order was paid, and its price goes to the user's balance.
     * No HTTP request can do this.
     */
    public synchronized void markPaid(String orderNum) throws Exception {
        JSONObject order = orders.get(orderNum);
        order.put("paid", true);
        balances.merge(order.getString("uid"), order.getInt("price") * 100, Integer::sum);
    }

    /**
     * The newest order, with the results of its notices, for a test to read.
     */
    public synchronized JSONObject lastOrder() {
        JSONObject last = null;
        for (JSONObject order : orders.values()) {
            last = order;
        }
        return last;
    }

    /**
     * The request's user, or a new one with an empty balance.
     */
    private String user(JSONObject request) {
        String uid = request.optString("uid");
        if (!balances.containsKey(uid)) {
            uid = String.valueOf(100001 + balances.size());
            balances.put(uid, 0);
        }
        return uid;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String type = "text/html; charset=utf-8";
        String body;
        int status = 200;
        try {
            if (path.startsWith("/api/")) {
                JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                body = api(path.substring(5), request, base).toString();
                type = "application/json; charset=utf-8";
            } else {
                body = page(path, base);
            }
            if (body == null) {
                status = 404;
                body = "not found";
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private synchronized JSONObject api(String code, JSONObject request, String base) throws Exception {
        JSONObject reply = new JSONObject().put("status", "0");
        switch (code) {
            case "book": {
                String[] book = books.get(request.optString("bookid"));
                if (book == null) {
                    return reply.put("status", "1");
                }
                return reply.put("bookid", book[1]).put("bookname", book[2]).put("author", book[3]).put("url", base + "/book/" + book[1]);
            }
            case "231": {
                JSONArray statuses = new JSONArray();
                JSONArray asked = request.getJSONArray("books");
                for (int i = 0; i < asked.length(); i++) {
                    String[] book = books.get(asked.getJSONObject(i).optString("bookid"));
                    if (book != null) {
                        List<String> chapters = Arrays.asList(book[5].split(","));
                        boolean newer = chapters.indexOf(asked.getJSONObject(i).optString("catelogid")) < chapters.size() - 1;
                        statuses.put(new JSONObject().put("bookid", book[1]).put("newChapter", newer ? 0 : 1)
                                .put("marketStatus", Integer.parseInt(book[4])).put("marketId", "m" + book[1]));
                    }
                }
                return reply.put("books", statuses).put("baseUrl", base + "/book/").put("baseUrlLimit", base + "/book/?limit=" + books.size());
            }
            case "232": {
                // the entries for the reader's preference (none chosen counts as 0); none at all is status 1
                JSONArray items = new JSONArray();
                String preference = String.valueOf(Math.max(0, request.optInt("preference")));
                for (String[] entry : discover) {
                    if (entry[1].equals(preference)) {
                        items.put(new JSONObject().put("title", entry[2]).put("url", base + entry[3]));
                    }
                }
                return reply.put("status", items.length() > 0 ? "0" : "1").put("items", items);
            }
            case "items": {
                JSONArray list = new JSONArray();
                for (String[] item : items.values()) {
                    list.put(new JSONObject().put("id", item[1]).put("name", item[2]).put("price", item[3]).put("payWay", item[4]));
                }
                return reply.put("items", list);
            }
            case "order": {
                String[] item = items.get(request.getJSONArray("args").optString(0));
                if (item == null) {
                    return reply.put("status", "1");
                }
                String orderNum = "K" + (700001 + orders.size());
                orders.put(orderNum, new JSONObject().put("orderNum", orderNum).put("uid", user(request)).put("item", item[1])
                        .put("price", Integer.parseInt(item[3])).put("payWay", request.getString("payWay")).put("paid", false).put("notices", new JSONArray()));
                reply.put("orderNum", orderNum).put("url", base + "/pay/" + orderNum);
                if (request.getString("payWay").equals("rdo")) {
                    reply.put("payUrl", base + "/pay/" + orderNum).put("resultInfo", "rdo:" + orderNum).put("needChangeNet", "0");
                } else if (request.getString("payWay").equals("wechat")) {
                    reply.put("appid", "wxstub").put("partnerid", "stub").put("prepayid", "prepay" + orderNum).put("packageVaule", "Sign=WXPay")
                            .put("noncestr", Long.toHexString(System.nanoTime())).put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                            .put("sign", Integer.toHexString((orderNum + item[3]).hashCode()));
                }
                return reply;
            }
            case "notify": {
                // "1" only when every noticed order was marked paid by markPaid
                boolean paid = request.getJSONArray("list").length() > 0;
                String uid = user(request);
                JSONArray list = request.getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject order = orders.get(list.getJSONObject(i).optString("orderNum"));
                    paid &= order != null && order.getBoolean("paid");
                    if (order != null) {
                        order.getJSONArray("notices").put(list.getJSONObject(i).optString("result"));
                        uid = order.getString("uid");
                    }
                }
                return reply.put("result", paid ? "1" : "0").put("uid", uid).put("remain_sum", String.valueOf(balances.get(uid))).put("price_unit", "看点");
            }
            case "user": {
                String uid = user(request);
                int balance = balances.get(uid);
                return reply.put("uid", uid).put("nickname", "").put("level", "LV" + (1 + balance / 1000)).put("login_type", "0")
                        .put("head_pic_url", "").put("head_pic_from_net", "0").put("province", "")
                        .put("remain_sum", String.valueOf(balance)).put("price_unit", "看点");
            }
            default:
                return null;
        }
    }

    private synchronized String page(String path, String base) {
        String[] part = path.split("/");
        if (path.startsWith("/store/")) {
            StringBuilder html = new StringBuilder("<h1>精选</h1>");
            for (String[] book : books.values()) {
                html.append(link("'" + book[1] + "','1','" + book[2] + "','p" + book[1] + "'", book[2] + " · " + book[3]));
            }
            for (String[] topic : topics.values()) {
                html.append(link("'" + topic[1] + "','2','" + topic[2] + "','p" + topic[1] + "'", topic[2]));
            }
            html.append(link("'','7','" + base + "/activity','pa'", "活动中心"));
            return html("书城 " + part[2], html + "<script>function getHeightPercent(){return '0'}"
                    + "function showBlock(t){} function redirectMore(t){} function handleJsAction(){}</script>");
        }
        if (path.startsWith("/book/") && books.containsKey(part[2])) {
            String[] book = books.get(part[2]);
            return html(book[2], "<p>" + book[3] + "</p><p>" + book[5].split(",").length + " 章</p>");
        }
        if (path.startsWith("/topic/") && topics.containsKey(part[2])) {
            String[] topic = topics.get(part[2]);
            StringBuilder html = new StringBuilder();
            for (String id : topic[3].split(",")) {
                html.append(link("'" + id + "','1','" + books.get(id)[2] + "','" + topic[1] + "'", books.get(id)[2]));
            }
            return html(topic[2], html.toString());
        }
        if (path.startsWith("/pay/") && orders.containsKey(part[2])) {
            JSONObject order = orders.get(part[2]);
            return html("支付", "<p>订单 " + part[2] + "：" + items.get(order.optString("item"))[2] + "，" + order.optInt("price") + " 元</p>");
        }
        if (path.startsWith("/records/")) {
            StringBuilder html = new StringBuilder();
            for (JSONObject order : orders.values()) {
                if (order.optString("uid").equals(part.length > 2 ? part[2] : "")) {
                    html.append("<p>").append(order.optString("orderNum")).append(" ").append(items.get(order.optString("item"))[2])
                            .append(order.optBoolean("paid") ? " 已支付" : " 未支付").append("</p>");
                }
            }
            return html("充值记录", html.length() > 0 ? html.toString() : "<p>暂无充值记录</p>");
        }
        if (path.equals("/level")) {
            return html("等级", "<p>每充值 1000 看点升一级</p>");
        }
        if (path.equals("/login")) {
            return html("登录", "<p>登录服务在此不可用</p>");
        }
        if (path.equals("/activity")) {
            return html("活动中心", "<p>" + books.size() + " 本好书限时阅读</p>");
        }
        return null;
    }

    private static String link(String args, String text) {
        return "<p><a href=\"javascript:window.bookSotre.bookStoreClick(" + args + ")\">" + text + "</a></p>";
    }

    private static String html(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }
}

/*
 * StubAdServer: a plain stand-in for the ad and event server that the SDK talks to. The real one
 * is an ad service and is not rebuilt here; this one lets the SDK's own code run end to end.
 *
 * Start it with one command:   java stubs/StubAdServer.java 8080
 * and point the SDK at it:     -Dralterex.server=http://localhost:8080
 *
 * POST /ad     serves an ad from the small inventory below, by the request's adLocationID
 *              (rewarded video) or else its app key (banner, interstitial, splash); an unknown
 *              one gets "no fill", a rewarded location past its cap gets code 1007.
 * POST /event  records the event; a rewarded video's completion (type 1) is answered with a
 *              reward.
 * GET  /...    the trackers, landing pages, media and downloads that the ads name; every hit is
 *              counted. GET /stats lists the counts and the events.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubAdServer {

    /** One ad the server holds: its format, its click type, and how many fills it may give. */
    static final class Offer {
        final String format;
        final int clickType;
        final AtomicInteger left;

        Offer(String format, int clickType, int cap) {
            this.format = format;
            this.clickType = clickType;
            this.left = new AtomicInteger(cap);
        }
    }

    private final HttpServer server;
    private final Map<String, Offer> inventory = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> rewardable = new ConcurrentHashMap<>();
    private final AtomicInteger bids = new AtomicInteger();

    public StubAdServer(int port) throws IOException {
        offer("banner-demo", "banner", 3, Integer.MAX_VALUE);
        offer("interstitial-demo", "interstitial", 2, Integer.MAX_VALUE);
        offer("splash-demo", "splash", 1, Integer.MAX_VALUE);
        offer("reward-demo", "reward", 3, 100);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubAdServer stub = new StubAdServer(Integer.parseInt(args.length > 0 ? args[0] : "8080"));
        System.out.println("stub ad server on http://localhost:" + stub.port());
    }

    /** Adds an ad to the inventory under an app key or a rewarded ad location. */
    public void offer(String key, String format, int clickType, int cap) {
        inventory.put(key, new Offer(format, clickType, cap));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** How often a path was fetched. */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    /** The bodies of every ad request (prefixed "ad ") and event (prefixed "event ") received. */
    public List<String> events() {
        return events;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("POST".equals(ex.getRequestMethod()) && path.equals("/ad")) {
            events.add("ad " + body);
            send(ex, "application/json", serve(body, base).getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(ex.getRequestMethod()) && path.equals("/event")) {
            events.add("event " + body);
            send(ex, "application/json", event(body).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/stats")) {
            StringBuilder out = new StringBuilder();
            hits.forEach((p, n) -> out.append(n).append(' ').append(p).append('\n'));
            events.forEach(e -> out.append(e).append('\n'));
            send(ex, "text/plain", out.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            if (path.endsWith(".mp4") || path.endsWith(".png")) {
                send(ex, path.endsWith(".mp4") ? "video/mp4" : "image/png",
                        Files.readAllBytes(Paths.get("stubs", path.substring(path.lastIndexOf('/') + 1))));
            } else if (path.startsWith("/download/")) {
                send(ex, "application/vnd.android.package-archive",
                        ("placeholder package " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, "text/html", ("<html><body><p>" + path + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String serve(String request, String base) {
        String location = field(request, "adLocationID");
        String key = location.isEmpty() ? field(request, "appKey") : location;
        Offer offer = inventory.get(key);
        if (offer == null) {
            return "{\"code\":0,\"seatbid\":null}";
        }
        if (offer.left.getAndDecrement() <= 0) {
            return "{\"code\":1007,\"message\":\"request limit reached\",\"seatbid\":null}";
        }
        String id = key + "-" + bids.incrementAndGet();
        String t = base + "/track/" + key + "/";
        String pkg = "com.example." + key.replace("-", "");
        String target = offer.clickType == 1 ? base + "/download/" + pkg + ".apk" : base + "/landing/" + key;
        String back = q("{\"adPrice\":\"1\",\"adChannel\":\"stub\",\"sspId\":\"stub\",\"adLocationID\":\"" + key + "\"}");
        String bid;
        if (offer.format.equals("reward")) {
            rewardable.put(id, Boolean.TRUE);
            String page = "<html><body><h1>Rewarded demo</h1><a href=\"" + target + "\">Get it</a></body></html>";
            bid = "\"adId\":" + q(id) + ",\"adSource\":" + q(key) + ",\"adLocationId\":" + q(key)
                    + ",\"creativeId\":\"c1\",\"sspId\":\"stub\",\"requestBackData\":" + back
                    + ",\"extraInfo\":\"\",\"reportFlag\":\"1\",\"html\":" + q(page)
                    + ",\"videoUrl\":" + q(base + "/media/video.mp4") + ",\"videoDuration\":3"
                    + ",\"clickAction\":" + offer.clickType + ",\"clickUrl\":" + q(target)
                    + ",\"packageName\":" + q(pkg);
            for (String kind : new String[] {"display", "complete", "finish", "click", "pageClose", "replay"}) {
                bid += ",\"" + kind + "Trackers\":[" + q(t + kind) + "]";
            }
        } else {
            boolean banner = offer.format.equals("banner");
            String img = offer.format.equals("interstitial")
                    ? "<img @zplay@=\"1\" src=\"" + base + "/media/ad.png\" width=\"100%\">" : "";
            String html = "<html><body style=\"margin:0\"><a href=\"" + base + "/click/" + key
                    + "?clickFlag=zplay\">" + img + "<p>" + offer.format + " demo</p></a></body></html>";
            bid = "\"adId\":" + q(id) + ",\"creativeId\":\"c1\",\"requestBackData\":" + back
                    + ",\"originRequest\":\"stub\",\"originResponse\":\"stub\",\"reportParams\":\"{}\""
                    + ",\"showUrls\":[" + q(t + "show") + "],\"clickUrls\":[" + q(t + "click") + "]"
                    + ",\"urlMode\":1,\"displayType\":0,\"clickType\":" + offer.clickType
                    + ",\"landingUrl\":" + q(target) + ",\"packageName\":" + q(pkg)
                    + ",\"downloadCancelUrls\":[" + q(t + "cancel") + "],\"activatedUrls\":[" + q(t + "activate") + "]"
                    + ",\"html\":" + q(html) + ",\"width\":" + (banner ? 320 : 300)
                    + ",\"height\":" + (banner ? 50 : 250) + ",\"preloadMode\":1"
                    + ",\"closeConfig\":{\"closable\":1},\"displayConfig\":{\"interval\":" + (banner ? 30 : 0) + "}"
                    + ",\"closeButtonWidth\":25,\"closeButtonHeight\":25,\"closeButtonPosition\":2"
                    + ",\"closeAreaWidth\":40,\"closeAreaHeight\":40";
        }
        return "{\"code\":0,\"message\":\"\",\"seatbid\":[{\"bid\":[{" + bid + "}]}]}";
    }

    private String event(String body) {
        if ("1".equals(field(body, "type")) && rewardable.remove(field(body, "requestId")) != null) {
            return "{\"code\":0,\"data\":{\"orderId\":" + q(UUID.randomUUID().toString())
                    + ",\"rewardCt\":\"10\",\"rewardName\":\"coins\"}}";
        }
        return "{\"code\":0,\"data\":null}";
    }
}

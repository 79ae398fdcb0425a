/*
 * Stand-in for the two sites that the app calls, https://audio.example and https://cinema.example,
 * written for this project from the app's calls. One HTTPS server on this machine serves both; the
 * hosts file that stubs/hosts holds points the names here, and the key is made at build time. Every
 * answer is computed from the server's own state: issued tokens and tickets, audio items, the FM
 * loop, uploaded progress, cinema titles, playback and progress sessions.
 */
package net.cyrevia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SiteServer {
    private static final Pattern AUDIO = Pattern.compile("/api/media/([^/]+)/native-audio");
    private static final Pattern FM_MEDIA = Pattern.compile("/api/radio/fm/media/([^/]+)");
    private static final Pattern PLAYBACK = Pattern.compile("/api/cinema/playback/([a-f0-9-]{36})(/.*)?");
    private static final Pattern SEASON = Pattern.compile("/api/cinema/(poiskkino-\\d+)/seasons/(\\d+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final String SESSION_COOKIE = "cyrevia_session";

    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final Map<String, byte[]> audio = new HashMap<>();
    private final Map<String, Set<String>> audioTokens = new HashMap<>();
    private final Map<String, Long> tickets = new HashMap<>();
    private final Map<String, String> progressTickets = new HashMap<>();
    private final Map<String, JSONObject> progress = new HashMap<>();
    private final Set<String> cookies = new HashSet<>();
    private final List<FmEntry> fm = new ArrayList<>();
    private final Map<String, Title> titles = new HashMap<>();
    private final Map<String, Playback> playbacks = new HashMap<>();
    private final Map<String, String> progressSessions = new HashMap<>();
    private final List<JSONObject> heartbeats = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Set<String> unsupported = new HashSet<>();
    private long fmEpoch;
    private boolean fmOffAir;
    private int cutNextAudioAt = -1;

    private SiteServer(HttpsServer server) {
        this.server = server;
    }

    /** Listens on port 443 of the address that the hosts setting gives both sites. */
    public static SiteServer start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("audio.example"), 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newFixedThreadPool(4));
        SiteServer site = new SiteServer(https);
        https.createContext("/", site::handle);
        https.start();
        return site;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    // ---- What the site issues to its page, which the run or a test plays.

    /** Adds a spoken item of the given length, a 8 kHz mono WAV, under the id in its URL. */
    public synchronized void addAudio(String id, int milliseconds) {
        audio.put(id, wav(milliseconds, 1));
    }

    public synchronized String audioToken(String id) {
        String token = hex(24);
        audioTokens.computeIfAbsent(id, key -> new HashSet<>()).add(token);
        return token;
    }

    /** The next transfer of a spoken item stops after this many bytes of its body. */
    public synchronized void cutNextAudioAt(int bytes) {
        cutNextAudioAt = bytes;
    }

    public synchronized String progressTicket(String account, long expiresAt) {
        String ticket = ticket(expiresAt);
        progressTickets.put(ticket, account);
        return ticket;
    }

    public synchronized JSONObject progress(String account, String mediaId) {
        return progress.get(account + "/" + mediaId);
    }

    /** The FM loop starts now with these entries, each a title and a length. */
    public synchronized void fmLoop(long... milliseconds) {
        fm.clear();
        for (int index = 0; index < milliseconds.length; index++) {
            fm.add(new FmEntry("show-" + (index + 1), "Show " + (index + 1), milliseconds[index]));
        }
        fmEpoch = System.currentTimeMillis();
    }

    public synchronized void fmOffAir(boolean offAir) {
        fmOffAir = offAir;
    }

    /** A title with the given number of episodes per season (none for a film); its last episode is unreleased when asked. */
    public synchronized void addTitle(String titleId, String name, int durationMs, boolean lastUnreleased, int... episodes) {
        titles.put(titleId, new Title(name, durationMs, episodes, lastUnreleased));
    }

    /** Sessions for this media id end in the "unsupported" state, as a source the site can't prepare. */
    public synchronized void unsupported(String mediaId) {
        unsupported.add(mediaId);
    }

    /** Opens a playback session for a media id and returns the page's request for CinemaActivity. */
    public synchronized JSONObject cinemaRequest(String mediaId, boolean withTicket, boolean original) throws JSONException {
        Playback playback = new Playback(mediaId, original);
        playback.state = "ready";
        playbacks.put(playback.id, playback);
        JSONObject request = new JSONObject().put("id", playback.id).put("mediaId", mediaId)
                .put("title", titleOf(mediaId)).put("position", 0).put("audioLanguage", "en");
        if (withTicket) request.put("ticket", ticket(System.currentTimeMillis() + 3_600_000));
        return request;
    }

    /** A signed-in cookie for the TV's WebView, as the site's sign-in would set it. */
    public synchronized String signInCookie() {
        String value = hex(16);
        cookies.add(value);
        return SESSION_COOKIE + "=" + value;
    }

    public synchronized List<JSONObject> heartbeats() {
        return new ArrayList<>(heartbeats);
    }

    public synchronized boolean closed(String playbackId) {
        Playback playback = playbacks.get(playbackId);
        return playback != null && playback.closed;
    }

    /** Every request so far, as "METHOD path Range-header". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- Serving.

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replace(":443", "");
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " " + exchange.getRequestHeaders().getFirst("Range"));
            }
            if ("audio.example".equals(host)) audioSite(exchange, path, body);
            else if ("cinema.example".equals(host)) cinemaSite(exchange, path, body);
            else send(exchange, 404, null);
        } catch (JSONException error) {
            send(exchange, 400, null);
        }
    }

    private void audioSite(HttpExchange exchange, String path, byte[] body) throws IOException, JSONException {
        Matcher match = AUDIO.matcher(path);
        if (match.matches()) {
            byte[] data;
            int cut;
            synchronized (this) {
                data = audio.get(match.group(1));
                Set<String> issued = audioTokens.getOrDefault(match.group(1), Collections.emptySet());
                if (data == null || !issued.contains(exchange.getRequestHeaders().getFirst("X-Cyrevia-Audio"))) {
                    send(exchange, data == null ? 404 : 401, null);
                    return;
                }
                cut = cutNextAudioAt;
                cutNextAudioAt = -1;
            }
            sendRange(exchange, data, cut);
            return;
        }
        if ("/api/radio/fm".equals(path)) {
            send(exchange, 200, schedule());
            return;
        }
        match = FM_MEDIA.matcher(path);
        if (match.matches()) {
            FmEntry entry = fmEntry(match.group(1));
            if (entry == null) send(exchange, 404, null);
            else sendRange(exchange, wav(entry.milliseconds, 1), -1);
            return;
        }
        if ("/api/playback/offline-spoken-progress".equals(path) && "POST".equals(exchange.getRequestMethod())) {
            send(exchange, uploadProgress(exchange.getRequestHeaders().getFirst("X-Cyrevia-Spoken-Progress"),
                    new JSONObject(new String(body, StandardCharsets.UTF_8))));
            return;
        }
        send(exchange, 404, null);
    }

    private synchronized Object[] uploadProgress(String ticket, JSONObject upload) throws JSONException {
        String account = progressTickets.get(ticket);
        if (account == null || !valid(ticket) || !account.equals(upload.optString("account"))) {
            return new Object[] {401, null};
        }
        JSONArray records = upload.getJSONArray("records");
        int applied = 0;
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.getJSONObject(index);
            String key = account + "/" + record.getString("mediaId");
            JSONObject known = progress.get(key);
            if (known == null || known.getLong("at") <= record.getLong("at")) {
                progress.put(key, record);
                applied++;
            }
        }
        return new Object[] {200, new JSONObject().put("applied", applied)};
    }

    private synchronized JSONObject schedule() throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject schedule = new JSONObject().put("serverTime", now);
        if (fm.isEmpty() || fmOffAir) return schedule.put("current", JSONObject.NULL);
        long loop = 0;
        for (FmEntry entry : fm) loop += entry.milliseconds;
        long start = fmEpoch + (now - fmEpoch) / loop * loop;
        for (int index = 0; ; index = (index + 1) % fm.size()) {
            FmEntry entry = fm.get(index);
            if (now < start + entry.milliseconds) {
                FmEntry next = fm.get((index + 1) % fm.size());
                long ends = start + entry.milliseconds;
                return schedule.put("current", entry.json(start, ends))
                        .put("next", next.json(ends, ends + next.milliseconds));
            }
            start += entry.milliseconds;
        }
    }

    private synchronized FmEntry fmEntry(String id) {
        for (FmEntry entry : fm) if (entry.id.equals(id)) return entry;
        return null;
    }

    private void cinemaSite(HttpExchange exchange, String path, byte[] raw) throws IOException, JSONException {
        JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        String ticket = exchange.getRequestHeaders().getFirst("X-Cyrevia-Cinema");
        synchronized (this) {
            boolean signedIn = ticket != null ? valid(ticket) && tickets.containsKey(ticket) : hasCookie(exchange);
            if (!signedIn) {
                send(exchange, 401, null);
                return;
            }
        }
        Matcher match = PLAYBACK.matcher(path);
        if (match.matches()) {
            Playback playback;
            synchronized (this) {
                playback = playbacks.get(match.group(1));
            }
            if (playback == null) send(exchange, 404, null);
            else playbackCall(exchange, playback, match.group(2) == null ? "" : match.group(2), body);
            return;
        }
        match = SEASON.matcher(path);
        if (match.matches()) {
            Title title = title(match.group(1));
            int season = Integer.parseInt(match.group(2));
            if (title == null || season < 1 || season > title.episodes.length) send(exchange, 404, null);
            else send(exchange, 200, new JSONObject().put("episodes", title.season(match.group(1), season)));
            return;
        }
        if ("/api/playback/start".equals(path)) {
            send(exchange, 200, new JSONObject().put("sessionId", progressSession(body.getString("mediaId"))));
            return;
        }
        if ("/api/playback/heartbeat".equals(path)) {
            send(exchange, heartbeat(body), null);
            return;
        }
        send(exchange, 404, null);
    }

    private void playbackCall(HttpExchange exchange, Playback playback, String call, JSONObject body)
            throws IOException, JSONException {
        String base = "/api/cinema/playback/" + playback.id;
        Title title = title(titleIdOf(playback.mediaId));
        switch (call) {
            case "" -> {
                synchronized (this) {
                    // A new episode's session is prepared over one poll.
                    if ("preparing".equals(playback.state)) {
                        playback.state = unsupported.contains(playback.mediaId) ? "unsupported" : "ready";
                    }
                }
                send(exchange, 200, playback.json());
            }
            case "/stream" -> send(exchange, 200, new JSONObject()
                    .put("item", new JSONObject().put("id", playback.mediaId).put("title", titleOf(playback.mediaId)))
                    .put("duration", (title == null ? 0 : title.durationMs) / 1000.0)
                    .put("url", base + "/media/media.mp4")
                    .put("originalUrl", playback.original ? base + "/media/original.mkv" : ""));
            case "/history" -> send(exchange, 200,
                    new JSONObject().put("sessionId", progressSession(body.getString("mediaId"))));
            case "/heartbeat" -> send(exchange, heartbeat(body), null);
            case "/renew" -> send(exchange, 200, new JSONObject().put("renewed", true));
            case "/close" -> {
                synchronized (this) {
                    playback.closed = true;
                }
                send(exchange, 200, new JSONObject().put("closed", true));
            }
            case "/episodes" -> {
                int[] current = episodeOf(playback.mediaId);
                int[] next = title.next(current);
                JSONArray seasons = new JSONArray();
                for (int season = 1; season <= title.episodes.length; season++) seasons.put(new JSONObject().put("number", season));
                send(exchange, 200, new JSONObject()
                        .put("current", episode(current))
                        .put("next", next == null ? JSONObject.NULL : episode(next))
                        .put("seasons", seasons)
                        .put("season", new JSONObject().put("episodes", title.season(titleIdOf(playback.mediaId), current[0]))));
            }
            case "/next", "/episode" -> {
                int[] wanted = "/next".equals(call) ? title.next(episodeOf(playback.mediaId))
                        : new int[] {body.getInt("season"), body.getInt("episode")};
                if (wanted == null || !title.released(wanted)) {
                    send(exchange, 404, null);
                    return;
                }
                Playback change = new Playback(
                        "cinema-" + titleIdOf(playback.mediaId) + "-s" + wanted[0] + "-e" + wanted[1], false);
                synchronized (this) {
                    playbacks.put(change.id, change);
                }
                send(exchange, 200, new JSONObject().put("episode", episode(wanted))
                        .put("playback", change.json()).put("audioLanguage", "en"));
            }
            default -> {
                if (call.equals("/media/media.mp4")) sendRange(exchange, wav(title == null ? 2000 : title.durationMs, 1), -1);
                else if (call.equals("/media/original.mkv")) sendRange(exchange, wav(2000, 0x92), -1);
                else send(exchange, 404, null);
            }
        }
    }

    private synchronized String progressSession(String mediaId) {
        String id = UUID.randomUUID().toString();
        progressSessions.put(id, mediaId);
        return id;
    }

    private synchronized int heartbeat(JSONObject body) {
        if (!progressSessions.containsKey(body.optString("sessionId"))) return 404;
        heartbeats.add(body);
        return 200;
    }

    private boolean hasCookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return false;
        for (String part : header.split(";\\s*")) {
            if (part.startsWith(SESSION_COOKIE + "=") && cookies.contains(part.substring(SESSION_COOKIE.length() + 1))) return true;
        }
        return false;
    }

    private synchronized Title title(String titleId) {
        return titles.get(titleId);
    }

    private synchronized String titleOf(String mediaId) {
        Title title = titles.get(titleIdOf(mediaId));
        int[] episode = episodeOf(mediaId);
        if (title == null) return mediaId;
        return episode == null ? title.name : title.name + " S" + episode[0] + "E" + episode[1];
    }

    private static String titleIdOf(String mediaId) {
        Matcher match = Pattern.compile("cinema-(poiskkino-\\d+).*").matcher(mediaId);
        return match.matches() ? match.group(1) : "";
    }

    private static int[] episodeOf(String mediaId) {
        Matcher match = Pattern.compile(".*-s(\\d+)-e(\\d+)").matcher(mediaId);
        return match.matches() ? new int[] {Integer.parseInt(match.group(1)), Integer.parseInt(match.group(2))} : null;
    }

    private static JSONObject episode(int[] value) throws JSONException {
        return new JSONObject().put("season", value[0]).put("episode", value[1]);
    }

    /** Answers a whole body, or from a Range start while If-Range (when sent) names the current ETag. */
    private void sendRange(HttpExchange exchange, byte[] data, int cut) throws IOException {
        String etag = "\"" + hex(data) + "\"";
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int start = 0;
        Matcher match = range == null ? null : RANGE.matcher(range);
        if (match != null && match.matches() && (ifRange == null || ifRange.equals(etag))) {
            long wanted = Long.parseLong(match.group(1));
            if (wanted >= data.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(exchange, 416, null);
                return;
            }
            start = (int) wanted;
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, data.length - start);
        OutputStream out = exchange.getResponseBody();
        if (cut >= 0 && cut < data.length - start) {
            // A transfer cut short: the connection closes before the promised length.
            out.write(data, start, cut);
            out.flush();
            throw new IOException("Transfer cut");
        }
        out.write(data, start, data.length - start);
    }

    private static void send(HttpExchange exchange, Object[] answer) throws IOException {
        send(exchange, (Integer) answer[0], answer[1]);
    }

    private static void send(HttpExchange exchange, int code, Object json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        if (json != null) exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }

    private synchronized String ticket(long expiresAt) {
        String ticket = hex(32) + "." + String.format("%010d", expiresAt / 1000) + "." + hex(32);
        tickets.put(ticket, expiresAt);
        return ticket;
    }

    private synchronized boolean valid(String ticket) {
        Long expires = tickets.get(ticket);
        return expires != null && expires > System.currentTimeMillis();
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return hex(value, false);
    }

    private static String hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data), true);
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private static String hex(byte[] value, boolean shortened) {
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < (shortened ? 12 : value.length); index++) text.append(String.format("%02x", value[index]));
        return text.toString();
    }

    /**
     * A mono 8 kHz WAV. Format 1 is 16-bit PCM holding a quiet tone; any other format tag makes a
     * file that no player here can decode.
     */
    static byte[] wav(long milliseconds, int format) {
        int samples = (int) (8 * milliseconds);
        int size = samples * 2;
        java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) format).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        for (int index = 0; index < samples; index++) {
            out.putShort((short) (Math.sin(index * 2 * Math.PI * 440 / 8000) * 800));
        }
        return out.array();
    }

    private static final class FmEntry {
        final String id;
        final String title;
        final long milliseconds;

        FmEntry(String id, String title, long milliseconds) {
            this.id = id;
            this.title = title;
            this.milliseconds = milliseconds;
        }

        JSONObject json(long startsAt, long endsAt) throws JSONException {
            return new JSONObject().put("id", id).put("title", title).put("artist", "CYREVIA FM")
                    .put("startsAt", startsAt).put("endsAt", endsAt);
        }
    }

    private final class Playback {
        final String id = UUID.randomUUID().toString();
        final String mediaId;
        final boolean original;
        String state = "preparing";
        boolean closed;

        Playback(String mediaId, boolean original) {
            this.mediaId = mediaId;
            this.original = original;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("state", state)
                    .put("item", new JSONObject().put("id", mediaId))
                    .put("quality", new JSONObject().put("audio_language", "en"));
        }
    }

    private static final class Title {
        final String name;
        final int durationMs;
        final int[] episodes;
        final boolean lastUnreleased;

        Title(String name, int durationMs, int[] episodes, boolean lastUnreleased) {
            this.name = name;
            this.durationMs = durationMs;
            this.episodes = episodes;
            this.lastUnreleased = lastUnreleased;
        }

        boolean released(int[] episode) {
            return episode[0] >= 1 && episode[0] <= episodes.length && episode[1] >= 1
                    && episode[1] <= episodes[episode[0] - 1]
                    && !(lastUnreleased && episode[0] == episodes.length && episode[1] == episodes[episodes.length - 1]);
        }

        int[] next(int[] current) {
            if (current == null) return null;
            int[] next = current[1] < episodes[current[0] - 1] ? new int[] {current[0], current[1] + 1}
                    : current[0] < episodes.length ? new int[] {current[0] + 1, 1} : null;
            return next != null && released(next) ? next : null;
        }

        JSONArray season(String titleId, int season) throws JSONException {
            JSONArray list = new JSONArray();
            for (int number = 1; number <= episodes[season - 1]; number++) {
                boolean future = !released(new int[] {season, number});
                list.put(new JSONObject().put("season", season).put("episode", number)
                        .put("name", "Episode " + number).put("englishName", "Episode " + number)
                        .put("airDate", future ? "2999-01-01" : "2020-01-01"));
            }
            return list;
        }
    }
}

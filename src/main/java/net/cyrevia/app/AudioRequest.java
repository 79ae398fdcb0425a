/*
 * Validates a JSON playback message and turns it into an immutable audio request that carries a
 * ready Media3 item. parse checks the request id and a short expiry window, then hands off to
 * parseItem. parseItem accepts only stream URLs on the site, either the fixed FM path or the
 * podcast/audiobook native-audio path with a token. The constructor reads the optional fields and
 * clamps rate and volume, falling back to defaults on bad values. Later, authorize attaches the
 * token to outgoing OkHttp requests whose URL matches the stream path. parseMessage is the
 * size-limited way in for raw text.
 */
package net.cyrevia.app;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;

import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

final class AudioRequest {
    static final Uri SITE = Uri.parse("https://audio.example");
    /**
     * The path must have exactly one non-slash segment between the prefix and suffix, so
     * "/api/media/abc/native-audio" matches and "/api/media/a/b/native-audio" does not.
     */
    private static final Pattern AUDIO_PATH = Pattern.compile("/api/media/[^/]+/native-audio");
    /**
     * Tokens must be 1 to 4096 unreserved URL characters, so an empty token fails this check.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9._~-]{1,4096}");

    final String id;
    final String kind;
    final String requestId;
    final Uri stream;
    final String token;
    final String account;
    final Uri page;
    final long positionMs;
    final boolean preferSavedPosition;
    final long positionUpdatedAtMs;
    final float playbackRate;
    final float volume;
    final MediaItem media;

    private AudioRequest(JSONObject map, String id, String kind, String requestId, Uri stream, String token) {
        this.id = id;
        this.kind = kind;
        this.requestId = requestId;
        this.stream = stream;
        this.token = token;
        // Empty unless the id has the form kind:account:rest with a matching kind, as checked in
        // accountOf.
        account = accountOf(id, kind);
        page = siteUrl(text(map, "pageUrl", 2048));
        // -1 means no position was sent, and then preferSavedPosition defaults to true.
        positionMs = map.optLong("positionMs", -1);
        preferSavedPosition = map.optBoolean("preferSavedPosition", positionMs < 0);
        positionUpdatedAtMs = map.optLong("positionUpdatedAtMs", 0);
        // FM always plays at rate 1, whatever the message says.
        playbackRate = isFm() ? 1 : playbackRate(map, 1);
        volume = volume(map, 1);
        int mediaType = switch (kind) {
            case "audiobook" -> MediaMetadata.MEDIA_TYPE_AUDIO_BOOK_CHAPTER;
            case "fm" -> MediaMetadata.MEDIA_TYPE_RADIO_STATION;
            default -> MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE;
        };
        String title = text(map, "title", 300);
        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(title.isEmpty() ? "CYREVIA" : title)
                .setArtist(text(map, "artist", 300))
                .setArtworkUri(siteUrl(text(map, "artwork", 4096)))
                .setMediaType(mediaType)
                .build();
        MediaItem.Builder builder = new MediaItem.Builder()
                .setMediaId(id)
                .setUri(stream)
                .setMediaMetadata(metadata);
        // Only an exact HLS MIME string is set; any other value leaves the type for the player to
        // work out.
        if (MimeTypes.APPLICATION_M3U8.equals(map.optString("mimeType"))) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        media = builder.build();
    }

    boolean isFm() {
        return "fm".equals(kind);
    }

    static AudioRequest parse(JSONObject map) {
        // A missing expiresAt reads as 0, so it is always in the past and the request is rejected.
        String requestId = requestId(map);
        long now = System.currentTimeMillis();
        long expires = map.optLong("expiresAt", 0);
        // Requests must not be expired and may expire at most ten seconds ahead.
        if (requestId.isEmpty() || expires < now || expires > now + 10_000)
            return null;
        return parseItem(map, requestId, false);
    }

    /**
     * Returns null unless the id is non-empty and the URL is on the site. FM requests get a null
     * token. allowMissingToken lets a podcast or audiobook item through with an empty token, but
     * its path and no-query rules still apply.
     */
    static AudioRequest parseItem(JSONObject map, String requestId, boolean allowMissingToken) {
        String id = text(map, "id", 512);
        String kind = map.optString("kind");
        Uri stream = siteUrl(text(map, "url", 4096));
        if (id.isEmpty() || stream == null)
            return null;
        // getEncodedPath may return null, which the podcast branch checks before matching.
        String path = stream.getEncodedPath();
        if ("fm".equals(kind)) {
            if ("/api/radio/fm".equals(path) && stream.getQuery() == null)
                return new AudioRequest(map, id, kind, requestId, stream, null);
            return null;
        }
        String token = text(map, "token", 4096);
        if (("podcast".equals(kind) || "audiobook".equals(kind))
                && path != null
                && AUDIO_PATH.matcher(path).matches()
                && stream.getQuery() == null
                && (allowMissingToken || TOKEN.matcher(token).matches()))
            return new AudioRequest(map, id, kind, requestId, stream, token);
        return null;
    }

    static String accountOf(String id, String kind) {
        // The limit of 3 keeps later colons in the last part, so "podcast:acc1:ep:2" with kind
        // "podcast" yields "acc1".
        String[] parts = id.split(":", 3);
        return parts.length == 3 && parts[0].equals(kind) && validAccount(parts[1]) ? parts[1] : "";
    }

    static boolean validAccount(String account) {
        return account.matches("[A-Za-z0-9_-]{1,100}");
    }

    /**
     * Throws unless the URL is https on the site host, on port 443 (HttpUrl reports 443 when no
     * port is given), with exactly the stream's encoded path. Only then does it add the token
     * header.
     */
    Request authorize(Request request) throws IOException {
        HttpUrl url = request.url();
        if (!url.isHttps() || !"audio.example".equals(url.host()) || url.port() != 443
            || !url.encodedPath().equals(stream.getEncodedPath()))
            throw new IOException("Unexpected audio origin or path");
        return request.newBuilder().header("X-Cyrevia-Audio", token).build();
    }

    static JSONObject parseMessage(String raw) {
        // Text that is null or over 96,000 characters returns null without parsing, and malformed
        // JSON also returns null.
        if (raw == null || raw.length() > 96_000)
            return null;
        try {
            return new JSONObject(raw);
        } catch (JSONException ignored) {
            return null;
        }
    }

    static String requestId(JSONObject map) {
        return text(map, "requestId", 128);
    }

    /**
     * Missing, non-string (numbers are not coerced) or overlong values all give "", so overlong
     * text is dropped rather than cut short.
     */
    private static String text(JSONObject map, String name, int max) {
        Object value = map.opt(name);
        if (!(value instanceof String text))
            return "";
        return text.length() <= max ? text : "";
    }

    static float playbackRate(JSONObject map, float fallback) {
        // Values outside 0.5..3 fall back, for example 4 gives the fallback of 1, and NaN fails
        // both comparisons and also falls back.
        double value = map.optDouble("playbackRate", fallback);
        return (float) (value >= .5 && value <= 3 ? value : fallback);
    }

    static float volume(JSONObject map, float fallback) {
        double value = map.optDouble("volume", fallback);
        return (float) (value >= 0 && value <= 1 ? value : fallback);
    }

    /**
     * Accepts the authority with or without an explicit ":443". Any other port or a user-info part
     * does not match.
     */
    static boolean isSite(Uri value) {
        return value != null && "https".equals(value.getScheme())
            && ("audio.example".equals(value.getEncodedAuthority()) || "audio.example:443".equals(value.getEncodedAuthority()));
    }

    private static Uri siteUrl(String value) {
        Uri uri = Uri.parse(value);
        // Besides the scheme and host checks, any URL with a fragment is refused.
        return isSite(uri) && uri.getFragment() == null ? uri : null;
    }
}

/*
 * Media3 library callback that exposes ready downloads and an FM station to car browsers.
 * Connections and browse calls are gated by canBrowse, and onConnect also admits trusted and
 * media-notification controllers, which still fail every browse call. The tree is a root with
 * "continue" (the latest ready download), "downloads" (all ready ones) and a playable "fm" node.
 * onSetMediaItems turns one item or a voice search into a browse item that has only metadata, and
 * select then has the service prepare the real request, building the FM one locally. refresh tells
 * browsers the new child counts after downloads change.
 */
package net.cyrevia.app;

import android.os.Process;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService.LibraryParams;
import androidx.media3.session.MediaLibraryService.MediaLibrarySession;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class CarAudioLibrary implements MediaLibrarySession.Callback {
    private static final String ROOT = "cyrevia-car";
    private static final String DOWNLOADS = "downloads";
    private static final String RESUME = "continue";
    private static final String FM = "fm";

    /**
     * Supplies strings, package identity, command sets and the prepareCarItem playback hook.
     */
    private final AudioPlaybackService service;
    private final RoadDownloads downloads;

    CarAudioLibrary(AudioPlaybackService service, RoadDownloads downloads) {
        this.service = service;
        this.downloads = downloads;
    }

    /**
     * && binds tighter than ||, so this reads (Auto companion and uid owns the claimed package) or
     * (this app's package and this process's uid).
     */
    boolean canBrowse(MediaSession session, MediaSession.ControllerInfo controller) {
        return session.isAutoCompanionController(controller) && belongsToCaller(controller)
            || service.getPackageName().equals(controller.getPackageName())
            && controller.getUid() == Process.myUid();
    }

    void refresh(MediaLibrarySession session) {
        List<RoadDownloads.Entry> ready = downloads.ready();
        // "continue" has at most one child, so its count is 0 or 1.
        session.notifyChildrenChanged(RESUME, downloads.latest(ready) == null ? 0 : 1, null);
        session.notifyChildrenChanged(DOWNLOADS, ready.size(), null);
    }

    private boolean belongsToCaller(MediaSession.ControllerInfo controller) {
        // getPackagesForUid returns null for an unknown uid, and that is treated as not owning the
        // package.
        String[] packages = service.getPackageManager().getPackagesForUid(controller.getUid());
        if (packages == null) return false;
        for (String candidate : packages) {
            if (candidate.equals(controller.getPackageName())) return true;
        }
        return false;
    }

    @Override
    public MediaSession.ConnectionResult onConnect(
        MediaSession session,
        MediaSession.ControllerInfo controller
    ) {
        // A controller is rejected only when all three checks fail. Accepted ones get their
        // command sets per controller from the service.
        if (!canBrowse(session, controller) && !controller.isTrusted()
            && !session.isMediaNotificationController(controller)) {
            return MediaSession.ConnectionResult.reject();
        }
        return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
            .setAvailableSessionCommands(service.sessionCommands(controller))
            .setAvailablePlayerCommands(service.playerCommands(controller))
            .build();
    }

    @Override
    public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
        MediaLibrarySession session,
        MediaSession.ControllerInfo controller,
        LibraryParams params
    ) {
        if (!canBrowse(session, controller)) {
            return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_PERMISSION_DENIED));
        }
        return Futures.immediateFuture(LibraryResult.ofItem(node(ROOT, service.getString(R.string.app_name), false), params));
    }

    @Override
    public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
        MediaLibrarySession session,
        MediaSession.ControllerInfo controller,
        String parentId,
        int page,
        int pageSize,
        LibraryParams params
    ) {
        if (!canBrowse(session, controller)) {
            return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_PERMISSION_DENIED));
        }
        ArrayList<MediaItem> children = new ArrayList<>();
        // The root always lists the same three children in this order, and only FM is playable
        // directly.
        if (ROOT.equals(parentId)) {
            children.add(node(RESUME, service.getString(R.string.road_continue), false));
            children.add(node(DOWNLOADS, service.getString(R.string.road_downloaded), false));
            children.add(node(FM, service.getString(R.string.road_fm), true));
        } else if (RESUME.equals(parentId)) {
            RoadDownloads.Entry latest = downloads.latest(downloads.ready());
            if (latest != null) children.add(browseItem(latest));
        } else if (DOWNLOADS.equals(parentId)) {
            for (RoadDownloads.Entry entry : downloads.ready()) children.add(browseItem(entry));
        } else {
            // Any other parent, including the playable "fm" node, is a bad value.
            return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
        }
        // The product is taken in long so large page numbers cannot overflow int. With 15 children
        // and a page size of 10, page 1 gives 10..15 and page 2 gives start 15 and end 15, an
        // empty list.
        int start = (int) Math.min(children.size(), (long) page * pageSize);
        int end = (int) Math.min(children.size(), (long) start + pageSize);
        return Futures.immediateFuture(LibraryResult.ofItemList(children.subList(start, end), params));
    }

    @Override
    public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
        MediaLibrarySession session,
        MediaSession.ControllerInfo controller,
        String mediaId
    ) {
        if (!canBrowse(session, controller)) {
            return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_PERMISSION_DENIED));
        }
        // Resolves only "fm" or the id of a ready download, and anything else is a bad value.
        MediaItem item = playable(mediaId);
        return Futures.immediateFuture(item == null
            ? LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
            : LibraryResult.ofItem(item, null));
    }

    @Override
    public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
        MediaSession session,
        MediaSession.ControllerInfo controller,
        List<MediaItem> mediaItems,
        int startIndex,
        long startPositionMs
    ) {
        // Exactly one item is accepted, and a search query takes precedence over its media id. The
        // result has no stream URI, and INDEX_UNSET/TIME_UNSET pass no start index or position.
        MediaItem item = mediaItems.size() != 1 || !canBrowse(session, controller)
            ? null
            : mediaItems.get(0).requestMetadata.searchQuery != null
            ? search(mediaItems.get(0).requestMetadata.searchQuery)
            : playable(mediaItems.get(0).mediaId);
        if (item == null) return Futures.immediateFailedFuture(new IllegalArgumentException("Unavailable recording"));
        return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(
            Collections.singletonList(item),
            C.INDEX_UNSET,
            C.TIME_UNSET
        ));
    }

    MediaItem search(String rawQuery) {
        // Uses the ROOT locale so matching does not depend on device language. "cyrevia fm", "fm"
        // and "radio" select FM. An empty query picks the latest download; otherwise the first
        // ready title containing the query wins.
        String query = rawQuery.trim().toLowerCase(Locale.ROOT);
        // "cyrevia fm" may appear anywhere in the query, so "play cyrevia fm" matches, but "fm"
        // and "radio" must be the whole query.
        if (query.contains("cyrevia fm") || query.equals(FM) || query.equals("radio")) return playable(FM);
        List<RoadDownloads.Entry> ready = downloads.ready();
        if (query.isEmpty()) {
            RoadDownloads.Entry latest = downloads.latest(ready);
            return latest == null ? null : browseItem(latest);
        }
        // When several titles contain the query, the order of ready() decides which wins.
        for (RoadDownloads.Entry entry : ready) {
            CharSequence title = entry.item.media.mediaMetadata.title;
            if (title != null && title.toString().toLowerCase(Locale.ROOT).contains(query)) return browseItem(entry);
        }
        return null;
    }

    /**
     * An id that is neither FM nor a ready download does nothing. For a download, the entry goes
     * to the service with the queue that RoadDownloads builds from the same ready list.
     */
    void select(String id) {
        if (!FM.equals(id)) {
            List<RoadDownloads.Entry> ready = downloads.ready();
            for (RoadDownloads.Entry entry : ready) {
                if (entry.item.id.equals(id)) {
                    service.prepareCarItem(entry.item, downloads.queue(entry, ready));
                    return;
                }
            }
            return;
        }
        try {
            // FM goes through parseItem so it meets the same URL rules as messages. The fixed path
            // with no query passes, with "car" as the request id.
            AudioRequest fm = AudioRequest.parseItem(new JSONObject()
                .put("id", FM)
                .put("kind", FM)
                .put("url", AudioRequest.SITE + "/api/radio/fm")
                .put("title", service.getString(R.string.road_fm))
                .put("pageUrl", AudioRequest.SITE + "/radio/fm"), "car", false);
            if (fm != null) service.prepareCarItem(fm, new ArrayList<>());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private MediaItem playable(String id) {
        if (FM.equals(id)) return node(FM, service.getString(R.string.road_fm), true);
        for (RoadDownloads.Entry entry : downloads.ready()) {
            if (entry.item.id.equals(id)) return browseItem(entry);
        }
        return null;
    }

    private static MediaItem browseItem(RoadDownloads.Entry entry) {
        // Only the id and the copied metadata are exposed, marked playable and not browsable. The
        // stream URI and token stay inside the service.
        return new MediaItem.Builder()
            .setMediaId(entry.item.id)
            .setMediaMetadata(entry.item.media.mediaMetadata.buildUpon()
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .build())
            .build();
    }

    private static MediaItem node(String id, String title, boolean playable) {
        return new MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(new MediaMetadata.Builder()
                .setTitle(title)
                .setIsBrowsable(!playable)
                .setIsPlayable(playable)
                .build())
            .build();
    }
}

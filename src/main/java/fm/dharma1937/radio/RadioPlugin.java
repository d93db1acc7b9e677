/*
 * Capacitor plugin that lets the web layer drive the media session run by RadioService. load
 * builds an asynchronous MediaController for that service on the UI thread. Every playback command
 * goes through withController, which waits for the connection and then runs the action on the main
 * thread. The call is rejected if the controller is not built yet or fails to connect. getState
 * reads the running service's snapshot directly, and handleOnDestroy releases the controller.
 */
package fm.dharma1937.radio;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.function.Consumer;

import org.json.JSONObject;

@CapacitorPlugin(name = "Radio")
public final class RadioPlugin extends Plugin {
    private ListenableFuture<MediaController> controller;

    @Override
    public void load() {
        getActivity().runOnUiThread(() -> {
            controller = new MediaController.Builder(getContext(),
                new SessionToken(getContext(), new ComponentName(getContext(), RadioService.class)))
                .buildAsync();
        });
    }

    /**
     * The null check runs on the UI thread, the same thread where load assigns controller. A call
     * that arrives before load's posted task has run is therefore rejected, not queued.
     */
    private void withController(PluginCall call, Consumer<MediaController> action) {
        getActivity().runOnUiThread(() -> {
            ListenableFuture<MediaController> promise = controller;
            if (promise == null) {
                call.reject("Плеер ещё запускается");
                return;
            }
            promise.addListener(() -> {
                try {
                    // get does not block here because the listener fires only once the future is
                    // done. A failed connection throws, and the call is rejected.
                    action.accept(controller.get());
                } catch (Exception error) {
                    call.reject("Не удалось запустить плеер", error);
                }
            }, ContextCompat.getMainExecutor(getContext()));
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        withController(call, player -> {
            // The live item is set only when nothing or something else is loaded. Pressing play on
            // the live stream keeps the current item and only prepares it when idle.
            if (player.getCurrentMediaItem() == null || !"dharma-live".equals(player.getCurrentMediaItem().mediaId)) {
                player.setMediaItem(RadioService.item("DHARMA RADIO\u201937"));
            }
            if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
            player.play();
            call.resolve();
        });
    }

    @PluginMethod
    public void playRecording(PluginCall call) {
        String id = call.getString("id", "");
        // Ids must be exactly 64 lowercase hex characters, because the id is appended to the
        // recording URL. Anything else is rejected before the player is touched.
        if (!id.matches("[0-9a-f]{64}")) {
            call.reject("Некорректная запись");
            return;
        }
        withController(call, player -> {
            MediaItem current = player.getCurrentMediaItem();
            // A missing or different item is replaced. The same recording that has already ended
            // is rewound to the start; otherwise it resumes from where it is.
            if (current == null || !id.equals(current.mediaId)) {
                MediaMetadata metadata = new MediaMetadata.Builder()
                    .setTitle(call.getString("title", "Запись"))
                    .setArtist(call.getString("artist", ""))
                    .build();
                player.setMediaItem(new MediaItem.Builder()
                    .setMediaId(id)
                    .setUri(RadioService.RECORDING_URL + id)
                    .setMimeType("audio/ogg")
                    .setMediaMetadata(metadata)
                    .build());
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0);
            }
            player.prepare();
            player.play();
            call.resolve();
        });
    }

    @PluginMethod
    public void seekRecording(PluginCall call) {
        String id = call.getString("id", "");
        withController(call, player -> {
            MediaItem current = player.getCurrentMediaItem();
            // Seeking applies only to the recording currently loaded; in every other case the call
            // still resolves and does nothing.
            if (current != null && id.matches("[0-9a-f]{64}") && id.equals(current.mediaId)) {
                // An offset is relative to the current position and a position is absolute. At
                // 30000 ms with offset -45000 the target is -15000, which is clamped to 0. An
                // unknown duration is negative, so only the lower bound applies.
                long target = call.getData().has("offset")
                    ? player.getCurrentPosition() + call.getData().optInt("offset", 0)
                    : call.getData().optLong("position", 0);
                long duration = player.getDuration();
                if (duration >= 0) target = Math.min(target, duration);
                player.seekTo(Math.max(0, target));
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        withController(call, player -> {
            player.pause();
            call.resolve();
        });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            RadioService service = RadioService.current;
            // With no service running, a stopped state with null listeners is returned in the same
            // shape as the service snapshot.
            if (service != null) call.resolve(service.snapshot());
            else {
                JSObject data = new JSObject();
                data.put("state", "stopped");
                data.put("title", "DHARMA RADIO\u201937");
                data.put("listeners", JSONObject.NULL);
                call.resolve(data);
            }
        });
    }

    @PluginMethod
    public void getVersion(PluginCall call) {
        JSObject data = new JSObject();
        data.put("code", BuildConfig.VERSION_CODE);
        call.resolve(data);
    }

    @PluginMethod
    public void openLink(PluginCall call) {
        String value = call.getString("url");
        try {
            Uri uri = Uri.parse(value == null ? "" : value);
            // Only https links with a host and no user info are opened. Parse failures and
            // rejected links both end in the same rejection.
            if (!"https".equals(uri.getScheme()) || TextUtils.isEmpty(uri.getHost()) || uri.getUserInfo() != null) {
                throw new IllegalArgumentException();
            }
            getActivity().runOnUiThread(() -> {
                try {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    call.resolve();
                } catch (Exception error) {
                    call.reject("Не удалось открыть ссылку", error);
                }
            });
        } catch (Exception error) {
            call.reject("Некорректная ссылка");
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (controller != null) MediaController.releaseFuture(controller);
    }
}

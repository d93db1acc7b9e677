/*
 * Media session service that owns the ExoPlayer and plays either the live stream or a recording.
 * It keeps a state, title and listener count, which the plugin reads through snapshot via the
 * static current reference. Listener callbacks from RadioDataSource are posted to the main
 * handler, and they are ignored while a recording is loaded or after destruction. Player listeners
 * keep the state in step with playback, and live errors schedule reconnects with a doubling delay
 * while recordings pause instead. onDestroy clears current, cancels pending callbacks, and
 * releases the session, the player and the HTTP client's connections.
 */
package fm.dharma1937.radio;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public final class RadioService extends MediaSessionService {
    static final String RECORDING_URL = "https://records.example/records/shelf/audio?id=";
    static final String SHELF_URL = "https://records.example/records/shelf";
    /**
     * Set in onCreate and cleared in onDestroy. It is volatile so the plugin's UI-thread read sees
     * the latest value.
     */
    static volatile RadioService current;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OkHttpClient client;
    private ExoPlayer player;
    private MediaSession session;
    private RecordingListens recordingListens;
    private String state = "stopped";
    private String title = "";
    /**
     * Null means the count is unknown; snapshot reports it as JSON null.
     */
    private Integer listeners;
    private Runnable retry;
    /**
     * Reconnect delay in milliseconds. It doubles after each scheduled retry, up to 15000, and
     * resets to 1000 once playback reaches READY.
     */
    private int retryDelay = 1_000;
    private boolean destroyed;

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
        client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .build();
        SocketIoRadio.Listener listener = new SocketIoRadio.Listener() {
            @Override public void title(String value) {
                handler.post(() -> {
                    if (destroyed || isRecording()) return;
                    title = value;
                    // The live item at index 0 is rebuilt with the new title, so the session
                    // metadata carries it.
                    if (player.getMediaItemCount() > 0) player.replaceMediaItem(0, item());
                });
            }

            @Override public void listeners(int count) {
                handler.post(() -> {
                    if (destroyed || isRecording()) return;
                    listeners = Math.max(0, count);
                });
            }

            @Override public void failure(IOException error) {
                handler.post(() -> {
                    // This callback only changes the displayed state, and only while playback is
                    // wanted.
                    if (!destroyed && !isRecording() && player.getPlayWhenReady()) state = "reconnecting";
                });
            }
        };

        DefaultMediaSourceFactory sourceFactory = new DefaultMediaSourceFactory(
            () -> new RadioDataSource(client, listener))
            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(0));
        player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(sourceFactory)
            .setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(1_500, 5_000, 0, 1_000)
                .build())
            .build();
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build(), true);
        player.setHandleAudioBecomingNoisy(true);
        player.setWakeMode(C.WAKE_MODE_LOCAL);
        player.addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                cancelRetry();
                listeners = null;
                title = "";
            }

            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                if (!playWhenReady) {
                    cancelRetry();
                    // Pausing the live stream stops the player at the default position, where
                    // resuming re-prepares it, while a recording keeps its position.
                    if (!isRecording()) {
                        player.stop();
                        player.seekToDefaultPosition();
                    }
                    state = "paused";
                    title = "";
                    listeners = null;
                } else {
                    state = player.isPlaying() ? "playing" : "connecting";
                    if (player.getPlaybackState() == Player.STATE_IDLE) {
                        player.seekToDefaultPosition();
                        player.prepare();
                    }
                }
            }

            @Override public void onPlaybackStateChanged(int playbackState) {
                if (!player.getPlayWhenReady()) return;
                if (playbackState == Player.STATE_BUFFERING) {
                    // While a retry is pending, buffering keeps the reconnecting label instead of
                    // the ordinary buffering one.
                    state = state.equals("reconnecting") ? "reconnecting" : "buffering";
                } else if (playbackState == Player.STATE_READY) {
                    state = player.isPlaying() ? "playing" : "buffering";
                    retryDelay = 1_000;
                }
            }

            @Override public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) state = "playing";
                else if (player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady()) {
                    state = "buffering";
                }
            }

            @Override public void onPlayerError(PlaybackException error) {
                if (!player.getPlayWhenReady() || destroyed) return;
                if (isRecording()) {
                    player.pause();
                    return;
                }
                state = "reconnecting";
                title = "";
                listeners = null;
                cancelRetry();
                // The retry re-checks its conditions when it fires, since playback may have been
                // paused or switched to a recording during the delay.
                retry = () -> {
                    retry = null;
                    if (!destroyed && !isRecording() && player.getPlayWhenReady()) {
                        player.seekToDefaultPosition();
                        player.prepare();
                        player.play();
                    }
                };
                handler.postDelayed(retry, retryDelay);
                // Delays run 1000, 2000, 4000 and 8000 ms, then 15000 ms for every later failure
                // until READY resets them.
                retryDelay = Math.min(15_000, retryDelay * 2);
            }
        });
        recordingListens = new RecordingListens(player, handler,
            getSharedPreferences("recording_listens", MODE_PRIVATE), client);
        player.addListener(recordingListens);

        PendingIntent intent = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        session = new MediaSession.Builder(this, player).setSessionActivity(intent).build();
    }

    static MediaItem item(String title) {
        return new MediaItem.Builder()
            .setMediaId("dharma-live")
            .setUri("dharma://radio/live")
            .setMimeType(MimeTypes.AUDIO_MPEG)
            .setMediaMetadata(new MediaMetadata.Builder()
                .setTitle(title)
                .setArtist("DHARMA RADIO\u201937")
                .setArtworkUri(Uri.parse("android.resource://fm.dharma1937.radio/drawable/radio_logo"))
                .build())
            .build();
    }

    private MediaItem item() {
        return item(title);
    }

    private void cancelRetry() {
        if (retry != null) {
            handler.removeCallbacks(retry);
            retry = null;
        }
    }

    private boolean isRecording() {
        MediaItem current = player.getCurrentMediaItem();
        return current != null && !"dharma-live".equals(current.mediaId);
    }

    JSObject snapshot() {
        JSObject data = new JSObject();
        data.put("state", state);
        data.put("title", title);
        // For a recording, the title, position, duration and state come from the player instead of
        // the tracked fields. An error or ended state overrides playing, paused or buffering.
        if (isRecording()) {
            MediaItem current = player.getCurrentMediaItem();
            data.put("recordingId", current.mediaId);
            data.put("title", current.mediaMetadata.title);
            data.put("position", player.getCurrentPosition());
            // getDuration is negative while the duration is unknown, so it is reported as 0.
            data.put("duration", Math.max(0, player.getDuration()));
            data.put("state", !player.getPlayWhenReady() ? "paused"
                : player.isPlaying() ? "playing" : "buffering");
            if (player.getPlayerError() != null) data.put("state", "error");
            else if (player.getPlaybackState() == Player.STATE_ENDED) data.put("state", "ended");
        }
        if (listeners == null) data.put("listeners", JSONObject.NULL);
        else data.put("listeners", listeners);
        data.put("volume", player.getVolume());
        return data;
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controller) {
        return session;
    }

    @Override
    public void onDestroy() {
        // destroyed is set first so that callbacks which still arrive on the main thread stop
        // before touching the released player.
        destroyed = true;
        current = null;
        cancelRetry();
        handler.removeCallbacksAndMessages(null);
        if (recordingListens != null) {
            player.removeListener(recordingListens);
            recordingListens.close();
        }
        if (session != null) session.release();
        if (player != null) player.release();
        if (client != null) {
            client.dispatcher().cancelAll();
            client.connectionPool().evictAll();
        }
        super.onDestroy();
    }
}

/*
 * Counts a listen of a tracked recording once it has played for 30 seconds, or to its end if it is
 * shorter, and reports each count to a server. Player events and a delayed timer both run tick,
 * which adds playing time to a running total and calls qualify when the rule is met. qualify
 * stores a total and a pending flag in SharedPreferences. deliver and delivered then send one
 * recording at a time, retrying until the acknowledged sequence reaches the stored total.
 */
package fm.dharma1937.radio;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class RecordingListens implements Player.Listener {
    private static final String API = "https://radio.example/records/shelf/listen";
    private static final long THRESHOLD_MS = 30_000;
    private final Player player;
    private final Handler handler;
    private final SharedPreferences prefs;
    private final OkHttpClient client;
    /**
     * The same Runnable instances are posted and removed, so removeCallbacks can cancel them.
     */
    private final Runnable threshold = this::tick;
    private final Runnable retry = this::deliver;
    private String recording;
    /**
     * started is the elapsedRealtime at which the current playing stretch began, or -1 while not
     * playing.
     */
    private long started = -1, accumulated;
    private long retryMs = 5000;
    private boolean counted, sending, closed;

    RecordingListens(Player player, Handler handler, SharedPreferences prefs, OkHttpClient client) {
        this.player = player; this.handler = handler; this.prefs = prefs; this.client = client;
        // Sends counts still pending from earlier runs, since the flags persist in
        // SharedPreferences.
        deliver();
    }

    @Override public void onEvents(Player player, Player.Events events) { tick(); }

    private void tick() {
        // Stops the timer and closes the open stretch, so the clock restarts below only if
        // playback continues.
        handler.removeCallbacks(threshold);
        long now = SystemClock.elapsedRealtime();
        if (started >= 0) accumulated += now - started;
        started = -1;
        if (recording != null && !counted && accumulated >= THRESHOLD_MS) qualify();
        MediaItem item = player.getCurrentMediaItem();
        // Only recordings identified by a 64-character hex id are tracked.
        String next = item != null && item.mediaId.matches("[0-9a-f]{64}") ? item.mediaId : null;
        // Switching to another item, or to an untracked one, discards the time gathered so far.
        if (!Objects.equals(recording, next)) { recording = next; accumulated = 0; counted = false; }
        if (recording == null) return;
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            long duration = player.getDuration();
            // A recording shorter than the threshold counts when nearly all of it was heard. The
            // slack is the smaller of 250 ms and a tenth of the duration, so 20000 ms needs 19750
            // ms heard and 1000 ms needs 900 ms.
            if (!counted && duration > 0 && duration < THRESHOLD_MS && accumulated >= duration - Math.min(250, duration / 10)) qualify();
            // Clearing the recording makes a replay of the same item after it ends count as a new
            // listen.
            recording = null; accumulated = 0; counted = false;
        } else if (!counted && player.isPlaying()) {
            started = now;
            // Fires when the total would reach 30000 ms; with 12000 ms already heard it is set for
            // 18000 ms.
            handler.postDelayed(threshold, THRESHOLD_MS - accumulated);
        }
    }

    private void qualify() {
        counted = true;
        SharedPreferences.Editor edit = prefs.edit();
        String tokenKey = "token." + recording;
        // The token is made once per recording and reused for all later reports of it.
        if (!prefs.contains(tokenKey)) edit.putString(tokenKey, UUID.randomUUID().toString().replace("-", ""));
        long total = prefs.getLong("total." + recording, 0) + 1;
        edit.putLong("total." + recording, total).putBoolean("pending." + recording, true).apply();
        deliver();
    }

    private void deliver() {
        // At most one request is in flight; sending is cleared only in delivered.
        if (closed || sending) return;
        handler.removeCallbacks(retry);
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith("pending.")) continue;
            String id = key.substring("pending.".length());
            // Sends one above the last sequence the server acknowledged.
            long sequence = prefs.getLong("ack." + id, 0) + 1;
            FormBody body = new FormBody.Builder().add("id", id).add("token", prefs.getString("token." + id, "")).add("sequence", Long.toString(sequence)).build();
            sending = true;
            client.newCall(new Request.Builder().url(API).post(body).build()).enqueue(new Callback() {
                // OkHttp calls back on its own threads, so results are posted to the handler; a
                // network failure arrives as status 0 and is retried.
                @Override public void onFailure(Call call, IOException error) { handler.post(() -> delivered(id, sequence, 0)); }
                @Override public void onResponse(Call call, Response response) {
                    try (response) { int code = response.code(); handler.post(() -> delivered(id, sequence, code)); }
                }
            });
            // Only the first pending recording is sent; delivered calls deliver again for the
            // rest.
            return;
        }
    }

    private void delivered(String id, long sequence, int status) {
        if (closed) return;
        sending = false;
        // Any other status is retried after 5, 10, 20, 40, 80 and 160 seconds, then every 300
        // seconds.
        if (status != 204 && status != 404) {
            handler.postDelayed(retry, retryMs);
            retryMs = Math.min(300_000, retryMs * 2);
            return;
        }
        long total = prefs.getLong("total." + id, 0);
        if (status == 404) sequence = total;
        SharedPreferences.Editor edit = prefs.edit().putLong("ack." + id, sequence);
        // If more listens were counted while the request was out, the flag stays and the next
        // sequence is sent.
        if (sequence == total) edit.remove("pending." + id);
        edit.apply();
        retryMs = 5000;
        deliver();
    }

    void close() {
        // The final tick adds the current stretch and may still qualify it before delivery stops.
        tick();
        closed = true;
        handler.removeCallbacks(threshold);
        handler.removeCallbacks(retry);
    }
}

/*
 * Tests RecordingListens, which counts time heard on a recording from the player's events and
 * reports a listen as a form body sent to an HTTPS server. It keeps a token, total, ack and
 * pending entry per recording id in shared preferences. The player is a proxy whose four answered
 * methods read this test's fields. set changes them and fires onEvents, and play advances the main
 * looper's clock, which stands for time heard. The dispatcher records each body and answers with
 * the queued codes, or 204 once none are left.
 */
package fm.dharma1937.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Robolectric's clock stands in for playing time; the player is a proxy answering what is asked. */
@RunWith(RobolectricTestRunner.class)
public class RecordingListensTest {
    /**
     * Two recording ids of 64 characters.
     */
    private static final String A = "a".repeat(64), B = "b".repeat(64);
    /**
     * Each request takes one code from the queue.
     */
    private final Queue<Integer> codes = new ConcurrentLinkedQueue<>();
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private final SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("recording_listens", 0);
    private MockWebServer server;
    private String item;
    private int state = Player.STATE_READY;
    private boolean playing;
    /**
     * 60 s, long enough that a full 30 s of listening is what counts.
     */
    private long duration = 60_000;
    /**
     * Any other Player method throws, so the test fails if RecordingListens asks for anything it
     * doesn't set up.
     */
    private final Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
        new Class<?>[] {Player.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getCurrentMediaItem": return item == null ? null : new MediaItem.Builder().setMediaId(item).build();
                case "getPlaybackState": return state;
                case "isPlaying": return playing;
                case "getDuration": return duration;
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
    private RecordingListens listens;

    @Before
    public void start() throws Exception {
        server = Servers.https(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                reports.add(request.getBody().readUtf8());
                return new MockResponse().setResponseCode(codes.isEmpty() ? 204 : codes.remove());
            }
        });
    }

    @After
    public void stop() throws Exception {
        listens.close();
        server.close();
    }

    private void listen() {
        // Built here, not in start, so a test can first seed the preferences or change duration.
        listens = new RecordingListens(player, new Handler(Looper.getMainLooper()), prefs, new OkHttpClient());
    }

    private void set(String item, int state, boolean playing) {
        this.item = item;
        this.state = state;
        this.playing = playing;
        // onEvents gets no event set and must read what changed from the player itself.
        listens.onEvents(player, null);
    }

    private void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next report, once its answer has been handled. */
    private String report() throws Exception {
        // Waits up to 10 s for a body, then until the main looper has the answer's handling
        // queued, and runs it with play(0).
        String report = reports.poll(10, TimeUnit.SECONDS);
        while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
        play(0);
        return report;
    }

    private void noReport() throws Exception {
        // 300 ms with no body counts as no report.
        assertNull(reports.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void countsThirtySecondsAcrossPausesAndDiscardsTimeOnASwitch() throws Exception {
        listen();
        set(A, Player.STATE_READY, true);
        // 20 s on A, then the switch to B drops it.
        play(20_000);
        set(B, Player.STATE_READY, true);
        // B's 20 s are dropped by the switch back to A, which starts from zero.
        play(20_000);
        set(A, Player.STATE_READY, true);
        play(20_000);
        set(A, Player.STATE_READY, false);
        // A minute of pause adds nothing.
        play(60_000);
        set(A, Player.STATE_READY, true);
        play(9_999);
        // 20 s plus 9.999 s is still short of 30 s.
        noReport();
        // The last millisecond reaches 30 s on A, so the report goes out.
        play(1);
        // The token is kept under token.<id>, is 32 characters long, and the first listen is
        // sequence 1.
        String token = prefs.getString("token." + A, "");
        assertEquals("id=" + A + "&token=" + token + "&sequence=1", report());
        assertEquals(32, token.length());
    }

    @Test
    public void aShorterRecordingCountsWhenNearlyAllOfItWasHeard() throws Exception {
        // A 20 s recording: 19.7 s heard of A is not enough, and 19.75 s of B is.
        duration = 20_000;
        listen();
        set(A, Player.STATE_READY, true);
        play(19_700);
        set(A, Player.STATE_ENDED, false);
        set(B, Player.STATE_READY, true);
        play(19_750);
        set(B, Player.STATE_ENDED, false);
        assertEquals("id=" + B, report().split("&")[0]);
        // A's shorter listen never turns into a report.
        noReport();
    }

    @Test
    public void aSecondListenSendsTheNextSequenceWithTheSameTokenAfterRetries() throws Exception {
        // The first report gets 500, the retry 503 and the next 204.
        codes.add(500);
        codes.add(503);
        listen();
        set(A, Player.STATE_READY, true);
        play(30_000);
        String first = report();
        // The first retry comes 5 s after the failed report.
        play(4_999);
        noReport();
        play(1);
        assertEquals(first, report());
        // The second retry comes 10 s after the first, so the delay doubles.
        play(10_000);
        assertEquals(first, report());
        set(A, Player.STATE_ENDED, false);
        set(A, Player.STATE_READY, true);
        play(30_000);
        // Ending and replaying A counts a second listen with the same token and sequence 2.
        assertEquals(first.replace("sequence=1", "sequence=2"), report());
        // Once it is acknowledged, pending is removed and ack holds 2.
        assertFalse(prefs.contains("pending." + A));
        assertEquals(2, prefs.getLong("ack." + A, 0));
    }

    @Test
    public void pendingCountsAreSentAtStartAndA404AcknowledgesTheTotal() throws Exception {
        // Seeded: token t, total 3, ack 1 and pending, as left by an earlier run.
        prefs.edit().putString("token." + A, "t").putLong("total." + A, 3).putLong("ack." + A, 1)
            .putBoolean("pending." + A, true).apply();
        codes.add(404);
        listen();
        // Sent as soon as it is built, with sequence one past ack, before any playing.
        assertEquals("id=" + A + "&token=t&sequence=2", report());
        noReport();
        assertFalse(prefs.contains("pending." + A));
        // The 404 acknowledges the whole total: ack becomes 3, pending is cleared, and nothing is
        // sent again.
        assertEquals(3, prefs.getLong("ack." + A, 0));
    }
}

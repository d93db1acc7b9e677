/*
 * Runs the whole app on the Host device against the in-process Socket.IO radio and watches the
 * player of RadioService's session. Each test starts a Servers.Radio and a Host, and closes the
 * host before the radio. play and stream wait for a socket that asked for the title and feed it
 * the live.mp3 resource, so the player has frames to decode. The tests follow titles and listener
 * counts into the state, pause and a new play, reconnect delays after errors, a failing recording,
 * and the URIs RadioDataSource refuses.
 */
package fm.dharma1937.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private Servers.Radio radio;
    private Host host;
    private Player player;

    @Before
    public void start() throws Exception {
        radio = new Servers.Radio();
        host = new Host();
        player = host.service.get().onGetSession(null).getPlayer();
    }

    @After
    public void stop() throws Exception {
        host.close();
        radio.close();
    }

    private WebSocket play() throws Exception {
        assertTrue(host.call("play", null).getBoolean("success"));
        return stream();
    }

    /** The next socket that asks for the title, sent a few seconds of audio. */
    private WebSocket stream() throws Exception {
        // The queue's poll gives null until a socket arrives, so until keeps the app running for
        // up to 20 s while it waits.
        WebSocket socket = host.until(radio.sockets::poll);
        socket.send(Servers.packet("data", Host.class.getResourceAsStream("/live.mp3").readAllBytes()));
        return socket;
    }

    @Test
    public void playStreamsLiveAudioIntoThePlayer() throws Exception {
        play();
        host.untilState("playing");
        assertTrue(player.isPlaying());
    }

    @Test
    public void titlesAndListenerCountsReachTheStateAndTheSessionMetadata() throws Exception {
        WebSocket socket = play();
        socket.send(Servers.packet("title", "First"));
        socket.send(Servers.packet("listeners", 1));
        // The first title must be seen before the second pair is sent, so the later answer can
        // only come from the second pair.
        host.until(() -> host.state().getString("title").equals("First"));
        socket.send(Servers.packet("title", "Second"));
        socket.send(Servers.packet("listeners", 2));
        JSONObject state = host.until(() -> {
            JSONObject data = host.state();
            // The count of 2 was sent after the second title, so once it shows, the title checked
            // below should already be Second.
            return data.optInt("listeners") == 2 ? data : null;
        });
        assertEquals("Second", state.getString("title"));
        assertEquals("Second", player.getMediaMetadata().title.toString());
    }

    @Test
    public void pauseStopsThePlayerAndClosesTheSocketAndPlayConnectsAnew() throws Exception {
        WebSocket socket = play();
        socket.send(Servers.packet("listeners", 1));
        host.untilState("playing");
        host.call("pause", null);
        JSONObject state = host.state();
        assertEquals("paused", state.getString("state"));
        // Pausing drops the listener count to JSON null.
        assertEquals(JSONObject.NULL, state.get("listeners"));
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        // The stopped load ends at the stream's next chunk.
        socket.send(Servers.packet("data", new byte[16]));
        // The server side sees the client close the socket with code 1000.
        assertEquals("closing 1000", host.until(radio.ends::poll));
        play();
        host.untilState("playing");
    }

    @Test
    public void liveErrorsReconnectWithADoublingDelayThatReadyResets() throws Exception {
        List<Long> errors = new ArrayList<>(), retries = new ArrayList<>();
        // Records the uptime of each error and of each retry, a retry being a move from idle to
        // buffering. last starts at 0, which is not STATE_IDLE, so the first buffering after play
        // is not counted and retries[i] follows errors[i].
        player.addListener(new Player.Listener() {
            private int last;

            @Override public void onPlayerError(PlaybackException error) {
                errors.add(SystemClock.uptimeMillis());
            }

            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING && last == Player.STATE_IDLE) retries.add(SystemClock.uptimeMillis());
                last = state;
            }
        });
        // While down, every connection is answered with 503, so each attempt fails.
        radio.down = true;
        host.call("play", null);
        // Robolectric's clock stands in for the delays: it moves 10 ms a step, faster than the wall.
        for (int step = 0; retries.size() < 5 && step < 10_000; step++) {
            // After the fifth error the radio comes back, so the fifth retry connects and the loop
            // ends once it starts buffering.
            if (errors.size() == 5) radio.down = false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        // The fifth retry's socket is connected but has no audio yet.
        assertEquals("reconnecting", host.state().getString("state"));
        WebSocket socket = stream();
        host.untilState("playing");
        radio.down = true;
        // Closing while down gives a sixth error, and the sixth retry waits for it.
        socket.close(1001, null);
        host.until(() -> retries.size() == 6);
        List<Long> delays = new ArrayList<>();
        for (int i = 0; i < retries.size(); i++) delays.add(retries.get(i) - errors.get(i));
        // The delays double from 1 s and stop at 15 s instead of 16 s. After playing was reached,
        // the sixth delay is back at 1 s.
        assertEquals(List.of(1000L, 2000L, 4000L, 8000L, 15000L, 1000L), delays);
    }

    @Test
    public void aRecordingErrorPausesInsteadOfReconnecting() throws Exception {
        // The radio answers 404 to every path under /records/, so this recording fails to load.
        host.call("playRecording", new JSONObject().put("id", "a".repeat(64)));
        host.untilState("error");
        // 1.5 s is longer than the first 1 s reconnect delay, so a reconnect would have shown by
        // now.
        host.run(1500);
        assertFalse(player.getPlayWhenReady());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void dataSourceOpensOnlyTheLiveSchemeAndRecordingUrls() {
        List<String> errors = new ArrayList<>();
        // The plain-http recording URL is refused as an unknown source, and the https URL outside
        // the recording path as an unknown recording URL.
        for (String uri : new String[] {"http://records.example/records/shelf/audio?id=1", "https://records.example/other"}) {
            try {
                new RadioDataSource(new OkHttpClient(), null).open(new DataSpec(Uri.parse(uri)));
                fail(uri);
            } catch (IOException error) {
                errors.add(error.getMessage());
            }
        }
        assertEquals(List.of("Unknown audio source", "Unknown recording URL"), errors);
    }
}

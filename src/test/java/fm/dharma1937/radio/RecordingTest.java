/*
 * Plays recordings through Host's plugin calls from an HTTPS shelf server that serves the
 * short.ogg resource for one id and 404 for anything else. The tests check how playRecording
 * validates an id, restarts an ended recording and replaces another, what getState reports for a
 * recording, and how seekRecording clamps positions and ignores other ids. Each test starts the
 * shelf and a Host and closes them in that order.
 */
package fm.dharma1937.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * A 64-character id of lowercase hex digits.
     */
    private static final String ID = "5e".repeat(32);
    private MockWebServer shelf;
    private Host host;
    private Player player;

    @Before
    public void start() throws Exception {
        byte[] ogg = Host.class.getResourceAsStream("/short.ogg").readAllBytes();
        shelf = Servers.https(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // Only the exact path with ID gets audio, so any other id fails to load.
                if (!request.getPath().equals("/records/shelf/audio?id=" + ID)) return new MockResponse().setResponseCode(404);
                return new MockResponse().setHeader("Content-Type", "audio/ogg").setBody(new Buffer().write(ogg));
            }
        });
        host = new Host();
        player = host.service.get().onGetSession(null).getPlayer();
    }

    @After
    public void stop() throws Exception {
        host.close();
        shelf.close();
    }

    private JSONObject playRecording(String id) throws Exception {
        return host.call("playRecording", new JSONObject().put("id", id).put("title", "Heart sutra").put("artist", "Sangha"));
    }

    private JSONObject seek(String id, String key, long value) throws Exception {
        host.call("seekRecording", new JSONObject().put("id", id).put(key, value));
        return host.state();
    }

    @Test
    public void playRecordingChecksTheIdRewindsAnEndedOneAndReplacesAnother() throws Exception {
        JSONObject bad = playRecording(ID.toUpperCase());
        assertEquals("Некорректная запись", bad.getJSONObject("error").getString("message"));
        // A refused id sets no media item on the player.
        assertNull(player.getCurrentMediaItem());
        playRecording(ID);
        host.untilState("ended");
        playRecording(ID);
        JSONObject state = host.untilState("playing");
        // Playing the ended recording again starts it over, near 0 rather than at its end.
        assertTrue(state.getLong("position") < 1500);
        // Another id replaces the current item even though the shelf has no audio for it.
        playRecording("0".repeat(64));
        assertEquals("0".repeat(64), player.getCurrentMediaItem().mediaId);
    }

    @Test
    public void getStateReportsTheRecordingFromThePlayer() throws Exception {
        playRecording(ID);
        host.untilState("playing");
        host.run(300);
        JSONObject state = host.state();
        assertEquals("playing", state.getString("state"));
        assertEquals(ID, state.getString("recordingId"));
        assertEquals("Heart sutra", state.getString("title"));
        // The resource's duration, in milliseconds.
        assertEquals(2000, state.getLong("duration"));
        assertTrue(state.getLong("position") > 0);
    }

    @Test
    public void seekRecordingClampsToTheRecordingAndIgnoresAnotherId() throws Exception {
        playRecording(ID);
        // Waits for a known duration, so that seeking has an upper bound; pause then keeps the
        // position still.
        host.until(() -> host.state().getLong("duration") > 0);
        host.call("pause", null);
        // Trace: 0 - 45,000 clamps to 0. An absolute 1,200 stays. 1,200 - 500 gives 700. Another
        // id leaves 700. 99,000 clamps to the 2,000 ms end, within 5 ms.
        assertEquals(0, seek(ID, "offset", -45_000).getLong("position"));
        assertEquals(1200, seek(ID, "position", 1200).getLong("position"));
        assertEquals(700, seek(ID, "offset", -500).getLong("position"));
        assertEquals(700, seek("0".repeat(64), "position", 100).getLong("position"));
        assertEquals(2000, seek(ID, "position", 99_000).getLong("position"), 5);
    }
}

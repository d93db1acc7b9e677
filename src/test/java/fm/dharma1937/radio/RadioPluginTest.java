/*
 * Each test gets a fresh Host, which binds the plugin's MediaController to a created RadioService
 * and starts MainActivity. The test then calls the Radio plugin through the bridge and checks the
 * answers, the intents the activity starts and the session. The session is read from the service
 * when the test instance is built, and stop closes the host after each test. The tests cover the
 * version, link opening, the state without a service, control from a second controller, and
 * teardown order.
 */
package fm.dharma1937.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;

import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioPluginTest {
    /**
     * JUnit builds a new instance for each test, so each test has its own Host and session.
     */
    private final Host host = new Host();
    private final MediaSession session = host.service.get().onGetSession(null);

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void getVersionAnswersTheVersionCode() throws Exception {
        assertEquals(14, host.call("getVersion", null).getJSONObject("data").getInt("code"));
    }

    @Test
    public void openLinkOpensHttpsLinksOnly() throws Exception {
        assertTrue(host.call("openLink", new JSONObject().put("url", "https://radio.example/about")).getBoolean("success"));
        Intent opened = shadowOf(host.activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://radio.example/about", opened.getDataString());
        // Refused cases: plain http, a URL with user info, https with no host, and a call with no
        // url option at all. Each answers with the same error message.
        for (String url : new String[] {"http://radio.example/", "https://user@radio.example/", "https://", null}) {
            JSONObject answer = host.call("openLink", url == null ? null : new JSONObject().put("url", url));
            assertEquals(url, "Некорректная ссылка", answer.getJSONObject("error").getString("message"));
        }
        // Only the first, accepted link started an activity.
        assertNull(shadowOf(host.activity.get()).getNextStartedActivity());
    }

    @Test
    public void getStateWithoutAServiceAnswersTheStoppedShape() throws Exception {
        // The state is asked for only after the service is gone, so the plugin has no player to
        // read.
        host.service.destroy();
        JSONObject state = host.state();
        assertEquals("stopped", state.getString("state"));
        assertEquals("DHARMA RADIO\u201937", state.getString("title"));
        assertEquals(JSONObject.NULL, state.get("listeners"));
    }

    @Test
    public void theSessionServesOtherControllersAndOpensTheActivity() throws Exception {
        host.call("play", null);
        ListenableFuture<MediaController> future =
            new MediaController.Builder(RuntimeEnvironment.getApplication(), session.getToken()).buildAsync();
        MediaController headset = host.until(() -> future.isDone() ? future.get() : null);
        headset.pause();
        host.untilState("paused");
        headset.play();
        // play from the other controller sets playWhenReady on the session's player again.
        host.until(() -> session.getPlayer().getPlayWhenReady());
        // The session's activity intent opens MainActivity.
        Intent activity = shadowOf(session.getSessionActivity()).getSavedIntent();
        assertEquals(MainActivity.class.getName(), activity.getComponent().getClassName());
        headset.release();
    }

    @Test
    public void teardownReleasesTheControllerThenTheServiceAndItsStream() throws Exception {
        // The radio must be up so that play opens a socket, and try-with-resources closes it after
        // the test.
        try (Servers.Radio radio = new Servers.Radio()) {
            host.call("play", null);
            host.until(radio.sockets::poll);
            // The count is taken first, so the activity's own controller can be seen to leave when
            // the activity is destroyed.
            int controllers = session.getConnectedControllers().size();
            host.activity.pause().stop().destroy();
            host.until(() -> session.getConnectedControllers().size() == controllers - 1);
            host.service.destroy();
            // Destroying the service clears RadioService.current and leaves its player idle.
            assertNull(RadioService.current);
            assertEquals(Player.STATE_IDLE, session.getPlayer().getPlaybackState());
            // The stream's socket ends with the service.
            host.until(radio.ends::poll);
        }
    }
}

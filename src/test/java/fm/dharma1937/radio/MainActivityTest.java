package fm.dharma1937.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsBridgeWithRadioPluginAndItsController() throws Exception {
        Host host = new Host();
        MainActivity activity = host.activity.get();
        // The splash screen hands the activity on to its post-splash theme.
        assertEquals(R.style.AppTheme_NoActionBar, (int) shadowOf(activity).callGetThemeResId());
        assertNotNull(activity.getBridge().getWebView());
        assertNotNull(activity.getBridge().getPlugin("Radio"));
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        // pause resolves only through the MediaController that load built for RadioService.
        assertTrue(host.call("pause", null).getBoolean("success"));
        host.close();
    }
}

/*
 * Starts the app's bridge activity. The splash screen is installed and the Radio plugin is
 * registered before super.onCreate. The splash then fades out over 160 ms, and hardware volume
 * keys adjust the music stream.
 */
package fm.dharma1937.radio;

import android.media.AudioManager;
import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        registerPlugin(RadioPlugin.class);
        super.onCreate(savedInstanceState);
        splashScreen.setOnExitAnimationListener(provider ->
            provider.getView().animate()
                .alpha(0f)
                .setDuration(160)
                .withEndAction(provider::remove)
                .start());
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}

/*
 * Test-side host: the part of a device that Robolectric lacks, shared by the tests and the start
 * command. It provides a WebView package, a ServiceWorkerController, audio decoders that turn
 * each packet into silence of its length and a speaker that plays at the sample rate, binds the plugin's MediaController to a created RadioService, starts MainActivity,
 * posts plugin calls to the bridge's androidBridge interface as the web layer does and collects
 * the answers that the bridge hands back to the WebView.
 */
package fm.dharma1937.radio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.common.MimeTypes;
import androidx.media3.session.MediaSessionService;

import com.getcapacitor.MessageHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWebView;

final class Host {
    private static final String ANSWER = "window.Capacitor.fromNative(";
    /** Answers that the bridge handed to the WebView, as JSON, in order. */
    static final List<String> answers = new CopyOnWriteArrayList<>();
    final ServiceController<RadioService> service;
    final ActivityController<MainActivity> activity;
    private int callbacks;

    Host() {
        answers.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        for (String mime : new String[] {MimeTypes.AUDIO_MPEG, MimeTypes.AUDIO_VORBIS}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("silence." + mime)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat(mime, 48_000, 2)).build())
                .build());
            ShadowMediaCodec.addDecoder("silence." + mime,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, new Silence(mime.equals(MimeTypes.AUDIO_MPEG))));
        }
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE)
            .setClassName(RuntimeEnvironment.getApplication(), RadioService.class.getName());
        service = Robolectric.buildService(RadioService.class, bind).create();
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    /** Posts a plugin call as the web layer does and returns its callback id. */
    String post(String method, JSONObject options) throws Exception {
        String id = Integer.toString(++callbacks);
        WebView webView = activity.get().getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("pluginId", "Radio").put("methodName", method)
            .put("options", options == null ? new JSONObject() : options).put("callbackId", id).toString());
        return id;
    }

    /** Posts a call and runs the app until its answer arrives. */
    JSONObject call(String method, JSONObject options) throws Exception {
        String id = post(method, options);
        return until(() -> {
            for (String answer : answers) {
                if (new JSONObject(answer).getString("callbackId").equals(id)) return new JSONObject(answer);
            }
            return null;
        });
    }

    JSONObject state() throws Exception {
        return call("getState", null).getJSONObject("data");
    }

    /** Runs the app until getState answers with the given state, and returns that answer. */
    JSONObject untilState(String state) throws Exception {
        return until(() -> {
            JSONObject data = state();
            return data.getString("state").equals(state) ? data : null;
        });
    }

    /** Runs the app until check gives something other than null or false, for at most 20 s. */
    <T> T until(Callable<T> check) throws Exception {
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; run(20)) {
            T value = check.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
        }
        throw new AssertionError("Timed out");
    }

    /** Keeps the app running for ms of wall-clock time, Robolectric's clock moving in step. */
    void run(long ms) throws InterruptedException {
        long last = System.nanoTime(), end = last + ms * 1_000_000;
        do {
            Thread.sleep(5);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        } while (last < end);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the app as Android would: the activity is destroyed, then the service. */
    void close() {
        if (!activity.get().isDestroyed()) activity.pause().stop().destroy();
        idle();
        if (RadioService.current != null) service.destroy();
        idle();
    }

    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (script.startsWith(ANSWER)) answers.add(script.substring(ANSWER.length(), script.length() - 1));
        }
    }

    /** Decodes a packet into 16-bit silence of as many samples as the packet holds. */
    private static final class Silence implements ShadowMediaCodec.CodecConfig.Codec {
        private final boolean mpeg;
        private int channels;

        Silence(boolean mpeg) {
            this.mpeg = mpeg;
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // An MPEG-1 Layer III frame holds 1152 samples, MPEG-2 and 2.5 hold 576; ExoPlayer
            // appends a Vorbis packet's sample count to the packet. The end of stream comes empty.
            if (!in.hasRemaining()) return;
            int samples = mpeg ? ((in.get(in.position() + 1) & 0x18) == 0x18 ? 1152 : 576)
                : in.order(ByteOrder.LITTLE_ENDIAN).getInt(in.limit() - 4);
            in.position(in.limit());
            out.put(new byte[samples * channels * 2]);
        }
    }

    /** A speaker: the playback head moves at the sample rate while playing, up to what was written. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private long played, last = -1;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long now = SystemClock.uptimeMillis();
            if (last >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                played += (now - last) * track.getSampleRate() / 1000;
            }
            last = now;
            played = Math.min(played, super.getPlaybackHeadPosition());
            return (int) played;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }
}

/*
 * Tests SocketIoRadio against a local Servers.Radio: the radio connects through OkHttp, the test
 * sends packets from the server-side socket, and the listener pushes titles, counts and failure
 * messages onto one queue. Audio chunks are expected to land in the given AudioQueue.
 */
package fm.dharma1937.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketIoRadioTest {
    /**
     * Holds events in arrival order, so each test checks them by polling one after another.
     */
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    private final SocketIoRadio.Listener listener = new SocketIoRadio.Listener() {
        @Override public void title(String title) { heard.add(title); }
        @Override public void listeners(int count) { heard.add(count); }
        @Override public void failure(IOException error) { heard.add(error.getMessage()); }
    };

    /**
     * Returns null after 10 s instead of blocking, so a missing event fails the next assertEquals
     * rather than hanging the test.
     */
    private Object next() throws InterruptedException {
        return heard.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void connectsAsksForTheTitleAndPassesEventsAndAudio() throws Exception {
        try (Servers.Radio radio = new Servers.Radio()) {
            AudioQueue queue = new AudioQueue(1024);
            new SocketIoRadio(queue, listener).connect(new OkHttpClient());
            WebSocket socket = radio.sockets.poll(10, TimeUnit.SECONDS);
            // An Engine.IO probe ping; the radio is expected to answer "3probe".
            socket.send("2probe");
            socket.send(Servers.packet("title", " Morning raga "));
            socket.send(Servers.packet("listeners", 7));
            socket.send(Servers.packet("data", new byte[] {1, 2, 3}));
            assertEquals("3probe", radio.texts.poll(10, TimeUnit.SECONDS));
            // The title was sent with surrounding spaces and must arrive trimmed.
            assertEquals("Morning raga", next());
            assertEquals(7, next());
            byte[] audio = new byte[8];
            // Only the 3 queued bytes come back, though the buffer has room for 8.
            assertEquals(3, queue.read(audio, 0, 8));
            assertArrayEquals(new byte[] {1, 2, 3}, java.util.Arrays.copyOf(audio, 3));
        }
    }

    @Test
    public void serverCloseInvalidPacketAndRefusedChunkEachEndTheStreamOnce() throws Exception {
        // Each row pairs what the server sends with the failure message expected for it.
        Object[][] endings = {
            {"1", "Server closed Engine.IO"},
            {ByteString.of((byte) 0x81, (byte) 0xa3, (byte) 'n', (byte) 's', (byte) 'p'), "Invalid Socket.IO message"},
            {Servers.packet("data", new byte[5]), "Audio buffer is unavailable"},
        };
        for (Object[] ending : endings) {
            try (Servers.Radio radio = new Servers.Radio()) {
                // The last row's 5-byte chunk is larger than the 4 given here, so it is refused.
                AudioQueue queue = new AudioQueue(4);
                new SocketIoRadio(queue, listener).connect(new OkHttpClient());
                WebSocket socket = radio.sockets.poll(10, TimeUnit.SECONDS);
                if (ending[0] instanceof String) socket.send((String) ending[0]);
                else socket.send((ByteString) ending[0]);
                assertEquals(ending[1], next());
                // A later title must bring no event within 500 ms, and the queue must refuse
                // writes, so each ending is reported once.
                socket.send(Servers.packet("title", "After the end"));
                assertEquals(null, heard.poll(500, TimeUnit.MILLISECONDS));
                assertFalse(queue.offer(new byte[1]));
            }
        }
    }
}

/*
 * In-process servers for the tests, in the place of the app's: an HTTPS MockWebServer on
 * 127.0.0.1:443 with the stand-in's certificate (stubs/hosts points the app's host names here),
 * and the server side of the Socket.IO radio, which opens Engine.IO, acknowledges the root
 * namespace and hands over each socket that asks for the title.
 */
package fm.dharma1937.radio;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.ByteString;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

/**
 * The HTTPS servers the tests use, a MessagePack encoder for Socket.IO packets, and the radio's
 * WebSocket side.
 */
final class Servers {
    /**
     * Loads the key and certificate from the PKCS12 file and builds a TLS context with default
     * trust. It starts a MockWebServer on the loopback address at the fixed port 443, so only one
     * such server can run at a time and each must be closed before the next starts.
     */
    static MockWebServer https(Dispatcher dispatcher) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stub.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        MockWebServer server = new MockWebServer();
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return server;
    }

    /** A Socket.IO packet for the root namespace: an event when data is given, else a connect. */
    static ByteString packet(Object... data) throws Exception {
        try (MessageBufferPacker packer = MessagePack.newDefaultBufferPacker()) {
            packer.packMapHeader(data.length == 0 ? 2 : 3);
            packer.packString("type").packInt(data.length == 0 ? 0 : 2);
            packer.packString("nsp").packString("/");
            if (data.length > 0) packer.packString("data").packArrayHeader(data.length);
            // Strings and Integers are packed as they are. Any other value is cast to byte[] and
            // sent as binary, so any other type throws ClassCastException.
            for (Object value : data) {
                if (value instanceof String) packer.packString((String) value);
                else if (value instanceof Integer) packer.packInt((Integer) value);
                else packer.packBinaryHeader(((byte[]) value).length).writePayload((byte[]) value);
            }
            return ByteString.of(packer.toByteArray());
        }
    }

    /**
     * Every request the dispatcher lets through becomes a WebSocket handled here. It answers each
     * socket with an Engine.IO open frame and each namespace connect with a connect packet, and
     * queues the socket once it asks for the title.
     */
    static final class Radio extends WebSocketListener implements AutoCloseable {
        /** Sockets that asked for the title, text frames from the client, and ends seen. */
        final BlockingQueue<WebSocket> sockets = new LinkedBlockingQueue<>();
        final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        final BlockingQueue<String> ends = new LinkedBlockingQueue<>();
        private final BlockingQueue<WebSocket> open = new LinkedBlockingQueue<>();
        final MockWebServer server;
        /** While down, the radio answers 503; recordings are always unknown here. */
        volatile boolean down;

        Radio() throws Exception {
            server = https(new Dispatcher() {
                @Override public MockResponse dispatch(RecordedRequest request) {
                    // Recording paths get 404 even while the radio is up.
                    if (request.getPath().startsWith("/records/")) return new MockResponse().setResponseCode(404);
                    if (down) return new MockResponse().setResponseCode(503);
                    // The upgraded socket is handed to this same listener.
                    return new MockResponse().withWebSocketUpgrade(Radio.this);
                }
            });
        }

        @Override public void onOpen(WebSocket socket, Response response) {
            open.add(socket);
            // Engine.IO open packet: type 0 followed by the session JSON with no transport
            // upgrades.
            socket.send("0{\"sid\":\"test\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":20000}");
        }

        @Override public void onMessage(WebSocket socket, String text) {
            texts.add(text);
        }

        @Override public void onMessage(WebSocket socket, ByteString bytes) {
            try {
                // The binary frame is a MessagePack map, and only its data entry matters here.
                Value data = MessagePack.newDefaultUnpacker(bytes.toByteArray()).unpackValue().asMapValue().map()
                    .get(ValueFactory.newString("data"));
                // A packet with no data is the client's connect to the root namespace and is
                // acknowledged with a connect packet.
                if (data == null) socket.send(packet());
                else if (data.toString().contains("get_title")) sockets.add(socket);
            } catch (Exception error) {
                // A frame that can't be decoded fails the test through OkHttp's listener thread.
                throw new AssertionError(error);
            }
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) {
            // Records the close code the client sent, such as "closing 1000".
            ends.add("closing " + code);
        }

        @Override public void onFailure(WebSocket socket, Throwable error, Response response) {
            ends.add("failure " + error);
        }

        @Override public void close() throws Exception {
            // Closes every socket ever opened, with 1001, before shutting the server.
            for (WebSocket socket : open) socket.close(1001, null);
            server.close();
        }
    }
}

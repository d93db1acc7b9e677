/*
 * Receives a Socket.IO radio stream over an OkHttp WebSocket. Text frames carry the Engine.IO
 * open, ping and close; binary frames carry MessagePack-encoded Socket.IO packets. Once the root
 * namespace connects it requests the title, then passes listener counts and titles to the Listener
 * and audio chunks to the AudioQueue. Any protocol error, server close or refused chunk goes
 * through fail, which runs once, hands the error to the queue and the Listener and cancels the
 * socket.
 */
package fm.dharma1937.radio;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

final class SocketIoRadio extends WebSocketListener {
    /**
     * EIO=4 with transport=websocket selects Engine.IO version 4 and opens the WebSocket directly,
     * without a polling handshake.
     */
    static final String URL = "wss://radio.example/mp3_sio/?EIO=4&transport=websocket";

    private final AudioQueue audio;
    private final Listener listener;
    private WebSocket socket;
    /**
     * volatile because OkHttp callbacks run on its own threads while close may be called from
     * another.
     */
    private volatile boolean closed;

    SocketIoRadio(AudioQueue audio, Listener listener) {
        this.audio = audio;
        this.listener = listener;
    }

    void connect(OkHttpClient client) {
        socket = client.newWebSocket(new Request.Builder()
                .url(URL)
                .header("User-Agent", "DharmaRadioAndroid/0.3.8")
                .build(), this);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        if (closed) return;
        try {
            // Engine.IO packets: 0 = open, 2 = ping (answered with 3 = pong), 1 = close.
            if (text.startsWith("0")) {
                // The Engine.IO open is answered by connecting to the root namespace.
                send(webSocket, 0, null);
            } else if (text.startsWith("2")) {
                // The pong echoes whatever payload followed the ping digit.
                webSocket.send("3" + text.substring(1));
            } else if (text.startsWith("1")) {
                fail(new IOException("Server closed Engine.IO"));
            }
        } catch (IOException error) {
            fail(error);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        if (closed) return;
        try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(bytes.toByteArray())) {
            Map<Value, Value> packet = unpacker.unpackValue().asMapValue().map();
            Value namespace = packet.get(ValueFactory.newString("nsp"));
            // Packets for any namespace other than "/" are ignored.
            if (namespace == null || !namespace.isStringValue() || !namespace.asStringValue().asString().equals("/")) return;
            // Socket.IO packet types: 0 = connect, 1 = disconnect, 2 = event, 4 = connect error.
            int type = packet.get(ValueFactory.newString("type")).asIntegerValue().asInt();
            // The connect acknowledgement triggers the "get_title" request event.
            if (type == 0) send(webSocket, 2, "get_title");
            else if (type == 1 || type == 4) fail(new IOException("Socket.IO connection ended"));
            else {
                Value data = packet.get(ValueFactory.newString("data"));
                // An event is an array holding the event name and then its value; any further
                // elements are ignored.
                if (type == 2 && data != null && data.isArrayValue() && data.asArrayValue().size() >= 2) {
                    String event = data.asArrayValue().get(0).asStringValue().asString();
                    Value value = data.asArrayValue().get(1);
                    // A "data" event whose value is not binary, or that the queue refuses, ends
                    // the stream; unknown event names are skipped.
                    if (event.equals("listeners") && value.isIntegerValue()) listener.listeners(value.asIntegerValue().asInt());
                    else if (event.equals("title") && value.isStringValue()) listener.title(value.asStringValue().asString().trim());
                    else if (event.equals("data") && (!value.isBinaryValue() || !audio.offer(value.asBinaryValue().asByteArray()))) fail(new IOException("Audio buffer is unavailable"));
                }
            }
        } catch (Exception error) {
            // Missing or mistyped fields throw, such as a packet without "type", and any such
            // exception ends the stream as an invalid message.
            fail(new IOException("Invalid Socket.IO message", error));
        }
    }

    private void send(WebSocket webSocket, int type, String action) throws IOException {
        try (MessageBufferPacker packer = MessagePack.newDefaultBufferPacker()) {
            // Encodes {type, nsp: "/"} and, when an action is given, adds data: [action]; for
            // example send(ws, 2, "get_title") writes a three-entry event map.
            packer.packMapHeader(action == null ? 2 : 3);
            packer.packString("type").packInt(type);
            packer.packString("nsp").packString("/");
            if (action != null) packer.packString("data").packArrayHeader(1).packString(action);
            // WebSocket.send returns false when the socket is closing or its outgoing buffer is
            // full, and this is raised as an error.
            if (!webSocket.send(ByteString.of(packer.toByteArray()))) throw new IOException("Socket.IO send failed");
        }
    }

    @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
        if (!closed) fail(new IOException("WebSocket connection failed", error));
    }

    @Override public void onClosing(WebSocket webSocket, int code, String reason) {
        // Echoes the server's close so the WebSocket close handshake completes.
        webSocket.close(code, reason);
        if (!closed) fail(new IOException("WebSocket closed"));
    }

    @Override public void onClosed(WebSocket webSocket, int code, String reason) {
        if (!closed) fail(new IOException("WebSocket closed"));
    }

    private void fail(IOException error) {
        if (closed) return;
        // Set first, so re-entrant or later callbacks return early and the error is reported only
        // once.
        closed = true;
        audio.fail(error);
        // cancel drops the connection at once rather than closing it gracefully.
        if (socket != null) socket.cancel();
        listener.failure(error);
    }

    void close() {
        // closed is set first, so callbacks fired by this close never reach the Listener.
        closed = true;
        audio.fail(new IOException("Playback stopped"));
        // 1000 is the WebSocket normal-closure code.
        if (socket != null) socket.close(1000, "Stopped");
    }

    interface Listener {
        void title(String title);
        void listeners(int count);
        void failure(IOException error);
    }
}

/*
 * Media data source that serves either an HTTPS recording, through a Media3 HTTP source, or the
 * live stream, read from an AudioQueue that is handed to a SocketIoRadio when the source opens.
 * open chooses the branch by URI scheme, and read forwards to whichever source open set up. close
 * tears down both, and it reports the end of the transfer only if open got as far as starting it.
 */
package fm.dharma1937.radio;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;

import java.io.IOException;

import okhttp3.OkHttpClient;

final class RadioDataSource extends BaseDataSource {
    private final OkHttpClient client;
    private final SocketIoRadio.Listener listener;
    private Uri uri;
    private SocketIoRadio stream;
    private DefaultHttpDataSource recording;
    private AudioQueue queue;
    private boolean opened;

    RadioDataSource(OkHttpClient client, SocketIoRadio.Listener listener) {
        super(true);
        this.client = client;
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        long bytes;
        if ("https".equals(uri.getScheme())) {
            // Only URLs under the service's recording prefix are opened; any other https address
            // fails the open.
            if (!uri.toString().startsWith(RadioService.RECORDING_URL)) throw new IOException("Unknown recording URL");
            recording = new DefaultHttpDataSource.Factory().createDataSource();
            bytes = recording.open(dataSpec);
        } else if ("dharma".equals(uri.getScheme())) {
            queue = new AudioQueue(256 * 1024);
            stream = new SocketIoRadio(queue, listener);
            stream.connect(client);
            // The live stream has no known length, so the player treats it as unbounded.
            bytes = C.LENGTH_UNSET;
        } else {
            throw new IOException("Unknown audio source");
        }
        opened = true;
        transferStarted(dataSpec);
        return bytes;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A null recording means the live branch was opened, so the queue is read instead. A live
        // read blocks until audio arrives or the queue fails.
        int read = recording == null ? queue.read(buffer, offset, length) : recording.read(buffer, offset, length);
        if (read > 0) bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
        }
        if (recording != null) {
            recording.close();
            recording = null;
        }
        if (opened) {
            opened = false;
            transferEnded();
        }
    }
}

/*
 * The start command (start.sh): runs the app under Robolectric with the host's part from Host and
 * drives it with plugin calls read from standard input, one a line, METHOD or METHOD {json options},
 * posted as the web layer does. Each answer that the bridge hands back to the WebView is printed,
 * one a line. Between lines the app runs in step with the wall clock; at the end of input the
 * activity and the service are destroyed as Android would.
 */
package fm.dharma1937.radio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = new String("end of input");

    public static void main(String[] args) throws IOException {
        // Lines are read from the start, before Robolectric is up, and stamped with the time they
        // came, so that their spacing in time is kept.
        PipedInputStream stamped = new PipedInputStream(1 << 16);
        PrintStream out = new PrintStream(new PipedOutputStream(stamped), true);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = stdin) {
                for (String line; (line = in.readLine()) != null; ) out.println(System.nanoTime() + " " + line);
            } catch (IOException error) {
                System.err.println(error);
            }
            out.close();
        });
        reader.setDaemon(true);
        reader.start();
        System.setIn(stamped);
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Each line is posted as long after the first as it came after it.
        BlockingQueue<Map.Entry<Long, String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] stamped = line.split(" ", 2);
                    lines.add(Map.entry(Long.parseLong(stamped[0]), stamped[1]));
                }
            } catch (IOException error) {
                System.err.println(error);
            }
            lines.add(Map.entry(System.nanoTime(), END));
        });
        reader.setDaemon(true);
        reader.start();
        Host host = new Host();
        long shift = Long.MIN_VALUE;
        int posted = 0, printed = 0;
        for (long end = Long.MAX_VALUE; System.nanoTime() < end; host.run(20)) {
            Map.Entry<Long, String> next = lines.peek();
            if (next != null && shift == Long.MIN_VALUE) shift = System.nanoTime() - next.getKey();
            if (next != null && System.nanoTime() >= next.getKey() + shift) {
                String line = lines.remove().getValue();
                // After the last line, the answers still due get up to 5 s.
                if (line == END) end = System.nanoTime() + 5_000_000_000L;
                else if (!line.isBlank()) {
                    String[] call = line.trim().split("\\s+", 2);
                    try {
                        host.post(call[0], call.length > 1 ? new JSONObject(call[1]) : null);
                        posted++;
                    } catch (JSONException error) {
                        System.err.println("Not JSON options: " + call[1]);
                    }
                }
            }
            while (printed < Host.answers.size()) System.out.println(Host.answers.get(printed++));
            if (end != Long.MAX_VALUE && printed >= posted) break;
        }
        host.close();
    }
}

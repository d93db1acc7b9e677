/*
 * Checks AudioQueue, a queue of byte chunks with a byte capacity. A read never runs past the end
 * of the chunk at the head. An offer that would go over the capacity fails the queue for good, so
 * later offers are refused and each read throws one and the same IOException.
 */
package fm.dharma1937.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class AudioQueueTest {
    @Test
    public void readsReturnAtMostTheRestOfTheHeadChunk() throws IOException {
        // A capacity of 16 holds both chunks, which total 5 bytes.
        AudioQueue queue = new AudioQueue(16);
        queue.offer(new byte[] {1, 2, 3});
        queue.offer(new byte[] {4, 5});
        byte[] target = new byte[8];
        // Trace: the first read takes 1 and 2 from {1, 2, 3}. Asking for 8 then yields only the 3
        // left in that chunk, and the next read puts 4 and 5 at target[3] and target[4].
        assertEquals(2, queue.read(target, 0, 2));
        assertEquals(1, queue.read(target, 2, 8));
        assertEquals(2, queue.read(target, 3, 8));
        assertEquals(5, target[4]);
    }

    @Test
    public void overflowFailsTheQueueForGood() {
        AudioQueue queue = new AudioQueue(4);
        assertTrue(queue.offer(new byte[3]));
        // 3 bytes are held, and 2 more would make 5, over the capacity of 4.
        assertFalse(queue.offer(new byte[2]));
        // Even a single byte, which would fit, is refused once the queue has failed.
        assertFalse(queue.offer(new byte[1]));
        IOException first = null;
        for (int i = 0; i < 2; i++) {
            try {
                queue.read(new byte[4], 0, 4);
                fail();
            } catch (IOException error) {
                assertEquals("Audio buffer overflow", error.getMessage());
                // The second pass must see the very exception object thrown on the first.
                if (first != null) assertSame(first, error);
                first = error;
            }
        }
    }
}

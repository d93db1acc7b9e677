/*
 * Bounded byte buffer that passes audio chunks from a producer thread to a reading thread, with
 * every method synchronized on the queue itself. Producers call offer, and the reader blocks in
 * read until a chunk arrives. A failure from overflow, a timeout or a fail call is sticky: it
 * empties the buffer and wakes waiters, so every later offer returns false and every later read
 * throws that same exception.
 */
package fm.dharma1937.radio;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

final class AudioQueue {
    private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
    private final int capacity;
    private int size;
    private int offset;
    private IOException failure;

    AudioQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized boolean offer(byte[] bytes) {
        if (failure != null) return false;
        // Capacity is measured against bytes not yet read. With capacity 262144 and 262000 bytes
        // queued, a 200-byte chunk fails the whole queue instead of waiting for space.
        if (size + bytes.length > capacity) {
            fail(new IOException("Audio buffer overflow"));
            return false;
        }
        if (bytes.length > 0) {
            chunks.add(bytes);
            size += bytes.length;
            notifyAll();
        }
        return true;
    }

    synchronized int read(byte[] target, int targetOffset, int requested) throws IOException {
        if (requested == 0) return 0;
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (chunks.isEmpty() && failure == null) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                fail(new IOException("Timed out waiting for audio"));
                break;
            }
            try {
                TimeUnit.NANOSECONDS.timedWait(this, remaining);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new IOException(error);
            }
        }
        if (failure != null) throw failure;
        byte[] chunk = chunks.peek();
        // A read returns at most the rest of the head chunk, so it can return fewer bytes than
        // requested even when more chunks are queued.
        int count = Math.min(requested, chunk.length - offset);
        System.arraycopy(chunk, offset, target, targetOffset, count);
        offset += count;
        size -= count;
        if (offset == chunk.length) {
            chunks.remove();
            offset = 0;
        }
        return count;
    }

    synchronized void fail(IOException error) {
        failure = error;
        chunks.clear();
        size = 0;
        notifyAll();
    }
}

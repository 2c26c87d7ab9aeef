package app.linereader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads newline-terminated lines of text from an {@link InputStream}.
 * Lines may end with LF or CRLF.
 */
class LineReader implements Closeable {
    /**
     * Compared byte-wise with the buffer contents, so line ends are found before any decoding.
     */
    private static final byte CR = (byte) '\r';
    private static final byte LF = (byte) '\n';
    private final Charset charset;

    private final InputStream source;
    /**
     * Null once closed; close and readLine both test this under the lock on source.
     */
    private byte[] buffer;
    /**
     * Bytes from position up to limit are unread; position >= limit means the buffer must be
     * refilled.
     */
    private int position;
    private int limit;

    /**
     * Creates a new reader to read lines of text from {@code in}.
     *
     * @param charset must be the supported charset.
     * @throws NullPointerException     if any argument is null.
     * @throws IllegalArgumentException if {@code charset} is not supported.
     */
    public LineReader(InputStream in, Charset charset) {
        this(in, 8192, charset);
    }

    /**
     * Creates a new reader to read lines of text from {@code in}.
     *
     * @param capacity must be non-negative.
     * @param charset  must be the supported charset.
     * @throws NullPointerException     if any argument is null.
     * @throws IllegalArgumentException if {@code capacity} is negative or
     *                                  {@code charset} is not supported.
     */
    public LineReader(InputStream in, int capacity, Charset charset) {
        if (in == null || charset == null) throw new NullPointerException();
        if (capacity < 0) throw new IllegalArgumentException("capacity <= 0");
        // Only a charset equal to US_ASCII is accepted; any other, even one the platform
        // supports, is rejected.
        if (!(charset.equals(StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        this.source = in;
        this.charset = charset;

        this.buffer = new byte[capacity];
    }

    /**
     * Closes the reader and its source. This releases the backing input
     * stream and internal buffers. Do not call {@link #readLine} after
     * invoking this method, or that method will throw {@code IOException}.
     * Subsequent calls to {@code close} have no effect.
     */
    @Override
    public void close() throws IOException {
        // Same monitor as readLine, so close cannot null the buffer while a line is being read.
        synchronized (source) {
            // A second close finds the buffer null and does not close the source again.
            if (buffer != null) {
                buffer = null;
                source.close();
            }
        }
    }

    /**
     * Fills the internal buffer and resets the read pointer to the first
     * byte in the buffer together with the amount of bytes available for
     * reading. An EOFException is thrown if the stream is exhausted.
     */
    private void fill() throws IOException {
        // A read may return fewer bytes than asked for; limit records the actual count.
        int bytes = source.read(buffer, 0, buffer.length);
        if (bytes == -1) {
            // End of stream always throws, even after part of a line was collected, so a last line
            // with no LF is never returned.
            throw new EOFException();
        }
        position = 0;
        limit = bytes;
    }

    /**
     * Read a <tt>\n</tt>- or <tt>\r\n</tt>-terminated line.
     *
     * @return the next line from the input.
     * @throws java.io.IOException if the reader is closed, the stream ends
     *                             or the underlying stream fails.
     */
    public String readLine() throws IOException {
        synchronized (source) {
            if (buffer == null) {
                throw new IOException("LineReader is closed");
            }
            // Refill only once every buffered byte has been consumed.
            if (position >= limit) {
                fill();
            }
            for (int i = position; i != limit; ++i) {
                if (buffer[i] == LF) {
                    // A CR just before the LF is dropped, so "ab\r\n" gives "ab". The i !=
                    // position test keeps the lookup inside the current line.
                    int lineEnd = (i != position && buffer[i - 1] == CR) ? i - 1 : i;
                    String res = new String(buffer, position, lineEnd - position,
                            charset.name());
                    // Skip past the LF so the next call starts on the following line.
                    position = i + 1;
                    return res;
                }
            }
            /*
             * Slow path: the line continues past the buffered bytes, so it is
             * collected across refills of the buffer.
             */
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    (limit - position + 80)) {
                // Strips one trailing CR, which covers a CRLF split across two fills where the CR
                // was written from an earlier buffer.
                @Override
                public String toString() {
                    int length = (count > 0 && buf[count - 1] == '\r')
                            ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e); // Since we control the charset this
                        // will never happen.
                    }
                }
            };
            while (true) {
                out.write(buffer, position, limit - position);
                // If fill throws, position >= limit still holds, so a later call refills rather
                // than copying the same bytes again.
                this.limit = -1; // Mark this buffer as read already.
                fill();
                for (int i = position; i != limit; ++i) {
                    if (buffer[i] == LF) {
                        // Skips an empty write when the LF is the first byte of the new buffer.
                        if (i != position) {
                            out.write(buffer, position, i - position);
                        }
                        position = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }
}

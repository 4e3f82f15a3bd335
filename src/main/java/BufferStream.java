/*
 * Exposes ByteArrayOutputStream's own backing array without copying; only the first size() bytes
 * hold written data.
 */
import java.io.ByteArrayOutputStream;

public final class BufferStream extends ByteArrayOutputStream {
    public BufferStream() {
    }

    public BufferStream(int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        return this.buf;
    }
}

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is an input stream filter which counts how many bytes
 * of data has been read from the underlying input stream.
 */
public final class CountingInputStream extends InputStream {
    private InputStream source;
    /** Public property telling how many bytes have been read from the stream. */
    public int totalRead;
    
    /**
     * totalRead counts bytes taken from the source, including buffered bytes not yet returned.
     */
    private byte[] buffer = new byte[512];
    private int position;
    private int available = 0;
    
    // Constructor for a CountingInputStream.
    // @param in original source stream
    public CountingInputStream (final InputStream in) throws IOException {
        source = in;
        totalRead = 0;
    }
    
    // Fills the buffer with data from the source
    private void fill () throws IOException {
        position = 0;
        available = source.read(buffer, 0, 512);
        if (available > 0) {
            totalRead += available;
        }
    }
    
    // Read one byte from the stream
    public final int read() throws IOException {
        // -1 is returned only when the source itself reports end of stream.
        if (available < 1) {
            fill();
            if (available < 0) { 
                return -1;
            }
        }
        available--;
        return buffer[position++] & 255;
    }
    
    // Read data from the stream.
    // @param b storage of desired capacity
    public final int read (final byte[] b, int off, int len) throws IOException {
        int rc = 0;
        // Buffered bytes are served first; the rest is read straight from the source.
        if (available > 0) {
            final int n = Math.min(available, len);
            System.arraycopy(buffer, position, b, off, n);
            available -= n;
            position += n;
            rc = n;
            off += n;
            len -= n;
        }
        // Unlike a plain read, this keeps reading until len bytes arrive or the stream ends. -1 is
        // returned only when no bytes were copied at all.
        while (len > 0) {
            int n = source.read(b, off, len);
            if (n < 0) {
                if (rc == 0) {
                    return -1;
                }
                break;
            }
            totalRead += n;
            rc += n;
            off += n;
            len -= n;
        }
        return rc;
    }
    
    // The CountingInputStream does not support marking.
    public final boolean markSupported () {
        return false;
    }
    
    // Close source
    public final void close () throws IOException {
        // Only closes the source; the buffer is left as it is.
        source.close();
    }
}

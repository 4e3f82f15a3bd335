/*
 * Writes records byte by byte and checks what RecordParser reads from them: fields, flags, marks,
 * the end of input and failures. It also checks what CountingInputStream counts. JUnit makes a new
 * instance for each test, so every test starts with an empty buffer.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class RecordParserTest {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * Takes a copy of what has been written so far, so it must be called after the records are
     * written.
     */
    private RecordParser parser() throws IOException {
        return new RecordParser(new ByteArrayInputStream(bytes.toByteArray()), false);
    }

    @Test
    public void wrappedRecordIsReadWithItsFlag() throws IOException {
        out.writeByte('+');
        out.writeByte('D');
        // 65535 written as a short reads back as the signed value -1.
        out.writeShort(65535);
        ParseState record = parser().readRecord();
        assertEquals('D', record.tag);
        assertEquals(-1, record.shortVal);
        assertTrue(record.wrapped);
    }

    @Test
    public void markMarksOnlyTheNextControlWhateverComesBetween() throws IOException {
        out.writeByte('C');
        out.writeByte('N');
        out.writeUTF("");
        for (int i = 0; i < 2; i++) {
            out.writeByte('x');
            out.writeUTF("name");
            out.writeUTF("value");
        }
        RecordParser parser = parser();
        // The first two reads give the C record and the N record. The C still marks the first x
        // control despite the N between them. Once input runs out, it reads as a '-' record.
        parser.readRecord();
        parser.readRecord();
        ParseState record = parser.readRecord();
        assertEquals("value", record.value);
        assertTrue(record.marked);
        assertFalse(parser.readRecord().marked);
        assertEquals('-', parser.readRecord().tag);
        assertFalse(parser.hasMore);
    }

    @Test(expected = IOException.class)
    public void stringLongerThanTheBufferFails() throws IOException {
        out.writeByte('T');
        out.writeShort(1537);
        out.write(new byte[1537]);
        parser().readRecord();
    }

    @Test(expected = IOException.class)
    public void shortExtensionFails() throws IOException {
        out.writeByte('\\');
        // The data stops after five bytes, short of what this extension record needs, so reading
        // runs out.
        out.writeShort(1);
        out.writeShort(10);
        out.write(new byte[5]);
        parser().readRecord();
    }

    @Test
    public void countingStreamCountsWhatItTakesFromTheSource() throws IOException {
        byte[] data = new byte[1000];
        data[512] = 7;
        CountingInputStream in = new CountingInputStream(new ByteArrayInputStream(data));
        // Reading one byte pulls a 512-byte block, so the count is 512 though only data[0] was
        // handed out. The 600-byte read gets data[1] to data[600], so chunk[511] is the 7 at
        // data[512]. That read takes 89 more bytes from the source, 601 in all.
        assertEquals(0, in.read());
        assertEquals(512, in.totalRead);
        byte[] chunk = new byte[600];
        assertEquals(600, in.read(chunk, 0, 600));
        assertEquals(7, chunk[511]);
        assertEquals(601, in.totalRead);
        assertEquals(399, in.read(chunk, 0, 600));
        assertEquals(1000, in.totalRead);
        assertEquals(-1, in.read(chunk, 0, 600));
        assertEquals(-1, in.read());
    }
}

/*
 * Reads a binary document from a stream: an optional version byte, a fixed header through
 * readHeader, then one tagged record per readRecord call. readRecord resets and refills the single
 * ParseState it owns and returns that same object each time, so the caller must use one record
 * before asking for the next. Text comes either as readUTF strings or as length-prefixed bytes
 * that Settings.decodeChars turns into the state's charBuf. hasMore turns false at end of stream
 * or on a 'Q' record.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RecordParser {
    private DataInputStream in;
    private ParseState state = new ParseState();
    public int entryCount;
    public int magic;
    public int flags;
    public int columns;
    public int recordCount;
    public int tableSize;
    public int tableOffset;
    public int extraCount;
    public byte extraByte;
    public int extraValue;
    public String title;
    public boolean hasMore = true;
    public int version;
    private byte[] signature = new byte[4];
    public int maxLength;
    private byte[] utfBuffer = new byte[1536];
    /**
     * Set by a 'C' record and used up by the next item record, whatever records come between.
     */
    private boolean markNext = false;

    public RecordParser(InputStream stream, boolean readVersion)
            throws IOException {
        this.in = new DataInputStream(stream);
        // Without the version byte, version stays 0 and readHeader reads neither optional field.
        if (readVersion)
            this.version = this.in.readUnsignedByte();
    }

    public final void readHeader()
            throws IOException {
        // Fixed big-endian layout: int, entryCount, an ignored ushort, flags, maxLength, an
        // ignored ushort, an ignored int, tableSize, recordCount, columns, an ignored ushort,
        // tableOffset. Ignored fields must still be read so that the following fields line up.
        this.magic = this.in.readInt();
        this.entryCount = this.in.readUnsignedShort();
        this.in.readUnsignedShort();
        this.flags = this.in.readUnsignedShort();
        this.maxLength = this.in.readUnsignedShort();
        this.in.readUnsignedShort();
        this.in.readInt();
        this.tableSize = this.in.readUnsignedShort();

        this.recordCount = this.in.readUnsignedShort();
        this.columns = this.in.readUnsignedShort();
        this.in.readUnsignedShort();
        this.tableOffset = this.in.readUnsignedShort();

        // Version 5 adds extraCount; version 6 and later add extraByte as well.
        if (this.version > 0x04)
            this.extraCount = this.in.readUnsignedShort();
        if (this.version > 0x05)
            this.extraByte = this.in.readByte();
        this.title = this.in.readUTF();


    }

    private int readString(char[] target) throws IOException {
        // The byte length comes first as an unsigned short. A length over the 1536-byte buffer
        // throws before any bytes are read, leaving the stream inside the record. Returns the
        // number of chars decoded.
        int len = this.in.readUnsignedShort();
        if (len > this.utfBuffer.length) {
            throw new IOException("string of " + len + " bytes exceeds buffer");
        }
        this.in.readFully(this.utfBuffer, 0, len);
        return Settings.decodeChars(this.utfBuffer, 0, len, target, 0);
    }

    public final ParseState readRecord()
            throws IOException {
        ParseState outRecord = this.state;
        outRecord.reset();
        char tag;
        try {

            // End of stream here ends parsing without an error: hasMore becomes false and the
            // returned state keeps tag '-' from reset.
            tag = (char) this.in.readUnsignedByte();
            outRecord.tag = tag;

        } catch (IOException e) {
            hasMore = false;
            return outRecord;
        }

        switch (tag) {

            case '+':
                // the wrapped record is read into the same state
                readRecord();
                outRecord.wrapped = true;
                break;

            case '0':
                outRecord.count = this.in.readUnsignedByte();
                break;

            case '1':
                // Tags '1' to '3' store their int on the parser, not in the returned state.
                this.extraValue = this.in.readInt();
                break;

            case '2':
            case '3':
                this.extraValue = this.in.readInt();
                break;

            case 'D':
                outRecord.shortVal = (short) this.in.readUnsignedShort();
                break;

            case 'F':
                outRecord.action = this.in.readUTF();
                outRecord.mode = this.in.readUnsignedByte();
                outRecord.name = this.in.readUTF();
                // An empty name is returned as null.
                if ((outRecord.name != null) && (outRecord.name.length() == 0)) {
                    outRecord.name = null;
                }
                break;

            case 'A':
                outRecord.title = this.in.readUTF();
                break;

            case 'M':
                outRecord.title = this.in.readUTF();
                outRecord.text = this.in.readUTF();
                break;

            case 'K':
                outRecord.startIndex = this.in.readUnsignedShort();
                outRecord.endIndex = this.in.readUnsignedShort();
                outRecord.shortVal2 = (short) this.in.readUnsignedShort();
                break;

            case 'J':
                outRecord.startIndex = this.in.readUnsignedShort();
                outRecord.endIndex = this.in.readUnsignedShort();
                break;

            case 'Y':
                outRecord.shortVal2 = (short) this.in.readUnsignedByte();
                break;

            case 'Q':
                this.hasMore = false;
                break;

            case 'T':
                outRecord.charCount = readString(outRecord.charBuf);
                break;

            case 'R':
                outRecord.shortVal = (short) this.in.readUnsignedShort();
                break;

            case 'W':
            case 'm':
                outRecord.charCount = readString(outRecord.charBuf);
                break;

            case 'S':
                // The same four-byte array is returned every time, so its contents change with the
                // next 'S' record.
                this.in.readFully(this.signature);
                outRecord.data = this.signature;
                break;

            case 'L':
                outRecord.charCount = readString(outRecord.charBuf);
                break;

            case 'P':
                outRecord.charCount = readString(outRecord.charBuf);
                break;

            case 'I':
                // Three shorts come before the string; input is left just past the string so the
                // caller can read the data that follows.
                int start = this.in.readUnsignedShort();
                int end = this.in.readUnsignedShort();
                int size = this.in.readUnsignedShort();

                outRecord.charCount = readString(outRecord.charBuf);
                outRecord.input = this.in;
                outRecord.startIndex = start;
                outRecord.endIndex = end;
                outRecord.dataLen = size;
                break;

            case 'N':
                outRecord.text = this.in.readUTF();
                break;

            case 'U':
                outRecord.input = this.in;
                break;

            case 'y':
                outRecord.shortVal2 = (short) this.in.readUnsignedShort();
                break;

            case 'k':
                // prevTag comes from one byte here but from an unsigned short under 'O', whose two
                // further shorts are read and dropped.
                outRecord.prevTag = (char) this.in.readUnsignedByte();
                outRecord.text = this.in.readUTF();
                break;

            case 'O':
                outRecord.prevTag = (char) this.in.readUnsignedShort();
                this.in.readUnsignedShort();
                this.in.readUnsignedShort();
                break;

            case 'C':
                // marks the next string record
                this.markNext = true;
                break;

            case 'a':
            case 'b':
            case 'c':
            case 'e':
            case 'h':
            case 'i':
            case 'o':
            case 'p':
            case 'r':
            case 's':
            case 'u':
            case 'x':

                // marked is copied from markNext, and markNext is cleared below, so only the first
                // item record after a 'C' is marked.
                outRecord.marked = this.markNext;

                switch (tag) {

                    case 'a':
                    case 'b':
                    case 'e':
                    case 'h':
                    case 'i':
                    case 'p':
                    case 'u':
                    case 'x':
                        outRecord.itemName = this.in.readUTF();
                        outRecord.value = this.in.readUTF();
                        break;

                    case 'c':
                    case 'r':
                        outRecord.itemName = this.in.readUTF();
                        outRecord.value = this.in.readUTF();
                        outRecord.flagA = (this.in.readByte() != 0);
                        break;

                    case 'o':
                        outRecord.itemName = this.in.readUTF();
                        outRecord.value = this.in.readUTF();
                        outRecord.flagA = (this.in.readByte() != 0);
                        break;

                    case 's':
                        outRecord.itemName = this.in.readUTF();
                        outRecord.flagA = (this.in.readByte() != 0);
                        // optionCount is read as a signed short, unlike the unsigned reads
                        // elsewhere.
                        outRecord.optionCount = this.in.readShort();
                        break;

                    default:
                        break;
                }
                this.markNext = false;
                break;

            case '\\':
                // An extension block: an ignored ushort, then a byte length and that many bytes
                // skipped; a length of 10 with only 7 bytes skipped throws.
                this.in.readUnsignedShort();
                int len = this.in.readUnsignedShort();

                int skipped = this.in.skipBytes(len);
                if (skipped < len) {
                    throw new IOException("couldn't skip " + len + " bytes when parsin extension");
                }
                break;

            // Unknown tags consume only their tag byte.
            default:
                break;
        }

        return outRecord;
    }


}

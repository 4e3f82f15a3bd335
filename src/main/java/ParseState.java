import java.io.DataInputStream;

/**
 * Filled by RecordParser and reused for every record, so copy out any field needed before the next
 * read.
 */
public final class ParseState {
    public DataInputStream input;
    public char tag = '-';
    public short shortVal;
    public String text;
    public byte[] data;
    public int startIndex;
    public int endIndex;
    public String label;
    public int mode;
    public String name;
    public String kind;
    public String owner;
    public short shortVal3;
    public boolean flagC;
    public boolean flagB;
    public boolean flagA;
    public int count;
    public short shortVal2;
    public char prevTag;
    public int index;
    public char[] charBuf = new char[512];
    public String text2;
    public int dataLen;

    /**
     * index, charBuf, text2, dataLen and flagB are not cleared. They carry over from the previous
     * record until a tag assigns them.
     */
    public final void reset() {
        this.input = null;
        this.tag = '-';
        this.shortVal = 0;
        this.text = null;
        this.data = null;
        this.startIndex = 0;
        this.endIndex = 0;
        this.label = null;
        this.mode = 0;
        this.name = null;
        this.kind = null;
        this.owner = null;
        this.shortVal3 = 0;
        this.flagC = false;
        this.flagA = false;
        this.count = 0;
        this.shortVal2 = 0;
        this.prevTag = '-';
    }
}

/*
 * One mutable record that RecordParser fills and returns on every readRecord call. Which fields
 * hold data depends on tag. The other fields keep their reset values or, for those reset leaves
 * alone, what earlier records put there.
 */
import java.io.DataInputStream;

public final class ParseState {
    public DataInputStream input;
    public char tag = '-';
    public short shortVal;
    public String text;
    public byte[] data;
    public int startIndex;
    public int endIndex;
    public String action;
    public int mode;
    public String name;
    public String itemName;
    public String value;
    public short optionCount;
    public boolean wrapped;
    public boolean marked;
    public boolean flagA;
    public int count;
    public short shortVal2;
    public char prevTag;
    public int charCount;
    /**
     * Holds text decoded from length-prefixed strings; only the first charCount chars belong to
     * the record that set it.
     */
    public char[] charBuf = new char[512];
    public String title;
    public int dataLen;

    /**
     * charCount, charBuf, title, dataLen and marked are not cleared. They carry over from the
     * previous record until a tag assigns them.
     */
    public final void reset() {
        this.input = null;
        this.tag = '-';
        this.shortVal = 0;
        this.text = null;
        this.data = null;
        this.startIndex = 0;
        this.endIndex = 0;
        this.action = null;
        this.mode = 0;
        this.name = null;
        this.itemName = null;
        this.value = null;
        this.optionCount = 0;
        this.wrapped = false;
        this.flagA = false;
        this.count = 0;
        this.shortVal2 = 0;
        this.prevTag = '-';
    }
}

/*
 * Pairs a Font from Font.getFont with a padding; the empty constructor leaves font null and
 * padding 0.
 */
import javax.microedition.lcdui.Font;

public final class FontSpec {
    public Font font = null;
    public int padding = 0;

    public FontSpec() {
    }

    public FontSpec(int face, int style, int size, int padding) {
        this.font = Font.getFont(face, style, size);
        this.padding = padding;
    }
}

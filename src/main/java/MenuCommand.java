/*
 * A Command that also knows its drawn width and its place on the owner's toolbar, so hitTest can
 * map pointer presses to it.
 */
import javax.microedition.lcdui.Command;

public final class MenuCommand extends Command {
    private final BrowserScreen owner;
    public int width;
    public int padding;
    public int alignment;

    public MenuCommand(BrowserScreen screen, String label, int alignment) {
        this(screen, label, Command.SCREEN, alignment);
    }

    public MenuCommand(BrowserScreen screen, String label, int commandType, int alignment) {
        super(label, commandType, 1);
        this.owner = screen;
        this.padding = 2;
        this.alignment = alignment;
        // Label width in largeFont plus padding on both sides.
        this.width = (Settings.stringWidth(BrowserScreen.largeFont, label) + this.padding * 2);
        Settings.fontHeight(BrowserScreen.largeFont);
    }

    public final boolean hitTest(int x, int y) {
        int top = this.owner.getHeight() - this.owner.toolbarHeight;
        int left = 0;
        if ((this.owner.tab == null) || (this == BrowserScreen.emptyCmd))
            return false;
        // Alignment 2 puts the command at the right edge, any other value at the left. Bounds are
        // exclusive, so with screen width 176 and command width 40, x from 137 to 175 hits.
        if (this.alignment == 2)
            left = this.owner.getWidth() - this.width;
        if ((x > left) && (x < left + this.width) && (y > top) && (y < top + this.owner.toolbarHeight))
            return true;
        return false;
    }
}

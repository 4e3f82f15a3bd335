import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Shows a prompt page's title and text until dismissed, then the canvas again.
 */
public final class PromptDialog extends Alert {
    private BrowserScreen screen;

    public PromptDialog(BrowserScreen screen, String title, String text) {
        super(title, text, null, AlertType.INFO);
        this.screen = screen;
        setTimeout(FOREVER);
    }

    public void show() {
        screen.display.setCurrent(this, screen);
    }
}

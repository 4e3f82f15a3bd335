import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: startApp creates the BrowserScreen and lets its startup steps run.
 */
public final class Browser extends MIDlet {
    public Display display;
    public BrowserScreen screen;

    protected void startApp() {
        if (screen == null) {
            display = Display.getDisplay(this);
            screen = new BrowserScreen(this);
            display.callSerially(screen);
        }
    }

    protected void pauseApp() {
    }

    /**
     * Saves the history of the page view, the page shown last included.
     */
    public void destroyApp(boolean unconditional) {
        if (screen != null && screen.tab != null && screen.tab.history != null) {
            if (screen.tab.shownUrl != null) {
                screen.tab.history.addElement(screen.tab.shownUrl);
            }
            Settings.saveHistory(screen.tab.history);
        }
    }
}

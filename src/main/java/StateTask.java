import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * A generic, indexed task class for various tasks for BrowserScreen.
 */
public final class StateTask extends java.util.TimerTask {
    /**
     * state selects the action in run(): 0 periodic update, 2 key repeat polling, 4 and 5 showing
     * the screen, 9 start page loading.
     */
    public BrowserScreen screen;
    public int state;
    public PhoneTextBox textBox;

    public Alert alert = null;

    // Public constructor.
    public StateTask (final BrowserScreen screen, final int state) {
        this.screen = screen;
        this.state = state;
    }

    public final void run () {
        long t;
        Page page;
        switch (state) {
        case 0:
            screen.periodicUpdate();
            break;

        case 2:
            // check for repeating key events
            t = System.currentTimeMillis();
            // While a key is held, a repeat fires only after Settings.keyRepeatDelay since the
            // last event, and only when no paint is running and at least 50 ms have passed since
            // the last paint.
            if (screen.keyHeld) {
                // Another screen took the display, so the held key is dropped.
                if (screen.display.getCurrent() != screen) {
                    screen.keyHeld = false;
                    return;
                }
                if (screen.repeating && (screen.lastKeyTime >= t - Settings.keyRepeatDelay)) {
                    return;
                }
                screen.repeating = false;
                if (!screen.painting && t - screen.lastPaintTime > 50) {
                    screen.handleKey(screen.pendingKey, (int) (t - screen.repeatStart));
                }
                screen.lastKeyTime = t;
            }
            // abort if keyboard has been idle enough
            else if (screen.lastKeyTime < t - 20000) {
                // After 20 seconds without keys the poll task cancels itself and clears its slot,
                // so a new one can be scheduled.
                screen.pollTask = null;
                this.cancel();
            }
            break;

        case 4:
            // shows the screen, then schedules state 5 for the same text box
            screen.display.setCurrent(screen);
            state = 5;
            // The model is set 50 ms after the screen is shown, by a new task that carries the
            // same text box.
            final StateTask task2 = new StateTask(screen, 5);
            task2.textBox = textBox;
            screen.timer.schedule(task2, 50);
            break;

        case 5:
            screen.tab.setModel(textBox.item);
            break;

        case 9:
            if (screen == null) {
                break;
            }
            alert = new Alert(null, null, null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            page = new Page(screen, screen.tab, null, null, null);
            if (screen.tab != null) {
                screen.tab.remember();
                screen.tab.page = page;
                screen.tab.shownUrl = Settings.startPageUrl;
            }
            final int status = loadPage(page, Settings.startPageUrl);
            if (screen.tab != null && screen.tab.page == page) {
                screen.tab.showPage(page);
            }
            // A page that loaded completely needs no alert.
            if (status == 2) {
                return;
            }
            if (status == 1) {
                page.setState(8);
                alert.setString(Settings.getText(176));
            } else {
                page.setState(8);
                alert.setString(Settings.formatText(177, "http://help.opera.com/operamini/1.2/hu/") + page.getText());
            }
            if (screen.midlet != null && screen.midlet.display != null) {
                screen.midlet.display.setCurrent(alert, screen);
            }
            break;

        }
    }

    // Loads the given URL into the page.
    // @return 0 if nothing was loaded or loading failed, otherwise 2 if the page's loaded flag is set and 1 if not
    private static int loadPage (final Page page, final String url) {
        if ((page == null) || (url == null)) {
            return 0;
        }
        int rc = 0;
        // The loading flag is cleared and the page released in finally, even when the load throws.
        // Any Throwable leaves the result 0.
        BrowserScreen.loading = true;
        try {
            page.load("", false, true, url);
            rc = page.loaded ? 2 : 1;
        } catch (final Throwable t) {
        } finally {
            BrowserScreen.loading = false;
            page.release();
        }
        return rc;
    }
}

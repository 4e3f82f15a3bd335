/*
 * Checks the first start of a fresh browser and then its exit. Methods run in name order, so
 * "first..." runs before "then...", which ends the midlet the first test used.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends BrowserTestSupport {
    @BeforeClass
    public static void start() throws Exception {
        startBrowser();
    }

    @Test
    public void firstStartShowsFirstRunPageOverStartPageOnce() throws Exception {
        assertEquals(5, BrowserScreen.loadStep);
        assertEquals("opera:firsttime", screen.tab.page.getUrl());
        // The start page lies under the first-run page in the history, so okCmd returns to it.
        assertTrue(screen.tab.history.contains("opera:start"));

        ui(() -> screen.commandAction(BrowserScreen.okCmd, screen));
        Page start = screen.tab.page;
        assertEquals("opera:start", start.getUrl());
        assertSame(screen.urlField, start.elementAt(screen.tab.focusIndex));
        assertTrue(start.getLayout().contains(screen.searchField));
        assertEquals("http://www.google.hu/", start.linkAt(start.entries[2]));
        assertSame(BrowserScreen.bookmarksCmd, screen.mDefaultLeftCommand);

        // Reloading Settings shows that the cleared first-run flag was stored.
        Settings.initialize();
        assertFalse(Settings.firstRun);
    }

    @Test
    public void thenExitUrlEndsTheMidletAndSavesHistory() throws Exception {
        screen.tab.history.addElement("http://example.org/");
        // opera:exit is opened from the display's event queue. The wait ends when the bridge no
        // longer reports this test's midlet as current.
        screen.display.callSerially(() -> screen.openUrl("opera:exit"));
        waitFor(() -> midlet != MIDletBridge.getCurrentMIDlet());
        assertTrue(Settings.loadHistory().contains("http://example.org/"));
        assertEquals("opera:start", Settings.loadHistory().lastElement());
    }
}

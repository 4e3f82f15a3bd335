/*
 * Drives one running browser through its menus, bookmarks, history clearing, rebuilt commands and
 * pointer taps, and checks the pages, focus and stored settings that follow. The browser starts
 * once per class with two served pages. Screen work runs through ui, and loads are awaited with
 * waitFor. Tests share the screen and Settings, so closeMenus puts the screen back on display and
 * reopens the start page after each test. Bookmark changes stay for the tests that run after.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.SoftKeys;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends BrowserTestSupport {
    @BeforeClass
    public static void start() throws Exception {
        startBrowser();
        open("opera:start");
        page("/a.html", "<p>egy</p>");
        page("/b.html", "<p>kettő</p>");
    }

    /**
     * A test can end with a TextBox on display, as the pointer test does, so the screen is made
     * current again before the start page is reopened.
     */
    @After
    public void closeMenus() throws Exception {
        screen.display.setCurrent(screen);
        open("opera:start");
    }

    private static void key(int key) throws Exception {
        ui(() -> screen.keyPressed(key));
        ui(() -> screen.keyReleased(key));
    }

    /**
     * Settings.bookmarks holds a title and then an address for each bookmark, so the even indexes
     * are titles. Four pairs give "Google Wikipédia Index Helyi", and trim drops the last space.
     */
    private static String bookmarkTitles() {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < Settings.bookmarks.size(); i += 2) {
            titles.append(Settings.bookmarks.elementAt(i)).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void mainMenuOpensItsEntriesAndSubmenu() throws Exception {
        ui(() -> screen.commandAction(BrowserScreen.mDefaultCommand, screen));
        assertSame(screen.mainMenu, screen.activeMenu);
        assertEquals("opera:menu", screen.mainMenu.page.getUrl());
        for (int i = 0; i < 6; i++) {
            key(Canvas.KEY_NUM8);
        }
        assertEquals("opera:history", screen.mainMenu.page.linkAt(screen.mainMenu.focusIndex));
        ui(() -> screen.commandAction(BrowserScreen.selectCmd, screen));
        assertEquals("opera:history", screen.tab.page.getUrl());

        ui(() -> screen.commandAction(BrowserScreen.mDefaultCommand, screen));
        assertEquals(screen.mainMenu.page.entries[0], screen.mainMenu.focusIndex);
        for (int i = 0; i < 9; i++) {
            key(Canvas.KEY_NUM8);
        }
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM4);
        key(Canvas.KEY_NUM2);
        assertEquals("opera:testconnection", screen.mainMenu.page.linkAt(screen.mainMenu.focusIndex));
        // KEY_NUM4 then leaves the menu without following a link. The tab keeps opera:history, and
        // the down key moves the page's own focus to its second entry.
        key(Canvas.KEY_NUM4);
        key(Canvas.KEY_NUM8);
        assertEquals("opera:history", screen.tab.page.getUrl());
        assertEquals(screen.tab.page.entries[1], screen.tab.focusIndex);
    }

    @Test
    public void bookmarksOpenAndMoveOnTheStartPage() throws Exception {
        Settings.bookmarks.addElement("Helyi");
        Settings.bookmarks.addElement(web + "/a.html");
        assertEquals("Google Wikipédia Index Helyi", bookmarkTitles());
        ui(() -> screen.commandAction(BrowserScreen.bookmarksCmd, screen));
        assertSame(screen.bookmarksMenu, screen.activeMenu);
        // Three steps down and KEY_NUM5 open the fourth bookmark, which is the added /a.html.
        for (int i = 0; i < 3; i++) {
            key(Canvas.KEY_NUM8);
        }
        key(Canvas.KEY_NUM5);
        waitFor(() -> !screen.tab.loading && (web + "/a.html").equals(screen.tab.page.getUrl()));

        open("opera:start");
        // Start-page entries 2 to 5 are the bookmarks in order. Moving the first up or the last
        // down changes nothing, as the unchanged titles show.
        ui(() -> screen.tab.select(screen.tab.page.entries[2]));
        ui(() -> screen.openUrl("opera:bookmark-up"));
        ui(() -> screen.tab.select(screen.tab.page.entries[5]));
        ui(() -> screen.openUrl("opera:bookmark-down"));
        assertEquals("Google Wikipédia Index Helyi", bookmarkTitles());

        // With Wikipédia focused, the main-menu action reached here swaps it with the bookmark
        // below. The rebuilt start page then shows Index in the second bookmark slot.
        ui(() -> screen.tab.select(screen.tab.page.entries[3]));
        ui(() -> screen.commandAction(BrowserScreen.mDefaultCommand, screen));
        for (int i = 0; i < 9; i++) {
            key(Canvas.KEY_NUM8);
        }
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM5);
        assertEquals("Google Index Wikipédia Helyi", bookmarkTitles());
        assertEquals("Index", ((String[]) screen.tab.page.elementAt(screen.tab.page.entries[3]))[1]);
        ui(() -> screen.tab.select(screen.tab.page.entries[4]));
        ui(() -> screen.openUrl("opera:bookmark-delete"));
        assertEquals("Google Index Helyi", bookmarkTitles());
        // Reloading Settings keeps the new order and the deletion, so both were stored and not
        // only held in memory.
        Settings.initialize();
        assertEquals("Google Index Helyi", bookmarkTitles());
    }

    @Test
    public void clearingTheHistoryEmptiesItAndItsRecords() throws Exception {
        open(web + "/a.html");
        ui(() -> screen.showUrlInput());
        TextBox urlBox = (TextBox) screen.display.getCurrent();
        urlBox.setString(web.substring(7) + "/b.html");
        ui(() -> screen.commandAction(BrowserScreen.okCmd, urlBox));
        waitFor(() -> !screen.tab.loading && screen.tab.page.getUrl().startsWith("0/"));
        Settings.saveHistory(screen.tab.history);
        Page history = open("opera:history");
        assertEquals(web.substring(7) + "/b.html", ((String[]) history.elementAt(history.entries[0]))[1]);
        // The first clearHistoryCmd only shows a confirmation page. historyCmd leaves that page
        // without clearing anything, and the dialog page is not recorded in the history.
        ui(() -> screen.commandAction(BrowserScreen.clearHistoryCmd, screen));
        assertEquals("opera:clearhistorydialog", screen.tab.page.getUrl());
        ui(() -> screen.commandAction(BrowserScreen.historyCmd, screen));
        assertEquals("opera:history", screen.tab.page.getUrl());
        assertFalse(screen.tab.history.isEmpty() || screen.tab.history.contains("opera:clearhistorydialog"));

        // From the confirmation page, startCmd carries out the clearing: the history, back
        // navigation, cached pages and the "h" and "eurls" record stores are all gone.
        ui(() -> screen.commandAction(BrowserScreen.clearHistoryCmd, screen));
        ui(() -> screen.commandAction(BrowserScreen.startCmd, screen));
        assertEquals("opera:start", screen.tab.page.getUrl());
        assertTrue(screen.tab.history.isEmpty());
        assertFalse(screen.tab.canGoBack());
        assertTrue(screen.cachedPages.isEmpty());
        java.util.List<String> stores = java.util.Arrays.asList(RecordStore.listRecordStores());
        assertFalse(stores.contains("h"));
        assertFalse(stores.contains("eurls"));
    }

    @Test
    public void rebuiltCommandsTakeTheOldOnesPlacesOnTheCanvas() throws Exception {
        BrowserTab before = screen.activeMenu;
        ui(() -> screen.rebuildCommands());
        // The label pressed belongs to the command that opens the bookmarks menu. It must be found
        // among the commands that rebuildCommands put on the canvas.
        ui(() -> SoftKeys.press(screen, Settings.getString(18)));
        assertNotSame(before, screen.activeMenu);
        assertSame(screen.bookmarksMenu, screen.activeMenu);
    }

    @Test
    public void pointerSelectsMenuEntriesClosesMenusAndPressesSoftKeys() throws Exception {
        int bottom = screen.getHeight() - 1;
        // A tap on the left end of the bottom row opens the bookmarks menu, and while that menu is
        // open the left soft key holds another command.
        ui(() -> screen.pointerPressed(1, bottom));
        ui(() -> screen.pointerReleased(1, bottom));
        assertSame(screen.bookmarksMenu, screen.activeMenu);
        assertNotSame(BrowserScreen.bookmarksCmd, screen.mDefaultLeftCommand);
        // A tap at (150, 5) closes the menu and gives the left soft key back to bookmarksCmd.
        ui(() -> screen.pointerPressed(150, 5));
        ui(() -> screen.pointerReleased(150, 5));
        assertSame(BrowserScreen.bookmarksCmd, screen.mDefaultLeftCommand);

        ui(() -> screen.pointerPressed(screen.getWidth() - 2, bottom));
        ui(() -> screen.pointerReleased(screen.getWidth() - 2, bottom));
        BrowserTab menu = screen.mainMenu;
        // A tap 10 pixels right of and 6 below the main menu's corner picks the entry there, which
        // puts a TextBox on display.
        ui(() -> screen.pointerPressed(menu.x + 10, menu.y + 6));
        ui(() -> screen.pointerReleased(menu.x + 10, menu.y + 6));
        assertTrue(screen.display.getCurrent() instanceof TextBox);
    }
}

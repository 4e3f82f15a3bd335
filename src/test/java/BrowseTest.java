/*
 * Drives the browser's canvas end to end against a local HTTP server: each test types addresses,
 * presses keys, taps or runs commands through ui, then waits on the screen's tab to check which
 * page, focus, command or alert resulted. The pages are registered once in start, and one screen
 * serves every test, so an After step puts the canvas back and waits out any load before the next
 * test runs. Tests that change the server address, memory limit or image cache in Settings restore
 * them in finally blocks.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class BrowseTest extends BrowserTestSupport {
    @BeforeClass
    public static void start() throws Exception {
        startBrowser();
        ui(() -> screen.commandAction(BrowserScreen.okCmd, screen));
        StringBuilder links = new StringBuilder();
        // Forty links on separate lines make a page taller than the screen, so focus can move
        // through many links and a drag can scroll past the first one.
        for (int i = 0; i < 40; i++) {
            links.append("<a href=\"b.html?").append(i).append("\">link ").append(i).append("</a><br>");
        }
        page("/long.html", links.toString());
        // The title, text, relative link and image of this page are each checked in
        // urlBoxLoadsThePageThroughTheServer.
        page("/a.html", "<html><head><title>Első</title></head><body>Szöveg <a href=\"b.html\">tovább</a><br><img src=\"k.png\"></body></html>");
        page("/b.html", "<p>Második lap</p>");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Image type 1 is TYPE_INT_RGB; the 8 by 6 size lets the loaded image be recognised by its
        // width of 8.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, 1), "png", png);
        pages.put("/k.png", png.toByteArray());
    }

    @After
    public void showCanvas() throws Exception {
        // Every test may leave a list, box or alert current or a load running; restoring the
        // canvas and waiting until loading is false keeps the next test from starting mid-load.
        screen.display.setCurrent(screen);
        waitFor(() -> !screen.tab.loading);
    }

    /**
     * Relies on showUrlInput making the address box current before ui returns, so the caller gets
     * the box itself.
     */
    private static TextBox urlBox() throws Exception {
        ui(() -> screen.showUrlInput());
        return (TextBox) screen.display.getCurrent();
    }

    @Test
    public void urlBoxLoadsThePageThroughTheServer() throws Exception {
        Page before = screen.tab.page;
        TextBox box = urlBox();
        // Confirming the box as shown, and then the address a.b, both leave the current page in
        // place right afterwards.
        ui(() -> screen.commandAction(BrowserScreen.okCmd, box));
        box.setString("a.b");
        ui(() -> screen.commandAction(BrowserScreen.okCmd, box));
        assertSame(before, screen.tab.page);

        TextBox address = urlBox();
        // The address is typed as web without its first seven characters.
        address.setString(web.substring(7) + "/a.html");
        ui(() -> screen.commandAction(BrowserScreen.okCmd, address));
        // Both conditions are needed: a new page object can exist while loading is still true.
        waitFor(() -> screen.tab.page != before && !screen.tab.loading);
        Page page = screen.tab.page;
        assertEquals("Első", page.title);
        assertEquals("ElsőSzöveg tovább", text(page).replace("\n", "").trim());
        // The relative href b.html comes back resolved against the page's own address.
        assertEquals(web + "/b.html", page.linkAt(page.entries[0]));
        assertEquals(8, ((Image) page.getLayout().lastElement()).getWidth());
        // The byte count reported as received matches the length of the page content.
        assertEquals(page.content.length, page.receivedBytes());
    }

    @Test
    public void stopCommandStopsALoad() throws Exception {
        page("/slow.html", "<p>lassú</p>");
        Page before = open(web + "/b.html");
        ui(() -> screen.openUrl(web + "/slow.html"));
        assertTrue(screen.tab.loading);
        // Once the loading page reaches state 3, the right soft key has become the stop command.
        waitFor(() -> screen.tab.loadingPage.state == 3);
        assertSame(BrowserScreen.stopCmd, screen.mDefaultRightCommand);
        ui(() -> screen.commandAction(BrowserScreen.stopCmd, screen));
        assertFalse(screen.tab.loading);
        // The wait gives any late answer time to arrive; the earlier page must still be shown
        // afterwards.
        Thread.sleep(2000);
        assertSame(before, screen.tab.page);
    }

    @Test
    public void recentAddressesAreKeptNewestFirst() throws Exception {
        // Thirteen entries: recent0 to recent11, then recent0 again, because n is 0 when i is 12.
        for (int i = 0; i < 13; i++) {
            TextBox box = urlBox();
            int n = i == 12 ? 0 : i;
            box.setString(web.substring(7) + "/recent" + n);
            ui(() -> screen.commandAction(BrowserScreen.okCmd, box));
        }
        java.util.Vector stored = Settings.loadRecentUrls();
        // Trace: after twelve distinct entries the list keeps the last eleven, recent1 to
        // recent11; adding recent0 again gives twelve, and dropping the oldest leaves recent2 to
        // recent11 followed by recent0.
        assertEquals(11, stored.size());
        assertEquals(web.substring(7) + "/recent0", stored.lastElement());
        assertEquals(web.substring(7) + "/recent2", stored.firstElement());

        TextBox box = urlBox();
        ui(() -> screen.commandAction(BrowserScreen.recentCmd, box));
        List list = (List) screen.display.getCurrent();
        // The list shows the stored order reversed, so recent0 comes first and recent11 second.
        assertEquals(web.substring(7) + "/recent0", list.getString(0));
        list.setSelectedIndex(1, true);
        ui(() -> screen.commandAction(List.SELECT_COMMAND, list));
        assertSame(box, screen.display.getCurrent());
        assertEquals(web.substring(7) + "/recent11", box.getString());
        ui(() -> screen.commandAction(BrowserScreen.clearCmd, box));
        assertEquals("www.", box.getString());
    }

    @Test
    public void keysMoveTheFocusOverLinksAndFollowThem() throws Exception {
        Page page = open(web + "/long.html");
        assertEquals(page.entries[0], screen.tab.focusIndex);
        // A single press and release of 8 moves focus to the next link.
        ui(() -> screen.keyPressed(Canvas.KEY_NUM8));
        ui(() -> screen.keyReleased(Canvas.KEY_NUM8));
        assertEquals(page.entries[1], screen.tab.focusIndex);

        // After # the 8 key leaves focus where it is; the second # ends that.
        ui(() -> screen.keyPressed(Canvas.KEY_POUND));
        ui(() -> screen.keyPressed(Canvas.KEY_NUM8));
        assertEquals(page.entries[1], screen.tab.focusIndex);
        ui(() -> screen.keyPressed(Canvas.KEY_POUND));

        ui(() -> screen.keyPressed(Canvas.KEY_NUM8));
        // Holding 8 for 300 ms past the repeat delay lets repeats move focus beyond the fourth
        // link.
        Thread.sleep(Settings.repeatDelay + 300);
        ui(() -> screen.keyReleased(Canvas.KEY_NUM8));
        int held = screen.tab.focusIndex;
        assertTrue(held > page.entries[3]);
        // A 150 ms press is shorter than keyRepeatDelay, so it moves exactly one link:
        // binarySearch finds held in entries and the expected focus is the entry after it.
        ui(() -> screen.keyPressed(Canvas.KEY_NUM8));
        Thread.sleep(150);
        ui(() -> screen.keyReleased(Canvas.KEY_NUM8));
        assertEquals(page.entries[java.util.Arrays.binarySearch(page.entries, held) + 1], screen.tab.focusIndex);

        // After 6 and then 5 no load has started, and the next 8 leaves focus more than two
        // positions past held.
        ui(() -> screen.keyPressed(Canvas.KEY_NUM6));
        ui(() -> screen.keyPressed(Canvas.KEY_NUM5));
        assertFalse(screen.tab.loading);
        ui(() -> screen.keyPressed(Canvas.KEY_NUM8));
        assertTrue(screen.tab.focusIndex > held + 2);

        int focused = screen.tab.focusIndex;
        // With no keys before it, 5 follows the focused link.
        ui(() -> screen.keyPressed(Canvas.KEY_NUM5));
        waitFor(() -> screen.tab.page != page && !screen.tab.loading);
        assertEquals(page.linkAt(focused), screen.tab.page.getUrl());
    }

    @Test
    public void pointerTapFollowsALinkAndDragScrolls() throws Exception {
        Page page = open(web + "/long.html");
        // Dragging from y 100 to y 20 scrolls instead of following a link; the later tap at y 8
        // then lands on a link other than the first one.
        ui(() -> screen.pointerPressed(10, 100));
        ui(() -> screen.pointerDragged(10, 60));
        ui(() -> screen.pointerDragged(10, 20));
        ui(() -> screen.pointerReleased(10, 20));
        assertSame(page, screen.tab.page);
        ui(() -> screen.pointerPressed(10, 8));
        ui(() -> screen.pointerReleased(10, 8));
        waitFor(() -> screen.tab.page != page && !screen.tab.loading);
        assertNotEquals(web + "/b.html?0", screen.tab.page.getUrl());
        assertTrue(screen.tab.page.getUrl().startsWith(web + "/b.html?"));
    }

    /**
     * Renders the canvas into an offscreen image and counts pixels whose colour, alpha masked off,
     * is exactly 0xC00000.
     */
    private static int redPixels() {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        image.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int red = 0;
        for (int pixel : pixels) {
            red += (pixel & 0xFFFFFF) == 0xC00000 ? 1 : 0;
        }
        return red;
    }

    @Test
    public void keySequenceTogglesDebugReportAndOverlay() throws Exception {
        open(web + "/b.html");
        assertEquals(0, redPixels());
        // The codes 52, 54, 56 and 50 are those Canvas defines for keys 4, 6, 8 and 2; pressing
        // this sequence once turns both debug flags on and pressing it again turns them off.
        int[] keys = {Canvas.KEY_POUND, 52, 52, 52, 54, 54, 54, 56, 50, Canvas.KEY_POUND};
        for (int key : keys) {
            ui(() -> screen.keyPressed(key));
            ui(() -> screen.keyReleased(key));
        }
        assertTrue(Settings.debugMode && Settings.debugOverlay);
        assertTrue(redPixels() > 0);
        ui(() -> screen.openUrl(web + "/a.html"));
        waitFor(() -> screen.display.getCurrent() instanceof Alert);
        // With debug on, a finished load shows an alert holding the content length with a space on
        // each side.
        assertTrue(((Alert) screen.display.getCurrent()).getString().contains(" " + screen.tab.page.content.length + " "));
        screen.display.setCurrent(screen);
        Thread.sleep(1000);
        // Key code -8 then gives an alert ending in a figure of one to three digits followed by
        // ms.
        ui(() -> screen.keyPressed(-8));
        assertTrue(((Alert) screen.display.getCurrent()).getString().matches("(?s).* \\d{1,3} ms"));
        for (int key : keys) {
            ui(() -> screen.keyPressed(key));
            ui(() -> screen.keyReleased(key));
        }
        assertFalse(Settings.debugMode || Settings.debugOverlay);
        screen.display.setCurrent(screen);
        assertEquals(0, redPixels());
    }

    @Test
    public void backShowsTheCachedPageAndHistoryListsVisitedPages() throws Exception {
        Page a = open(web + "/a.html");
        Page b = open(web + "/b.html");
        // The hit counts show whether the server was asked again: back and forward reuse the
        // cached pages, while reload fetches b.html once more.
        int hitsOfA = hits.get("/a.html");
        ui(() -> screen.openUrl("opera:back"));
        assertSame(a, screen.tab.page);
        assertEquals(hitsOfA, (int) hits.get("/a.html"));
        ui(() -> screen.openUrl("opera:forward"));
        assertSame(b, screen.tab.page);
        int hitsOfB = hits.get("/b.html");
        ui(() -> screen.openUrl("opera:reload"));
        waitFor(() -> screen.tab.page != b && !screen.tab.loading);
        assertEquals(hitsOfB + 1, (int) hits.get("/b.html"));

        // Outside debug mode the same key code -8 goes back to the previous page.
        ui(() -> screen.keyPressed(-8));
        assertSame(a, screen.tab.page);
        ui(() -> screen.openUrl("opera:forward"));

        Page page = open(web + "/long.html");
        ui(() -> screen.openUrl("opera:bottom"));
        // After opera:bottom, key 2 focuses the last link; after opera:top, key 8 focuses the
        // first.
        ui(() -> screen.keyPressed(Canvas.KEY_NUM2));
        assertEquals(page.entries[page.entries.length - 1], screen.tab.focusIndex);
        ui(() -> screen.openUrl("opera:top"));
        ui(() -> screen.keyPressed(Canvas.KEY_NUM8));
        assertEquals(page.entries[0], screen.tab.focusIndex);

        Page history = open("opera:history");
        // The history page lists visited addresses newest first, and its left soft key clears the
        // history.
        assertEquals(web + "/long.html", history.linkAt(history.entries[0]));
        assertEquals(web + "/b.html", history.linkAt(history.entries[1]));
        assertEquals(web + "/a.html", history.linkAt(history.entries[2]));
        assertSame(BrowserScreen.clearHistoryCmd, screen.mDefaultLeftCommand);
    }

    @Test
    public void connectionTestReportsOnlyWhatWentWrong() throws Exception {
        HttpServer partial = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // This server answers every request with a fixed, short record stream so the connection
        // test gets a reply it reports as text 176.
        partial.createContext("/", exchange -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream records = new DataOutputStream(bytes);
            records.writeByte(4);
            records.write(new byte[28]);
            records.writeUTF("");
            records.writeByte('N');
            records.writeUTF("");
            exchange.sendResponseHeaders(200, bytes.size());
            OutputStream out = exchange.getResponseBody();
            out.write(bytes.toByteArray());
            out.close();
        });
        partial.start();
        String server = Settings.serverUrl;
        Settings.startPageUrl = web + "/a.html";
        Page links = open(web + "/long.html");
        ui(() -> screen.tab.select(links.entries[links.entries.length - 1]));
        try {
            // Against the normal server the test shows no alert, keeps the canvas, puts focus on
            // the first entry and leaves long.html as the last history entry.
            ui(() -> screen.openUrl("opera:testconnection"));
            Thread.sleep(1500);
            assertSame(screen, screen.display.getCurrent());
            assertEquals(screen.tab.page.entries[0], screen.tab.focusIndex);
            assertEquals(web + "/long.html", screen.tab.history.lastElement());

            Settings.serverUrl = "http://localhost:" + partial.getAddress().getPort() + "/";
            ui(() -> screen.openUrl("opera:testconnection"));
            waitFor(() -> screen.display.getCurrent() instanceof Alert);
            assertEquals(Settings.getText(176), ((Alert) screen.display.getCurrent()).getString());

            screen.display.setCurrent(screen);
            // With the server stopped the alert starts with the part of text 177 before %s and is
            // longer than text 177 formatted with the help address given here.
            partial.stop(0);
            ui(() -> screen.openUrl("opera:testconnection"));
            waitFor(() -> screen.display.getCurrent() instanceof Alert);
            String text = ((Alert) screen.display.getCurrent()).getString();
            assertTrue(text, text.startsWith(Settings.getText(177).substring(0, Settings.getText(177).indexOf("%s"))));
            assertTrue(text, text.length() > Settings.formatText(177, "http://help.opera.com/operamini/1.2/hu/").length());

            // A 35-byte answer served at /cut yields a page with no entries, and the last history
            // entry is then a.html without the query.
            byte[] cut = new byte[35];
            cut[0] = 4;
            cut[31] = 'T';
            cut[33] = 10;
            pages.put("/cut", cut);
            Settings.serverUrl = web + "/cut";
            assertEquals(0, open(web + "/a.html?cut").entries.length);
            assertEquals(web + "/a.html", screen.tab.history.lastElement());
        } finally {
            Settings.serverUrl = server;
        }
    }

    @Test
    public void unfetchableAddressGivesPromptPageWhoseCommandShowsTheDialog() throws Exception {
        Page before = open(web + "/b.html");
        // The missing page gives a prompt page whose dialog title is set and whose left soft key
        // is the start command.
        Page prompt = open(web + "/missing.html");
        assertTrue(prompt.showsPrompt);
        assertEquals("Nem elérhető", screen.dialogTitle);
        assertSame(BrowserScreen.startCmd, screen.mDefaultLeftCommand);
        // The start command returns to the page shown before and puts up a PromptDialog holding
        // the screen's dialog text.
        ui(() -> screen.commandAction(BrowserScreen.startCmd, screen));
        assertSame(before, screen.tab.page);
        PromptDialog dialog = (PromptDialog) screen.display.getCurrent();
        assertEquals(screen.dialogText, dialog.getString());
    }

    @Test
    public void lowMemoryReleasesStepByStepAndTheLoadGoesOn() throws Exception {
        open(web + "/a.html");
        assertFalse(screen.cachedPages.isEmpty());
        // With the limit at Long.MAX_VALUE every memory check falls short, so each release step
        // runs: the page still loads, the reserve is given up and the page cache shrinks to one
        // entry.
        Settings.memoryLimit = Long.MAX_VALUE;
        try {
            Page page = open(web + "/b.html?memory");
            assertTrue(page.loaded);
            assertFalse(Settings.hasReserve);
            assertNull(Settings.reserve);
            assertEquals(1, screen.cachedPages.size());
            assertEquals(web + "/a.html", screen.tab.history.lastElement());
        } finally {
            Settings.memoryLimit = 150000;
        }

        // An Error while the answer is parsed ends the load with the alert.
        Page before = screen.tab.page;
        // Any image lookup now throws an Error, which the image on a.html triggers while its
        // answer is parsed.
        Settings.imageCache = new java.util.Hashtable() {
            public Object get(Object key) {
                throw new OutOfMemoryError();
            }
        };
        try {
            ui(() -> screen.openUrl(web + "/a.html?error"));
            waitFor(() -> screen.display.getCurrent() instanceof Alert);
            assertSame(before, screen.tab.page);
        } finally {
            Settings.imageCache = null;
        }
    }
}

/*
 * Serves registered byte arrays from a loopback HTTP server, records each request's query or POST
 * body, Range header and hit count, then launches the MIDlet headless and waits for its first
 * page. Tests drive the browser through ui, which queues work on the display's serial thread, and
 * open, which follows an address and polls until that page is shown. waitFor polls a condition
 * every 20 ms for up to ten seconds. startBrowser must run before the other helpers, since it sets
 * web, midlet and screen. All fields are static, so their values carry over between the tests of a
 * class.
 */
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet headless, as MicroEmulator runs it, with the page-server stand-in and a web
 * server of test pages on free ports of this machine.
 */
public abstract class BrowserTestSupport {
    /**
     * Test pages by path; a page's query is kept in lastQuery, a POST's body as "POST body".
     */
    protected static final Map<String, byte[]> pages = new HashMap<String, byte[]>();
    /**
     * Volatile because the server's handler thread writes these and the test thread reads them.
     */
    protected static volatile String lastQuery;
    protected static volatile String lastRange;
    protected static final Map<String, Integer> hits = new HashMap<String, Integer>();
    protected static String web;
    protected static Browser midlet;
    protected static BrowserScreen screen;

    protected static void startBrowser() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before any other step, so requests that end in a 404 or a redirect count
            // too.
            hits.merge(path, 1, Integer::sum);
            // Any path under /slow waits 1.5 s before answering, which gives a test time to act
            // while a download is still running.
            if (path.startsWith("/slow")) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
            }
            byte[] body = pages.get(path);
            // For a POST, the \A delimiter makes the Scanner read the whole body as one token. For
            // other methods the raw, still-encoded query is kept.
            lastQuery = exchange.getRequestMethod().equals("POST")
                    ? "POST " + new java.util.Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next()
                    : exchange.getRequestURI().getRawQuery();
            lastRange = exchange.getRequestHeaders().getFirst("Range");
            // Only /plain paths refuse byte ranges.
            exchange.getResponseHeaders().add("Accept-Ranges", path.startsWith("/plain") ? "none" : "bytes");
            int status = body == null ? 404 : 200;
            // The redirect target is the rest of the path after the 7 characters of "/moved-". For
            // example, "/moved-data.bin" gives Location "data.bin" and status 302.
            if (path.startsWith("/moved-")) {
                exchange.getResponseHeaders().add("Location", path.substring(7));
                status = 302;
            }
            // Every digit in the Range header is joined into the start offset. "bytes=1000-" gives
            // 1000, so a 3000-byte page answers 206 with its last 2000 bytes. "bytes=0-" and /full
            // paths get the whole body.
            if (body != null && lastRange != null && !lastRange.equals("bytes=0-") && !path.startsWith("/full")) {
                body = java.util.Arrays.copyOfRange(body, Integer.parseInt(lastRange.replaceAll("\\D", "")), body.length);
                status = 206;
            }
            // A length of -1 sends no body, which is the case for missing pages.
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            if (body != null) {
                out.write(body);
            }
            out.close();
        });
        server.start();
        web = "http://localhost:" + server.getAddress().getPort();
        int serverPort = PageServer.start(0).getAddress().getPort();
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "Browser"});
        midlet = (Browser) MIDletBridge.getCurrentMIDlet();
        screen = midlet.screen;
        // Waits until loadStep is past 4 and the tab holds a page; Settings.serverUrl is set only
        // after that.
        waitFor(() -> BrowserScreen.loadStep > 4 && screen.tab.page != null);
        Settings.serverUrl = "http://localhost:" + serverPort + "/";
    }

    protected static void page(String path, String html) {
        pages.put(path, html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Runs the action on the thread of the user interface, as the host runs commands and keys,
     * and waits for it.
     */
    protected static void ui(Runnable action) throws Exception {
        // done[1] is set by a second callSerially queued from inside the first. It therefore runs
        // only after anything the action itself queued, so waiting on it also covers those screen
        // changes.
        boolean[] done = {false, false};
        screen.display.callSerially(() -> {
            try {
                action.run();
            } finally {
                done[0] = true;
                // after the screen changes that the action queued
                screen.display.callSerially(() -> done[1] = true);
            }
        });
        waitFor(() -> done[1]);
    }

    /**
     * Opens an address as a followed link does and waits until the page is shown.
     */
    protected static Page open(String url) throws Exception {
        ui(() -> screen.openUrl(url));
        // The shown page must carry exactly this URL.
        waitFor(() -> !screen.tab.loading && screen.tab.page != null && url.equals(screen.tab.page.getUrl()));
        return screen.tab.page;
    }

    protected static String text(Page page) {
        StringBuilder text = new StringBuilder();
        for (Object element : page.getLayout()) {
            // A String[] element adds its second entry and a String adds itself. Any other element
            // adds nothing.
            text.append(element instanceof String[] ? ((String[]) element)[1] : element instanceof String ? element : "");
        }
        return text.toString();
    }
}

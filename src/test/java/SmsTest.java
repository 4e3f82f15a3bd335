/*
 * Serves a page with two sms: links, follows each one and checks the Alert that reports it.
 * System.out is captured around the first link to see the sent message.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SmsTest extends BrowserTestSupport {
    private static String followAndReport(int link) throws Exception {
        // Puts the screen back over any previous Alert, focuses the link entry and fires it with
        // KEY_NUM5.
        ui(() -> screen.display.setCurrent(screen));
        ui(() -> screen.tab.select(screen.tab.page.entries[link]));
        ui(() -> screen.keyPressed(Canvas.KEY_NUM5));
        waitFor(() -> screen.display.getCurrent() instanceof Alert);
        return ((Alert) screen.display.getCurrent()).getString();
    }

    @Test
    public void smsLinkSendsTheMessageAndReportsTheResult() throws Exception {
        startBrowser();
        page("/sms.html", "<a href=\"sms:123?body=Szia+te%21\">küld</a> <a href=\"sms:?body=x\">üres</a>");
        open(web + "/sms.html");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            assertEquals(Settings.getText(113), followAndReport(0));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8").contains("SMS to sms://123:5000: Szia te!"));
        assertEquals(Settings.getText(114), followAndReport(1));
    }
}

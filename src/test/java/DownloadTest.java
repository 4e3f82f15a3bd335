/*
 * Tests the download form, opened with key 1 on a focused link, against the test server. It covers
 * saving into a drive folder under a temporary files.root, overwrite prompts, resuming with a
 * Range request, redirects, a server without byte ranges, a space limit, HTTP errors, the
 * information screen, and the file browser. Each test reaches the form through downloadForm and
 * presses soft keys by their labels through SoftKeys. message waits for a result form whose first
 * item is a StringItem. After each test the files.space property is cleared and the canvas is
 * shown again.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.SoftKeys;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DownloadTest extends BrowserTestSupport {
    /**
     * Filled with i cast to byte, so the pattern repeats every 256 bytes and a shifted or doubled
     * copy would not match.
     */
    private static final byte[] DATA = new byte[3000];
    private static File drive;

    @BeforeClass
    public static void start() throws Exception {
        File root = Files.createTempDirectory("files").toFile();
        // Set before the browser starts. The folder "a" beneath the root is what the tests address
        // as "a:/".
        System.setProperty("files.root", root.getPath());
        drive = new File(root, "a");
        drive.mkdir();
        startBrowser();
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) i;
        }
        pages.put("/data.bin", DATA);
        // Link entries: 0 is data.bin, 1 redirects through /moved-data.bin to data.bin, and 2 has
        // no page, so it answers 404.
        page("/files.html", "<a href=\"data.bin\">adat</a> <a href=\"moved-data.bin\">máshol</a> <a href=\"none.bin\">nincs</a>");
    }

    @After
    public void showCanvas() throws Exception {
        System.clearProperty("files.space");
        // Goes through ui so the change runs on the display thread.
        ui(() -> screen.display.setCurrent(screen));
    }

    /**
     * Key 1 with the link focused, and the form's "return to the browser" option off.
     */
    private static Form downloadForm(int link) throws Exception {
        open(web + "/files.html");
        ui(() -> screen.tab.select(screen.tab.page.entries[link]));
        ui(() -> screen.keyPressed(Canvas.KEY_NUM1));
        // Items of the form: 0 is the URL, 1 the target path, 2 to 4 are ChoiceGroups.
        Form form = (Form) screen.display.getCurrent();
        ((ChoiceGroup) form.get(4)).setSelectedIndex(0, false);
        return form;
    }

    private static void press(javax.microedition.lcdui.Displayable screen, String label) throws Exception {
        ui(() -> SoftKeys.press(screen, label));
    }

    private static String message() throws Exception {
        waitFor(() -> screen.display.getCurrent() instanceof Form
                && ((Form) screen.display.getCurrent()).get(0) instanceof StringItem);
        Form form = (Form) screen.display.getCurrent();
        // Returned as "title: text", for example "Hiba: HTTP 404: Not Found".
        return form.getTitle() + ": " + ((StringItem) form.get(0)).getText();
    }

    @Test
    public void linkIsDownloadedIntoThePathAfterAskingAboutAnExistingFile() throws Exception {
        open("opera:start");
        ui(() -> screen.keyPressed(Canvas.KEY_NUM1));
        Form empty = (Form) screen.display.getCurrent();
        assertEquals("http://", ((TextField) empty.get(0)).getString());
        press(empty, "Böngésző");
        assertSame(screen, screen.display.getCurrent());

        File file = new File(drive, "data.bin");
        // Removed first so this download does not stop at the existing-file prompt.
        file.delete();
        Form form = downloadForm(0);
        assertEquals(web + "/data.bin", ((TextField) form.get(0)).getString());
        assertTrue(((TextField) form.get(1)).getString().endsWith(":/data.bin"));
        ((TextField) form.get(1)).setString("a:/data.bin");
        ((ChoiceGroup) form.get(4)).setSelectedIndex(0, true);
        // Option 0 of group 4 is switched back on for this download only, so the canvas is current
        // again once the file is complete.
        press(form, "Letölteni");
        waitFor(() -> screen.display.getCurrent() == screen && file.length() == DATA.length);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));

        // A 1-byte file makes the next download ask first. "Nem " (trailing space as the label has
        // it) keeps the form and leaves the byte alone.
        Files.write(file.toPath(), new byte[]{1});
        Form again = downloadForm(0);
        ((TextField) again.get(1)).setString("a:/data.bin");
        press(again, "Letölteni");
        waitFor(() -> screen.display.getCurrent() instanceof Alert);
        press(screen.display.getCurrent(), "Nem ");
        assertSame(again, screen.display.getCurrent());
        assertEquals(1, file.length());
        // A user's pause, in which the declined download's thread ends.
        Thread.sleep(300);
        press(again, "Letölteni");
        waitFor(() -> screen.display.getCurrent() instanceof Alert);
        // "Igen" lets the download overwrite the 1-byte file with all 3000 bytes.
        press(screen.display.getCurrent(), "Igen");
        assertEquals("Letöltés: Sikeres letöltés", message());
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void resumeRedirectSpaceErrorAndInformation() throws Exception {
        // The first 1000 bytes are already on disk. With option 0 of groups 2 and 3 on, the
        // request carries "bytes=1000-" and the server answers 206 with bytes 1000 to 2999.
        // Appending them gives DATA exactly. The 1.5 s delay of /slow lets the progress form be
        // captured before the result.
        pages.put("/slow.bin", DATA);
        File file = new File(drive, "slow.bin");
        Files.write(file.toPath(), java.util.Arrays.copyOf(DATA, 1000));
        Form form = downloadForm(0);
        ((TextField) form.get(0)).setString(web + "/slow.bin");
        ((TextField) form.get(1)).setString("a:/slow.bin");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
        press(form, "Letölteni");
        Form progress = (Form) screen.display.getCurrent();
        assertEquals("Letöltés: Sikeres letöltés", message());
        assertEquals("Letöltés 100%", progress.getTitle());
        assertEquals("bytes=1000-", lastRange);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));

        // A server that answers a resume with the whole file.
        pages.put("/full.bin", DATA);
        File full = new File(drive, "full.bin");
        Files.write(full.toPath(), java.util.Arrays.copyOf(DATA, 1000));
        // /full ignores the Range, so all 3000 bytes arrive with status 200. The file must still
        // equal DATA, not 1000 plus 3000 bytes.
        form = downloadForm(0);
        ((TextField) form.get(0)).setString(web + "/full.bin");
        ((TextField) form.get(1)).setString("a:/full.bin");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        press(form, "Letölteni");
        assertEquals("Letöltés: Sikeres letöltés", message());
        assertArrayEquals(DATA, Files.readAllBytes(full.toPath()));

        // /plain.bin has no page and is answered with Accept-Ranges none. The expected message is
        // "Nem támogatott" rather than an HTTP 404.
        form = downloadForm(0);
        ((TextField) form.get(0)).setString(web + "/plain.bin");
        press(form, "Letölteni");
        assertEquals("Hiba: Nem támogatott", message());

        // Link 1 is fetched through a 302 to data.bin, saved under a new name.
        form = downloadForm(1);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, false);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
        ((TextField) form.get(1)).setString("a:/moved.bin");
        press(form, "Letölteni");
        assertEquals("Letöltés: Sikeres letöltés", message());
        assertArrayEquals(DATA, Files.readAllBytes(new File(drive, "moved.bin").toPath()));
        // An absolute Location, an absolute path, and a relative one whose query holds "://".
        String[] moved = {web + "/data.bin", "/data.bin", "data.bin%3Ffrom=http:%2F%2Fx"};
        for (int i = 0; i < moved.length; i++) {
            form = downloadForm(1);
            ((TextField) form.get(0)).setString(web + "/moved-" + moved[i]);
            ((TextField) form.get(1)).setString("a:/far" + i + ".bin");
            press(form, "Letölteni");
            // moved[i] is the assertion message, naming the case that failed.
            assertEquals(moved[i], "Letöltés: Sikeres letöltés", message());
        }

        // slow.bin is complete by now, so the prompt comes first. "Állj" is pressed during the 1.5
        // s server delay, and two seconds later the form must be current again.
        form = downloadForm(0);
        ((TextField) form.get(0)).setString(web + "/slow.bin");
        ((TextField) form.get(1)).setString("a:/slow.bin");
        press(form, "Letölteni");
        waitFor(() -> screen.display.getCurrent() instanceof Alert);
        press(screen.display.getCurrent(), "Igen");
        press(screen.display.getCurrent(), "Állj");
        Thread.sleep(2000);
        assertSame(form, screen.display.getCurrent());

        // A 2000-byte limit is below the 3000 bytes of data, so an alert reports what is needed.
        // Declining leaves no file, whose length reads as 0.
        System.setProperty("files.space", "2000");
        form = downloadForm(0);
        ((TextField) form.get(1)).setString("a:/small.bin");
        press(form, "Letölteni");
        waitFor(() -> screen.display.getCurrent() instanceof Alert);
        assertTrue(((Alert) screen.display.getCurrent()).getString().contains("Szükséges: 3000"));
        press(screen.display.getCurrent(), "Nem ");
        assertEquals(0, new File(drive, "small.bin").length());

        // Link 2 points at none.bin, which has no page.
        form = downloadForm(2);
        press(form, "Letölteni");
        assertEquals("Hiba: HTTP 404: Not Found", message());

        // The information screen reports the URL, response code 200 and size 3000 of data.bin.
        form = downloadForm(2);
        ((TextField) form.get(0)).setString(web + "/data.bin");
        ((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(1, false);
        press(form, "Adat információ");
        String info = message();
        assertTrue(info, info.startsWith("URL infó: URL: " + web + "/data.bin"));
        assertTrue(info, info.contains("Válasz kód: 200") && info.contains("Méret: 3000Támogatás van"));
    }

    private static List list() {
        return (List) screen.display.getCurrent();
    }

    private static void pressOn(int entry, String label) throws Exception {
        // Selects the entry before pressing, since the soft key acts on the selected entry.
        list().setSelectedIndex(entry, true);
        press(list(), label);
    }

    private static void input(String label, String text) throws Exception {
        // The label opens a TextBox. The text is typed into it and confirmed with "Ok".
        press(list(), label);
        ((TextBox) screen.display.getCurrent()).setString(text);
        press(screen.display.getCurrent(), "Ok");
    }

    private static String names() {
        // The title comes first, then each entry after a space, as in "b:/ docs y.txt".
        StringBuilder names = new StringBuilder(list().getTitle());
        for (int i = 0; i < list().size(); i++) {
            names.append(' ').append(list().getString(i));
        }
        return names.toString();
    }

    @Test
    public void fileBrowserWalksDrivesMovesCopiesRenamesDeletesAndPicks() throws Exception {
        // Drive b sits beside a under the same root and holds a folder two levels deep plus two
        // files.
        File b = new File(drive.getParentFile(), "b");
        new File(b, "docs/sub").mkdirs();
        Files.write(new File(b, "docs/sub/z.txt").toPath(), new byte[]{1});
        Files.write(new File(b, "docs/x.txt").toPath(), new byte[]{2});
        Files.write(new File(b, "y.txt").toPath(), new byte[]{3});
        Form form = downloadForm(0);
        press(form, "Tallózás");
        assertEquals("a:/", list().getTitle());
        input("Meghajtóra", "b:/");
        assertEquals("b:/ docs y.txt", names());
        // Moving docs and pasting it into the folder it already sits in is expected to end on an
        // error titled "Hiba".
        pressOn(0, "Áthelyezés");
        press(list(), "Beillesztés");
        assertEquals("Hiba", screen.display.getCurrent().getTitle());
        press(screen.display.getCurrent(), "Ok");
        // Picking entry 0 enters docs. "Letöltés ide" then sets the path to that folder plus the
        // URL's file name.
        ui(() -> SoftKeys.pick(list(), 0));
        assertEquals("b:/docs/ sub x.txt", names());
        press(list(), "Letöltés ide");
        assertEquals("b:/docs/data.bin", ((TextField) form.get(1)).getString());

        press(form, "Tallózás");
        // In b:/docs/ entry 1 is x.txt. It is moved up to b:/ with "Vissza" and pasted there.
        pressOn(1, "Áthelyezés");
        press(list(), "Vissza");
        press(list(), "Beillesztés");
        assertEquals("b:/ docs x.txt y.txt", names());
        // Entry 2 is y.txt, copied into docs through a pick of entry 0.
        pressOn(2, "Másolás");
        ui(() -> SoftKeys.pick(list(), 0));
        press(list(), "Beillesztés");
        assertEquals("b:/docs/ sub y.txt", names());
        press(list(), "Vissza");
        // After "Vissza", entry 2 is y.txt again, renamed to w.txt. Then a folder uj is created.
        list().setSelectedIndex(2, true);
        input("Átnevezés", "w.txt");
        input("Új mappa", "uj");
        assertEquals("b:/ docs uj w.txt x.txt", names());
        // Deleting docs after "Igen" removes the folder with its contents from disk.
        pressOn(0, "Törlés");
        press(screen.display.getCurrent(), "Igen");
        assertEquals("b:/ uj w.txt x.txt", names());
        assertFalse(new File(b, "docs").exists());

        press(list(), "Meghajtó infó");
        assertTrue(((StringItem) ((Form) screen.display.getCurrent()).get(0)).getText().startsWith("Szabad terület: "));
        press(screen.display.getCurrent(), "Ok");
        // Picking a file, entry 2 x.txt, closes the browser and puts its path into the form.
        ui(() -> SoftKeys.pick(list(), 2));
        assertSame(form, screen.display.getCurrent());
        assertEquals("b:/x.txt", ((TextField) form.get(1)).getString());
    }

    @Test
    public void pathsJoinAtTheLastSlash() {
        // Split at the last slash, which stays with the parent. A name with no slash has an empty
        // parent.
        assertEquals("a:/docs/", FileBrowser.parentPathOf("a:/docs/pic.jpg"));
        assertEquals("pic.jpg", FileBrowser.fileNameOf("a:/docs/pic.jpg"));
        assertEquals("", FileBrowser.parentPathOf("pic.jpg"));
    }
}

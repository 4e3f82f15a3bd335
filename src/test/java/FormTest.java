/*
 * Tests form controls on the FORM page. Text, password and tel fields are edited in a
 * PhoneTextBox, selects appear as Lists, and checkboxes and radios toggle with the select key.
 * Also covered are a 120-option select paged 50 at a time, submission by GET and POST with the
 * pressed button, resubmitting, start-page search with a source chooser, and Page.buildQuery
 * called directly. Entries are addressed by index into page.entries, and item reads the ItemModel
 * behind an entry.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.SoftKeys;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormTest extends BrowserTestSupport {
    /**
     * The hidden input is sent but is no entry, so the entries run: 0 t, 1 pw, 2 tel, 3 c1, 4 c2,
     * 5 and 6 the radios, 7 s, 8 m, 9 go, 10 other, 11 nagy, 12 the unnamed field.
     */
    private static final String FORM = "<form action=\"form.html\">"
            + "<input name=\"t\" value=\"alma\"><input type=\"password\" name=\"pw\" value=\"x\"><input type=\"tel\" name=\"tel\">"
            + "<input type=\"hidden\" name=\"h\" value=\"rejtett\">"
            + "<input type=\"checkbox\" name=\"c1\" value=\"igen\"><input type=\"checkbox\" name=\"c2\" checked>"
            + "<input type=\"radio\" name=\"r\" value=\"1\" checked><input type=\"radio\" name=\"r\" value=\"2\">"
            + "<select name=\"s\"><option value=\"a\">A<option value=\"b\" selected>B</select>"
            + "<select name=\"m\" multiple><option>x<option>y<option>z</select>"
            + "<input type=\"submit\" name=\"go\" value=\"Mehet\"><input type=\"submit\" name=\"other\" value=\"Más\">"
            + "<select name=\"nagy\"><option>1<option>2</select><input value=\"nevtelen\"></form>";

    @BeforeClass
    public static void start() throws Exception {
        startBrowser();
        page("/form.html", FORM);
        StringBuilder many = new StringBuilder("<select name=\"n\">");
        // Options o0 to o119 in one single select.
        for (int i = 0; i < 120; i++) {
            many.append("<option>o").append(i);
        }
        page("/many.html", many.append("</select>").toString());
    }

    @After
    public void showCanvas() throws Exception {
        screen.display.setCurrent(screen);
        // Lets a load that a test started finish before the next test opens a page.
        waitFor(() -> !screen.tab.loading);
    }

    /**
     * Focuses the entry and presses select on it.
     */
    private static void selectEntry(int entry) throws Exception {
        ui(() -> screen.tab.select(screen.tab.page.entries[entry]));
        ui(() -> screen.keyPressed(Canvas.KEY_NUM5));
    }

    private static ItemModel item(int entry) {
        return screen.tab.itemAt(screen.tab.page.entries[entry]);
    }

    @Test
    public void textFieldsTakeTheNewValueOnOkOnly() throws Exception {
        // The appended number makes this address differ from the other opens of the form.
        open(web + "/form.html?" + new Object().hashCode());
        selectEntry(0);
        PhoneTextBox box = (PhoneTextBox) screen.display.getCurrent();
        assertEquals("alma", box.getString());
        box.setString("körte és");
        // okCmd stores the typed text in the item, while closeCmd below keeps the old value "x".
        ui(() -> screen.commandAction(BrowserScreen.okCmd, box));
        assertSame(screen, screen.display.getCurrent());
        assertEquals("körte és", item(0).value);

        selectEntry(1);
        PhoneTextBox password = (PhoneTextBox) screen.display.getCurrent();
        assertEquals(TextField.PASSWORD, password.getConstraints() & TextField.PASSWORD);
        password.setString("titok");
        ui(() -> screen.commandAction(BrowserScreen.closeCmd, password));
        assertEquals("x", item(1).value);

        selectEntry(2);
        PhoneTextBox phone = (PhoneTextBox) screen.display.getCurrent();
        // A tel input gets exactly PHONENUMBER, with no other constraint bits.
        assertEquals(TextField.PHONENUMBER, phone.getConstraints());
        phone.setString("+36 (1) 234-567");
        ui(() -> screen.commandAction(BrowserScreen.okCmd, phone));
        assertEquals("+36 (1) 234-567", item(2).value);
    }

    @Test
    public void choicesApplyAndBoxesToggle() throws Exception {
        open(web + "/form.html?" + new Object().hashCode());
        selectEntry(7);
        List single = (List) screen.display.getCurrent();
        // Index 1 because option b is marked selected.
        assertEquals(1, single.getSelectedIndex());
        single.setSelectedIndex(0, true);
        ui(() -> screen.commandAction(List.SELECT_COMMAND, single));
        // itemSelected[0] holds the choices of the first page of options.
        assertTrue(item(7).itemSelected[0][0] && !item(7).itemSelected[0][1]);

        selectEntry(8);
        List multiple = (List) screen.display.getCurrent();
        multiple.setSelectedIndex(0, true);
        multiple.setSelectedIndex(2, true);
        ui(() -> screen.commandAction(BrowserScreen.okCmd, multiple));
        assertArrayEquals(new boolean[]{true, false, true}, item(8).itemSelected[0]);

        selectEntry(3);
        assertTrue(item(3).checked);
        selectEntry(6);
        assertTrue(item(6).checked && !item(5).checked);
    }

    @Test
    public void longSelectComesAPageAtATimeAndWraps() throws Exception {
        open(web + "/many.html");
        selectEntry(0);
        // The first two pages show 50 options plus a continuation entry, 51 rows. The third shows
        // o100 to o119 plus one, 21 rows. Choosing the continuation on the last page wraps back to
        // o0.
        for (int page = 0; page < 3; page++) {
            List list = (List) screen.display.getCurrent();
            assertEquals(page == 2 ? 21 : 51, list.size());
            assertEquals("o" + page * 50, list.getString(0));
            assertEquals(Settings.getString(170) + "...", list.getString(list.size() - 1));
            list.setSelectedIndex(list.size() - 1, true);
            ui(() -> screen.commandAction(BrowserScreen.okCmd, list));
        }
        List first = (List) screen.display.getCurrent();
        assertEquals("o0", first.getString(0));
        // nextOptionCmd moves to the second page, where index 3 is o53.
        ui(() -> screen.commandAction(BrowserScreen.nextOptionCmd, first));
        List second = (List) screen.display.getCurrent();
        second.setSelectedIndex(3, true);
        ui(() -> screen.commandAction(List.SELECT_COMMAND, second));
        assertTrue(item(0).itemSelected[1][3]);
        assertEquals("n=o53", Page.buildQuery(screen.tab.page.formItems, null));
    }

    @Test
    public void submitSendsTheFormWithThePressedButtonAndResubmitSendsItAgain() throws Exception {
        Page form = open(web + "/form.html");
        // The expected query follows the form's order. The space becomes "+" and non-ASCII text
        // becomes UTF-8 escapes. Unchecked c1, the empty multiple select, the unnamed field and
        // the unpressed button are left out, while c2 without a value sends "on".
        item(0).value = "körte és";
        selectEntry(10);
        waitFor(() -> screen.tab.page != form && !screen.tab.loading);
        assertEquals("t=k%C3%B6rte+%C3%A9s&pw=x&tel=&h=rejtett&c2=on&r=1&s=b&other=M%C3%A1s&nagy=1", lastQuery);
        assertEquals(web + "/form.html", screen.tab.page.getUrl());
        // After a GET submission the default right soft key becomes resubmitCmd.
        assertSame(BrowserScreen.resubmitCmd, screen.mDefaultRightCommand);

        Page answer = screen.tab.page;
        int sent = hits.get("/form.html");
        ui(() -> screen.commandAction(BrowserScreen.resubmitCmd, screen));
        waitFor(() -> screen.tab.page != answer && !screen.tab.loading);
        // Resubmitting fetches the action once more with the same query.
        assertEquals(sent + 1, (int) hits.get("/form.html"));
        assertEquals("t=k%C3%B6rte+%C3%A9s&pw=x&tel=&h=rejtett&c2=on&r=1&s=b&other=M%C3%A1s&nagy=1", lastQuery);

        // With method post, the support handler records "POST " plus the body.
        page("/post.html", FORM.replace("<form ", "<form method=\"post\" "));
        Page post = open(web + "/post.html");
        selectEntry(9);
        waitFor(() -> screen.tab.page != post && !screen.tab.loading);
        assertEquals("POST t=alma&pw=x&tel=&h=rejtett&c2=on&r=1&s=b&go=Mehet&nagy=1", lastQuery);
        // The answer's get form has the same action.
        Page answered = screen.tab.page;
        selectEntry(9);
        waitFor(() -> screen.tab.page != answered && !screen.tab.loading);
        assertEquals("t=alma&pw=x&tel=&h=rejtett&c2=on&r=1&s=b&go=Mehet&nagy=1", lastQuery);
        // A request without a query to a post form's action is a GET.
        page("/send.html", FORM.replace("<form action=\"form.html\"", "<form method=\"post\" action=\"sent.html\""));
        page("/sent.html", "Elküldve");
        open(web + "/send.html");
        // Opening a post form's action without a query sets no prompt.
        assertFalse(open(web + "/sent.html").showsPrompt);
    }

    /**
     * Searches from the start page's search field and waits for the results.
     */
    private static Page search(String words) throws Exception {
        open("opera:start");
        selectEntry(1);
        PhoneTextBox box = (PhoneTextBox) screen.display.getCurrent();
        box.setString(words);
        ui(() -> screen.commandAction(BrowserScreen.okCmd, box));
        waitFor(() -> !screen.tab.loading && "search:///".equals(screen.tab.page.getUrl()));
        return screen.tab.page;
    }

    @Test
    public void searchUsesTheSourceAndTheChooserSearchesAgain() throws Exception {
        Page results = search("alma fa");
        assertEquals("alma fa", results.title);
        assertTrue(text(results).contains("Forrás: google"));

        // Entry 0 of the results opens the source chooser, and "Vissza" leaves the results and
        // canvas in place.
        selectEntry(0);
        ui(() -> SoftKeys.press(screen.display.getCurrent(), "Vissza"));
        assertSame(results, screen.tab.page);
        assertSame(screen, screen.display.getCurrent());
        selectEntry(0);
        List sources = (List) screen.display.getCurrent();
        assertEquals("Google", sources.getString(sources.getSelectedIndex()));
        // Picking index 4 searches again with that source, and the later search at the end keeps
        // it.
        sources.setSelectedIndex(4, true);
        ui(() -> screen.commandAction(List.SELECT_COMMAND, sources));
        waitFor(() -> screen.tab.page != results && !screen.tab.loading);
        assertTrue(text(screen.tab.page).contains("Forrás: wikipedia"));
        assertTrue(text(search("kutya")).contains("Forrás: wikipedia"));
    }

    @Test
    public void queryHoldsOnlyTheFormsCheckedControlsAndPressedButton() {
        ItemModel text = new ItemModel('x', "a b", "&=ő", null, 0, 0, false, 0);
        ItemModel unchecked = new ItemModel('c', "c", "on", null, 0, 0, false, 0);
        ItemModel button = new ItemModel('u', "go", "1", null, 0, 0, false, 0);
        ItemModel other = new ItemModel('x', "o", "1", null, 1, 0, false, 0);
        ItemModel nameless = new ItemModel('x', null, "1", null, 0, 0, false, 0);
        ItemModel[] items = {text, unchecked, button, other, nameless};
        // With button passed, its pair appears and o's does not; with null, o's pair appears and
        // go's does not. The unchecked 'c' item and the nameless one never do. The name "a b"
        // encodes as "a+b" and "&=ő" as "%26%3D%C5%91".
        assertEquals("a+b=%26%3D%C5%91&go=1", Page.buildQuery(items, button));
        assertEquals("a+b=%26%3D%C5%91&o=1", Page.buildQuery(items, null));
    }
}

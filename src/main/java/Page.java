/*
 * Sends a page's address, referrer and form data to one gateway server over HTTP POST, reads the
 * answer into the screen's shared buffer and turns its records into layout elements, focusable
 * entries and form controls. Addresses starting with "opera:" skip the network; their elements are
 * built from the bookmarks, the tab's history and fixed menus. load must run before the layout is
 * read; getLayout then reads content again, or builds the internal page again, after release
 * dropped the elements. buildQuery turns a form's controls back into an escaped query for the next
 * load.
 */
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * One page: the server's answer as it came (content) and the elements read from it (layout). An
 * element is a String of text ("\n" is a line break), a String[] {url, text} link, an Image or
 * an ItemModel control. Internal pages are built here instead of asked for.
 */
public final class Page {
    /**
     * Paired with menuTexts by position, 11 each; each name becomes a link "opera:" + name whose
     * text is Settings.getString of the matching number. The bookmark pair works the same way with
     * 3 each.
     */
    private static final String[] menuUrls = {
        "openurl", "back", "forward", "reload", "top", "bottom", "history", "start", "testconnection",
        "submenu-bookmark", "exit"
    };
    private static final int[] menuTexts = {65, 4, 187, 5, 189, 190, 191, 192, 193, 194, 11};
    private static final String[] bookmarkMenuUrls = {"bookmark-up", "bookmark-down", "bookmark-delete"};
    private static final int[] bookmarkMenuTexts = {195, 196, 22};

    private BrowserScreen screen;
    private BrowserTab tab;
    public String url;
    public String referrer;
    public String postData;
    public String baseUrl;
    public String title;
    public boolean loaded;
    /**
     * 1 connecting, 2 sending, 3 waiting, 5 receiving, 6 received; 8 a failed connection test.
     */
    public int state;
    public byte[] content;
    public Vector layout;
    /**
     * The layout indexes of the focusable elements: links and visible controls.
     */
    public int[] entries;
    public ItemModel[] formItems;
    public boolean isInternalPage;
    public boolean showsPrompt;
    public boolean hasOwnCommands;
    public MenuCommand leftCommand;
    public MenuCommand rightCommand;
    public boolean cacheable;
    /**
     * Starts empty, so getText never returns null even when a load failed without an IOException.
     */
    private String errorText = "";
    /**
     * The length the connection reports; HttpConnection gives -1 when it is unknown, which
     * totalBytes falls back from.
     */
    private int length;
    private CountingInputStream input;
    private HttpConnection connection;
    /**
     * Set by stop and checked by the read loop, so a stop from another thread ends the read after
     * the current chunk.
     */
    private boolean stopped;

    public Page(BrowserScreen screen, BrowserTab tab, String url, String referrer, String postData) {
        this.screen = screen;
        this.tab = tab;
        this.url = url;
        this.referrer = referrer;
        this.postData = postData;
    }

    /**
     * Builds an internal page, or asks the server for the page and reads its answer into
     * screen.responseBuffer, then keeps it as content. With reload the server is asked for a fresh
     * copy; with cache a completely loaded page goes into the screen's page cache.
     */
    public void load(String postData, boolean reload, boolean cache, String url) throws IOException {
        this.url = url;
        baseUrl = url;
        // A null or empty argument keeps the post data given to the constructor, so a reload
        // passing the page's own postData sends the same form again.
        if (postData != null && postData.length() > 0) {
            this.postData = postData;
        }
        // No connection is made; getLayout calls buildInternalPage when the page is first shown.
        if (url.startsWith("opera:")) {
            // Built when first shown, so that it shows the state of that moment.
            isInternalPage = true;
            loaded = true;
            return;
        }
        // One buffer serves every load of the screen and is reset here, so the previous page's
        // bytes are gone before this answer is written.
        if (screen.responseBuffer == null) {
            screen.responseBuffer = new BufferStream();
        }
        BufferStream buffer = screen.responseBuffer;
        buffer.reset();
        try {
            setState(1);
            // The request always goes to Settings.serverUrl; the page's own address travels in the
            // body.
            connection = (HttpConnection) Connector.open(Settings.serverUrl);
            connection.setRequestMethod(HttpConnection.POST);
            if (reload) {
                connection.setRequestProperty("Cache-Control", "no-cache");
            }
            setState(2);
            DataOutputStream out = connection.openDataOutputStream();
            // Three UTF strings in this order, null sent as an empty string; the server must read
            // them in the same order.
            out.writeUTF(url);
            out.writeUTF(referrer == null ? "" : referrer);
            out.writeUTF(this.postData == null ? "" : this.postData);
            out.close();
            setState(3);
            length = (int) connection.getLength();
            input = new CountingInputStream(connection.openInputStream());
            setState(5);
            byte[] chunk = new byte[512];
            int step = 0;
            // Ends when read gives -1 or 0 at the end of the stream, or once stop has been called.
            for (int n; !stopped && (n = input.read(chunk, 0, chunk.length)) > 0; ) {
                buffer.write(chunk, 0, n);
                // Frees a little more each time memory runs short, then reads on.
                while (step < 4 && Runtime.getRuntime().freeMemory() < Settings.memoryLimit) {
                    screen.releaseMemory(step++);
                    if (!Settings.hasReserve) {
                        Settings.reserve = null;
                    }
                }
            }
            content = buffer.toByteArray();
            setState(6);
            // Parsed before the cacheable flag is set, since only a 'Q' record sets loaded.
            parse();
            // Only a complete answer to a request without form data may be served from the cache.
            cacheable = loaded && this.postData == null;
            if (cache) {
                screen.cachePage(this);
            }
        } catch (IOException e) {
            // Kept for getText and the alert; the exception is still thrown, so content stays null
            // for the caller.
            errorText = e.getMessage() == null ? e.toString() : e.getMessage();
            throw e;
        } finally {
            // Runs on success and on failure, closing the connection in both cases.
            stop();
        }
    }

    /**
     * Ends a load: closes the connection, so a read waiting on it returns.
     */
    public void stop() {
        stopped = true;
        try {
            if (connection != null) {
                // Closing from another thread makes a blocked read return or throw; a failure to
                // close is ignored.
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    private void parse() throws IOException {
        Vector elements = new Vector();
        RecordParser parser = new RecordParser(new ByteArrayInputStream(content), true);
        parser.readHeader();
        title = parser.title;
        if (title.length() > 0) {
            addLine(elements, title);
        }
        // The answer of a search gets the search source as its second line, after the title.
        if ("search:///".equals(url) && screen.searchSource != null) {
            addLine(elements, screen.searchSource);
        }
        // The address of an 'L' record waits for the next 'T' record: L "a" then T "x" gives {"a",
        // "x"}, and a following T "y" stays plain text because link was cleared.
        String link = null;
        String action = null;
        // Starts at -1, so the first 'F' record makes form 0; controls before any 'F' get form -1
        // and a null action.
        int form = -1;
        // The latest select; its 'o' records add options to it, and options arriving before any
        // select are dropped.
        ItemModel select = null;
        while (parser.hasMore) {
            ParseState record = parser.readRecord();
            switch (record.tag) {
                case 'T':
                    String text = new String(record.charBuf, 0, record.charCount);
                    elements.addElement(link == null ? (Object) text : new String[]{link, text});
                    link = null;
                    break;
                case 'L':
                    link = new String(record.charBuf, 0, record.charCount);
                    break;
                case 'N':
                    elements.addElement("\n");
                    break;
                case 'I':
                    // The image bytes are always read, cached or not, so the stream stays at the
                    // start of the next record.
                    byte[] data = new byte[record.dataLen];
                    record.input.readFully(data);
                    String source = new String(record.charBuf, 0, record.charCount);
                    if (Settings.imageCache == null) {
                        Settings.imageCache = new java.util.Hashtable();
                    }
                    // Keyed by source across all pages, so an image seen before is reused without
                    // decoding it again.
                    Image image = (Image) Settings.imageCache.get(source);
                    try {
                        if (image == null) {
                            image = Image.createImage(data, 0, data.length);
                            Settings.imageCache.put(source, image);
                        }
                        elements.addElement(image);
                    } catch (IllegalArgumentException e) {
                    }
                    break;
                case 'F':
                    action = record.action;
                    form++;
                    break;
                case 'M':
                    // A prompt page: its text goes on the page and onto the screen's dialog
                    // fields, and it gets the start and open commands.
                    showsPrompt = true;
                    hasOwnCommands = true;
                    leftCommand = BrowserScreen.startCmd;
                    rightCommand = BrowserScreen.openCmd;
                    screen.dialogTitle = record.title;
                    screen.dialogText = record.text;
                    addLine(elements, record.title);
                    addLine(elements, record.text);
                    break;
                case 'o':
                    if (select != null) {
                        select.addOption(record.itemName, record.value, record.flagA);
                    }
                    break;
                case 'Q':
                    loaded = true;
                    break;
                default:
                    // Any of these tags makes a control; maxLength 0 lets ItemModel use 255,
                    // multiple is true only for a select whose flagA is set, and flagA marks each
                    // control checked. Other tags are ignored.
                    if ("xpeahcrubis".indexOf(record.tag) >= 0) {
                        ItemModel item = new ItemModel(record.tag, record.itemName, record.value, action, form, 0,
                                record.tag == 's' && record.flagA, record.optionCount);
                        item.checked = record.flagA;
                        elements.addElement(item);
                        if (record.tag == 's') {
                            select = item;
                        }
                    }
                    break;
            }
        }
        // A form's answer that is not a prompt gets the resubmit command on the right.
        if (postData != null && !showsPrompt) {
            // A form's answer can be sent again.
            hasOwnCommands = true;
            leftCommand = BrowserScreen.mDefaultCommand;
            rightCommand = BrowserScreen.resubmitCmd;
        }
        setLayout(elements);
    }

    private void buildInternalPage() {
        hasOwnCommands = true;
        // The right command for each branch that sets none of its own.
        rightCommand = BrowserScreen.emptyCmd;
        Vector elements = new Vector();
        Vector bookmarks = Settings.bookmarks;
        if (url.equals("opera:start")) {
            leftCommand = BrowserScreen.bookmarksCmd;
            rightCommand = BrowserScreen.mDefaultCommand;
            // Both fields live on the screen and are made once, so typed text survives each
            // rebuild; the search field's action matches the address parse checks for.
            if (screen.urlField == null) {
                screen.urlField = new ItemModel('x', "url", "www.", null, 0, 0, false, 0);
            }
            if (screen.searchField == null) {
                screen.searchField = new ItemModel('x', "q", "", "search:///", 0, 0, false, 0);
            }
            elements.addElement(Settings.getString(180));
            addLine(elements, screen.urlField);
            elements.addElement(Settings.getString(181));
            addLine(elements, screen.searchField);
            addLine(elements, Settings.getString(18));
            addLinks(elements, bookmarks);
        } else if (url.equals("opera:firsttime")) {
            leftCommand = BrowserScreen.okCmd;
            addLine(elements, Settings.getString(184));
            addLine(elements, Settings.getText(183));
        } else if (url.equals("opera:bookmarksmenu")) {
            hasOwnCommands = false;
            addLinks(elements, bookmarks);
        } else if (url.equals("opera:history")) {
            leftCommand = BrowserScreen.clearHistoryCmd;
            rightCommand = BrowserScreen.backCmd;
            addLine(elements, Settings.getString(191));
            // Newest first, since the last element of history is the most recent.
            Vector history = tab.history;
            for (int i = history.size() - 1; i >= 0; i--) {
                String address = (String) history.elementAt(i);
                // A typed address is listed without the client's prefix.
                addLine(elements, new String[]{address, address.startsWith("0/") || address.startsWith("1/") ? address.substring(2) : address});
            }
        } else if (url.equals("opera:clearhistorydialog")) {
            leftCommand = BrowserScreen.startCmd;
            rightCommand = BrowserScreen.historyCmd;
            addLine(elements, Settings.getText(199));
        } else {
            hasOwnCommands = false;
            boolean submenu = url.equals("opera:submenu-bookmark");
            String[] urls = submenu ? bookmarkMenuUrls : menuUrls;
            int[] texts = submenu ? bookmarkMenuTexts : menuTexts;
            for (int i = 0; i < urls.length; i++) {
                addLine(elements, new String[]{"opera:" + urls[i], Settings.getString(texts[i])});
            }
        }
        setLayout(elements);
    }

    /**
     * Adds each pair of a list of titles and addresses as a link on a line of its own.
     */
    private static void addLinks(Vector elements, Vector pairs) {
        // The list holds title then address; each link is {address, title}. A lone last element is
        // skipped: with five elements only pairs at 0 and 2 are used.
        for (int i = 0; i + 1 < pairs.size(); i += 2) {
            addLine(elements, new String[]{(String) pairs.elementAt(i + 1), (String) pairs.elementAt(i)});
        }
    }

    private static void addLine(Vector elements, Object element) {
        elements.addElement(element);
        elements.addElement("\n");
    }

    /**
     * Keeps the elements, the places of the focusable ones (links and visible controls) and the
     * controls.
     */
    private void setLayout(Vector elements) {
        // Example: elements [text, "\n", link, "\n", hidden control, text control] give entries
        // {2, 5} and formItems holding both controls, the hidden one included.
        layout = elements;
        Vector focusable = new Vector();
        Vector items = new Vector();
        for (int i = 0; i < elements.size(); i++) {
            Object element = elements.elementAt(i);
            if (element instanceof ItemModel) {
                items.addElement(element);
            }
            if (element instanceof String[] || (element instanceof ItemModel && ((ItemModel) element).type != 'h')) {
                // Boxed because the CLDC Vector holds only objects.
                focusable.addElement(new Integer(i));
            }
        }
        entries = new int[focusable.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = ((Integer) focusable.elementAt(i)).intValue();
        }
        formItems = new ItemModel[items.size()];
        items.copyInto(formItems);
    }

    /**
     * The elements, read again from content or built again after release() or
     * BrowserScreen.releaseMemory dropped them.
     */
    public Vector getLayout() {
        // Any parse failure leaves an empty layout rather than null, so callers never get null
        // here.
        if (layout == null) {
            try {
                if (isInternalPage) {
                    buildInternalPage();
                } else if (content != null) {
                    parse();
                } else {
                    setLayout(new Vector());
                }
            } catch (IOException e) {
                setLayout(new Vector());
            }
        }
        return layout;
    }

    public Object elementAt(int index) {
        Vector elements = getLayout();
        // An index out of range gives null, as for a tap on nothing.
        return index >= 0 && index < elements.size() ? elements.elementAt(index) : null;
    }

    public String linkAt(int index) {
        Object element = elementAt(index);
        return element instanceof String[] ? ((String[]) element)[0] : null;
    }

    /**
     * The place in Settings.bookmarks of the start page's bookmark link at this index, or -1.
     */
    public int bookmarkIndexAt(int index) {
        if (!"opera:start".equals(url) || linkAt(index) == null) {
            return -1;
        }
        // Counts the links before the index; on the start page only bookmark links come before a
        // bookmark, the fields and labels being no links, so the first bookmark gives 0 and the
        // third gives 2.
        int count = 0;
        for (int i = 0; i < index; i++) {
            if (linkAt(i) != null) {
                count++;
            }
        }
        return count;
    }

    public String getUrl() {
        return url;
    }

    public String getUrl(boolean withAnchor) {
        // Cuts at the first '#': "a/b#c" gives "a/b" without the anchor.
        int anchor = url.indexOf('#');
        return withAnchor || anchor < 0 ? url : url.substring(0, anchor);
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * What went wrong in the last load.
     */
    public String getText() {
        return errorText;
    }

    /**
     * Drops the elements of a page that its tab doesn't show; content stays, so they can be read
     * again. A shown page keeps them, with the values typed into its controls.
     */
    public void release() {
        // A page with no tab also loses its elements.
        if (tab == null || tab.page != this) {
            layout = null;
        }
    }

    public int totalBytes() {
        // The reported length when positive, else the bytes read so far, so a progress bar without
        // a known length reads as complete.
        return length > 0 ? length : receivedBytes();
    }

    public int receivedBytes() {
        return input == null ? 0 : input.totalRead;
    }

    /**
     * The query of a form: name=value pairs, escaped, of the controls of the pressed item's form
     * (of all, without one). Controls without a name, unchecked boxes and buttons other than the
     * pressed one are left out.
     */
    public static String buildQuery(ItemModel[] items, ItemModel pressed) {
        StringBuffer query = new StringBuffer();
        for (int i = 0; items != null && i < items.length; i++) {
            ItemModel item = items[i];
            // With pressed null every form is sent; otherwise only controls of its form number.
            if (item == null || item.name == null || item.name.length() == 0 || (pressed != null && item.form != pressed.form)
                    || ("ubi".indexOf(item.type) >= 0 && item != pressed)
                    || ((item.type == 'c' || item.type == 'r') && !item.checked)) {
                continue;
            }
            // A select sends one pair per selected option, repeating its name; a select with none
            // selected sends nothing.
            if (item.type != 's') {
                appendPair(query, item.name, item.value);
            }
            for (int p = 0; item.type == 's' && p < item.pages.length; p++) {
                for (int j = 0; j < item.pages[p].length; j++) {
                    if (item.itemSelected[p][j]) {
                        appendPair(query, item.name, item.values[p][j]);
                    }
                }
            }
        }
        return query.toString();
    }

    private static void appendPair(StringBuffer query, String name, String value) {
        // Pairs are joined by '&' with no leading separator.
        if (query.length() > 0) {
            query.append('&');
        }
        escape(query, name);
        query.append('=');
        escape(query, value == null ? "" : value);
    }

    private static void escape(StringBuffer query, String str) {
        byte[] bytes;
        try {
            // Escapes the UTF-8 bytes; the platform's default encoding is used only if UTF-8 is
            // unsupported.
            bytes = str.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = str.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking gives 0 to 255, so c >> 4 and c & 15 each index the 16 hex digits; 'é'
            // becomes the two bytes %C3%A9, a space '+', and letters, digits and "-_.*" stay as
            // they are.
            char c = (char) (bytes[i] & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
                query.append(c);
            } else if (c == ' ') {
                query.append('+');
            } else {
                query.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
    }
}

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A view of one Page: the page view itself, and each menu. It loads pages, keeps the back and
 * forward history, lays the page out in lines, paints it and moves the focus over its entries.
 */
public final class BrowserTab implements Runnable {
    private BrowserScreen screen;
    public int x;
    public int y;
    public int width;
    public int height;
    private int marginX;
    private int marginY;
    public Page page;
    public Page loadingPage;
    public boolean loading;
    public long loadStartTime;
    /**
     * Addresses of the pages before the shown one, the last the most recent; historyIndex and
     * forwardIndex are the last places of the two lists.
     */
    public Vector history = new Vector();
    public Vector forwardHistory = new Vector();
    public int historyIndex = -1;
    public int forwardIndex = -1;
    /**
     * The address of the page shown, which goes into the history when another page is shown; null
     * for a page loaded outside the history.
     */
    public String shownUrl;
    /**
     * The layout index of the focused entry, or -1.
     */
    public int focusIndex = -1;
    public boolean forceReload;
    public boolean fullRepaint;
    private boolean keepPosition;
    private boolean addToHistory;
    private boolean reloading;
    private int scrollY;
    private int docHeight;
    /**
     * The laid-out pieces, each {element, x, y, width, height, text start, text end}, and the
     * page layout they were made from.
     */
    private Vector pieces;
    private Vector laidOut;
    private int lineX;
    private int lineY;
    private int lineHeight;
    private int pressY;
    private int lastDragY;
    private boolean dragged;

    public BrowserTab(BrowserScreen screen, int width, int height, int x, int y, int marginX, int marginY) {
        this.screen = screen;
        this.width = width;
        this.height = height;
        // A menu that would run past the right edge of a narrow screen moves left to stay seen.
        this.x = Math.max(0, Math.min(x, screen.getWidth() - width));
        this.y = y;
        this.marginX = marginX;
        this.marginY = marginY;
    }

    /**
     * Shows a page of the cache, builds an internal page at once, or loads the page on a thread of
     * its own while the progress bar runs. An sms: address sends a message instead.
     */
    public void load(String url, boolean keepPosition, boolean addToHistory, String referrer, String postData) {
        if (url.startsWith("sms:")) {
            int body = url.indexOf("?body=");
            new SmsSender(screen, url.substring(4, body < 0 ? url.length() : body),
                    body < 0 ? "" : decode(url.substring(body + 6))).start();
            return;
        }
        stop();
        this.keepPosition = keepPosition;
        this.addToHistory = addToHistory;
        reloading = forceReload;
        loadStartTime = System.currentTimeMillis();
        Page next = forceReload || postData != null ? null : screen.findCachedPage(url);
        forceReload = false;
        if (next != null) {
            finish(next);
            return;
        }
        next = new Page(screen, this, url, referrer, postData);
        loadingPage = next;
        if (url.startsWith("opera:")) {
            try {
                next.load(postData, false, true, url);
            } catch (java.io.IOException e) {
            }
            finish(next);
            return;
        }
        loading = true;
        screen.startRepaintTimer();
        screen.updateCommands();
        new Thread(this).start();
    }

    /**
     * Loads the page on the loader thread, then shows it, or reports why it failed, on the
     * thread of the user interface; a load stopped meanwhile shows nothing.
     */
    public void run() {
        final Page next = loadingPage;
        try {
            next.load(next.postData, reloading, true, next.url);
        } catch (Error e) {
            // Such as running out of memory while the answer is parsed: the answer is dropped, so
            // the alert shows and nothing parses it again.
            next.content = null;
        } catch (Throwable e) {
        }
        screen.display.callSerially(new Runnable() {
            public void run() {
                if (loadingPage != next) {
                    return;
                }
                if (next.content != null) {
                    finish(next);
                } else {
                    stop();
                    screen.updateCommands();
                    screen.showAlert(next.getText(), Settings.getString(203));
                }
            }
        });
    }

    private void finish(Page next) {
        loading = false;
        loadingPage = null;
        screen.stopRepaintTimer();
        if (addToHistory && page != next) {
            remember();
        }
        Settings.historyCleared = false;
        // A reload keeps the page in the history or out of it.
        shownUrl = addToHistory ? next.getUrl() : reloading ? shownUrl : null;
        showPage(next);
        if (Settings.debugMode && next.content != null) {
            screen.showInfo(Settings.formatText(200, String.valueOf(next.receivedBytes())) + "\n"
                    + Settings.formatText(201, String.valueOf(System.currentTimeMillis() - loadStartTime)));
        }
    }

    /**
     * Puts the shown page's address into the history; the page shown when the history was cleared
     * does not go into it.
     */
    public void remember() {
        if (shownUrl != null && !Settings.historyCleared) {
            history.addElement(shownUrl);
            historyIndex = history.size() - 1;
            forwardHistory.removeAllElements();
            forwardIndex = -1;
        }
        Settings.historyCleared = false;
    }

    public void reload() {
        if (page != null) {
            forceReload = true;
            load(page.getUrl(), true, false, page.referrer, page.postData);
        }
    }

    public void stop() {
        if (loadingPage != null) {
            loadingPage.stop();
        }
        loadingPage = null;
        loading = false;
        screen.stopRepaintTimer();
    }

    public boolean canGoBack() {
        return history != null && history.size() > 0;
    }

    public void goBack() {
        if (canGoBack()) {
            step(history, forwardHistory);
        }
    }

    public void goForward() {
        if (forwardHistory.size() > 0) {
            step(forwardHistory, history);
        }
    }

    /**
     * Loads the last address of one list and puts the shown page's address on the other, so that
     * the load itself puts nothing into the history.
     */
    private void step(Vector from, Vector to) {
        String url = (String) from.lastElement();
        from.removeElementAt(from.size() - 1);
        if (shownUrl != null) {
            to.addElement(shownUrl);
        }
        shownUrl = null;
        historyIndex = history.size() - 1;
        forwardIndex = forwardHistory.size() - 1;
        load(url, false, true, null, null);
    }

    /**
     * Shows the page from its top with the first entry focused, unless the load asked to keep
     * the place.
     */
    public void showPage(Page shown) {
        page = shown;
        laidOut = null;
        shown.getLayout();
        if (!keepPosition) {
            scrollY = 0;
            focusIndex = shown.entries.length > 0 ? shown.entries[0] : -1;
        }
        keepPosition = false;
        screen.updateCommands();
        screen.repaint();
    }

    public void scrollToTop() {
        scrollBy(-docHeight);
    }

    public void scrollToBottom() {
        scrollBy(docHeight);
    }

    public void select(int entry) {
        focusIndex = entry;
        layOut();
        int top = edge(entry, true);
        int bottom = edge(entry, false);
        if (bottom > scrollY + viewHeight()) {
            scrollY = bottom - viewHeight();
        }
        if (top < scrollY) {
            scrollY = top;
        }
        screen.repaint();
    }

    public ItemModel itemAt(int index) {
        Object element = page == null ? null : page.elementAt(index);
        return element instanceof ItemModel ? (ItemModel) element : null;
    }

    /**
     * Shows the new value of a control.
     */
    public void applyItem(ItemModel item) {
        item.renderCache = null;
        laidOut = null;
        screen.repaint();
    }

    /**
     * Focuses the control and shows its value.
     */
    public void setModel(ItemModel item) {
        int index = page == null ? -1 : page.getLayout().indexOf(item);
        if (index >= 0) {
            select(index);
        }
        applyItem(item);
    }

    /**
     * Keys as BrowserScreen maps them: 1 up, 6 down, 2 left, 5 right, 8 select, -6 and -7 the
     * left and right soft keys, 35 '#' which gives the digit keys back their joystick role.
     */
    public void handleKey(int key, int msHeld) {
        int step = Settings.fontHeight(Settings.textStyle.font) * (msHeld > 1500 ? 3 : 1);
        switch (key) {
            case Canvas.UP:
            case Canvas.DOWN:
                moveFocus(key == Canvas.UP ? -1 : 1, step);
                break;
            case Canvas.LEFT:
                scrollBy(-viewHeight());
                break;
            case Canvas.RIGHT:
                scrollBy(viewHeight());
                break;
            case Canvas.FIRE:
                activate();
                break;
            case -6:
                screen.commandAction(screen.mDefaultLeftCommand, screen);
                break;
            case -7:
                screen.commandAction(screen.mDefaultRightCommand, screen);
                break;
            case Canvas.KEY_POUND:
                screen.hashLocked = false;
                break;
            default:
                break;
        }
        screen.repaint();
    }

    /**
     * Follows the focused link, or acts on the focused control, when it is in view.
     */
    private void activate() {
        layOut();
        Object element = page == null || !inView(focusIndex) ? null : page.elementAt(focusIndex);
        if (element instanceof String[]) {
            screen.openUrl(((String[]) element)[0]);
        } else if (element instanceof ItemModel) {
            ItemModel item = (ItemModel) element;
            if (item == screen.urlField) {
                screen.showUrlInput();
            } else if (item.type == 'c') {
                item.checked = !item.checked;
            } else if (item.type == 'r') {
                for (int i = 0; i < page.formItems.length; i++) {
                    ItemModel other = page.formItems[i];
                    if (other.type == 'r' && other.form == item.form && other.name != null && other.name.equals(item.name)) {
                        other.checked = other == item;
                    }
                }
            } else if ("ubi".indexOf(item.type) >= 0) {
                screen.commandAction(BrowserScreen.submitCmd, screen);
            } else {
                item.show(screen, 0);
            }
        }
    }

    /**
     * Moves the focus to the next entry in the direction when it is no more than a step beyond
     * the view, else scrolls a step.
     */
    private void moveFocus(int direction, int step) {
        if (page == null) {
            return;
        }
        layOut();
        int[] entries = page.entries;
        int view = viewHeight();
        int next = -2;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] == focusIndex && inView(focusIndex)) {
                next = i + direction;
            }
        }
        if (next == -2) {
            // No entry focused on screen: the first one on screen in the direction.
            next = direction > 0 ? 0 : entries.length - 1;
            while (next >= 0 && next < entries.length
                    && (direction > 0 ? edge(entries[next], true) < scrollY : edge(entries[next], false) > scrollY + view)) {
                next += direction;
            }
        }
        if (next >= 0 && next < entries.length && edge(entries[next], true) < scrollY + view + step
                && edge(entries[next], false) > scrollY - step) {
            select(entries[next]);
        } else {
            scrollBy(direction * step);
        }
    }

    /**
     * The top (or bottom) of an element's pieces, in page coordinates.
     */
    private int edge(int element, boolean top) {
        int edge = top ? Integer.MAX_VALUE : 0;
        for (int i = 0; i < pieces.size(); i++) {
            int[] piece = (int[]) pieces.elementAt(i);
            if (piece[0] == element) {
                edge = top ? Math.min(edge, piece[2]) : Math.max(edge, piece[2] + piece[4]);
            }
        }
        return edge;
    }

    private boolean inView(int element) {
        return edge(element, false) > scrollY && edge(element, true) < scrollY + viewHeight();
    }

    private void scrollBy(int distance) {
        layOut();
        scrollY = Math.max(0, Math.min(scrollY + distance, docHeight - viewHeight()));
        screen.repaint();
    }

    private int viewHeight() {
        return height - 2 * marginY;
    }

    public void setViewHeight(int height) {
        this.height = height;
    }

    public boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public void pointerPressed(int px, int py) {
        pressY = py;
        lastDragY = py;
        dragged = false;
    }

    public void pointerDragged(int px, int py) {
        dragged |= Math.abs(py - pressY) > 3;
        if (dragged) {
            scrollBy(lastDragY - py);
            lastDragY = py;
        }
    }

    /**
     * A tap on an entry focuses it and selects it.
     */
    public void pointerReleased(int px, int py) {
        if (dragged || page == null) {
            return;
        }
        layOut();
        int dx = px - x - marginX;
        int dy = py - y - marginY + scrollY;
        for (int i = 0; i < pieces.size(); i++) {
            int[] piece = (int[]) pieces.elementAt(i);
            if (dx >= piece[1] && dx < piece[1] + piece[3] && dy >= piece[2] && dy < piece[2] + piece[4]) {
                for (int j = 0; j < page.entries.length; j++) {
                    if (page.entries[j] == piece[0]) {
                        focusIndex = piece[0];
                        handleKey(Canvas.FIRE, 0);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Lays the page's elements out in lines of the tab's width, words wrapping at spaces.
     */
    private void layOut() {
        Vector elements = page == null ? new Vector() : page.getLayout();
        if (elements == laidOut && pieces != null) {
            return;
        }
        laidOut = elements;
        pieces = new Vector();
        lineX = 0;
        lineY = 0;
        lineHeight = 0;
        int lineWidth = width - 2 * marginX;
        for (int i = 0; i < elements.size(); i++) {
            Object element = elements.elementAt(i);
            if (element instanceof Image) {
                place(i, ((Image) element).getWidth(), ((Image) element).getHeight(), 0, 0, lineWidth);
            } else if (element instanceof ItemModel) {
                ItemModel item = (ItemModel) element;
                int padding = Settings.controlStyle.padding;
                int size = Settings.fontHeight(ItemModel.font) + 2 * padding;
                if (item.type == 'c' || item.type == 'r') {
                    place(i, size, size, 0, 0, lineWidth);
                } else if (item.type != 'h') {
                    place(i, Math.min(lineWidth, Math.max(size * 3, Settings.stringWidth(ItemModel.font, render(item)) + 2 * padding)), size, 0, 0, lineWidth);
                }
            } else if ("\n".equals(element)) {
                newLine();
            } else {
                FontSpec style = element instanceof String[] ? Settings.linkStyle : Settings.textStyle;
                String text = element instanceof String[] ? ((String[]) element)[1] : (String) element;
                for (int start = 0, end; start < text.length(); start = end) {
                    end = start;
                    while (end < text.length()) {
                        int next = text.indexOf(' ', end);
                        next = next < 0 ? text.length() : next + 1;
                        if (lineX + style.font.substringWidth(text, start, next - start) > lineWidth) {
                            break;
                        }
                        end = next;
                    }
                    if (end == start && lineX > 0) {
                        newLine();
                        continue;
                    }
                    if (end == start) {
                        // A word wider than the line stands on a line of its own.
                        end = text.indexOf(' ', start) < 0 ? text.length() : text.indexOf(' ', start) + 1;
                    }
                    place(i, style.font.substringWidth(text, start, end - start),
                            Settings.fontHeight(style.font) + 2 * style.padding, start, end, lineWidth);
                }
            }
        }
        newLine();
        docHeight = lineY;
    }

    private void place(int element, int pieceWidth, int pieceHeight, int start, int end, int lineWidth) {
        if (lineX > 0 && lineX + pieceWidth > lineWidth) {
            newLine();
        }
        pieces.addElement(new int[]{element, lineX, lineY, pieceWidth, pieceHeight, start, end});
        lineX += pieceWidth;
        lineHeight = Math.max(lineHeight, pieceHeight);
    }

    private void newLine() {
        lineY += lineX > 0 ? lineHeight : Settings.fontHeight(Settings.textStyle.font);
        lineX = 0;
        lineHeight = 0;
    }

    /**
     * What a control shows: its value, stars for a password, the chosen options of a select.
     */
    private static String render(ItemModel item) {
        if (item.renderCache == null) {
            StringBuffer text = new StringBuffer(item.value == null ? "" : item.value);
            if (item.type == 'p') {
                for (int i = 0; i < text.length(); i++) {
                    text.setCharAt(i, '*');
                }
            } else if (item.type == 's') {
                text.setLength(0);
                for (int p = 0; p < item.pages.length; p++) {
                    for (int i = 0; i < item.pages[p].length; i++) {
                        if (item.itemSelected[p][i]) {
                            text.append(text.length() > 0 ? ", " : "").append(item.pages[p][i]);
                        }
                    }
                }
            }
            item.renderCache = text.toString();
        }
        return item.renderCache;
    }

    public void paint(Graphics g) {
        if (fullRepaint) {
            // Clears what a closed menu left around the tab.
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
            fullRepaint = false;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        layOut();
        int originX = x + marginX;
        int originY = y + marginY - scrollY;
        for (int i = 0; i < pieces.size(); i++) {
            int[] piece = (int[]) pieces.elementAt(i);
            if (piece[2] + piece[4] < scrollY || piece[2] > scrollY + height) {
                continue;
            }
            Object element = laidOut.elementAt(piece[0]);
            boolean focused = piece[0] == focusIndex;
            int px = originX + piece[1];
            int py = originY + piece[2];
            if (element instanceof Image) {
                g.drawImage((Image) element, px, py, Graphics.TOP | Graphics.LEFT);
            } else if (element instanceof ItemModel) {
                ItemModel item = (ItemModel) element;
                int padding = Settings.controlStyle.padding;
                Settings.drawFrame(g, px, py, piece[3], piece[4], focused);
                g.setColor(0x000000);
                if (item.type == 'c' || item.type == 'r') {
                    if (item.checked) {
                        g.fillRect(px + padding, py + padding, piece[3] - 2 * padding, piece[4] - 2 * padding);
                    }
                } else {
                    g.setFont(ItemModel.font);
                    g.drawString(render(item), px + padding, py + padding, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                boolean link = element instanceof String[];
                FontSpec style = link ? Settings.linkStyle : Settings.textStyle;
                String text = link ? ((String[]) element)[1] : (String) element;
                if (focused) {
                    g.setColor(0x0000C0);
                    g.fillRect(px, py, piece[3], piece[4]);
                }
                g.setColor(focused ? 0xFFFFFF : link ? 0x0000C0 : 0x000000);
                g.setFont(style.font);
                g.drawSubstring(text, piece[5], piece[6] - piece[5], px, py + style.padding, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (Settings.debugOverlay && this == screen.tab) {
            Runtime runtime = Runtime.getRuntime();
            Font font = Settings.textStyle.font;
            Settings.drawText(g, font, Settings.formatText(202, runtime.freeMemory() / 1024 + " kB"), x + width - 1, y,
                    Graphics.TOP | Graphics.RIGHT, 0xC00000, false);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Undoes the escapes of a URL part: '+' is a space, %XX a byte of UTF-8.
     */
    private static String decode(String str) {
        byte[] bytes = new byte[str.length()];
        int n = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '%' && i + 2 < str.length()) {
                bytes[n++] = (byte) Integer.parseInt(str.substring(i + 1, i + 3), 16);
                i += 2;
            } else {
                bytes[n++] = (byte) (c == '+' ? ' ' : c);
            }
        }
        char[] chars = new char[n];
        return new String(chars, 0, Settings.decodeChars(bytes, 0, n, chars, 0));
    }
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The texts of the /strings.txt resource, the platform flags, the drawing helpers and the records
 * kept in RMS. Startup calls init, initialize, onStarted and finishStartup in that order.
 */
public final class Settings {
    private static final String[] strings = new String[210];
    private static final String[] defaultBookmarks = {
        "Google", "http://www.google.hu/",
        "Wikipédia", "http://hu.wikipedia.org/",
        "Index", "http://index.hu/"
    };
    /**
     * Bookmark titles and addresses, alternating; stored as record "b".
     */
    public static Vector bookmarks;
    public static int platform = 0;
    public static boolean cancelTypeCommands = false;
    public static boolean backTypeCommands = false;
    public static boolean helpTypeCommands = false;
    public static boolean showExitCommand = true;
    public static boolean runSynchronously = false;
    public static boolean firstRun = true;
    public static boolean adjustMemoryLimit = true;
    /**
     * Free memory below this while a page loads makes BrowserScreen.releaseMemory free more.
     */
    public static long memoryLimit = 150000;
    public static boolean unifiedLoadingText = false;
    public static boolean recreateUrlBox = false;
    public static boolean hashLock = true;
    public static boolean nativeKeyRepeat = false;
    public static int repeatDelay = 400;
    /**
     * The delay before the first repeat when the repeat task already runs: as long as the one
     * before a new task's first run, so that a press shorter than that moves once.
     */
    public static int keyRepeatDelay = repeatDelay;
    public static boolean debugMode = false;
    public static boolean debugOverlay = false;
    public static boolean deferRepaint = false;
    public static boolean hasReserve = false;
    /**
     * Memory held back at startup, given up by the last step of releaseMemory.
     */
    public static byte[] reserve;
    public static boolean historyCleared = false;
    /**
     * Decoded page images by address, dropped whenever memory is released.
     */
    public static Hashtable imageCache;
    public static int fontSize = Font.SIZE_SMALL;
    public static String searchSource = "google";
    public static String startPageUrl;
    /**
     * Address of the transcoding server, the MIDlet property Server-URL.
     */
    public static String serverUrl;
    public static String userAgent = "Mozilla/4.0 (MIDP-2.0)";
    public static FontSpec textStyle;
    public static FontSpec linkStyle;
    public static FontSpec controlStyle;

    private Settings() {
    }

    /**
     * Reads the texts, one "index=text" line each, and the MIDlet properties that point at the
     * server.
     */
    public static void init(Browser midlet, BrowserScreen screen) {
        try {
            InputStream in = Settings.class.getResourceAsStream("/strings.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            for (int start = 0, end; start < all.length(); start = end + 1) {
                end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                int eq = line.indexOf('=');
                if (eq > 0) {
                    strings[Integer.parseInt(line.substring(0, eq))] = line.substring(eq + 1);
                }
            }
        } catch (Exception e) {
        }
        serverUrl = midlet.getAppProperty("Server-URL");
        startPageUrl = midlet.getAppProperty("Start-Page");
        textStyle = new FontSpec(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize, 1);
        linkStyle = new FontSpec(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, fontSize, 1);
        controlStyle = new FontSpec(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize, 3);
    }

    /**
     * The first-run mark is record "s"; the bookmarks start with the defaults.
     */
    public static void initialize() {
        firstRun = loadList("s", null) == null;
        bookmarks = loadList("b", defaultBookmarks);
    }

    public static void onStarted() {
        if (firstRun) {
            saveList("s", new Vector());
        }
    }

    public static void finishStartup() {
        reserve = new byte[20000];
        hasReserve = true;
    }

    public static String getString(int index) {
        String str = strings[index];
        return str == null ? "" : str;
    }

    /**
     * The text with its "\n" escapes turned into line breaks.
     */
    public static String getText(int index) {
        StringBuffer text = new StringBuffer(getString(index));
        for (int i = text.length() - 2; i >= 0; i--) {
            if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
                text.deleteCharAt(i + 1);
                text.setCharAt(i, '\n');
            }
        }
        return text.toString();
    }

    /**
     * The text with "%s" replaced by the argument.
     */
    public static String formatText(int index, String arg) {
        String text = getText(index);
        int at = text.indexOf("%s");
        return at < 0 ? text : text.substring(0, at) + arg + text.substring(at + 2);
    }

    public static int stringWidth(Font font, String str) {
        return font.stringWidth(str);
    }

    public static int fontHeight(Font font) {
        return font.getHeight();
    }

    /**
     * With shadow, the text is first drawn in black one pixel to the right and below.
     */
    public static void drawText(Graphics g, Font font, String str, int x, int y, int anchor, int color, boolean shadow) {
        g.setFont(font);
        if (shadow) {
            g.setColor(0x000000);
            g.drawString(str, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * A focused frame is drawn blue, others grey.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, boolean focused) {
        g.setColor(focused ? 0x0000C0 : 0x808080);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Decodes UTF-8 bytes into the target and returns the number of chars written.
     */
    public static int decodeChars(byte[] src, int off, int len, char[] target, int targetOff) {
        int n = targetOff;
        for (int end = off + len; off < end; ) {
            int b = src[off++] & 0xFF;
            if (b >= 0xE0 && off + 1 < end) {
                b = ((b & 0x0F) << 12) | ((src[off] & 0x3F) << 6) | (src[off + 1] & 0x3F);
                off += 2;
            } else if (b >= 0xC0 && off < end) {
                b = ((b & 0x1F) << 6) | (src[off++] & 0x3F);
            }
            target[n++] = (char) b;
        }
        return n - targetOff;
    }

    public static Vector loadRecentUrls() {
        return loadList("eurls", new String[0]);
    }

    public static void saveRecentUrls(Vector urls) {
        saveList("eurls", urls);
    }

    public static Vector loadHistory() {
        return loadList("h", new String[0]);
    }

    public static void saveHistory(Vector history) {
        saveList("h", history);
    }

    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public static void deleteBookmark(int index) {
        if (index >= 0 && index * 2 < bookmarks.size()) {
            bookmarks.removeElementAt(index * 2);
            bookmarks.removeElementAt(index * 2);
            saveList("b", bookmarks);
        }
    }

    /**
     * Swaps two bookmarks; an index outside the list leaves the order as it is.
     */
    public static void moveBookmark(int from, int to) {
        int count = bookmarks.size() / 2;
        if (from < 0 || to < 0 || from >= count || to >= count) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            Object moved = bookmarks.elementAt(from * 2 + i);
            bookmarks.setElementAt(bookmarks.elementAt(to * 2 + i), from * 2 + i);
            bookmarks.setElementAt(moved, to * 2 + i);
        }
        saveList("b", bookmarks);
    }

    /**
     * A record store holds one record: the count, then each string. A missing store gives a list
     * of the defaults, or null without them.
     */
    private static Vector loadList(String name, String[] defaults) {
        Vector list = new Vector();
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int n = in.readInt(); n > 0; n--) {
                    list.addElement(in.readUTF());
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            if (defaults == null) {
                return null;
            }
            for (int i = 0; i < defaults.length; i++) {
                list.addElement(defaults[i]);
            }
        }
        return list;
    }

    private static void saveList(String name, Vector list) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                out.writeUTF((String) list.elementAt(i));
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}

/*
 * Runs the browser's user interface as one full-screen MIDP canvas. It starts up in stages through
 * run(), routes keys, pointer events and commands to the page tab, the pop-up menu or its submenu,
 * and paints them above a load progress bar. Startup stages are queued one at a time with
 * Display.callSerially, or run directly, and initialized becomes true only in the last stage; that
 * flag gates command updates and normal painting. After most actions updateCommands works out the
 * two soft-key commands from menu and tab state, adds those two and removes the other known
 * commands. The class also keeps a cache of visited pages, oldest first, and a list of recently
 * typed URLs saved through Settings.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class BrowserScreen extends Canvas implements CommandListener, Runnable {

    /**
     * Created on the first press of KEY_NUM1 and then reused; its screen is set again before each
     * show.
     */
    private BrowserContext browserContext;
    /**
     * recordKey toggles the debug flags when the last eight mapped key codes equal this array.
     * mapKeyCode turns KEY_NUM2, 4, 6 and 8 into directions unless hashLocked is set, so a match
     * needs those digits to arrive unmapped.
     */
    public static final int[] cheatSequence = {
        KEY_NUM4, KEY_NUM4, KEY_NUM4, KEY_NUM6, KEY_NUM6, KEY_NUM6, KEY_NUM8, KEY_NUM2
    };
    /**
     * Kept in insertion order, oldest first. cachePage appends to the end and evictOldestPage
     * removes from the front.
     */
    public Vector cachedPages = new Vector(20);
    public Display display;
    public BrowserTab tab;
    /**
     * True while the main or bookmarks menu is shown. Key and pointer input then goes to
     * activeMenu, or to subMenu when one is open.
     */
    private boolean menuOpen = false;
    /**
     * The menu that is open, which is either mainMenu or bookmarksMenu. It keeps its old value
     * after the menu closes, until resetMenus clears it.
     */
    public BrowserTab activeMenu;
    public BrowserTab mainMenu;
    public BrowserTab bookmarksMenu;
    /**
     * The second-level menu opened from a submenu link in activeMenu. While it is non-null it gets
     * input first and is painted last, on top.
     */
    private BrowserTab subMenu;
    public BufferStream responseBuffer = new BufferStream();
    /**
     * The mapped codes that auto-repeat when held: the up, down, left and right game actions and
     * KEY_NUM2, 4, 6 and 8.
     */
    private int[] repeatKeys = {1, 6, 2, 5, 50, 52, 54, 56};
    private TimerTask repaintTask;
    public TimerTask pollTask;
    /**
     * The mapped key the repeat machinery is currently repeating. keyReleased stops repeating only
     * when the released key maps to this value.
     */
    public int pendingKey;
    public long lastKeyTime;
    /**
     * Cleared by stopKeyRepeat. The poll task is left running and only this flag changes.
     */
    public boolean keyHeld;
    public boolean repeating;
    public long repeatStart;
    public boolean painting = false;
    public long lastPaintTime;
    public Browser midlet;
    public int toolbarHeight;
    public int viewTop = 0;
    private StringBuffer statusText = new StringBuffer();
    /**
     * A sliding window over the last mapped key codes, one slot per entry of cheatSequence. Every
     * slot starts at 0, so no match is possible until eight keys have been pressed.
     */
    private int[] keyHistory = new int[cheatSequence.length];
    public static MenuCommand mDefaultCommand;
    public static MenuCommand selectCmd;
    public static MenuCommand bookmarksCmd;
    public static MenuCommand closeCmd;
    public static MenuCommand stopCmd;
    public static MenuCommand reloadCmd;
    public static MenuCommand recentCmd;
    public static MenuCommand exitCmd;
    public static MenuCommand backCmd;
    public static MenuCommand startCmd;
    public static MenuCommand historyCmd;
    public static MenuCommand submitCmd;
    public static MenuCommand okCmd;
    public static MenuCommand resubmitCmd;
    public static MenuCommand nextOptionCmd;
    public static MenuCommand openCmd;
    public static MenuCommand clearCmd;
    public static MenuCommand clearHistoryCmd;
    public static MenuCommand emptyCmd;
    /**
     * These two are the commands currently assigned to the left and right soft keys.
     * updateCommands sets them, and rebuildCommands resets both to emptyCmd, which is never added
     * to the canvas.
     */
    public MenuCommand mDefaultLeftCommand;
    public MenuCommand mDefaultRightCommand;
    /**
     * A one-shot switch: the next commandAction call clears it and does nothing else.
     */
    public boolean ignoreNextCommand = false;
    private Vector recentUrls = new Vector();
    public static Font largeFont;
    public static Font smallFont;
    public String dialogTitle;
    public String dialogText;
    public String dialogData;
    public Timer timer;
    public boolean initialized;
    public boolean hashLocked = false;
    public static boolean loading = false;
    public ItemModel urlField = null;
    public ItemModel searchField = null;
    public ItemModel searchSource = null;
    /**
     * Pairs of entries: a name shown in the search source list, followed by the key stored in
     * Settings.searchSource and sent as the source parameter. An option index i therefore maps to
     * elements 2i and 2i+1.
     */
    public static final String[] searchEngines = {
        "Answers.com", "answers",
        "Dictionary.com", "dictionary",
        "Google", "google",
        "IMDB", "imdb",
        "Wikipedia", "wikipedia"
    };
    private TextBox recentUrlsBox = null;
    /**
     * The startup stage run() performs next. It counts up to 5, and drawLoadingScreen draws one
     * dot per finished stage.
     */
    public static int loadStep = 0;
    /**
     * Records which region took the last pointer press so that drags and releases act only on that
     * region: 0 none, 1 page tab, 2 menu, 3 submenu, 4 left soft key, 5 right soft key.
     */
    public static int pointerMode = 0;

    static {
        // Both fonts are fixed when the class loads, from whatever Settings.fontSize holds at that
        // moment.
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Settings.fontSize);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Settings.fontSize);
    }

    public BrowserScreen(Browser midlet) {
        // Settings is initialised first because rebuildCommands reads every command label through
        // Settings.getString.
        Settings.init(midlet, this);

        // Here initialized is still false, so rebuildCommands only creates the commands and the
        // URL box and does not touch the soft keys or the page.
        rebuildCommands();

        this.midlet = midlet;
        display = midlet.display;
        display.setCurrent(this);

        // Show exit command whenever possible
        if (Settings.showExitCommand) {
            // The exit command goes on the canvas directly at construction. Later rebuilds add it
            // back only after startup.
            super.addCommand(exitCmd);
        }

        getWidth();
        repaint();

        loadStep = 0;
    }

    private void restoreState() {
        // This replaces the recent URL list with the stored one. The tab's history is loaded only
        // when a tab exists, which is why the first startup stage calls this right after creating
        // the tab.
        recentUrls = Settings.loadRecentUrls();
        if (tab != null) {
            tab.history = Settings.loadHistory();
        }
    }

    /**
     * Creates every shared command again from the current labels and platform settings. Once
     * startup has finished it also swaps the new instances into the canvas and re-lays out the
     * shown page, so those pick up the new commands.
     */
    public void rebuildCommands() {

        // The old instances on the canvas (exit, the two soft keys' commands, close and resubmit)
        // are detached before the static fields are replaced; afterwards nothing would refer to
        // them to remove them.
        if (exitCmd != null) {
            removeCommand(exitCmd);
        }
        if (mDefaultLeftCommand != null) {
            removeCommand(mDefaultLeftCommand);
            removeCommand(mDefaultRightCommand);
        }
        if (closeCmd != null) {
            removeCommand(closeCmd);
        }
        if (resubmitCmd != null) {
            removeCommand(resubmitCmd);
        }

        // These are the defaults for the type arguments passed to MenuCommand below. Platform 0
        // and platform 3 override some of them according to the Settings flags, and every other
        // platform value keeps them.
        int confirmType = 4;
        int closeType = 3;
        int stopType = 6;
        int menuType = 1;
        int selectType = 1;

        switch (Settings.platform) {
            case 0:
                if (Settings.cancelTypeCommands) {
                    confirmType = 3;
                    menuType = 3;
                    selectType = 3;
                    closeType = 1;
                }
                break;
            case 3:
                if (Settings.backTypeCommands) {
                    confirmType = 2;
                    closeType = 2;
                    menuType = 2;
                } else if (Settings.helpTypeCommands) {
                    closeType = 5;
                    stopType = 5;
                } else {
                    closeType = 2;
                }
                break;
            default:
                break;
        }

        mDefaultCommand = new MenuCommand(this, Settings.getString(34), menuType, 1);
        selectCmd = new MenuCommand(this, Settings.getString(70), selectType, 1);
        bookmarksCmd = new MenuCommand(this, Settings.getString(18), menuType, 1);
        closeCmd = new MenuCommand(this, Settings.getString(1), closeType, 2);
        stopCmd = new MenuCommand(this, Settings.getString(3), stopType, 2);
        recentCmd = new MenuCommand(this, Settings.getString(7), 8, 2);
        clearCmd = new MenuCommand(this, Settings.getString(22), 8, 1);
        clearHistoryCmd = new MenuCommand(this, Settings.getString(69), 8, 1);

        reloadCmd = new MenuCommand(this, Settings.getString(5), 2);
        exitCmd = new MenuCommand(this, Settings.getString(11), 7, 2);
        backCmd = new MenuCommand(this, Settings.getString(4), 2, 2);
        startCmd = new MenuCommand(this, Settings.getString(12), confirmType, 1);
        historyCmd = new MenuCommand(this, Settings.getString(13), closeType, 2);

        submitCmd = new MenuCommand(this, Settings.getString(129), 1);
        okCmd = new MenuCommand(this, Settings.getString(0), confirmType, 1);
        resubmitCmd = new MenuCommand(this, Settings.getString(20), 1);
        nextOptionCmd = new MenuCommand(this, Settings.getString(170), 2);
        openCmd = new MenuCommand(this, Settings.getString(173), confirmType, 1);

        // The empty command is created only once and survives rebuilds. Code that compares against
        // emptyCmd, such as updateCommands, keeps working across rebuilds.
        if (emptyCmd == null) {
            emptyCmd = new MenuCommand(this, "", 2);
        }
        mDefaultLeftCommand = emptyCmd;
        mDefaultRightCommand = emptyCmd;

        // The URL box is built again so that its OK, close and clear commands are the new
        // instances.
        recentUrlsBox = createUrlBox();

        // After startup the new instances take the old ones' places: exit, the shown page's own
        // commands, which its layout is built again to pick up, and the soft keys.
        if (initialized) {
            if (Settings.showExitCommand) {
                addCommand(exitCmd);
            }
            clearPageCache();
            if (tab != null && tab.page != null) {
                tab.page.layout = null;
                tab.page.getLayout();
            }
            updateCommands();
        }
    }

    private static TextBox createUrlBox() {
        return new TextBox(Settings.getString(65), "www.", 512, TextField.URL);
    }

    /**
     * Runs one startup stage per call and then queues itself again until stage 4 has run. Stage 0
     * creates the page tab and restores saved state. Stage 1 applies settings, creates the timer
     * and opens the start page. Stage 2 opens the first-run page if needed. Stage 3 reports
     * startup, and stage 4 marks the screen initialized. Any Throwable is swallowed, and because
     * the requeue sits inside the try, a failure ends the sequence at that stage.
     */
    public void run() {
        try {
            Runtime runtime = null;
            long memoryAvailable = 0;
            switch (loadStep) {
                case 0:
                    // Need layout bounds
                    computeLayout();
                    // The tab is created after computeLayout has set toolbarHeight and cleared any
                    // menus sized for an older layout.
                    tab = new BrowserTab(this, getWidth(), getHeight(),
                            0, viewTop, 4, 4);
                    restoreState();
                    ++loadStep;
                    break;

                case 1:
                    Settings.initialize();
                    ItemModel.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Settings.fontSize);
                    // Commands only reach commandAction from this stage on. Before this, the exit
                    // command added in the constructor has no listener.
                    setCommandListener(this);
                    // The timer must exist before key repeat polling or the repaint timer can be
                    // scheduled, because both check for or use it.
                    timer = new Timer();
                    // Automatically load start page
                    openUrl("opera:start");
                    ++loadStep;
                    break;

                case 2:
                    if (Settings.firstRun) {
                        openUrl("opera:firsttime");
                    }
                    ++loadStep;
                    break;

                case 3:
                    Settings.onStarted();
                    ++loadStep;
                    break;

                case 4:
                    // initialized is set before updateCommands, which returns at once while the
                    // flag is false. The repaint is also serviced straight away, so the first full
                    // page replaces the loading screen.
                    initialized = true;
                    repaint();
                    serviceRepaints();
                    updateCommands();
                    if (Settings.adjustMemoryLimit) {
                        runtime = Runtime.getRuntime();
                        memoryAvailable = runtime.freeMemory();
                        // When the configured limit is higher than the memory actually free, the
                        // limit is moved halfway toward the free amount. For example, with a limit
                        // of 800000 and 500000 free, the new limit is 500000 + 300000 / 2 =
                        // 650000.
                        if (Settings.memoryLimit > memoryAvailable) {
                            Settings.memoryLimit = memoryAvailable + (Settings.memoryLimit - memoryAvailable) / 2L;
                        }
                    }
                    ++loadStep;
                    Settings.finishStartup();
                    break;

                case 5:
                    ++loadStep;
                    break;

                default:
                    break;
            }
            repaint();
            // After stage 4 increments loadStep to 5 the chain stops. Stage 5 is only reached if
            // something else calls run again.
            if (loadStep >= 0 && loadStep <= 4) {
                // In synchronous mode the next stage runs by direct recursion within this call.
                // Otherwise it waits for the event thread through callSerially.
                if (Settings.runSynchronously) {
                    run();
                } else {
                    display.callSerially(this);
                }
            }
        } catch (Throwable t) {
        }

    }

    public void repaintRegion(int x, int y, int width, int height) {
        repaint(
                Math.max(x, 0),
                Math.max(y, 0),
                x + width - Math.max(x, 0),
                y + height - Math.max(y, 0));
    }

    public void repaintAll() {
        repaint(0, 0, getWidth(), getHeight());
    }

    /**
     * Repaints only the bottom strip of toolbarHeight pixels, where drawProgressBar draws.
     */
    public void repaintStatusBar() {
        repaint(0, getHeight() - toolbarHeight, getWidth(), toolbarHeight);
    }

    /**
     * Draws the load status bar only while the tab is loading a page.
     */
    private void drawProgressBar(Graphics g, int x, int y, int width, int height) {

        // The tab is read once into a local so that the rest of the drawing uses the same tab even
        // if the field changes.
        BrowserTab browserTab = tab;
        if (browserTab == null || !browserTab.loading) {
            return;
        }

        Page page = browserTab.loadingPage;
        if (page == null) {
            return;
        }

        g.setColor(0x000000);
        g.drawRect(x, y, width - 1, height);

        // The bar is drawn inside a one-pixel black outline, so the area is shrunk by the border.
        // For a 100-pixel-wide bar the inner width is 98.
        x++;
        y++;
        width -= 2;
        height -= 1;

        int total = page.totalBytes();
        int received = page.receivedBytes();

        int pixelProgress = 0;
        // Integer arithmetic gives the filled width. With a width of 98, 1000 of 4000 bytes
        // received fills 98 * 1000 / 4000 = 24 pixels. A zero total shows no fill instead of
        // dividing by zero.
        if (total == 0) {
            pixelProgress = 0;
        } else {
            pixelProgress = width * received / total;
        }

        int textColor = 0x90B0FF;
        int red = 188;
        int green = 215;
        int blue = 243;
        // Each row is darker than the one above by an amount that grows with the row number. Red
        // goes 188, 188, 187, 185, 182 and so on, because i is subtracted after each row is drawn.
        // Once any channel would go negative, all three channels are clamped to black.
        for (int i = 0; i < height; i++) {
            g.setColor(red, green, blue);
            g.drawLine(x, y + i, x + pixelProgress, y + i);
            red -= i;
            green -= i;
            blue -= i;
            if (red < 0 || green < 0 || blue < 0) {
                red = green = blue = 0;
            }
        }

        // draw white rectangle
        int unfilledWidth = width - pixelProgress;
        g.setColor(0xffffff);
        g.fillRect(x + pixelProgress, y, width - pixelProgress, height);

        // Draw shade
        if (unfilledWidth >= 1) {
            g.setColor(0x4D4E4D);
            g.drawLine(x + pixelProgress, y, x + pixelProgress, y + height - 1);
        }
        if (unfilledWidth >= 2) {
            g.setColor(0x8C8C8C);
            g.drawLine(x + pixelProgress + 1, y, x + pixelProgress + 1, y + height - 1);
            g.drawLine(x + pixelProgress + 1, y, width, y);
        }
        if (unfilledWidth >= 3) {
            g.setColor(0xCCCCCC);
            g.drawLine(x + pixelProgress + 2, y + 1, x + pixelProgress + 2, y + height - 1);
            g.drawLine(x + pixelProgress + 2, y + 1, width, y + 1);
        }

        g.setColor(0x000000);
        // The buffer is reused on every paint and emptied first, so that each frame builds its
        // text from scratch.
        if (statusText == null) {
            statusText = new StringBuffer();
        }
        statusText.delete(0, statusText.length());

        // 1: dots, 2: kB
        int progressType = 1;
        String statusLabel;

        // The static loading flag takes priority over the page state and selects a single label.
        // Otherwise the label follows page.state, and states 5 and 6 switch the suffix to a byte
        // count.
        if (loading) {
            statusLabel = Settings.getString(174);
        } else {
            switch (page.state) {
                case 1:
                    statusLabel = Settings.getString(23);
                    if (Settings.unifiedLoadingText) {
                        statusLabel = Settings.getString(25);
                    }
                    break;
                case 2:
                    statusLabel = Settings.getString(24);
                    if (Settings.unifiedLoadingText) {
                        statusLabel = Settings.getString(25);
                    }
                    break;
                case 3:
                    statusLabel = Settings.getString(25);
                    break;
                case 5:
                case 6:
                    statusLabel = Settings.getString(26);
                    progressType = 2;
                    break;
                default:
                    statusLabel = "";
                    break;
            }
        }
        statusText.append(statusLabel);

        // The width is measured before any dots are added. Centring on this width keeps the label
        // still while the dots come and go.
        int statusWidth = Settings.stringWidth(smallFont, statusText.toString());

        if (progressType == 1) {
            // Add the number of dots according to sysTime
            int dots = ((int) ((System.currentTimeMillis() - browserTab.loadStartTime) / 500L)) % 4;
            for (int d = 0; d < dots; d++) {
                statusText.append(".");
            }
        } else if (progressType == 2 && total > 0) {
            statusText.append(" ");
            statusText.append(received / 1024);
            statusText.append("/");
            statusText.append(total / 1024);
            statusText.append(" kB");
        }

        String shownText = statusText.toString();
        int shownWidth = Settings.stringWidth(smallFont, shownText);

        // A byte count changes the text width as it grows, so the full width is used for centring
        // in that case.
        if (progressType == 2) {
            statusWidth = shownWidth;
        }

        // When the text does not fit, the label is drawn left-aligned and clipped so it stops
        // before the remainder. The remainder (the dots, or "..." plus the byte count) is drawn
        // right-aligned, so the changing part stays visible.
        if (shownWidth > width) {
            // If the text is too long, we trim at the beginning
            statusText.delete(0, statusLabel.length());
            if (progressType != 1) {
                statusText.insert(0, "...");
            }
            shownText = statusText.toString();

            shownWidth = Settings.stringWidth(smallFont, shownText);

            // Clip and draw two strings with different anchoring
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            g.setClip(clipX, clipY, Math.min(clipWidth, width - shownWidth - clipX), clipHeight);
            Settings.drawText(g, smallFont, statusLabel, x, y + 1, Graphics.LEFT | Graphics.TOP, textColor, true);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            Settings.drawText(g, smallFont, shownText, width, y + 1, Graphics.RIGHT | Graphics.TOP, textColor, true);
            return;
        }
        // Center the text if it fits
        Settings.drawText(g, smallFont, shownText, x + width / 2 - statusWidth / 2, y + 1, Graphics.LEFT | Graphics.TOP, textColor, true);
    }

    /**
     * Loads a URL with no referrer and no POST data.
     */
    public void openUrl(String url) {
        openUrl(url, null, null);
    }

    /**
     * Works on the bookmark behind the focused link of the current page. A dir of 0 deletes it,
     * and -1 or +1 moves it one place. The page is then reloaded through the reload command so the
     * new order shows.
     */
    private void moveBookmark(int dir) {
        int idx = tab.page.bookmarkIndexAt(tab.focusIndex);
        if (dir == 0) {
            Settings.deleteBookmark(idx);
        } else {
            Settings.moveBookmark(idx, idx + dir);
        }
        commandAction(reloadCmd, this);
    }

    /**
     * Handles internal commands given as URLs before anything else. Submenu, exit and
     * connection-test URLs are handled while any menu stays open, which is how a submenu can open
     * on top of the main menu. Every other URL first closes the menus and brings the canvas back
     * to the front. Internal navigation URLs then act on the tab, and all remaining URLs are
     * loaded by the tab.
     */
    public void openUrl(String url, String referrer, String postData) {

        // A null URL or one shorter than three characters falls back to the start page.
        if (url == null || url.length() < 3) {
            url = "opera:start";
        }

        if (url.startsWith("opera:submenu-")) {
            openSubmenu(url);
            return;
        } else if (url.equals("opera:exit")) {
            commandAction(exitCmd, this);
            return;
        } else if (url.equals("opera:testconnection")) {
            new Thread(new StateTask(this, 9)).start();
            return;
        }

        // Close menu, if any.
        if (subMenu != null || menuOpen) {
            closeMenus();
        }

        // Show the main screen
        if (display != null) {
            display.setCurrent(this);
        }

        if (url.equals("opera:openurl")) {
            showUrlInput();
            return;
        } else if (url.equals("opera:back")) {
            commandAction(backCmd, this);
            return;
        } else if (url.equals("opera:forward")) {
            tab.goForward();
            return;
        } else if (url.equals("opera:bookmark-up")) {
            moveBookmark(-1);
            return;
        } else if (url.equals("opera:bookmark-down")) {
            moveBookmark(1);
            return;
        } else if (url.equals("opera:bookmark-delete")) {
            moveBookmark(0);
            return;
        } else if (url.equals("opera:reload")) {
            commandAction(reloadCmd, this);
            return;
        } else if (url.equals("opera:top")) {
            tab.scrollToTop();
            return;
        } else if (url.equals("opera:bottom")) {
            tab.scrollToBottom();
            return;
        }

        // Other URLs..
        tab.load(url, false, true, referrer, postData);
    }

    public void commandAction(Command com, Displayable displ) {
        // One command is dropped when ignoreNextCommand is set. Nothing else happens for that
        // call, not even updateCommands.
        if (ignoreNextCommand) {
            ignoreNextCommand = false;
            return;
        }

        Page page = tab == null ? null : tab.page;

        // The menu and bookmarks commands open their menus. When a menu is already open they act
        // as close, and the right soft key becomes close. Every other command is dispatched below,
        // and updateCommands runs at the end unless a branch returned early.
        if (com != mDefaultCommand && com != bookmarksCmd) {
            if (com == selectCmd) {
                if (subMenu != null) {
                    // Select sends the fire key code to the submenu if one is open, otherwise to
                    // the open menu.
                    subMenu.handleKey(8, 0);
                } else if (activeMenu != null) {
                    activeMenu.handleKey(8, 0);
                }
            } else if (com == resubmitCmd && tab != null && page != null) {
                // forceReload is set before the same URL is loaded again, with the query that
                // loaded the page.
                tab.forceReload = true;
                tab.load(page.getUrl(), false, false, null, page.postData);
            } else if (com == startCmd) {
                if (page != null && tab != null) {
                    if (page.isInternalPage) {
                        clearHistory();
                        openUrl("opera:start");
                    } else if (page.showsPrompt) {
                        if (tab != null) {
                            tab.goBack();
                        }
                        new PromptDialog(this, dialogTitle, dialogText).show();
                    }
                }
            } else if (com == historyCmd && tab != null) {
                if (tab != null && tab.page != null && tab.page.isInternalPage) {
                    openUrl("opera:history");
                } else {
                    tab.goBack();
                }
            } else if (com == submitCmd && tab != null && page != null) {
                // The focused item supplies the form target. When it has no action, the page's
                // base URL is used. The query is built from all of the page's form items together
                // with the pressed item, and the base URL is sent as the referrer.
                ItemModel item = tab.itemAt(tab.focusIndex);
                if (item == null) {
                    return;
                }
                String action = item.action;
                String query = Page.buildQuery(page.formItems, item);
                tab.load(action == null ? page.baseUrl : action, false, true, page.baseUrl, query);
            } else if (com == stopCmd && tab != null) {
                tab.stop();
                repaintStatusBar();
                repaintAll();
            } else if (com != backCmd && (com != closeCmd || !(displ instanceof TextBox))) {
                if (com == exitCmd && midlet != null) {
                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                    return;
                }
                if (com == reloadCmd && tab != null) {
                    tab.reload();
                } else if (com != okCmd && com != List.SELECT_COMMAND && com != nextOptionCmd && com != openCmd) {
                    if (com == closeCmd) {
                        // Close first returns from a page that brings its own commands, as long as
                        // no menu is open. Otherwise it closes the menus or returns to the canvas.
                        if (page != null && tab != null && page.hasOwnCommands && !menuOpen) {
                            tab.goBack();
                        } else if (menuOpen) {
                            closeMenus();
                        } else if (display != null) {
                            display.setCurrent(this);
                        }
                    } else if (com == recentCmd) {
                        showRecentUrls();
                    } else if (com == clearCmd) {
                        // Clear resets the URL box only while that box is the current screen.
                        if (recentUrlsBox != null && display != null && display.getCurrent() == recentUrlsBox) {
                            recentUrlsBox.setString("www.");
                        }
                    } else if (com == clearHistoryCmd && tab != null) {
                        tab.load("opera:clearhistorydialog", false, false, null, null);
                    }
                } else {
                    // After a confirm the canvas is shown again, except after a choice in the
                    // recent URL list, which returns to the URL box.
                    Displayable nextScreen = this;
                    if (displ instanceof PhoneTextBox && tab != null) {
                        PhoneTextBox textBox = (PhoneTextBox) displ;
                        if (textBox == null || textBox.item == null) {
                            return;
                        }
                        // The edited text is written back into the form item, and its render cache
                        // is cleared so the page draws the new value.
                        textBox.item.value = textBox.getString();
                        textBox.item.renderCache = null;
                        if (textBox.item.action != null && textBox.item.action.equals("search:///")) {
                            // The search source choice is built once, with one option per engine
                            // pair. The option whose key equals the stored searchSource is
                            // pre-selected.
                            if (searchSource == null) {
                                searchSource = new ItemModel('s', "source", null, null, 0, 0, false, searchEngines.length / 2);
                                for (int i = 0; i < searchEngines.length; i += 2) {
                                    searchSource.addOption(searchEngines[i], searchEngines[i + 1], Settings.searchSource.equals(searchEngines[i + 1]));
                                }
                            }
                            searchField = textBox.item;
                            String query = Page.buildQuery(new ItemModel[]{searchField}, null);
                            // The search runs with the field's query plus the stored source key.
                            // The item is still applied to the tab after this.
                            tab.load("search:///", false, true, null, query + "&source=" + Settings.searchSource);
                        }
                        tab.applyItem(textBox.item);
                    } else if (displ instanceof OptionList) {
                        OptionList list = (OptionList) displ;
                        // Lists with multiple selection copy all selection flags into the item.
                        // Single-choice lists with more than 50 options reserve their last entry
                        // for paging, so choosing it counts as next option.
                        if (list.item.type == 's' && list.item.multiple) {
                            boolean[] flags = new boolean[list.size()];
                            list.getSelectedFlags(flags);
                            list.item.setSelected(flags);
                        } else if (!list.item.multiple && list.item.optionCount > 50 && list.getSelectedIndex() == list.size() - 1) {
                            com = nextOptionCmd;
                        } else if (com != nextOptionCmd) {
                            list.item.select(list.getSelectedIndex());
                        }
                        list.item.renderCache = null;
                        if (com == nextOptionCmd) {
                            ItemModel model = list.item;
                            // Paging wraps around. With 3 pages, pageIndex goes 0, 1, 2 and then
                            // back to 0. The list is shown again and the method returns before the
                            // screen changes or the commands are updated.
                            model.pageIndex = (model.pageIndex + 1) % model.pages.length;
                            model.show(this, 0);
                            return;
                        } else if (list.item == searchSource) {
                            // The chosen index selects the key at element index * 2 + 1, so index
                            // 2 picks element 5. The search is then run again with that source.
                            Settings.searchSource = searchEngines[list.getSelectedIndex() * 2 + 1];
                            String query = Page.buildQuery(new ItemModel[]{searchField, searchSource}, null);
                            tab.load("search:///", false, true, null, query);
                        } else {
                            if (tab != null && list != null) {
                                tab.applyItem(list.item);
                            }
                        }
                    } else if (displ instanceof List) {
                        List list = (List) displ;
                        if (list == null) {
                            return;
                        }
                        int index = list.getSelectedIndex();
                        if (index != -1 && recentUrlsBox != null) {
                            // A picked recent URL is copied into the URL box, which becomes the
                            // next screen.
                            String value = list.getString(index);
                            recentUrlsBox.setString(value);
                        }
                        nextScreen = recentUrlsBox;
                    } else if (displ instanceof TextBox) {
                        TextBox textBox = (TextBox) displ;
                        if (textBox == null) {
                            return;
                        }
                        String query = textBox.getString();
                        if (!query.equals("www.") && query.length() >= 4) {
                            addRecentUrl(query);
                            if (urlField != null) {
                                urlField.value = query;
                                urlField.renderCache = null;
                            }
                            openUrl("0/" + query);
                        }
                    } else {
                        if (tab != null && page != null && page.hasOwnCommands) {
                            tab.goBack();
                        }
                    }

                    if (display != null) {
                        display.setCurrent(nextScreen);
                    }
                }
            } else if (!(displ instanceof TextBox) && !(displ instanceof OptionList)) {
                if (displ instanceof List && display != null) {
                    display.setCurrent(recentUrlsBox);
                } else if (tab != null) {
                    tab.goBack();
                }
            } else if (display != null) {
                display.setCurrent(this);
            }
        } else if (menuOpen) {
            commandAction(closeCmd, displ);
        } else {
            if (com == mDefaultCommand) {
                openMainMenu(true);
            } else {
                openBookmarksMenu(true);
            }
            mDefaultRightCommand = closeCmd;
        }
        updateCommands();
    }

    /**
     * Removes the oldest entry when more than 10 are stored, so the list can hold up to 11. Any
     * existing copy of the URL is removed, and the URL is appended as the newest entry. The whole
     * list is saved after every addition.
     */
    private void addRecentUrl(String url) {
        if (recentUrls == null) {
            recentUrls = new Vector();
        }
        if (recentUrls.size() > 10) {
            recentUrls.removeElement(recentUrls.firstElement());
        }
        if (recentUrls.contains(url)) {
            recentUrls.removeElement(url);
        }
        recentUrls.addElement(url);
        Settings.saveRecentUrls(recentUrls);
    }

    public void showUrlInput() {
        // A reused box has every command it may carry removed first. Without that, the recent
        // command would stay after the list became empty, and exit would stay after its setting
        // was turned off.
        if (Settings.recreateUrlBox) {
            // Don't hold on into old entered values
            recentUrlsBox = createUrlBox();
        } else {
            recentUrlsBox.removeCommand(okCmd);
            recentUrlsBox.removeCommand(closeCmd);
            recentUrlsBox.removeCommand(recentCmd);
            recentUrlsBox.removeCommand(exitCmd);
            recentUrlsBox.removeCommand(clearCmd);
        }
        recentUrlsBox.addCommand(okCmd);
        recentUrlsBox.addCommand(closeCmd);
        recentUrlsBox.addCommand(clearCmd);

        // The recent URLs command is offered only when at least one URL is stored.
        if (recentUrls != null && recentUrls.size() > 0) {
            recentUrlsBox.addCommand(recentCmd);
        }

        addExitCommand(recentUrlsBox);
        recentUrlsBox.setCommandListener(this);
        recentUrlsBox.setString("www.");

        display.setCurrent(recentUrlsBox);
    }

    /**
     * Lists the stored URLs newest first by walking the vector backwards. Nothing is shown when
     * the list is null.
     */
    private void showRecentUrls() {
        List list = new List(Settings.getString(7), Choice.IMPLICIT);
        if (recentUrls != null) {
            for (int i = recentUrls.size() - 1; i >= 0; i--) {
                String url = (String) recentUrls.elementAt(i);
                list.append(url, null);
            }
            list.addCommand(okCmd);
            list.addCommand(backCmd);
            addExitCommand(list);
            list.setCommandListener(this);
            display.setCurrent(list);
        }
    }

    public static void addExitCommand(Screen screen) {
        if (screen != null && Settings.showExitCommand) {
            screen.addCommand(exitCmd);
        }
    }

    /**
     * Works out the two soft-key commands from the current state. An open menu takes priority:
     * pointer devices keep the menu command with an empty right key, while key-only devices get
     * select and close. Without a menu, a page with its own commands supplies both keys unless it
     * is loading. A loading tab shows stop on the right with an empty left key. A tab that can go
     * back shows back on the right.
     */
    public void updateCommands() {
        if (!this.initialized) {
            return;
        }

        BrowserTab browserTab = this.tab;
        Page page = null;
        boolean tabBusy = false;
        boolean pageCommands = false;
        if (browserTab != null) {
            page = browserTab.page;
            tabBusy = browserTab.loading;
            if (page != null) {
                pageCommands = page.hasOwnCommands;
            }
        }

        // The left key starts as bookmarks only when an idle page with its own commands asks for
        // it, and otherwise starts as the menu command.
        if (pageCommands && !tabBusy && page != null && page.leftCommand == bookmarksCmd) {
            mDefaultLeftCommand = bookmarksCmd;
        } else {
            mDefaultLeftCommand = mDefaultCommand;
        }
        mDefaultRightCommand = emptyCmd;

        if (this.menuOpen) {
            if (hasPointerEvents()) {
                mDefaultLeftCommand = mDefaultCommand;
                mDefaultRightCommand = emptyCmd;
            } else {
                mDefaultRightCommand = closeCmd;
                mDefaultLeftCommand = selectCmd;
            }
        } else if (browserTab != null) {
            if (pageCommands && !tabBusy && page != null) {
                mDefaultLeftCommand = page.leftCommand;
                mDefaultRightCommand = page.rightCommand;
            } else if (tabBusy) {
                mDefaultRightCommand = stopCmd;
                mDefaultLeftCommand = emptyCmd;
            } else if (!tabBusy && browserTab != null && browserTab.canGoBack() && !pageCommands) {
                mDefaultRightCommand = backCmd;
            }
        }

        // A command's tap area is the end of the strip of the soft key it is on.
        mDefaultLeftCommand.alignment = 1;
        mDefaultRightCommand.alignment = 2;

        // Every known soft-key command that is not one of the two chosen ones is removed, so
        // commands from an earlier state do not linger. Exit, recent and the other commands not
        // listed here are left alone.
        removeUnusedCommand(mDefaultLeftCommand, mDefaultRightCommand, closeCmd);
        removeUnusedCommand(mDefaultLeftCommand, mDefaultRightCommand, bookmarksCmd);
        removeUnusedCommand(mDefaultLeftCommand, mDefaultRightCommand, mDefaultCommand);
        removeUnusedCommand(mDefaultLeftCommand, mDefaultRightCommand, selectCmd);
        removeUnusedCommand(mDefaultLeftCommand, mDefaultRightCommand, backCmd);
        removeUnusedCommand(mDefaultLeftCommand, mDefaultRightCommand, stopCmd);
        removeUnusedCommand(mDefaultLeftCommand, mDefaultRightCommand, resubmitCmd);
        removeUnusedCommand(mDefaultLeftCommand, mDefaultRightCommand, okCmd);
        removeUnusedCommand(mDefaultLeftCommand, mDefaultRightCommand, openCmd);
        removeUnusedCommand(mDefaultLeftCommand, mDefaultRightCommand, submitCmd);
        removeUnusedCommand(mDefaultLeftCommand, mDefaultRightCommand, clearCmd);
        removeUnusedCommand(mDefaultLeftCommand, mDefaultRightCommand, clearHistoryCmd);
        removeUnusedCommand(mDefaultLeftCommand, mDefaultRightCommand, startCmd);
        removeUnusedCommand(mDefaultLeftCommand, mDefaultRightCommand, historyCmd);

        // emptyCmd is only a placeholder and is never added to the canvas.
        if (mDefaultLeftCommand != emptyCmd) {
            addCommand(mDefaultLeftCommand);
        }
        if (mDefaultRightCommand != emptyCmd) {
            addCommand(mDefaultRightCommand);
        }
    }

    private void removeUnusedCommand(Command leftCommand, Command rightCommand, Command command) {
        if (leftCommand != command && rightCommand != command) {
            removeCommand(command);
        }
    }

    /**
     * The main menu is built once and loaded on first use. Later opens only show its loaded page
     * again and focus its first entry. menuOpen is set even when openFlag is false.
     */
    private void openMainMenu(boolean openFlag) {
        menuOpen = openFlag;
        if (mainMenu != null && mainMenu.page != null && mainMenu.page.entries != null) {
            mainMenu.showPage(mainMenu.page);
            mainMenu.select(mainMenu.page.entries[0]);
            repaint();
        } else {
            mainMenu = new BrowserTab(this, 200, 80, 2, getHeight() - 80 - 2, 2, 2);
            mainMenu.load("opera:menu", false, false, null, null);
        }
        if (openFlag) {
            activeMenu = mainMenu;
        }
    }

    /**
     * The bookmarks menu is loaded fresh on every open, so bookmark changes always appear.
     */
    private void openBookmarksMenu(boolean openFlag) {
        menuOpen = openFlag;
        bookmarksMenu = new BrowserTab(this, 200, 80, 2, getHeight() - 80 - 2, 2, 2);
        bookmarksMenu.load("opera:bookmarksmenu", false, false, null, null);
        if (openFlag) {
            activeMenu = bookmarksMenu;
        }
    }

    /**
     * This needs activeMenu to be set, because the submenu's position is taken from the open
     * menu's width.
     */
    private void openSubmenu(String url) {
        subMenu = new BrowserTab(this, 200, 55, activeMenu.width - 12, getHeight() - 80 - 2 - 14, 2, 2);
        subMenu.load(url, false, false, null, null);
    }

    /**
     * Clears the bookmarks menu and submenu but keeps mainMenu, so the next open can reuse its
     * loaded page. The full repaint redraws the page area the menus covered.
     */
    private void closeMenus() {
        menuOpen = false;
        bookmarksMenu = null;
        subMenu = null;
        if (tab != null) {
            tab.fullRepaint = true;
        }
        updateCommands();
        repaint();
    }

    /**
     * Leaves the parent menu open and only forces the page underneath to repaint in full.
     */
    private void closeSubmenu() {
        subMenu = null;
        tab.fullRepaint = true;
        repaint();
    }

    /**
     * Display.setCurrent with an Alert shows it with the default timeout. Afterwards the platform
     * returns to whatever was current before.
     */
    public void showAlert(String text, String title) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        display.setCurrent(alert);
    }

    /**
     * Names reported by the device take precedence over the raw codes. After that, a fixed set of
     * codes maps to the fire code or to -7. KEY_NUM2, 4, 5, 6 and 8 act as a joystick unless
     * hashLocked is set. Other digits, star and pound are returned unchanged, and anything else
     * becomes its game action if it has one. For example, KEY_NUM4 (52) returns the left action 2,
     * or 52 while hashLocked.
     */
    private int mapKeyCode(int keyCode) {
        // Map the keyCode to Canvas.xxx constants if possible.

        String keyName;
        int gameAction = 0;
        // getGameAction and getKeyName may throw IllegalArgumentException for codes the device
        // does not know. A failure then simply means no game action or no name.
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException iae) {
        }
        try {
            keyName = getKeyName(keyCode);
        } catch (IllegalArgumentException iae) {
            keyName = null;
        }
        if (keyName != null) {
            keyName = keyName.toLowerCase();
            if (keyName.equals("clear") || keyName.equals("back")) {
                return -7;  // sort of ESC
            } else if (keyName.equals("select") || keyName.equals("ok") || keyName.equals("send") || keyName.equals("fire") || keyName.equals("navi-center") || keyName.equals("start")) {
                return 8;
            } else if (keyName.equals("up") || keyName.equals("navi-up") || keyName.equals("up arrow")) {
                return 1;
            } else if (keyName.equals("down") || keyName.equals("navi-down") || keyName.equals("down arrow")) {
                return 6;
            } else if (keyName.equals("left") || keyName.equals("navi-left") || keyName.equals("left arrow") || keyName.equals("sideup")) {
                return 2;
            } else if (keyName.equals("right") || keyName.equals("navi-right") || keyName.equals("right arrow") || keyName.equals("sidedown")) {
                return 5;
            } else if (keyName.equals("escape")) {
                // Map ESC to center key.
                return 8;
            }
        }

        if (keyCode != -5 && keyCode != -10 && keyCode != -20 && keyCode != 20 && keyCode != 23 && keyCode != -14 && keyCode != -26 && keyCode != -200 && keyCode != 13) {
            if (keyCode != -8 && keyCode != -11 && keyCode != -16 && keyCode != -19 && keyCode != -204) {
                if (!hashLocked) {
                    // Number keys act as a joystick
                    switch (keyCode) {
                        case 50:
                            return 1;
                        case 52:
                            return 2;
                        case 53:
                            return 8;
                        case 54:
                            return 5;
                        case 56:
                            return 6;
                    }
                }
                switch (keyCode) {
                    case Canvas.KEY_NUM0:
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM7:
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM9:
                    case Canvas.KEY_POUND:
                    case Canvas.KEY_STAR:
                        return keyCode;
                }
                if (gameAction != 0) {
                    return gameAction;
                }
                return keyCode;
            }
            return -7;
        }
        return 8;
    }

    /**
     * Empties back and forward history, resets both indices to -1, drops the page cache and the
     * recent URLs, and deletes their two stored records. It also sets Settings.historyCleared.
     */
    private void clearHistory() {
        if (tab != null) {
            if (tab.history != null) {
                tab.history.removeAllElements();
            }
            if (tab.forwardHistory != null) {
                tab.forwardHistory.removeAllElements();
            }
            tab.historyIndex = -1;
            tab.forwardIndex = -1;
            clearPageCache();
        }
        if (recentUrls != null) {
            recentUrls.removeAllElements();
        }
        Settings.deleteRecord("eurls");
        Settings.deleteRecord("h");
        Settings.historyCleared = true;
    }

    /**
     * KEY_NUM1 opens the context screen unless hashLocked is set. When Settings.hashLock is on,
     * the first pound press turns hashLocked on and is consumed. Every other key goes to the
     * submenu, then the open menu, then the page tab, whichever is present first.
     */
    public void handleKey(int mapKeyCode, int timePressed) {
        if (mapKeyCode == 49 && !this.hashLocked) {
            if (this.browserContext == null) {
                this.browserContext = new BrowserContext(this, this.tab);
            }
            this.browserContext.screen = this;
            this.browserContext.show();
            return;
        }
        if (Settings.hashLock && mapKeyCode == 35 && !this.hashLocked) {
            hashLocked = true;
            return;
        }
        if (menuOpen) {
            try {

                // In a menu, right on a link that opens a submenu is turned into the fire code,
                // which opens it. Left closes the submenu if one is open, or else the whole menu.
                // Exceptions from this lookup, such as from a missing link, are swallowed and the
                // key is passed on unchanged.
                if (mapKeyCode == 5 || mapKeyCode == 54) {
                    // Is this a submenu?
                    if (subMenu == null) {
                        String link = activeMenu.page.linkAt(activeMenu.focusIndex);
                        if (link.startsWith("opera:submenu")) {
                            // Execute a virtual submit
                            mapKeyCode = 8;
                        }
                    }
                } else if (mapKeyCode == 2 || mapKeyCode == 52) {
                    if (subMenu != null) {
                        closeSubmenu();
                    } else {
                        closeMenus();
                    }
                    return;
                }
            } catch (Exception e) {
            }
        }
        if (subMenu != null) {
            subMenu.handleKey(mapKeyCode, timePressed);
        } else if (menuOpen && activeMenu != null) {
            activeMenu.handleKey(mapKeyCode, timePressed);
        } else {
            if (tab != null) {
                tab.handleKey(mapKeyCode, timePressed);
            }
        }
    }

    private boolean isRepeatKey(int keyCode) {
        for (int i = repeatKeys.length - 1; i >= 0; i--) {
            if (keyCode == repeatKeys[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Repeat is driven either by the platform (keyRepeated) or by a poll task on the timer, which
     * fires first after Settings.repeatDelay ms and then every 50 ms. The task is created once the
     * timer exists; later presses only update pendingKey, repeatStart and keyHeld.
     */
    private void startKeyRepeat(int mapped) {
        // A key that does not auto-repeat only ends any repeat in progress.
        if (!isRepeatKey(mapped)) {
            stopKeyRepeat();
            return;
        }

        // Start new timer
        repeating = true;
        repeatStart = System.currentTimeMillis();
        pendingKey = mapped;
        keyHeld = true;
        // The state fields are set before this check, so a poll task that already exists starts
        // repeating the new key without being rescheduled.
        if (pollTask != null) {
            return;
        }
        if (!Settings.nativeKeyRepeat) {
            if (timer != null) {
                pollTask = new StateTask(this, 2);
                timer.schedule(pollTask, Settings.repeatDelay, 50);
            }
        }
    }

    public void stopKeyRepeat() {
        keyHeld = false;
    }

    /**
     * A press is recorded for the key sequence, ends any earlier repeat and is handled at once
     * with a held time of 0. Every key except fire can then start repeating.
     */
    public void keyPressed(int keyCode) {
        int mapped = mapKeyCode(keyCode);

        recordKey(mapped);

        stopKeyRepeat();
        handleKey(mapped, 0);
        lastKeyTime = System.currentTimeMillis();

        // Start new timer
        if (mapped != 8) {
            startKeyRepeat(mapped);
        }
    }

    public void keyReleased(int keyCode) {
        // The code is mapped again because pendingKey holds a mapped code. Releasing a different
        // key leaves the repeat running.
        if (mapKeyCode(keyCode) == pendingKey) {
            stopKeyRepeat();
        }
        lastKeyTime = System.currentTimeMillis();
    }

    public void keyRepeated(int keyCode) {
        // Platform repeat events are used only when native repeat is configured. The handler then
        // receives the milliseconds since the last repeatable press.
        if (!Settings.nativeKeyRepeat) {
            return;
        }
        int mapped = mapKeyCode(keyCode);
        if (isRepeatKey(mapped)) {
            handleKey(mapped, (int) (System.currentTimeMillis() - repeatStart));
        }
    }

    private void recordKey(int mapped) {
        // Shifts the window one slot to the left and puts the newest code at the end. With a
        // window of 8, the oldest code falls out.
        for (int i = 1; i < keyHistory.length; i++) {
            keyHistory[i - 1] = keyHistory[i];
        }
        keyHistory[keyHistory.length - 1] = mapped;

        // Toggle the flags when the key sequence has been entered
        for (int i = 0; i < keyHistory.length; i++) {
            // The loop stops at the first slot that differs. Only a full match of every slot flips
            // both debug flags.
            if (keyHistory[i] != cheatSequence[i]) {
                return;
            }
            if (i == keyHistory.length - 1) {
                Settings.debugMode = !Settings.debugMode;
                Settings.debugOverlay = !Settings.debugOverlay;
            }
        }
    }

    public void pointerPressed(int x, int y) {
        // A press goes to the submenu first, then the open menu, then either soft key, then the
        // page. pointerMode records which one took it.
        boolean subMenuPressed = subMenu != null && subMenu.contains(x, y);

        if (subMenuPressed) {
            pointerMode = 3;
            subMenu.pointerPressed(x, y);
        } else if (menuOpen && activeMenu.contains(x, y)) {
            pointerMode = 2;
            activeMenu.pointerPressed(x, y);
        } else {
            boolean leftPressed = this.mDefaultLeftCommand.hitTest(x, y);
            boolean rightPressed = this.mDefaultRightCommand.hitTest(x, y);
            if (leftPressed) {
                pointerMode = 4;
            } else if (rightPressed) {
                pointerMode = 5;
            } else if (tab != null) {
                pointerMode = 1;
                tab.pointerPressed(x, y);
            } else {
                pointerMode = 0;
            }
        }

        if (!Settings.deferRepaint) {
            repaint();
        }
    }

    public void pointerReleased(int x, int y) {
        boolean subMenuPressed = subMenu != null && subMenu.contains(x, y);
        // A hit on the submenu takes precedence over a hit on the menu behind it.
        boolean menuPressed = !subMenuPressed && menuOpen && activeMenu.contains(x, y);
        boolean anyMenuPressed = subMenuPressed || menuPressed;

        boolean softKeyPressed;
        boolean leftPressed = mDefaultLeftCommand.hitTest(x, y);
        boolean rightPressed = this.mDefaultRightCommand.hitTest(x, y);
        softKeyPressed = leftPressed || rightPressed;

        // Tapping outside an open menu closes it without taking action
        if (menuOpen && !anyMenuPressed && !softKeyPressed) {
            closeMenus();
            closeSubmenu();

        } else if (subMenuPressed) {
            // Each release acts only when the press started on the same region, so dragging from
            // one region to another and releasing does nothing.
            if (pointerMode == 3) {
                subMenu.pointerReleased(x, y);
            }
        } else if (menuPressed) {
            if (pointerMode == 2) {
                activeMenu.pointerReleased(x, y);
            }
        } else if (leftPressed) {
            if (pointerMode == 4) {
                // Soft key taps are fed through handleKey as key codes: -6 for the left key and -7
                // for the right.
                handleKey(-6, 0);
            }
        } else if (rightPressed) {
            if (pointerMode == 5) {
                handleKey(-7, 0);
            }
        } else if (pointerMode == 1 && tab != null) {
            tab.pointerReleased(x, y);
        }

        // The mode is reset after every release, so a later drag without a new press reaches
        // nothing.
        pointerMode = 0;

        if (!Settings.deferRepaint) {
            repaint();
        }
    }

    public void pointerDragged(int x, int y) {
        if (subMenu != null) {
            if (pointerMode == 3) {
                subMenu.pointerDragged(x, y);
            }
        } else if (menuOpen) {
            if (pointerMode == 2) {
                activeMenu.pointerDragged(x, y);
            }
        } else if (tab != null) {
            if (pointerMode == 1) {
                tab.pointerDragged(x, y);
            }
        }
        // While a press that began on a soft key is dragged, the key's hit test is run again with
        // the current position.
        if (pointerMode == 4) {
            mDefaultLeftCommand.hitTest(x, y);
        }
        if (pointerMode == 5) {
            this.mDefaultRightCommand.hitTest(x, y);
        }
    }

    /**
     * What the repaint timer does while a page loads: redraws the progress bar.
     */
    public void periodicUpdate() {
        repaintStatusBar();
    }

    /**
     * Repaints start at once and repeat every 200 ms through a state task. The timer must already
     * exist; it is created in startup stage 1.
     */
    public void startRepaintTimer() {
        repaintTask = new StateTask(this, 0);
        timer.schedule(repaintTask, 0L, 200L);
    }

    public void stopRepaintTimer() {
        if (repaintTask != null) {
            repaintTask.cancel();
            repaintTask = null;
        }
    }

    /**
     * The tab is outlined in white and framed before it paints itself on top of the frame.
     */
    private static void drawTab(Graphics g, BrowserTab tab) {
        if (g == null || tab == null) {
            return;
        }
        g.setColor(0xffffff);
        g.drawRect(tab.x, tab.y - 2, tab.width - 1, tab.height + 2);
        Settings.drawFrame(g, tab.x - 2, tab.y - 2, tab.width + 4, tab.height + 4, false);
        tab.paint(g);
    }

    /**
     * Shown until startup finishes. It draws a name line and a title that gains one dot per
     * finished stage. The title's x position is taken from its width without dots, so the dots
     * extend to the right and the text does not shift.
     */
    private void drawLoadingScreen(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setColor(0x000000);

        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);

        g.drawString("Opera Mini", getWidth() / 2, getHeight() - 24, Graphics.BOTTOM | Graphics.HCENTER);
        String title = Settings.getString(75);
        int w = Settings.stringWidth(font, title);
        int textX = (getWidth() / 2) - w / 2;
        for (int i = 0; i < loadStep; ++i) {
            title += ".";
        }
        g.drawString(title, textX, getHeight() - 20 + Settings.fontHeight(font), Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Until initialized is set, only the loading screen is drawn. After that, the page is painted
     * first, then the open menu and then the submenu on top. Throwables during painting are
     * swallowed.
     */
    public void paint(Graphics g) {
        painting = true;
        if (!initialized) {
            drawLoadingScreen(g);
            return;
        }
        try {
            if (tab != null) {
                // While loading, the page view is shortened by the toolbar height so that the
                // progress bar at the bottom stays uncovered.
                int height = getHeight() - tab.y;
                if (tab.loading) {
                    height -= toolbarHeight;
                }
                tab.setViewHeight(height);

                drawProgressBar(g, 0, getHeight() - toolbarHeight, tab.width, toolbarHeight);
            }

            if (tab != null) {
                tab.paint(g);
            }
            if (menuOpen) {
                drawTab(g, activeMenu);
            }
            if (subMenu != null) {
                drawTab(g, subMenu);
            }

        } catch (Throwable t) {
        } finally {
            // This runs after every initialized paint, even one that failed, so the painting flag
            // is cleared and lastPaintTime is updated.
            lastPaintTime = System.currentTimeMillis();
            painting = false;
        }
    }

    public void showInfo(String infoText) {
        Alert infoAlert = new Alert(Settings.getString(60), infoText, null, AlertType.INFO);
        infoAlert.setTimeout(Alert.FOREVER);
        // The info alert stays until the user dismisses it, and then the canvas is shown again.
        display.setCurrent(infoAlert, this);
    }

    /**
     * The canvas becoming visible again, for example after an alert or text box, forces the page
     * to repaint in full.
     */
    public void showNotify() {
        if (tab != null) {
            tab.fullRepaint = true;
        }
        repaint();
    }

    /**
     * Drops every menu tab so that the next open builds new ones.
     */
    private void resetMenus() {
        if (menuOpen) {
            closeMenus();
            closeSubmenu();
        }
        activeMenu = null;
        subMenu = null;
        mainMenu = null;
        bookmarksMenu = null;
    }

    /**
     * The toolbar is the large font's height plus 3 pixels; a 16-pixel font gives 19. Menus are
     * dropped because their positions were computed for the previous layout.
     */
    public void computeLayout() {
        toolbarHeight = Settings.fontHeight(largeFont) + 3;
        resetMenus();
    }

    /**
     * Each step frees more than the one before. Step 0 evicts the oldest cached page and the image
     * cache. Step 1 also drops the current layout and the whole page cache. Step 2 drops the
     * current page itself. Step 3 gives up the reserve once and redoes the layout. A garbage
     * collection is requested after every step.
     */
    public void releaseMemory(int step) {
        switch (step) {
            case 0:
                if (tab != null) {
                    evictOldestPage();
                    Settings.imageCache = null;
                }
                break;
            case 1:
                // Remove the layout
                if (tab != null && tab.page != null && tab.page.layout != null) {
                    tab.page.layout = null;
                }
                if (tab != null) {
                    clearPageCache();
                    Settings.imageCache = null;
                }
                break;

            case 2:
                // Remove the page
                if (tab != null) {
                    tab.page = null;
                    clearPageCache();
                    Settings.imageCache = null;
                }
                break;

            case 3:
                if (Settings.hasReserve) {
                    Settings.hasReserve = false;
                    computeLayout();
                    clearPageCache();
                }
                break;

            default:
                break;
        }
        System.gc();
    }

    /**
     * Only pages with content and the cacheable flag are stored. An older copy under the same URL
     * is removed first, so each URL is kept once and moves to the newest position. If adding
     * fails, the whole cache and the response buffer are dropped.
     */
    public boolean cachePage(Page page) {
        if (page == null || page.content == null || !page.cacheable) {
            return false;
        }
        try {
            Page oldCopy = findCachedPage(page.getUrl(true));
            if (oldCopy != null) {
                // Remove old copy
                cachedPages.removeElement(oldCopy);
            }

            cachedPages.addElement(page);

            return true;
        } catch (Exception e) {
            responseBuffer = null;
            cachedPages.removeAllElements();

            return false;
        }
    }

    public void clearPageCache() {
        responseBuffer = null;
        if (cachedPages != null) {
            cachedPages.removeAllElements();
        }
        System.gc();
    }

    /**
     * The oldest page is released before it is removed. The result is true only if the removal
     * took place.
     */
    public boolean evictOldestPage() {
        boolean removed = false;
        if (cachedPages != null && !cachedPages.isEmpty()) {
            Page page = (Page) cachedPages.firstElement();
            page.release();
            removed = this.cachedPages.removeElement(page);
        }
        return removed;
    }

    /**
     * The fragment is cut off first, so "a.html#top" is looked up as "a.html" and compared against
     * each page's URL without fragment. The first match in cache order is returned, or null when
     * none matches.
     */
    public Page findCachedPage(String url) {
        if (url == null) {
            return null;
        }

        // Strip the anchor
        int anchorIndex = url.indexOf('#');
        if (anchorIndex != -1) {
            url = url.substring(0, anchorIndex);
        }

        int i = 0;
        while (i < cachedPages.size()) {
            Page page = (Page) cachedPages.elementAt(i);
            String pageUrl = page.getUrl(false);
            if (pageUrl.equals(url)) {
                return page;
            }
            ++i;
        }

        return null;
    }
}

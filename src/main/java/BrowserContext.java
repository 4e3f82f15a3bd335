/*
 * Starts a download for the link focused in a tab. resolveUrl reads the link, and startLoad hands
 * it to a DownloadController that is built on first use and then shows that controller's form.
 * showScreen switches screens, and showing lastScreen through it drops the controller, so the next
 * startLoad builds a fresh one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class BrowserContext {
    private Display display;
    private DownloadController loader;
    private BrowserTab tab;
    public BrowserScreen screen;
    public String pageUrl;
    public String url;
    public String path;
    public String label;
    public Displayable lastScreen;
    public String directory;
    public String drive;
    public Image folderIcon;
    public Image fileIcon;

    public BrowserContext(BrowserScreen screen, BrowserTab tab) {

        this.tab = tab;
        this.display = screen.display;


        // A missing or unreadable resource leaves that icon null, and construction carries on.
        try {
            this.folderIcon = Image.createImage("/folder.png");
        } catch (Exception e) {
        }

        try {
            this.fileIcon = Image.createImage("/file.png");
        } catch (Exception e) {
        }
    }

    private String resolveUrl() {
        String str;
        try {
            if (((str = this.tab.page.linkAt(this.tab.focusIndex)) == null) || (str.equals("")))
                return "http://";
            if ((str.startsWith("0/")) || (str.startsWith("1/")))
                str = str.substring(2);
        } catch (Exception e) {
            return "http://";
        }
        return str;
    }

    /**
     * Opens the download form for the focused link; the screen shown now is where it returns.
     */
    public final void show() {
        lastScreen = screen;
        startLoad();
    }

    public final void startLoad() {
        try {
            if (loader == null) {
                loader = new DownloadController(this);
            }
            loader.setUrl(resolveUrl());
            loader.showDownloadForm();
        } catch (Exception e) {
            screen.showAlert(e.toString(), Settings.getString(203));
        }
    }

    /**
     * A null argument shows the current controller's download form again, so a controller must
     * exist. Showing lastScreen ends the session: the file browser is cleared through loader
     * before loader itself is dropped.
     */
    public final void showScreen(Displayable displayable) {
        if (displayable == null) {
            display.setCurrent(loader.downloadForm);
            return;
        }
        display.setCurrent(displayable);
        if (displayable.equals(lastScreen)) {
            loader.fileBrowser = null;

            loader = null;
            System.gc();
        }
    }
}

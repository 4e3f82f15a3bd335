import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Controller for managing the download and the user interaction related to downloading a file.
 */
public final class DownloadController implements CommandListener, Runnable {

    /**
     * The browser context, which shows the screens and holds the URLs and the path.
     */
    private BrowserContext context;

    /**
     * The file browser associated with this controller, for selecting the location of the file to save.
     */
    public FileBrowser fileBrowser;

    /**
     * Form for reporting the progress of the download to the user.
     */
    private Form progressForm;

    /**
     * Gauge showing the download progress; its label shows the sizes.
     */
    private Gauge progressGauge;

    /**
     * String item displaying the remaining download time, or the transfer rate when the size is unknown.
     */
    private StringItem statusItem;

    /**
     * String item displaying the transfer rate.
     */
    private StringItem detailItem;

    /**
     * Command for aborting the download; appears on the progressForm.
     */
    private Command abortCommand;

    /**
     * Form for setting the download options and presetting the URL and download path.
     */
    public Form downloadForm;

    /**
     * URL input field on the downloadForm.
     */
    private TextField urlField;

    /**
     * Path input field on the downloadForm.
     */
    private TextField pathField;

    /**
     * Group of check boxes for the global download options.
     */
    private ChoiceGroup resumeOption;

    /**
     * Group of check boxes for the search options.
     */
    private ChoiceGroup searchOptions;

    /**
     * Group of check boxes for the options related to what to do after the download has been completed.
     */
    private ChoiceGroup finishOptions;

    /**
     * Command for starting the download; appears on the downloadForm.
     */
    private final Command loadCommand = new Command("Letölteni", Command.SCREEN, 1);

    /**
     * Command (GUI) for launching the file browser; appears on the downloadForm.
     */
    private final Command browseCommand = new Command("Tallózás", Command.SCREEN, 2);

    /**
     * Command for getting detailed information about a URL; appears on the downloadForm.
     */
    private final Command infoCommand = new Command("Adat információ", Command.SCREEN, 3);

    /**
     * Command for returning to the browser screen; appears on the downloadForm.
     */
    private final Command browserCommand = new Command("Böngésző", Command.BACK, 4);

    /**
     * Form used as a message box for information to be displayed to the user.
     */
    private Form messageForm;

    /**
     * String item for displaying messages; the message form has only one StringItem in it.
     */
    private StringItem messageItem;

    /**
     * Command for acknowledging messages.
     */
    private Command okCommand;

    /**
     * Status of download; true if download should be aborted.
     */
    private boolean cancelled;

    /**
     * Current HTTP connection.
     */
    private HttpConnection connection;

    /**
     * Current download input stream.
     */
    private InputStream inputStream;

    /**
     * The status of whether to try to resume an aborted download.
     */
    private boolean resumeRequested;

    /**
     * The status of whether to check if ranged downloads are supported by the server.
     */
    private boolean checkSupport;

    /**
     * The status of whether to follow URL redirections.
     */
    private boolean redirectFlag;

    /**
     * Indicates whether to return to the browser when the download has finished.
     */
    private boolean returnFlag;

    /**
     * The output file object and handle.
     */
    private File outputFile;
    /**
     * Handle returned by outputFile.open(); a negative value means the open failed. It is only
     * meaningful while outputFile is not null.
     */
    private int fileHandle;

    /**
     * Command for confirming an action or answering a question with yes.
     */
    public Command yesCommand;

    /**
     * Command for cancelling an action or answering a question with no.
     * Also used as a confirmation command in some cases.
     */
    public Command noCommand;

    /**
     * Whether the server seems to support ranged downloading.
     * Set by the openConnection() method when checkSupport is set.
     */
    private boolean rangeSupported = false;

    /**
     * Whether to proceed with a download; set by the answer to the alert shown by showSpaceAlert().
     */
    public boolean proceed = false;

    /**
     * Whether to wait for a user response in showSpaceAlert().
     */
    private boolean waiting;

    /**
     * How many bytes have been downloaded before resuming; openConnection() asks for the rest.
     */
    private int startLength;

    /**
     * Constructs a new DownloadController, initializing and layouting its forms.
     * @param context The browser context.
     */
    public DownloadController (BrowserContext context) {
        this.context = context;

        downloadForm = new Form("Letölteni");

        // The order of the appends fixes the check box indices used in showDownloadForm() and
        // startDownload(): resumeOption 0 is resumeRequested.
        resumeOption = new ChoiceGroup("Letöltési paraméterek", Choice.MULTIPLE);
        resumeOption.append("Megszakadt folytatása", null);
        // searchOptions index 0 is checkSupport and index 1 is redirectFlag.
        searchOptions = new ChoiceGroup("Paraméterek keresése", Choice.MULTIPLE);
        searchOptions.append("Támogatás ellenőrzése", null);
        searchOptions.append("Átirányítás megállapítása", null);
        // finishOptions index 0 is returnFlag.
        finishOptions = new ChoiceGroup("Letöltés befelyeztével", Choice.MULTIPLE);
        finishOptions.append("Böngésző Visszakapcsol", null);

        urlField = new TextField("URL:", "", 255, TextField.URL);
        // Only the folder part of this path is kept; showDownloadForm() replaces the file name
        // with the one taken from the URL.
        pathField = new TextField("Letöltés ide: ", "a:/", 255, TextField.ANY);

        downloadForm.addCommand(this.loadCommand);
        downloadForm.addCommand(this.browseCommand);
        downloadForm.addCommand(this.infoCommand);
        downloadForm.addCommand(this.browserCommand);

        downloadForm.append(urlField);
        downloadForm.append(pathField);
        downloadForm.append(resumeOption);
        downloadForm.append(searchOptions);
        downloadForm.append(finishOptions);

        downloadForm.setCommandListener(this);

        resumeRequested = false;  // default: do not resume downloads
        checkSupport = false;  // default: do not check if the server supports partial content
        redirectFlag = false;
        returnFlag = true;  // default: return to browser after download

        progressForm = new Form("Letöltés");
        // Non-interactive gauge; updateProgress() resets its maximum for each download.
        progressGauge = new Gauge("Kapcsolódás a szerverre", false, 9, 0);
        statusItem = new StringItem("", "");
        detailItem = new StringItem("", "");
        abortCommand = new Command("Állj", Command.SCREEN, 1);

        progressForm.addCommand(abortCommand);
        progressForm.append(progressGauge);
        progressForm.append(statusItem);
        progressForm.append(detailItem);
        progressForm.setCommandListener(this);

        messageForm = new Form("Értesítés");
        okCommand = new Command("Ok", Command.OK, 1);
        messageItem = new StringItem("", "");

        messageForm.addCommand(okCommand);
        messageForm.append(messageItem);
        messageForm.setCommandListener(this);
    }

    /**
     * Called to show the download form.
     */
    public final void showDownloadForm () {
        // The URL comes from the page URL stored in the context. The path keeps its current folder
        // and takes the file name of that URL.
        context.url = getUrl();
        urlField.setString(context.url);
        pathField.setString(FileBrowser.parentPathOf(pathField.getString())
            + FileBrowser.fileNameOf(context.url));
        // The check boxes show the flags saved by the last startDownload(), so the choices carry
        // over to the next download.
        resumeOption.setSelectedIndex(0, resumeRequested);
        searchOptions.setSelectedIndex(0, checkSupport);
        searchOptions.setSelectedIndex(1, redirectFlag);
        finishOptions.setSelectedIndex(0, returnFlag);
        context.showScreen(downloadForm);
    }

    /**
     * Sets the page URL stored in the context.
     * @param url The URL to store.
     */
    public final void setUrl (String url) {
        this.context.pageUrl = url;
    }

    /**
     * Returns the page URL stored in the context.
     */
    public final String getUrl () {
        return context.pageUrl;
    }

    /**
     * Initiates actual download.
     */
    public final void startDownload () {
        // The fields are read here, on the UI thread, before the download thread starts; run()
        // uses only these copies.
        context.url = urlField.getString();
        context.path = pathField.getString();
        resumeRequested = resumeOption.isSelected(0);
        checkSupport = searchOptions.isSelected(0);
        redirectFlag = searchOptions.isSelected(1);
        returnFlag = finishOptions.isSelected(0);
        context.showScreen(progressForm);
        // The download runs on its own thread. The UI thread stays free to deliver the yes, no and
        // abort commands that download() waits for.
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Run method of the background download thread.
     */
    public final void run () {
        try {
            prepare();
            download(context.url, context.path, resumeRequested, returnFlag);
        } catch (final Exception e) {
            System.out.println("Error at run");
        }
    }

    /**
     * Prepares the helper variables for beginning a new download.
     */
    public final void prepare () {
        // cancelled must be reset because an earlier abort leaves it true. proceed starts true, so
        // the run continues when no question is asked.
        cancelled = false;
        proceed = true;
        startLength = 0;
    }

    /**
     * Cancels the current download.
     */
    public final void cancel () {
        // Only sets a flag. The read loop checks it after each chunk, and openConnection() checks
        // it once per connection.
        cancelled = true;
    }

    /**
     * Downloads the context's current URL to the specified local path.
     * @param url The source URL; the connection itself is opened to the context's current URL.
     * @param dstPath The local target absolute path to store the downloaded file.
     * @param resume Whether to continue downloading a partially downloaded file.
     * @param returnWhenFinished Whether to return to the browser when the download has finished.
     * @throws Exception in case of an error.
     */
    public final void download (String url, String dstPath, boolean resume, boolean returnWhenFinished)
        throws Exception {
        int length = 0, contentLength;
        long startTime = 0;
        int downloadedKbytes;  // how many kbytes have been downloaded in this session
        int overallKbytes;  // how many kbytes have been downloaded including the part stored before resuming
        int downloadedBytes;  // how many bytes have been downloaded in this session
        int currentLength;
        int freeSpace;
        int totalKbytes = 0;  // total size in Kbytes
        int remainingTime;  // remaining time in seconds
        int remainingMinutes;  // remaining time minutes part
        int remainingSeconds;  // remaining time seconds part
        int rate = 0;  // transfer rate in bytes per second

        // A value of 0 makes updateProgress() use a gauge maximum of 1 until the size is known.
        updateProgress("Letöltés", "Kapcsolódás a szerverre", "", "", 0);

        try {
            // The overwrite question is asked only when not resuming; a resumed download appends
            // to the existing file.
            if (!resume && (File.exists(dstPath) != -1)) {
                // waiting is set before the alert is shown. The loop then yields until
                // commandAction() or showSpaceAlert() clears it.
                waiting = true;
                showSpaceAlert(-1, -1, false);
                do {
                    Thread.yield();
                } while (waiting);
                if (!proceed) {
                    cancel();
                    return;
                }

                // remove the existing file before overwriting it
                try { File.delete(dstPath); } catch (final IOException ioe) {}
            }
            outputFile = new File();
            fileHandle = outputFile.open(dstPath);
            if (fileHandle < 0) {
                throw new Exception ("Hiba a fájl megnyitásanál: " + dstPath);
            }

            // Bytes already stored in the file; 0 for a new file. Seeking to the end makes the
            // writes append after them.
            startLength = outputFile.length(fileHandle);
            outputFile.seek(fileHandle, startLength);

            if ((connection = openConnection()) == null) {
                throw new Exception ("Hiba kapcsolat felépítésnél: ");
            }
            currentLength = 0;

            if (checkSupport || resumeRequested) {
                String range = null;
                try {
                    range = connection.getHeaderField("Accept-Ranges");
                } catch (final Exception e) {}
                // A missing Accept-Ranges header, or "none" in any case, counts as no range
                // support. A requested resume then stops here before any data is read.
                if ((range != null) && !range.toUpperCase().equals("NONE")) {
                    rangeSupported = true;
                } else {
                    rangeSupported = false;
                    if (resumeRequested && !rangeSupported) {
                        throw new IOException("Nem támogatott");
                    }
                }
            }
            // When called from run(), resume equals resumeRequested, so rangeSupported was set
            // just above.
            if (resume && !rangeSupported) {
                throw new IOException("Nem támogatott");
            }

            // Only 200 and 206 are accepted. Any other status becomes an error showing the code
            // and message.
            int response = connection.getResponseCode();
            if (((response == HttpConnection.HTTP_OK) || (response == HttpConnection.HTTP_PARTIAL))) {
                // A whole file (200) in answer to a resume is written over the stored part.
                if ((response == HttpConnection.HTTP_OK) && (startLength > 0)) {
                    startLength = 0;
                    outputFile.seek(fileHandle, 0);
                }
            }
            else {
                throw new Exception("HTTP " + response + ": "
                    + connection.getResponseMessage());
            }

            // getLength() gives -1 when the server sends no length.
            contentLength = (int) connection.getLength();

            // Keeps 1024 bytes in reserve. An unknown length (-1) passes the space check whenever
            // at least 1023 bytes are free.
            freeSpace = File.spaceAvailable() - 1024;
            waiting = true;
            showSpaceAlert(freeSpace, contentLength, rangeSupported);
            do {
                Thread.yield();
            } while (waiting);
            if (!proceed) {
                cancel();
                return;
            }
            // On resume the server's length covers only the missing part, so the stored part is
            // added. For example, 3000 stored plus 7000 sent gives 10000.
            if (resume) {
                contentLength += startLength;
            }

            // Nothing is transferred when a stored part already reaches the total, or when a
            // stored part exists but the total is unknown.
            if ((startLength != 0) && (contentLength < 0 || startLength >= contentLength)) {
                // nothing left to download
            }
            else {
                startTime = System.currentTimeMillis();

                if (contentLength > 0) {
                    rate = 0;
                    // Integer division: 10000 bytes give 9 Kb. Files under 1024 bytes give 0 and
                    // use the unknown-size display.
                    totalKbytes = contentLength / 1024;
                    updateProgress("Letöltés", "Méret: " + totalKbytes + "Kb",
                        "Maradék: ?",
                        "Sebesség: ?", totalKbytes);
                }
                else {
                    totalKbytes = 0;
                    updateProgress("Letöltés", "Méret: ?",
                        "Sebesség: ?", "", 0);
                }

                inputStream = connection.openInputStream();
                // Reads in 1 KiB chunks. An abort takes effect only after the current read
                // returns.
                byte data[] = new byte[1024];

                currentLength = 0;
                downloadedBytes = 0;
                while ((length = inputStream.read(data, 0, data.length)) != -1) {
                    downloadedBytes += length;
                    outputFile.write(fileHandle, data, 0, length);
                    downloadedKbytes = downloadedBytes / 1024;
                    long currentTime = System.currentTimeMillis();
                    long timeDiff = currentTime - startTime;
                    if (timeDiff != 0) {
                        // Bytes per second for this session only; for example, 51200 bytes in 4000
                        // ms give 12800 b/s. 1000L keeps the product in long, because in int it
                        // would overflow past about 2 MB.
                        rate = (int) (1000L * downloadedBytes / timeDiff);
                    }
                    if (totalKbytes > 0) {
                        // Includes the part stored before resuming. It drives the percentage, the
                        // time left and the gauge, whose maximum is totalKbytes.
                        overallKbytes = (startLength + downloadedBytes) / 1024;
                        if (rate != 0) {
                            // Seconds left. For example, 80 Kb left at 2048 b/s gives 1024 * 80 /
                            // 2048 = 40. With no rate yet, 1 byte per second is assumed.
                            remainingTime = 1024 * (totalKbytes - overallKbytes) / rate;
                        } else {
                            remainingTime = 1024 * (totalKbytes - overallKbytes);
                        }
                        // For example, 125 seconds show as 2:05; seconds below 10 get a leading
                        // zero.
                        remainingMinutes = remainingTime / 60;
                        remainingSeconds = remainingTime % 60;
                        setProgress("Letöltés " + (overallKbytes * 100 / totalKbytes) + "%",
                            overallKbytes + "Kb/" + totalKbytes + "Kb",
                            "Maradék: " + remainingMinutes + ":" + ((remainingSeconds >= 10) ? "" : "0")
                            + remainingSeconds,
                            "Sebesség: " + rate + " b/s", overallKbytes);
                    } else {
                        setProgress("Letöltés", downloadedKbytes + "Kb", "Sebesség: "
                            + rate + " b/s", "", 0);
                    }
                    if (cancelled) {
                        break;
                    }
                }
            }

            // Success is reported only for downloads that were not cancelled. With
            // returnWhenFinished, the browser screen is shown instead.
            if (!cancelled && !returnWhenFinished) {
                showMessage("Letöltés", "Sikeres letöltés");
            }

            if (!cancelled && returnWhenFinished) {
                commandAction(browserCommand, progressForm);
            }
        } catch (final Exception e) {
            // A failure shows its message and marks the download cancelled; a download that the
            // user cancelled, whose file and connection the abort command closed, stops silently.
            if (!cancelled) {
                showMessage("Hiba", e.getMessage());
            }
            cancelled = true;
        } finally {
            // Also runs on the early returns after a declined question, so the file handle and
            // connection are always closed.
            closeStreams();
        }
    }

    /**
     * Opens an HTTP connection, handling redirections and determining whether ranged downloading is supported.
     * @return the HTTP connection, or null on failure.
     */
    public final HttpConnection openConnection () {
        HttpConnection hc = null;
        String range;
        int i = 0;

        // Seeds the page URL, so that getUrl() returns the requested URL on the first pass.
        setUrl(context.url);

        try {
            do {
                if (i > 0) {
                    // The redirecting connection is closed before the next one is opened.
                    hc.close();
                    // On later passes context.url holds the Location header. One with a scheme is
                    // kept; an absolute path is prefixed with the scheme and host of the previous
                    // URL, any other with its parent path.
                    if (context.url.startsWith("/")) {
                        int path = getUrl().indexOf('/', getUrl().indexOf("://") + 3);
                        context.url = (path < 0 ? getUrl() : getUrl().substring(0, path)) + context.url;
                    } else if (!context.url.startsWith("http://") && !context.url.startsWith("https://")) {
                        context.url = FileBrowser.parentPathOf(getUrl()) + context.url;
                    }
                    setUrl(context.url);
                }

                hc = (HttpConnection) Connector.open(getUrl(), Connector.READ_WRITE, true);

                if (hc == null) {
                    break;
                }

                hc.setRequestProperty("User-Agent", "Opera/8.50 (Win32; U)");

                // Asks for the rest of a stored part before anything connects. For example, 3000
                // stored bytes give "bytes=3000-"; the support check alone asks from byte 0.
                if (checkSupport || startLength > 0) {
                    hc.setRequestProperty("Range", "bytes=" + startLength + "-");
                }

                // Counts opened connections; at most 10 are followed.
                i++;

                // if the user cancelled the download
                if (cancelled) {
                    // A null return makes the caller treat the connection as failed.
                    hc.close();
                    hc = null;
                    break;
                }

                // check whether the server accepts ranged requests
                if (checkSupport) {
                    range = null;
                    try {
                        hc.setRequestProperty("User-Agent", Settings.userAgent);
                        // A missing Accept-Ranges header, or "none", means no support.
                        range = hc.getHeaderField("Accept-Ranges");
                    } catch (final Exception e) {}
                    rangeSupported = (range == null || range.toUpperCase().equals("NONE")) ? false : true;
                }

                // Without redirect following, the first connection is returned whatever its
                // status.
                if (!redirectFlag) {
                    break;
                }

                // When there is no Location header the loop ends and context.url becomes null.
                // getUrl() still holds the URL of the returned connection.
                context.url = hc.getHeaderField("Location");
            } while ((context.url != null) && (i < 10));

        } catch (final IOException e) {
            // Any I/O error during opening or redirection closes the connection and gives null.
            try { if (hc != null) hc.close(); } catch (final IOException ioe) {}
            hc = null;
        }

        return hc;
    }

    /**
     * Asks the user to confirm overwriting an existing file, or warns when the free space is smaller
     * than the file size, offering a download in several parts when ranged download is supported.
     * Clears the waiting flag at once when no question is needed.
     * @param freeSpace the free space, or -1 if the check is requested due to an existing file of similar name.
     * @param totalSize the file size to be loaded.
     * @param rangeSupport whether the server supports ranged download.
     */
    public final void showSpaceAlert (int freeSpace, long totalSize, boolean rangeSupport) {
        String text;
        Alert confirm = new Alert("Nem elég a memória", "", null, AlertType.ALARM);
        confirm.setTimeout(Alert.FOREVER);

        // Both commands are recreated on each call. commandAction() compares them by identity, so
        // only the commands of the latest alert match.
        yesCommand = new Command("Igen", Command.OK, 0);

        // The pair (-1, -1) is the overwrite question for an existing file.
        if ((freeSpace == -1) && (totalSize == -1)) {
            confirm.setTitle("Igazolás");
            text = "Van már ilyen fájl név. Felülírod?";
            confirm.addCommand(yesCommand);
            noCommand = new Command("Nem ", Command.CANCEL, 1);
        } else if (freeSpace >= totalSize) {
            // Enough space: no dialog is shown. Clearing waiting ends the caller's loop, and
            // proceed keeps the value set by prepare().
            waiting = false;
            return;
        } else if (!rangeSupport) {
            text = "Nincs elég hely a meghajtón. "
                    + "Szabadíts fel helyet a meghajtón."
                    + "Szabad: " + freeSpace
                    + "Szükséges: " + totalSize;
            // Without range support the only button is noCommand, labelled Ok. Pressing it sets
            // proceed to false, so the download is abandoned.
            noCommand = new Command("Ok", Command.OK, 1);
        } else {
            text = "Nincs elég hely a meghajtón"
                    + "Szabad: " + freeSpace
                    + "Szükséges: " + totalSize
                    + " Nem támogatott"
                    + " вы можете загрузить часть файла до заполнения памяти, а после догрузить оставшуюся часть."
                    + " Вы согласны загрузить файл в несколько частей?";
            confirm.addCommand(yesCommand);
            noCommand = new Command("Nem ", Command.CANCEL, 1);
        }

        confirm.addCommand(noCommand);
        confirm.setString(text);
        // Routes the answer to commandAction(), which sets proceed and clears waiting.
        confirm.setCommandListener(this);

        context.showScreen(confirm);
    }

    /**
     * Retrieves detailed information about the specified URL.
     * @param url the URL to retrieve information about, including connection status, date, response code, etc.
     * @return Detailed information about the URL in a string.
     */
    public final String fetchInfo (final String url) {
        try {
            // The connection is opened to context.url through openConnection(), so redirects and
            // the support check follow the form options. The url argument only appears in the
            // text.
            if ((connection = openConnection()) == null) {
                return "Szerver nem válaszol";
            }
            final String info = "URL: " + url +
                    "\n\nDátum: " + formatDate(connection.getDate()) +
                    "\n\nUtolsó módosítás: " + formatDate(connection.getLastModified()) +
                    "\n\nVálasz üzenet: " + connection.getResponseMessage() +
                    "\n\nVálasz kód: " + connection.getResponseCode() +
                    "\n\nMéret: " + (int) connection.getLength() +
                    (checkSupport ? (rangeSupported ? "Támogatás van" : "Támogatás nincs") : "");
            // After redirects, the form fields are updated to the final URL and its file name.
            context.url = getUrl();
            urlField.setString(context.url);
            pathField.setString(FileBrowser.parentPathOf(pathField.getString())
                + FileBrowser.fileNameOf(context.url));
            return info;
        } catch (final Exception e) {
            return "Hiba információ gyüjtés közben";
        } finally {
            // The info string is fully built before the connection is closed here.
            closeStreams();
        }
    }

    /**
     * Closes any open streams or connections related to the current download and frees the associated resources.
     */
    public final void closeStreams () {
        // Each resource is closed in its own try, so one failure does not leave the others open.
        // Nulling the fields makes a repeated call do nothing.
        try {
            if (outputFile != null) {
                outputFile.close(fileHandle);
                outputFile = null;
            }
        } catch (final Exception e) {
        }
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (final Exception e) {
        }
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Resets the progressForm status along with its gauge.
     * @param title the form title.
     * @param label the gauge label.
     * @param status the first status line.
     * @param detail the second status line.
     * @param value the maximum value of the gauge in kilobytes; 1 is used when it is not positive.
     */
    public final void updateProgress (String title, String label, String status, String detail, int value) {
        progressForm.setTitle(title);
        progressGauge.setLabel(label);
        statusItem.setText(status + "\n");
        detailItem.setText(detail);
        // A non-interactive gauge needs a positive maximum, so 1 is used when the size is unknown.
        if (value > 0) {
            progressGauge.setMaxValue(value);
        } else {
            progressGauge.setMaxValue(1);
        }
        progressGauge.setValue(0);
    }

    /**
     * Updates the progressForm status along with its gauge.
     * @param title the form title.
     * @param label the gauge label.
     * @param status the first status line.
     * @param detail the second status line.
     * @param progress the downloaded size in kilobytes, to set the gauge's value.
     */
    public final void setProgress (final String title, final String label,
        final String status, final String detail, final int progress) {
        progressForm.setTitle(title);
        progressGauge.setLabel(label);
        statusItem.setText(status);
        detailItem.setText(detail);
        // Gauge clamps values above its maximum.
        progressGauge.setValue(progress);
    }

    /**
     * Shows a message to the user on the message form.
     * @param title the message form title.
     * @param message the message text.
     */
    public final void showMessage(final String title, final String message) {
        messageForm.setTitle(title);
        messageItem.setText(message);
        context.showScreen(messageForm);
    }

    /**
     * Pads an integer below 10 with a leading zero.
     * Example: transforms 7 in "07".
     * @param i integer to transform.
     * @return The transformed integer as a string.
     */
    private String twoDigits (final int i) {
        if (i < 10) {
            return "0" + i;
        }
        return i + "";
    }

    /**
     * Formats the date and the time to String for displaying.
     * @param l the time to the long format to convert.
     * @return formatted string for displaying.
     */
    public final String formatDate(final long l) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(l));
        String text = twoDigits(calendar.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH counts from 0. The year stays at its full width, because twoDigits only
        // pads values below 10.
        text += "/" + twoDigits((calendar.get(Calendar.MONTH) + 1));
        text += "/" + twoDigits(calendar.get(Calendar.YEAR));
        text += " " + twoDigits(calendar.get(Calendar.HOUR_OF_DAY));
        text += ":" + twoDigits(calendar.get(Calendar.MINUTE));
        text += ":" + twoDigits(calendar.get(Calendar.SECOND));
        return text;
    }

    /**
     * Handles commands from the form.
     */
    public final void commandAction(final Command command, final Displayable d) {
        if (command == loadCommand) {
            // These commands arrive on the UI thread; loadCommand hands the work to a new download
            // thread.
            startDownload();
        } else if (command == browseCommand) {
            if (fileBrowser == null) {
                // Created once and reused on later browses.
                fileBrowser = new FileBrowser(context, downloadForm);
            }
            fileBrowser.setTargetField(pathField, true);
        } else if (command == infoCommand) {
            // fetchInfo() opens the connection inside this callback and returns only when it has
            // finished. An earlier failed or declined download leaves cancelled set, which would
            // make openConnection() give up. Redirects and the support check follow the form.
            prepare();
            context.url = urlField.getString();
            checkSupport = searchOptions.isSelected(0);
            redirectFlag = searchOptions.isSelected(1);
            showMessage("URL infó", fetchInfo(urlField.getString()));
        } else if (command == okCommand) {
            closeStreams();
            context.showScreen(null);
        } else if (command == abortCommand) {
            cancel();
            // Setting the flag first, then closing the stream and file, ends the download thread's
            // read loop.
            closeStreams();
            context.showScreen(null);
        } else if (command == browserCommand) {
            context.showScreen(context.lastScreen);
        } else if (command == yesCommand) {
            proceed = true;
            waiting = false;
            context.showScreen(progressForm);
        } else if (command == noCommand) {
            proceed = false;
            waiting = false;
            context.showScreen(null);
        }
    }
}

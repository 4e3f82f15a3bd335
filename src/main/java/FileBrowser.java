/*
 * Lets the user walk the phone's file system through com.siemens.mp.io.File, pick a path for a
 * text field, and move, copy, delete, rename or create entries. Navigation puts a name in
 * selectedPath and calls reloadDirectory. That method lists a directory through showFileList or,
 * for a file, writes the path out with updateTarget and returns to returnScreen. commandAction
 * handles the commands of every screen here; pendingOp and sourcePath act as a clipboard between
 * move or copy and paste, and inputMode picks what the shared input box's confirm does. fileList
 * must already be built, since commandAction reads its selection first.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * context.directory is the directory shown, and reloadDirectory keeps a trailing '/' on it.
 * context.drive is the drive root. selectedPath only carries a name into reloadDirectory, which
 * resets it to "".
 */
public final class FileBrowser implements CommandListener {
    /**
     * Screen shown when the user leaves the browser or picks a file.
     */
    private Displayable returnScreen;
    private BrowserContext context;
    /**
     * updateTarget writes into targetField when it is set, otherwise into pathBox.
     */
    private TextField targetField;
    private TextBox pathBox;
    private Form infoForm;
    private TextBox inputBox;
    private static final Command backCommand = new Command("Vissza", Command.BACK, 1);
    private static final Command loadCommand = new Command("Letöltés ide", Command.SCREEN, 2);
    private static final Command moveCommand = new Command("Áthelyezés", Command.SCREEN, 3);
    private static final Command copyCommand = new Command("Másolás", Command.SCREEN, 4);
    private static final Command pasteCommand = new Command("Beillesztés", Command.SCREEN, 5);
    private static final Command deleteCommand = new Command("Törlés", Command.SCREEN, 6);
    private static final Command newFolderCommand = new Command("Új mappa", Command.SCREEN, 7);
    private static final Command renameCommand = new Command("Átnevezés", Command.SCREEN, 8);
    private static final Command driveInfoCommand = new Command("Meghajtó infó", Command.SCREEN, 9);
    private static final Command driveCommand = new Command("Meghajtóra", Command.SCREEN, 10);
    private static final Command exitCommand = new Command("Vissza", Command.SCREEN, 11);
    private List fileList;
    /**
     * Full path of the entry marked for move or copy, built from the directory shown when it was
     * marked.
     */
    private String sourcePath = "";
    /**
     * Names from the last listing, null when the directory was empty; indexes match fileList
     * entries and entryIcons.
     */
    private String[] entryNames;

    private Image[] entryIcons;

    private String renameTarget = "";
    private static final Command yesCommand = new Command("Igen", Command.SCREEN, 1);
    private static final Command noCommand = new Command("Nem", Command.SCREEN, 2);
    private static final Command okCommand = new Command("Ok", Command.SCREEN, 1);
    private static final Command confirmCommand = new Command("Ok", Command.SCREEN, 1);
    private static final Command backToInfoCommand = new Command("Vissza", Command.SCREEN, 2);

    public String selectedPath;

    private boolean allowLoad = false;
    /**
     * 0 means nothing to paste, 1 a pending move, 2 a pending copy.
     */
    private int pendingOp = 0;

    /**
     * Chooses what confirmCommand does with the inputBox text: 3 renames, 4 makes a folder, 5
     * changes drive.
     */
    private int inputMode = 4;

    public FileBrowser(BrowserContext browserContext, Displayable previousScreen) {
        this.context = browserContext;
        this.returnScreen = previousScreen;
        // Browsing starts at the root of drive "a:/", and directory strings keep their trailing
        // '/'.
        this.context.drive = "a:/";
        this.context.directory = this.context.drive;


        this.inputBox = new TextBox("", "", 255, TextField.ANY);
        this.inputBox.addCommand(confirmCommand);
        this.inputBox.addCommand(backToInfoCommand);
        this.inputBox.setCommandListener(this);
        this.infoForm = new Form("Infó");
        this.infoForm.addCommand(okCommand);
        this.infoForm.setCommandListener(this);

        selectedPath = "";

    }

    public final void goUp() {
        // At the drive root, compared ignoring case, going up leaves the browser. Otherwise the
        // trailing '/' is dropped and everything after the previous '/' is cut, so
        // "a:/music/rock/" becomes "a:/music/". reloadDirectory then lists it because selectedPath
        // is "".
        if (this.context.directory.toUpperCase().equals(this.context.drive.toUpperCase())) {
            this.context.showScreen(this.returnScreen);
            return;
        }
        this.context.directory = this.context.directory.substring(0, this.context.directory.length() - 1);
        this.context.directory = this.context.directory.substring(0, this.context.directory.lastIndexOf('/') + 1);
        reloadDirectory();
    }

    private void showFileList() {





        try {
            // Called from reloadDirectory, where selectedPath holds the full directory path.
            this.entryNames = File.list(this.selectedPath);

            // An empty listing is stored as null, so the list below is built without entries.
            if (this.entryNames != null) {
                if (this.entryNames.length != 0) {
                    this.entryIcons = new Image[this.entryNames.length];
                    for (int i = 0; i < this.entryNames.length; i++) {
                        // context.directory already ends in '/', so concatenation gives a full
                        // path; if isDirectory throws, that entry's icon stays null.
                        String entryPath = this.context.directory.concat(this.entryNames[i]);
                        try {
                            if (File.isDirectory(entryPath))
                                this.entryIcons[i] = this.context.folderIcon;
                            else
                                this.entryIcons[i] = this.context.fileIcon;
                        } catch (Exception e) {
                        }
                    }
                } else {
                    this.entryNames = null;
                }
            }
        } catch (Exception e) {
        }
        if ((this.entryNames != null) && (this.entryNames.length > 0)) {
            // An IMPLICIT list fires SELECT_COMMAND when an entry is selected.
            this.fileList = new List(this.context.directory, Choice.IMPLICIT, this.entryNames, this.entryIcons);
        } else {
            this.fileList = new List(this.context.directory, Choice.IMPLICIT);
        }


        this.fileList.addCommand(backCommand);
        // loadCommand appears only when setTargetField allowed it.
        if (this.allowLoad) {
            this.fileList.addCommand(loadCommand);
        }
        this.fileList.addCommand(moveCommand);
        this.fileList.addCommand(copyCommand);
        this.fileList.addCommand(pasteCommand);
        this.fileList.addCommand(deleteCommand);
        this.fileList.addCommand(newFolderCommand);
        this.fileList.addCommand(renameCommand);
        this.fileList.addCommand(driveInfoCommand);
        this.fileList.addCommand(driveCommand);
        this.fileList.addCommand(exitCommand);
        this.fileList.setCommandListener(this);


        this.context.showScreen(this.fileList);
    }

    public final void deleteRecursive(String parentPath, String name) {


        // Children are removed before their parent, each under its parent path plus '/'. A failure
        // is swallowed at its own level, so siblings are still tried and the parent's delete may
        // then fail quietly. Example: ("a:/", "x") clears the entries of a:/x and then deletes
        // a:/x.
        String str = parentPath + name;
        try {
            String[] children;
            if (File.isDirectory(str) && (children = File.list(str)) != null && children.length != 0) {
                for (int i = 0; i < children.length; i++)
                    deleteRecursive(str + '/', children[i]);
            }
            File.delete(str);
        } catch (Exception e) {
        }
    }

    /**
     * Entry point for picking a path: results go to field, and reloadDirectory lists the current
     * directory because selectedPath is "".
     */
    public final void setTargetField(TextField field, boolean canLoad) {
        this.allowLoad = canLoad;
        this.targetField = field;
        this.pathBox = null;
        reloadDirectory();
    }

    private void updateTarget() {

        if (this.targetField == null) {
            // A selectedPath ending in '/' is a directory, so the file name already in the box is
            // kept under it: "a:/old/song.mp3" with "a:/music/" gives "a:/music/song.mp3".
            // Otherwise selectedPath is a chosen file and replaces the text.
            if (this.selectedPath.endsWith("/"))
                this.pathBox.setString(this.selectedPath + fileNameOf(this.pathBox.getString()));
            else
                this.pathBox.setString(this.selectedPath);
        } else if (this.selectedPath.endsWith("/"))
            this.targetField.setString(this.selectedPath + fileNameOf(this.targetField.getString()));
        else
            this.targetField.setString(this.selectedPath);
    }

    private void reloadDirectory() {

        try {

            // selectedPath arrives as a name relative to the directory, or "" to reload the
            // directory itself; "a:/" plus "music" gives "a:/music".
            this.selectedPath = this.context.directory.concat(this.selectedPath);

            if (File.isDirectory(this.selectedPath)) {
                // Only a directory just entered lacks the slash; with "" the current directory is
                // kept as it is.
                if (!this.selectedPath.endsWith("/")) {

                    this.context.directory = this.selectedPath + '/';

                }

                showFileList();
            } else {
                // Any path File does not report as a directory counts as a chosen file.
                updateTarget();

                this.context.showScreen(this.returnScreen);
            }
        } catch (Exception e) {
        }
        // Reset even after an exception, so the next call again starts from a bare name.
        this.selectedPath = "";
    }

    public static final String fileNameOf(String path) {
        // Without a slash the whole string is the name and the parent is "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static final String parentPathOf(String path) {
        // Keeps the trailing '/': "a:/x/y.txt" gives "a:/x/", and a path with no '/' gives "".
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    public final void showMessage(String title, String message, int type) {
        Form form = new Form(title);
        form.append(message);
        // Type 1 asks a yes/no question, which commandAction answers by deleting the selected
        // entry or returning to the list; any other type shows only Ok.
        if (type == 1) {
            form.addCommand(yesCommand);
            form.addCommand(noCommand);
        } else {
            form.addCommand(okCommand);
        }
        form.setCommandListener(this);

        this.context.showScreen(form);
    }

    public final void commandAction(Command command, Displayable displayable) {


        // Read before dispatch for every screen, so a delete confirmed on the yes/no form acts on
        // the entry still selected in fileList.
        int selectedIndex = this.fileList.getSelectedIndex();
        if (command == backCommand) {
            goUp();
            return;
        }
        if (command == loadCommand) {
            this.selectedPath = this.context.directory;
            updateTarget();
            // Reset, as reloadDirectory does, so the next browse shows the directory again.
            this.selectedPath = "";
            this.context.showScreen(this.returnScreen);
            return;
        }
        if (command == pasteCommand) {
            // The title changes before File calls that may take a while. A move keeps the name
            // under the current directory and clears pendingOp; a copy stays pending, so it can be
            // pasted into more directories.
            if (this.pendingOp != 0) {
                this.fileList.setTitle("Várakozás...");
                try {
                    switch (this.pendingOp) {
                        case 1:
                            File.rename(this.sourcePath, this.context.directory + fileNameOf(this.sourcePath));
                            this.pendingOp = 0;
                            break;
                        case 2:
                            File.copy(this.sourcePath, this.context.directory + fileNameOf(this.sourcePath));
                    }
                } catch (Exception e) {
                }
                reloadDirectory();
                return;
            }

            showMessage("Hiba", "Nincs fájl kiválasztva", 0);
            return;
        }
        if (command == yesCommand) {

            this.fileList.setTitle("Várakozás...");
            try {
                deleteRecursive(this.context.directory, this.entryNames[selectedIndex]);
            } catch (Exception e) {
            }

            reloadDirectory();
            return;
        }
        if ((command == noCommand) || (command == okCommand) || (command == backToInfoCommand)) {
            this.context.showScreen(this.fileList);
            return;
        }
        if (command == newFolderCommand) {
            this.inputMode = 4;
            this.inputBox.setTitle("Név");
            this.inputBox.setString("");
            this.context.showScreen(this.inputBox);
            return;
        }
        if (command == confirmCommand) {
            try {
                // Empty text changes nothing, but the directory is reloaded either way.
                if (!this.inputBox.getString().equals("")) {
                    switch (this.inputMode) {
                        case 3:
                            File.rename(this.context.directory + this.renameTarget, this.context.directory + this.inputBox.getString());
                            break;
                        case 4:
                            File folder = new File();
                            // The new name plus '/' is opened through File, and the returned
                            // handle is closed straight away.
                            folder.close(folder.open(this.context.directory + this.inputBox.getString() + '/'));
                            break;
                        case 5:
                            // The typed drive becomes the current directory; reloadDirectory lists
                            // it only if File reports it as a directory.
                            this.context.drive = this.inputBox.getString();
                            this.context.directory = this.context.drive;
                    }
                }
            } catch (Exception e) {
            }
            reloadDirectory();
            return;
        }
        if (command == exitCommand) {
            this.context.showScreen(this.returnScreen);
            return;
        }
        if (command == driveCommand) {
            this.inputMode = 5;
            this.inputBox.setTitle("Meghajtó");
            this.inputBox.setString(this.context.drive);
            this.context.showScreen(this.inputBox);
            return;
        }
        if (command == driveInfoCommand) {
            try {
                // Removes the previous free-space line; on first use the form is empty and the
                // failure is ignored.
                this.infoForm.delete(0);
            } catch (Exception e) {
            }
            try {
                // Integer division rounds down, so 5000 free bytes show as 4.
                this.infoForm.append("Szabad terület: " + File.spaceAvailable() / 1024 + "Kb");
            } catch (Exception e) {
            }

            this.context.showScreen(this.infoForm);
            return;
        }
        // Commands from here on act on the selected entry, so nothing happens without one.
        if (selectedIndex == -1)
            return;
        if (command == List.SELECT_COMMAND) {
            this.selectedPath = this.entryNames[selectedIndex];
            reloadDirectory();
            return;
        }
        if (command == renameCommand) {
            this.inputMode = 3;
            this.inputBox.setTitle("Név");
            this.renameTarget = this.entryNames[selectedIndex];
            this.inputBox.setString(this.renameTarget);
            this.context.showScreen(this.inputBox);
            return;
        }
        if (command == deleteCommand) {
            showMessage("Törlés", "Törlés " + this.entryNames[selectedIndex] + "?", 1);
            return;
        }
        // folders cannot be moved or copied
        if (this.context.folderIcon.equals(this.entryIcons[selectedIndex]))
            return;
        if (command == moveCommand) {
            this.sourcePath = this.context.directory + this.entryNames[selectedIndex];
            // Marking only records the source; nothing changes on disk until paste.
            this.pendingOp = 1;
        } else if (command == copyCommand) {
            this.sourcePath = this.context.directory + this.entryNames[selectedIndex];
            this.pendingOp = 2;
            return;
        }
    }
}

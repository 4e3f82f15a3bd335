package javax.microedition.lcdui;

/**
 * Presses a screen's commands as the host's soft keys do, by their labels.
 */
public final class SoftKeys {
    private SoftKeys() {
    }

    public static void press(Displayable screen, String label) {
        for (Object command : screen.getCommands()) {
            if (((Command) command).getLabel().equals(label)) {
                screen.getCommandListener().commandAction((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /**
     * Picks an entry of an implicit list.
     */
    public static void pick(List list, int index) {
        list.setSelectedIndex(index, true);
        list.getCommandListener().commandAction(List.SELECT_COMMAND, list);
    }
}

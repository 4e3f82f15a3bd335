import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;

/**
 * A form control of a page. type is its record tag: x text, p password, e phone number, a
 * textarea, h hidden, c checkbox, r radio, u submit, b button, i image button, s select.
 */
public final class ItemModel {
    public static Font font;
    public char type;
    public String name;
    public String value;
    /**
     * The action of the control's form.
     */
    public String action;
    public int form;
    public int maxLength;
    public boolean checked;
    public boolean multiple;
    public int optionCount;
    /**
     * Option labels, values and flags by page: a single select of more than 50 options has pages
     * of 50, any other select one page.
     */
    public String[][] pages;
    public String[][] values;
    public boolean[][] itemSelected;
    public int pageIndex;
    /**
     * The text the control shows; null until drawn, and again whenever the value changes.
     */
    public String renderCache;
    private int added;

    public ItemModel(char type, String name, String value, String action, int form, int maxLength, boolean multiple, int options) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.action = action;
        this.form = form;
        this.maxLength = maxLength > 0 ? maxLength : 255;
        this.multiple = multiple;
        this.optionCount = options;
        int size = (multiple || options <= 50) ? Math.max(options, 1) : 50;
        int count = (options + size - 1) / size;
        pages = new String[count][];
        values = new String[count][];
        itemSelected = new boolean[count][];
        for (int p = 0; p < count; p++) {
            int n = Math.min(size, options - p * size);
            pages[p] = new String[n];
            values[p] = new String[n];
            itemSelected[p] = new boolean[n];
        }
    }

    public void addOption(String label, String value, boolean selected) {
        if (added < optionCount) {
            int size = pages[0].length;
            pages[added / size][added % size] = label;
            values[added / size][added % size] = value;
            itemSelected[added / size][added % size] = selected;
            added++;
        }
    }

    /**
     * Makes the option at this place of the shown page the only one selected.
     */
    public void select(int index) {
        for (int p = 0; p < itemSelected.length; p++) {
            for (int i = 0; i < itemSelected[p].length; i++) {
                itemSelected[p][i] = p == pageIndex && i == index;
            }
        }
    }

    public void setSelected(boolean[] flags) {
        boolean[] selected = itemSelected[pageIndex];
        for (int i = 0; i < selected.length && i < flags.length; i++) {
            selected[i] = flags[i];
        }
    }

    /**
     * Opens the input screen of the control: OptionList for a select, else PhoneTextBox. The
     * screen's commands go to BrowserScreen.commandAction, which returns a list to the canvas on
     * backCmd and a text box on closeCmd. focus is the list entry to focus when the shown page has
     * no selected option.
     */
    public void show(BrowserScreen screen, int focus) {
        Screen input;
        if (type == 's') {
            OptionList list = new OptionList(name, multiple ? Choice.MULTIPLE : Choice.IMPLICIT, this);
            list.refresh();
            if (!multiple && optionCount > 50) {
                list.addCommand(BrowserScreen.nextOptionCmd);
            }
            boolean noneSelected = true;
            for (int i = 0; i < itemSelected[pageIndex].length; i++) {
                noneSelected &= !itemSelected[pageIndex][i];
            }
            if (!multiple && noneSelected && focus < list.size()) {
                list.setSelectedIndex(focus, true);
            }
            input = list;
        } else {
            int constraints = type == 'p' ? TextField.PASSWORD : type == 'e' ? TextField.PHONENUMBER : TextField.ANY;
            input = new PhoneTextBox(name, value, Math.max(maxLength, value == null ? 0 : value.length()), constraints, this);
        }
        input.addCommand(BrowserScreen.okCmd);
        input.addCommand(type == 's' ? BrowserScreen.backCmd : BrowserScreen.closeCmd);
        BrowserScreen.addExitCommand(input);
        input.setCommandListener(screen);
        screen.display.setCurrent(input);
    }
}

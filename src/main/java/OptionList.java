/*
 * A List that shows the current page of an ItemModel and is rebuilt by refresh.
 */
import javax.microedition.lcdui.List;

public final class OptionList extends List {
    public ItemModel item;

    public OptionList(String title, int listType, ItemModel itemModel) {
        super(title, listType);
        this.item = itemModel;
    }

    public final void refresh() {
        if ((this.item == null) || (this.item.pages == null))
            return;
        // Clears every entry, then adds each non-null option of pages[pageIndex], taking the row
        // count from itemSelected. Selection is set on every entry of a multiple list but only on
        // selected ones of a single-choice list. A null item or pages leaves the list untouched.
        for (int i = size() - 1; i >= 0; i--)
            delete(i);
        int length = this.item.itemSelected[this.item.pageIndex].length;
        for (int j = 0; j < length; j++) {
            String str = this.item.pages[this.item.pageIndex][j];
            if (str != null) {
                int position = append(str, null);
                if ((this.item.multiple) || (this.item.itemSelected[this.item.pageIndex][j]))
                    setSelectedIndex(position, this.item.itemSelected[this.item.pageIndex][j]);
            }
        }
        // Single-choice lists with more than 50 options get one extra trailing entry.
        if ((!this.item.multiple) && (this.item.optionCount > 50))
            append(Settings.getString(170) + "...", null);
    }
}

import javax.microedition.lcdui.List;

public final class OptionList extends List {
    public ItemModel model;

    public OptionList(String title, int listType, ItemModel itemModel) {
        super(title, listType);
        this.model = itemModel;
    }

    /**
     * Rebuilds the items from the model's current group. Deletion runs from the end so that
     * indexes stay valid.
     */
    public final void refresh() {
        if ((this.model == null) || (this.model.itemLabels == null))
            return;
        for (int i = size() - 1; i >= 0; i--)
            delete(i);
        int length = this.model.itemSelected[this.model.groupIndex].length;
        for (int j = 0; j < length; j++) {
            String str = this.model.itemLabels[this.model.groupIndex][j];
            if (str != null) {
                // Null labels are skipped, so list positions can differ from model indexes.
                int position = append(str, null);
                if ((this.model.multiSelect) || (this.model.itemSelected[this.model.groupIndex][j]))
                    setSelectedIndex(position, this.model.itemSelected[this.model.groupIndex][j]);
            }
        }
        // Single-select groups with more than 50 items get one extra trailing entry that has no
        // model item.
        if ((!this.model.multiSelect) && (this.model.totalCount > 50))
            append(Settings.getString(170) + "...", null);
    }
}

/*
 * A TextBox tied to an ItemModel whose getString, for PHONENUMBER input, strips every character
 * except digits, parentheses, '-', '+' and space.
 */
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PhoneTextBox extends TextBox {
    public ItemModel item;

    public PhoneTextBox(String title, String text, int maxSize, int constraints, ItemModel itemModel) {
        super(title, text, maxSize, constraints);
        this.item = itemModel;
    }

    public final String getString() {
        String str;
        // phone number input keeps only digits and dialling characters
        if (((str = super.getString()) != null) && (str.length() != 0) && (getConstraints() == TextField.PHONENUMBER)) {
            StringBuffer digits = new StringBuffer(str);
            // i advances only when a char is kept, because deleteCharAt shifts the next char into
            // position i; "+1 (2) 3x" becomes "+1 (2) 3".
            for (int i = 0; i < digits.length(); ) {
                char ch = digits.charAt(i);
                if ((Character.isDigit(ch)) || (ch == '(') || (ch == ')') || (ch == '-') || (ch == '+') || (ch == ' '))
                    i++;
                else
                    digits.deleteCharAt(i);
            }
            str = new String(digits);
        }
        return str;
    }
}

/*
 * Vets each edit to a numeric text field by building the text it would produce, returning null to
 * keep the edit and "" to drop it.
 */
package spass.android.alarmbutton.tools;

import android.text.InputFilter;
import android.text.Spanned;

/** Пропускает только правки, после которых поле пусто или в нём число в пределах min..max */
public class InputFilterMinMax implements InputFilter {

    private final long min;
    private final long max;

    public InputFilterMinMax(long min, long max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Joins the kept start of dest, the inserted source range and the rest of dest after the
        // replaced span; typing "5" after "12" with max 99 gives "125", which is rejected.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            // поле можно очистить
            return null;
        }
        try {
            long value = Long.parseLong(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
            // не число
        }
        // Reached for text that is not a long, such as letters, a lone "-" or a number past the
        // long range, and for values out of bounds.
        return "";
    }
}

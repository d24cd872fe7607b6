package app.ui.textappearance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Utilities to read colors, drawables and a {@link TextAppearance} from styled attributes.
 */
public abstract class ResourceAttributes {
    /**
     * Returns primaryAttribute when the array holds a value for it, otherwise secondaryAttribute,
     * even if that one is unset too.
     */
    static int selectAttribute(TypedArray a, int primaryAttribute, int secondaryAttribute) {
        return a.hasValue(primaryAttribute) ? primaryAttribute : secondaryAttribute;
    }

    /**
     * Returns null when the attribute is absent or holds no resource reference (id 0), so callers
     * must check for null.
     */
    public static TextAppearance createTextAppearance(Context c, TypedArray a, int id) {
        if (a.hasValue(id)) {
            final int res = a.getResourceId(id, 0);
            if (res != 0)
                return new TextAppearance(c, res);
        }
        return null;
    }

    public static ColorStateList resolveColorStateList(Context context, TypedArray a, int index) {
        ColorStateList cs = null;
        if (a.hasValue(index)) {
            final int res = a.getResourceId(index, 0);
            // Referenced resources go through AppCompatResources first; if that yields null, or the
            // value is an inline color with id 0, the array's own conversion below is used.
            if (res != 0 && (cs = AppCompatResources.getColorStateList(context, res)) != null)
                return cs;
        }
        return a.getColorStateList(index);
    }

    public static Drawable resolveDrawable(Context context, TypedArray a, int index) {
        Drawable d = null;
        if (a.hasValue(index)) {
            final int res = a.getResourceId(index, 0);
            if (res != 0 && (d = AppCompatResources.getDrawable(context, res)) != null)
                return d;
        }
        return a.getDrawable(index);
    }
}

/*
 * Captures a TextAppearance style as immutable fields read once in the constructor, and applies
 * them to a TextPaint. The only mutable state is the typeface cache: resolvedTypeface together
 * with fontResolved, which getFont fills synchronously and fetchFont fills through a callback.
 * When neither a font resource nor a font family name yields a typeface, updateTypeface falls back
 * to a system family. applyFont picks between the two loading paths. updateDrawState adds text and
 * shadow colours for the paint's drawable state.
 */
package app.ui.textappearance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.R;

/**
 * A representation of a "text appearance", as declared by the resource file
 * {@code <style>} element.
 */
public class TextAppearance {

    public final float textSize;
    public final ColorStateList textColor;
    public final ColorStateList textColorHint;
    public final ColorStateList textColorLink;
    public final int textStyle;
    public final int typefaceIndex;
    public final String fontFamily;
    public final boolean allCaps;
    public final ColorStateList shadowColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;

    /**
     * Once true, getFont and fetchFont return or apply the cached resolvedTypeface without
     * touching resources again.
     */
    private boolean fontResolved = false;
    private Typeface resolvedTypeface;
    private final int fontResId;

    public TextAppearance(Context context, int id) {
        final TypedArray appearance =
                context.obtainStyledAttributes(id, R.styleable.TextAppearance);
        textSize = appearance.getDimension(R.styleable.TextAppearance_android_textSize, 0);
        textColor = ResourceAttributes.resolveColorStateList(context,
                appearance, R.styleable.TextAppearance_android_textColor);
        textColorHint = ResourceAttributes.resolveColorStateList(context,
                appearance, R.styleable.TextAppearance_android_textColorHint);
        textColorLink = ResourceAttributes.resolveColorStateList(context,
                appearance, R.styleable.TextAppearance_android_textColorLink);
        // Also passed to every Typeface.create call below, so the style reaches the resource font,
        // the named family and the system fallback alike.
        textStyle = appearance.getInt(R.styleable.TextAppearance_android_textStyle, Typeface.NORMAL);
        // android:typeface values: 1 = sans, 2 = serif, 3 = monospace
        typefaceIndex = appearance.getInt(R.styleable.TextAppearance_android_typeface,
                1);
        // The app-namespace fontFamily wins whenever it has a value; otherwise android:fontFamily
        // is read.
        final int fontFamilyId = ResourceAttributes.selectAttribute(appearance,
                R.styleable.TextAppearance_fontFamily,
                R.styleable.TextAppearance_android_fontFamily);
        // The same attribute feeds both the resource id and the string, so a plain family name
        // gives id 0 and is handled by updateTypeface through fontFamily.
        fontResId = appearance.getResourceId(fontFamilyId, 0);
        fontFamily = appearance.getString(fontFamilyId);
        allCaps = appearance.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
        shadowColor = ResourceAttributes.resolveColorStateList(context,
                appearance, R.styleable.TextAppearance_android_shadowColor);
        shadowDx = appearance.getFloat(R.styleable.TextAppearance_android_shadowDx, 0);
        shadowDy = appearance.getFloat(R.styleable.TextAppearance_android_shadowDy, 0);
        shadowRadius = appearance.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0);
        // Every attribute is copied into fields before recycling, because the TypedArray must not
        // be read afterwards.
        appearance.recycle();
    }

    /**
     * Fallback chain: keep an existing typeface, else create one from the fontFamily name, else
     * map typefaceIndex 1, 2 and 3 to sans, serif and monospace and anything else to the default
     * face, with textStyle applied. Calling it again when a typeface is already set changes
     * nothing.
     */
    private void updateTypeface() {
        if (resolvedTypeface == null && fontFamily != null)
            resolvedTypeface = Typeface.create(fontFamily, textStyle);
        if (resolvedTypeface == null) {
            switch (typefaceIndex) {
                case 1: resolvedTypeface = Typeface.SANS_SERIF; break;
                case 2: resolvedTypeface = Typeface.SERIF; break;
                case 3: resolvedTypeface = Typeface.MONOSPACE; break;
                default: resolvedTypeface = Typeface.DEFAULT;
            }
            if (this.resolvedTypeface != null)
                this.resolvedTypeface = Typeface.create(this.resolvedTypeface, this.textStyle);
        }
    }

    /**
     * Gets the font associated with the text appearance, if provided by the resources.
     *
     * @param context The context to use when loading the font.
     * @return The font, falling back to a system typeface if it could not be loaded.
     */
    public Typeface getFont(Context context) {
        if (fontResolved)
            return resolvedTypeface;

        // Restricted contexts skip resource font loading and go straight to the fallback; the
        // typed exceptions are swallowed quietly, while other errors are only logged.
        if (!context.isRestricted()) {
            try {
                resolvedTypeface = ResourcesCompat.getFont(context, fontResId);
                if (resolvedTypeface != null)
                    resolvedTypeface = Typeface.create(resolvedTypeface, this.textStyle);
            } catch (UnsupportedOperationException | Resources.NotFoundException ignored) {
            } catch (Exception e) {
                Log.d("TextAppearance", "Error loading font " + fontFamily, e);
            }
        }
        // Runs after the resource attempt so a loaded font takes precedence, and supplies a
        // fallback when loading failed or was skipped.
        updateTypeface();
        fontResolved = true;
        return resolvedTypeface;
    }

    public void fetchFont(final Context context, final TextPaint paint,
                          final ResourcesCompat.FontCallback callback) {
        if (fontResolved) {
            applyTypeface(paint, resolvedTypeface);
            return;
        }
        // The fallback is computed before the asynchronous request so applyFont can paint with it
        // while the real font is still loading.
        updateTypeface();

        if (context.isRestricted()) {
            fontResolved = true;
            applyTypeface(paint, resolvedTypeface);
            return;
        }

        try {
            ResourcesCompat.getFont(context, fontResId, new ResourcesCompat.FontCallback() {
                        @Override public void onFontRetrieved(Typeface tf) {
                            // The styled typeface is cached, but the raw tf goes to the paint, so
                            // applyTypeface fakes any bold or italic the raw font lacks.
                            resolvedTypeface = Typeface.create(tf, textStyle);
                            applyTypeface(paint, tf);
                            fontResolved = true;
                            callback.onFontRetrieved(tf);
                        }

                        @Override public void onFontRetrievalFailed(int reason) {
                            // The fallback was already set before the request, so this only marks
                            // the cache resolved; the paint is not touched here.
                            updateTypeface();
                            fontResolved = true;
                            callback.onFontRetrievalFailed(reason);
                        }
                    },
                    null);
        } catch (UnsupportedOperationException | Resources.NotFoundException ignored) {
        } catch (Exception e) {
            Log.d("TextAppearance", "Error loading font " + fontFamily, e);
        }
    }

    /**
     * Updates the state of {@code paint} to match this text appearance, using the
     * {@code drawableState} of the paint.
     *
     * @param paint The paint to change.
     */
    public void updateDrawState(Context context, TextPaint paint,
            ResourcesCompat.FontCallback fontCallback) {
        applyFont(context, paint, fontCallback);
        // Colours come from the paint's current drawableState; without a textColor the paint is
        // black.
        paint.setColor((textColor != null) ? textColor.getColorForState(paint.drawableState,
                textColor.getDefaultColor()) : Color.BLACK);
        float shadowRadius = this.shadowRadius;
        float shadowDx = this.shadowDx;
        float shadowDy = this.shadowDy;
        ColorStateList shadowColor = this.shadowColor;
        // With no shadow colour, colour 0 is passed, together with the stored radius and offsets.
        paint.setShadowLayer(shadowRadius, shadowDx, shadowDy,
                shadowColor != null ? shadowColor.getColorForState(paint.drawableState, shadowColor.getDefaultColor()) : 0);
    }

    /**
     * Applies the font (and fake styling) to the given {@link TextPaint}, loading it
     * synchronously or asynchronously as configured. When loading asynchronously,
     * the callback is triggered upon completion.
     *
     * @param tp The working paint.
     */
    public void applyFont(Context context, TextPaint tp, ResourcesCompat.FontCallback fontCallback) {
        // The global material setting decides between blocking on getFont and the callback-based
        // fetchFont.
        if (com.google.android.material.resources.TextAppearanceConfig.shouldLoadFontSynchronously()) {
            applyTypeface(tp, getFont(context));
        } else {
            fetchFont(context, tp, fontCallback);
            // While the asynchronous load is pending, the fallback from updateTypeface is painted
            // now and the callback replaces it later.
            if (!fontResolved)
                applyTypeface(tp, resolvedTypeface);
        }
    }

    public void applyTypeface(TextPaint tp, Typeface tf) {
        tp.setTypeface(tf);

        // Only the requested style bits the typeface lacks are faked. For textStyle BOLD_ITALIC
        // (3) and a typeface style BOLD (1), fake is 2, so the paint gets a -0.25 skew and no fake
        // bold.
        final int fake = textStyle & ~tf.getStyle();
        tp.setFakeBoldText((fake & Typeface.BOLD) != 0);
        tp.setTextSkewX((fake & Typeface.ITALIC) != 0 ? -0.25f : 0);

        tp.setTextSize(textSize);
    }
}

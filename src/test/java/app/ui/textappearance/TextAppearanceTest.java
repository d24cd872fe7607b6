package app.ui.textappearance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.text.TextPaint;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import com.talmelix.test.AppRunner;

@RunWith(AppRunner.class)
public class TextAppearanceTest {
    @Test
    public void styleIsReadAndDrawnOntoThePaint() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final TextAppearance body = new TextAppearance(activity, androidx.appcompat.R.style.TextAppearance_AppCompat_Body1);
        final float fourteenSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                activity.getResources().getDisplayMetrics());
        assertEquals(fourteenSp, body.textSize, 0.01f);
        assertFalse(body.allCaps);

        final TextPaint paint = new TextPaint();
        body.updateDrawState(activity, paint, null);
        assertEquals(fourteenSp, paint.getTextSize(), 0.01f);
        assertEquals(body.textColor.getDefaultColor(), paint.getColor());
    }
}

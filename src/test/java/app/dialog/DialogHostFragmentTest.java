package app.dialog;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import com.talmelix.test.AppRunner;

@RunWith(AppRunner.class)
public class DialogHostFragmentTest {
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void platformHostShowsTheDialogAndPassesOnCancel() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("platform").create();
        final AtomicBoolean cancelled = new AtomicBoolean();
        DialogHostFragment.newInstance(dialog, d -> cancelled.set(true)).show(activity.getFragmentManager(), "host");
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(dialog.isShowing());

        dialog.cancel();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.get());
    }

    @Test
    public void supportHostShowsTheDialogAndPassesOnCancel() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("support").create();
        final AtomicBoolean cancelled = new AtomicBoolean();
        SupportDialogHostFragment.newInstance(dialog, d -> cancelled.set(true))
                .show(activity.getSupportFragmentManager(), "host");
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(dialog.isShowing());

        dialog.cancel();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.get());
    }
}

package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;

/**
 * The androidx counterpart of DialogHostFragment, with the same rules for the dialog, its
 * listeners and the fallback.
 */
public class SupportDialogHostFragment extends DialogFragment {
    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;
    private Dialog defaultDialog;

    public static SupportDialogHostFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        SupportDialogHostFragment dialogHostFragment = new SupportDialogHostFragment();
        Dialog dialog2 = (Dialog) Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Listeners already set on the passed dialog are dropped, so cancel handling has to come
        // in through cancelListener.
        dialog2.setOnCancelListener(null);
        dialog2.setOnDismissListener(null);
        dialogHostFragment.dialog = dialog2;
        if (cancelListener != null) {
            dialogHostFragment.cancelListener = cancelListener;
        }
        return dialogHostFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = this.dialog;
        // A fragment recreated without newInstance has no dialog, because nothing is kept in
        // arguments. It falls back to a single cached empty AlertDialog built from the context
        // returned by getActivity(), which must not be null.
        if (dialog == null) {
            setShowsDialog(false);
            if (this.defaultDialog == null) {
                this.defaultDialog = new AlertDialog.Builder((Context) Preconditions.checkNotNull(getActivity())).create();
            }
            dialog = this.defaultDialog;
        }
        return dialog;
    }

    @Override
    public void show(FragmentManager fragmentManager, String str) {
        super.show(fragmentManager, str);
    }

    @Override // androidx.fragment.app.DialogFragment, android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }
}

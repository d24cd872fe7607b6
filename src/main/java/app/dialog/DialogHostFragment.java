package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Shows a dialog that was built elsewhere inside a DialogFragment, so the fragment manager
 * controls its lifecycle.
 */
public class DialogHostFragment extends DialogFragment {
    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;
    private Dialog defaultDialog;

    public static DialogHostFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        DialogHostFragment dialogHostFragment = new DialogHostFragment();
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
    public void onCancel(DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = this.dialog;
        // The dialog and listener live only in fields, not in arguments, so a fragment recreated
        // by the system has none. It then stops showing as a dialog and returns one cached empty
        // AlertDialog so that a non-null dialog is still returned.
        if (dialog == null) {
            setShowsDialog(false);
            if (this.defaultDialog == null) {
                this.defaultDialog = new AlertDialog.Builder((Context) Preconditions.checkNotNull(getActivity())).create();
            }
            dialog = this.defaultDialog;
        }
        return dialog;
    }

    @Override // android.app.DialogFragment
    public void show(FragmentManager fragmentManager, String str) {
        super.show(fragmentManager, str);
    }
}

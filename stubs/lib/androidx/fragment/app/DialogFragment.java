/* Stand-in for androidx.fragment.app.DialogFragment (not served by any registry here): a fragment
   that shows a dialog while it is started and is removed when the dialog goes away. */
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {
    Dialog dialog;

    /** Adds this fragment, with no container, to the manager. */
    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commit();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    /** Dismisses the dialog; its dismissal then removes this fragment. */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        } else if (isAdded()) {
            getFragmentManager().remove(this, DETACHED);
        }
    }

    /** Called when the shown dialog is dismissed, by the user or by dismiss(). */
    @Override
    public void onDismiss(DialogInterface d) {
        if (d == dialog && isAdded()) {
            getFragmentManager().remove(this, DETACHED);
        }
    }

    @Override
    void up(int s) {
        if (s == VIEW) {
            dialog = onCreateDialog(saved);
            dialog.setOnDismissListener(this);
        }
        super.up(s);
        if (s == VIEW && view != null) {
            dialog.setContentView(view);
        } else if (s == STARTED) {
            dialog.show();
        }
    }

    @Override
    void down(int s) {
        if (s == STARTED) {
            dialog.hide();
        } else if (s == VIEW) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
        super.down(s);
    }
}

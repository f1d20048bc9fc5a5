/*
 * Shows a single-choice dialog of list layout names, with the module's current layout checked.
 * Picking one writes it to the data store for moduleId, passes it to the callback and then
 * dismisses. The caller must set module, moduleId and callback on the public fields before the
 * dialog is created, because onCreateDialog and the click handler read them directly.
 */
package app.feed.list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import net.i_Favorites.TVnews.R;

import java.util.Arrays;

/**
 * Lists the layouts a feed list knows, the module's own checked; a choice is stored for the module
 * and handed to the callback.
 */
public class LayoutPickerDialogFragment extends DialogFragment {
    /**
     * These names are also the stored values: the chosen entry is saved and passed on exactly as
     * written here.
     */
    public static final String[] LAYOUTS = {"GRID", "GRID_COMPACT", "TILE", "LIST", "LIST_RICH",
            "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3",
            "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener callback;
    public DialogInterface.OnDismissListener onDismissListener;

    public static LayoutPickerDialogFragment newInstance() {
        return new LayoutPickerDialogFragment();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // indexOf gives -1 for a layout that is not in the list, which leaves no entry checked.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(LAYOUTS, Arrays.asList(LAYOUTS).indexOf(module.getLayout()), (dialog, which) -> {
                    ((ApplicationContext) getActivity().getApplicationContext()).dataStore.updateModuleLayout(moduleId, LAYOUTS[which]);
                    callback.onLayoutSelected(LAYOUTS[which]);
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The optional dismiss listener hears every dismissal, including the one that follows a
        // choice.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}

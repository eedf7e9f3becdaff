/*
 * Shows a single-choice dialog of the list layouts with the module's current one checked; a tap
 * saves the choice for moduleId through the app's dao, passes it to listener and closes the
 * dialog, which then calls any dismiss listener that was set.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.petro.gas.reading.R;

import java.util.Arrays;

/** Lists the layouts of a list; the choice is saved on the module, then handed to the listener. */
public class LayoutSelectFragment extends DialogFragment {
    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    /** The layout names the list knows, in the order of R.array.layout_names. */
    private static final String[] LAYOUTS = {"CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT",
            "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT", "LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE"};

    /**
     * onCreateDialog reads module, and select reads moduleId and listener; nothing in the class
     * assigns them, so a caller must do so before a choice is made.
     */
    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    private DialogInterface.OnDismissListener onDismissListener;

    public static LayoutSelectFragment newInstance() {
        return new LayoutSelectFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // indexOf gives -1 for a layout not in LAYOUTS, and -1 leaves no row checked; a module
        // whose layout is "GRID" gets row 9 checked.
        int checked = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_names, checked, (dialog, which) -> select(LAYOUTS[which]))
                .create();
    }

    private void select(String layout) {
        ApplicationContext app = (ApplicationContext) requireActivity().getApplicationContext();
        // The layout is saved first, so when the listener runs the stored layout already matches
        // the choice.
        app.dao.setModuleLayout(moduleId, layout);
        listener.onLayoutSelected(layout);
        dismiss();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog fragment's own dismissal handling runs before the extra listener.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}

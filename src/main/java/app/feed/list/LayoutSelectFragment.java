package app.feed.list;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import com.appyet.data.Module;

/** Lists the layouts of a list; the choice is saved on the module, then handed to the listener. */
public class LayoutSelectFragment extends DialogFragment {
    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    private DialogInterface.OnDismissListener onDismissListener;

    public static LayoutSelectFragment newInstance() {
        return new LayoutSelectFragment();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}

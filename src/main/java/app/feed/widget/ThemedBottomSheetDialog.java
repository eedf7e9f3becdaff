package app.feed.widget;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class ThemedBottomSheetDialog extends BottomSheetDialog {
    public ThemedBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}

/*
 * Stand-in for cardslib's LinearListView (not served by any registry): the vertical list of a
 * CardWithList's rows.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}

/*
 * Stand-in for cardslib's CardHeader (not served by any registry): a title and an inner layout
 * that the subclass fills in setupInnerViewElements.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    private final int innerLayout;
    private String title;

    public CardHeader(Context context, int innerLayout) {
        this.innerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return innerLayout;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}

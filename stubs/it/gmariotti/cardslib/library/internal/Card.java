/*
 * Stand-in for cardslib's Card (it.gmariotti.cardslib, not served by any registry): a card's
 * context and header, all that this app's cards use.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    private final Context context;
    private CardHeader cardHeader;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addCardHeader(CardHeader header) {
        cardHeader = header;
    }

    public CardHeader getCardHeader() {
        return cardHeader;
    }
}

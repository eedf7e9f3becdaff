/*
 * Stand-in for cardslib's CardViewNative (not served by any registry): draws a card's header
 * (its inner layout) and, for a CardWithList, one row per child, dispatching row taps.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * setCard clears the view, inflates and fills the header, then for a CardWithList adds one row per
 * child, passing each tap to that child's listener if set; replaceCard just calls setCard.
 */
public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = card.getCardHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.getInnerLayout(), this, false);
            addView(headerView);
            header.setupInnerViewElements(this, headerView);
        }
        if (card instanceof CardWithList) {
            final CardWithList list = (CardWithList) card;
            final LinearListView rows = new LinearListView(getContext());
            addView(rows);
            for (int i = 0; i < list.getChildren().size(); i++) {
                final int position = i;
                final CardWithList.ListObject object = list.getChildren().get(i);
                View row = list.setupChildView(i, object, inflater.inflate(list.getChildLayoutId(), rows, false), rows);
                row.setOnClickListener(v -> {
                    if (object.getOnItemClickListener() != null) {
                        object.getOnItemClickListener().onItemClick(rows, v, position, object);
                    }
                });
                rows.addView(row);
            }
        }
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}

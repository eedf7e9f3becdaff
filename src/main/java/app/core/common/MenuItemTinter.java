/*
 * Tints a menu item's icon through a mutated, wrapped drawable, so the tint does not reach other
 * users of the same drawable.
 */
package app.core.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuItemTinter {
    /** Tints the item's icon with the colour resource. */
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        Drawable wrapped = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, colorRes));
        item.setIcon(wrapped);
    }
}

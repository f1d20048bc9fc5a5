/*
 * Tints a menu item's icon with a colour resource, when the item has an icon.
 */
package app.feed.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public class MenuUtils {

    /**
     * Tints the item's icon with the given colour resource.
     */
    public static void tintIcon(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate gives this drawable its own state, so the tint does not carry over to other
            // uses of the same icon.
            icon = icon.mutate();
            icon.setTint(context.getColor(colorRes));
            item.setIcon(icon);
        }
    }
}

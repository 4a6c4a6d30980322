// Stand-in for the QBadgeView library (not served by any registry here): the badge interface.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {

    /** Shows n when positive ("99+" above 99), a dot when negative, nothing when 0. */
    Badge setBadgeNumber(int badgeNumber);

    /** Shows the text; "" shows a dot and null nothing. */
    Badge setBadgeText(String badgeText);

    Badge setShowShadow(boolean showShadow);

    Badge setBadgeBackgroundColor(int color);

    /** @param isSpValue whether size is in sp; otherwise pixels */
    Badge setBadgeTextSize(float size, boolean isSpValue);

    /** @param isDpValue whether padding is in dp; otherwise pixels */
    Badge setBadgePadding(float padding, boolean isDpValue);

    /** A combination of Gravity constants, e.g. Gravity.END | Gravity.TOP. */
    Badge setBadgeGravity(int gravity);

    /** Distance of the badge from the edges its gravity names. */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    /** This badge cannot be dragged, so the listener is accepted but never called. */
    Badge setOnDragStateChangedListener(OnDragStateChangedListener listener);

    Badge bindTarget(View view);

    /** Removes the badge from the screen; animate is ignored. */
    void hide(boolean animate);

    interface OnDragStateChangedListener {
        void onDragStateChanged(int dragState, Badge badge, View targetView);
    }
}

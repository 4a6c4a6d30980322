// Stand-in for the QBadgeView library (not served by any registry here): the badge interface.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {

    /** Shows n, a positive number ("99+" above 99). */
    Badge setBadgeNumber(int badgeNumber);

    /** Shows the text; "" shows a dot. */
    Badge setBadgeText(String badgeText);

    /** The app always turns the shadow off; this badge draws none. */
    Badge setShowShadow(boolean showShadow);

    Badge setBadgeBackgroundColor(int color);

    /** @param isSpValue true: the app gives sizes in sp */
    Badge setBadgeTextSize(float size, boolean isSpValue);

    /** @param isDpValue true: the app gives padding in dp */
    Badge setBadgePadding(float padding, boolean isDpValue);

    /** Gravity.END | Gravity.TOP or Gravity.END | Gravity.CENTER. */
    Badge setBadgeGravity(int gravity);

    /** Distance of the badge from the edges its gravity names, in dp (isDpValue is true). */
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

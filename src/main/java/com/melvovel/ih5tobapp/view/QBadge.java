/*
 * Creates and tracks badge views from the badgeview library, one per target view, through a lazily
 * created singleton. addBadge builds and configures a badge. The addWebAppBadge, addDefaultBadge
 * and addTopDefaultBadge overloads fill in fixed position, padding and offset values. getBadge
 * looks a badge up by its target, and hideBadge hides it and drops the entry.
 */
package com.melvovel.ih5tobapp.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.melvovel.ih5tobapp.R;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * One badge per bound view. The map keeps each badge until hideBadge is called or the view is
 * gone; it holds neither strongly, so a closed screen is not kept.
 */
public class QBadge {

    private static QBadge sInstance;

    /**
     * Keys are weak through WeakHashMap and values are WeakReferences, so a view can still be a
     * key while its reference returns null.
     */
    private Map<View, WeakReference<Badge>> mBadgeMap = new WeakHashMap<>();

    private QBadge() {
    }

    public static QBadge getInstance() {
        if (sInstance == null) {
            synchronized (QBadge.class) {
                if (sInstance == null) {
                    sInstance = new QBadge();
                }
            }
        }
        return sInstance;
    }

    public void addBadge(Context context, View bindView, boolean isTop, int number, String text, boolean isShadow, int textSpSize, int padding, int offsetX, int offsetY, Badge.OnDragStateChangedListener listener) {
        // A view that already has an entry is ignored, so new settings take effect only after
        // hideBadge removes the old entry.
        if (!mBadgeMap.containsKey(bindView)) {
            Badge badge = new QBadgeView(context).bindTarget(bindView);
            // The badge sits at the end edge: top-aligned when isTop, otherwise vertically
            // centered.
            int gravity = Gravity.END;
            if (isTop) gravity |= Gravity.TOP;
            else gravity |= Gravity.CENTER;
            badge.setBadgeGravity(gravity);
            badge.setGravityOffset(offsetX, offsetY, true);
            //不能同时设置文本和数字，因为badge被显示的是数字
            if (number != 0) {
                badge.setBadgeNumber(number);
            } else {
                badge.setBadgeText(text);
            }
            badge.setShowShadow(isShadow);
            // Zero or negative size and padding fall back to 9 and 4. For example, addDefaultBadge
            // passes padding 0 and gets 4, while addWebAppBadge passes 6 and keeps it.
            badge.setBadgeTextSize(textSpSize <= 0 ? 9 : textSpSize, true);
            badge.setBadgePadding(padding <= 0 ? 4 : padding, true);
            badge.setBadgeBackgroundColor(context.getResources().getColor(R.color.colorRed));
            badge.setOnDragStateChangedListener(listener);
            mBadgeMap.put(bindView, new WeakReference<>(badge));
        }

    }

    public void addWebAppBadge(Context context, View bindView, int number) {
        // Top-aligned badge with padding 6 and offsets 7 and 7. The shorter overload passes number
        // 0, so the empty text is used.
        addBadge(context, bindView, true, number, "", false, 0, 6, 7, 7, null);
    }

    public void addWebAppBadge(Context context, View bindView) {
        addWebAppBadge(context, bindView, 0);
    }

    public void addDefaultBadge(Context context, View bindView, String text) {
        // Vertically centered badge offset 30 from the end edge, with default size and padding.
        addBadge(context, bindView, false, 0, text, false, 0, 0, 30, 0, null);
    }

    public void addDefaultBadge(Context context, View bindView) {
        addDefaultBadge(context, bindView, "");
    }

    public void addTopDefaultBadge(Context context, View bindView, int offSetX, int offsetY) {
        addBadge(context, bindView, true, 0, "", false, 0, 0, offSetX, offsetY, null);
    }

    public void addTopDefaultBadge(Context context, View bindView) {
        addTopDefaultBadge(context, bindView, 0, 0);
    }

    public Badge getBadge(View view) {
        // Null when the view has no entry or its badge has been collected.
        return mBadgeMap.containsKey(view) ? mBadgeMap.get(view).get() : null;
    }

    public void hideBadge(View view) {
        Badge badge = getBadge(view);
        if (badge != null) {
            badge.hide(false);
            // The entry is dropped only when a badge was found and hidden.
            mBadgeMap.remove(view);
        }
    }

}

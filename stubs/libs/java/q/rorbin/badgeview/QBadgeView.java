// Stand-in for the QBadgeView library (not served by any registry here): a View laid over its
// target that draws a number, a short text or a dot at the target's end edge, at its top or middle.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * bindTarget puts this view over the target with the target's size: the target is replaced in
 * its parent by a FrameLayout holding the target and this view, and that FrameLayout takes the
 * target's layout params.
 */
public class QBadgeView extends View implements Badge {

    private String mBadgeText;
    private int mBackgroundColor;
    private float mPadding;
    private float mOffsetX;
    private float mOffsetY;
    private int mGravity;

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBadgeRect = new RectF();

    public QBadgeView(Context context) {
        super(context);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public Badge bindTarget(View targetView) {
        ViewGroup parent = (ViewGroup) targetView.getParent();
        if (parent instanceof BadgeContainer) {
            parent.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            int index = parent.indexOfChild(targetView);
            ViewGroup.LayoutParams targetParams = targetView.getLayoutParams();
            parent.removeView(targetView);
            BadgeContainer container = new BadgeContainer(getContext());
            container.addView(targetView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parent.addView(container, index, targetParams);
        }
        return this;
    }

    @Override
    public Badge setBadgeNumber(int badgeNumber) {
        mBadgeText = badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeText(String badgeText) {
        mBadgeText = badgeText;
        invalidate();
        return this;
    }

    /** What is drawn: the text, or "" for a dot. */
    public String getBadgeText() {
        return mBadgeText;
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        mBackgroundColor = color;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        mTextPaint.setTextSize(toPixels(size, TypedValue.COMPLEX_UNIT_SP));
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgePadding(float padding, boolean isDpValue) {
        mPadding = toPixels(padding, TypedValue.COMPLEX_UNIT_DIP);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        mGravity = gravity;
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        mOffsetX = toPixels(offsetX, TypedValue.COMPLEX_UNIT_DIP);
        mOffsetY = toPixels(offsetY, TypedValue.COMPLEX_UNIT_DIP);
        invalidate();
        return this;
    }

    @Override
    public Badge setOnDragStateChangedListener(OnDragStateChangedListener listener) {
        return this;
    }

    @Override
    public void hide(boolean animate) {
        ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the target's size from the exact pass; never widens a wrap_content parent.
        setMeasuredDimension(exactSize(widthMeasureSpec), exactSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float height;
        float width;
        if (mBadgeText.isEmpty()) {
            height = mPadding * 2;
            width = height;
        } else {
            height = textHeight + mPadding * 2;
            width = Math.max(height, mTextPaint.measureText(mBadgeText) + mPadding * 2);
        }

        // The app's layouts are left to right, so the end edge is the right one.
        float left = getWidth() - width - mOffsetX;
        float top;
        if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
            top = (getHeight() - height) / 2 + mOffsetY;
        } else {
            top = mOffsetY;
        }
        mBadgeRect.set(left, top, left + width, top + height);

        mBackgroundPaint.setColor(mBackgroundColor);
        float radius = height / 2;
        canvas.drawRoundRect(mBadgeRect, radius, radius, mBackgroundPaint);
        if (!mBadgeText.isEmpty()) {
            float baseline = mBadgeRect.centerY() - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(mBadgeText, mBadgeRect.centerX(), baseline, mTextPaint);
        }
    }

    private float toPixels(float value, int unit) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    private static int exactSize(int measureSpec) {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(measureSpec) : 0;
    }

    /** Holds a target and its badge; reused when the same target gets a badge again. */
    private static class BadgeContainer extends FrameLayout {
        BadgeContainer(Context context) {
            super(context);
        }
    }
}

// Stand-in for the QBadgeView library (not served by any registry here): a View laid over its
// target that draws a number, a short text or a dot at a corner or edge of the target.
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
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * bindTarget puts this view over the target with the target's size: in a RelativeLayout it is a
 * sibling aligned to the target's id (so rules that name the target keep working); elsewhere
 * the target is replaced in its parent by a FrameLayout holding the target and this view, and
 * that FrameLayout takes the target's layout params.
 */
public class QBadgeView extends View implements Badge {

    private View mTargetView;
    private String mBadgeText;
    private boolean mShowShadow = true;
    private int mBackgroundColor = 0xFFE84E40;
    private float mPadding;
    private float mOffsetX;
    private float mOffsetY;
    private int mGravity = Gravity.END | Gravity.TOP;

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBadgeRect = new RectF();

    public QBadgeView(Context context) {
        super(context);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(toPixels(11, TypedValue.COMPLEX_UNIT_SP));
        mPadding = toPixels(5, TypedValue.COMPLEX_UNIT_DIP);
        mOffsetX = toPixels(1, TypedValue.COMPLEX_UNIT_DIP);
        mOffsetY = mOffsetX;
        updateShadow();
    }

    @Override
    public Badge bindTarget(View targetView) {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        mTargetView = targetView;
        setVisibility(VISIBLE);
        ViewParent parent = targetView.getParent();
        if (parent instanceof BadgeContainer) {
            ((BadgeContainer) parent).addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (parent instanceof RelativeLayout && targetView.getId() != View.NO_ID) {
            int id = targetView.getId();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_LEFT, id);
            params.addRule(RelativeLayout.ALIGN_TOP, id);
            params.addRule(RelativeLayout.ALIGN_RIGHT, id);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, id);
            ((RelativeLayout) parent).addView(this, params);
        } else if (parent instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup) parent;
            int index = parentGroup.indexOfChild(targetView);
            ViewGroup.LayoutParams targetParams = targetView.getLayoutParams();
            parentGroup.removeView(targetView);
            BadgeContainer container = new BadgeContainer(getContext());
            container.addView(targetView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parentGroup.addView(container, index, targetParams);
        }
        return this;
    }

    @Override
    public Badge setBadgeNumber(int badgeNumber) {
        if (badgeNumber > 99) {
            mBadgeText = "99+";
        } else if (badgeNumber > 0) {
            mBadgeText = String.valueOf(badgeNumber);
        } else if (badgeNumber < 0) {
            mBadgeText = "";
        } else {
            mBadgeText = null;
        }
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeText(String badgeText) {
        mBadgeText = badgeText;
        invalidate();
        return this;
    }

    /** What is drawn: the text, "" for a dot, null for nothing. */
    public String getBadgeText() {
        return mBadgeText;
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        mShowShadow = showShadow;
        updateShadow();
        invalidate();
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
        mTextPaint.setTextSize(isSpValue ? toPixels(size, TypedValue.COMPLEX_UNIT_SP) : size);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgePadding(float padding, boolean isDpValue) {
        mPadding = isDpValue ? toPixels(padding, TypedValue.COMPLEX_UNIT_DIP) : padding;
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
        mOffsetX = isDpValue ? toPixels(offsetX, TypedValue.COMPLEX_UNIT_DIP) : offsetX;
        mOffsetY = isDpValue ? toPixels(offsetY, TypedValue.COMPLEX_UNIT_DIP) : offsetY;
        invalidate();
        return this;
    }

    @Override
    public Badge setOnDragStateChangedListener(OnDragStateChangedListener listener) {
        return this;
    }

    @Override
    public void hide(boolean animate) {
        setVisibility(GONE);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the target's size from the exact pass; never widens a wrap_content parent.
        setMeasuredDimension(exactSize(widthMeasureSpec), exactSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBadgeText == null || mTargetView == null || mTargetView.getVisibility() != VISIBLE) {
            return;
        }
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float height;
        float width;
        if (mBadgeText.isEmpty()) {
            height = Math.max(mPadding * 2, toPixels(4, TypedValue.COMPLEX_UNIT_DIP));
            width = height;
        } else {
            height = textHeight + mPadding * 2;
            width = Math.max(height, mTextPaint.measureText(mBadgeText) + mPadding * 2);
        }

        int gravity = Gravity.getAbsoluteGravity(mGravity, getLayoutDirection());
        float left;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                left = mOffsetX;
                break;
            case Gravity.CENTER_HORIZONTAL:
                left = (getWidth() - width) / 2 + mOffsetX;
                break;
            default:
                left = getWidth() - width - mOffsetX;
                break;
        }
        float top;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                top = getHeight() - height - mOffsetY;
                break;
            case Gravity.CENTER_VERTICAL:
                top = (getHeight() - height) / 2 + mOffsetY;
                break;
            default:
                top = mOffsetY;
                break;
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

    private void updateShadow() {
        if (mShowShadow) {
            float dp = toPixels(1, TypedValue.COMPLEX_UNIT_DIP);
            mBackgroundPaint.setShadowLayer(dp, 0, dp, 0x55000000);
        } else {
            mBackgroundPaint.clearShadowLayer();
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

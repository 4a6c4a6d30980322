/*
 * Hosts the personal and company fragments in one container and switches them with a radio-group
 * tab bar. It holds the mIsDeleting flag they share: CompanyFragment sets it, and tab switches and
 * back presses clear it before calling quitDeleteStatus. On resume it reads static flags from
 * AliMessageUtils to refresh data or check invites. A back press first leaves delete mode;
 * otherwise two presses within 2000 ms are needed to exit. It also draws a highlight guide around
 * the personal tab, and taps on its circle are hit-tested by hand.
 */
package com.melvovel.ih5tobapp.ui.main;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.AliMessageUtils;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.util.ActivityManager;
import com.melvovel.ih5tobapp.util.MyUtils;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.socks.library.KLog;

import java.lang.ref.WeakReference;

import zhy.com.highlight.HighLight;
import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.position.OnBaseCallback;
import zhy.com.highlight.shape.BaseLightShape;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup mTabRg;
    private CompanyFragment mCompanyFragment;
    private PersonalFragment mPersonalFragment;
    /**
     * Time of the last back press that showed the exit toast. It is 0 until then, so the first
     * press never exits, because currentTimeMillis minus 0 is far above 2000.
     */
    private long mCancelTime;
    /**
     * Public so the fragments can read and write it; resetData copies it into each bean.
     */
    public boolean mIsDeleting;
    private HighLight mHighLight;
    /**
     * Centre and radius of the drawn highlight circle, stored by drawShape and read by the touch
     * listener to test hits.
     */
    private float mCenterX;
    private float mCenterY;
    private int mRadius;

    @Override
    protected void onResume() {
        // Asks ActivityManager to pop all activities but this one, on every resume as well as
        // after layout.
        ActivityManager.getInstance().popAllActivityExceptOne(new WeakReference<>(this));

        //接收到异地登录信息,刷新获取到的数据
        if (AliMessageUtils.sWasKickOut) {
            // A kick-out refreshes with the spinner and a new-case badge refreshes quietly; when
            // both flags are set, both requests run.
            requestData(true);
        }

        //有新的发布案例进行通知,进行刷新数据操作
        if (AliMessageUtils.sNewCaseBadge) {
            requestData(false);
        }

        //如果收到提示信息,打开邀请箱检测
        if (AliMessageUtils.sNewInvite) {
            // Invites are checked without showing the spinner.
            checkInvite(false);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void findView() {
        mTabRg = findViewById(R.id.tab_rg);
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        // The fragments are created before the listener is set, so onCheckedChanged never sees
        // null fields.
        initFragments();
        ActivityManager.getInstance().popAllActivityExceptOne(new WeakReference<>(this));
        mTabRg.setOnCheckedChangeListener(this);
    }

    private void initFragments() {
        mPersonalFragment = new PersonalFragment();
        mCompanyFragment = new CompanyFragment();
        // The personal tab is shown first; the company fragment is added only on the first switch
        // to it.
        replaceFragment(mPersonalFragment);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.company_rb:
                replaceFragment(mCompanyFragment);
                break;
            case R.id.personal_rb:
                replaceFragment(mPersonalFragment);
                break;

            default:
                break;
        }
    }

    /**
     * 替换fragment
     *
     * @param f
     */
    private void replaceFragment(Fragment f) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // An already-added fragment is shown and the other one hidden. A new one is added to the
        // container, over the hidden personal fragment.
        if (f.isAdded()) {
            transaction.hide(f == mPersonalFragment ? mCompanyFragment : mPersonalFragment);
            transaction.show(f);
            // Switching back to personal during delete mode clears the flag and restores the
            // company list, so it is not still in delete mode when shown again.
            if (f == mPersonalFragment && mIsDeleting) {
                mIsDeleting = false;
                mCompanyFragment.quitDeleteStatus();
            }
        } else {
            if (f == mCompanyFragment) transaction.hide(mPersonalFragment);
            transaction.add(R.id.main_container_fl, f);
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        //如果是在删除模式下,退出删除模式
        if (mIsDeleting) {
            mIsDeleting = false;
            mCompanyFragment.quitDeleteStatus();
        } else {
            long time = System.currentTimeMillis();
            // A second press within 2000 ms exits. For example, presses at 10000 and 11500 differ
            // by 1500 and exit, while a press at 12500 differs by 2500 and only restarts the
            // timer.
            if (time - mCancelTime <= 2000) {
                super.onBackPressed();
            } else {
                mCancelTime = System.currentTimeMillis();
                ToastUtils.showShortToast("再按一次退出小产品");
            }
        }
    }


    /**
     * GONE also frees the space the tab bar took.
     */
    public void setTabVisible(boolean isVisible) {
        mTabRg.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void showHighLightView() {
        // The guide is removed on a background click, and clicks outside the highlighted view are
        // intercepted.
        mHighLight = new HighLight(this)
                .autoRemove(true)//设置背景点击高亮布局自动移除
                .intercept(true)//点击高亮控件以外的区域时拦截事件
                .setClickCallback(new HighLightInterface.OnClickCallback() {
                    @Override
                    public void onClick() {
                        // Clicking the guide removes it.
                        mHighLight.remove();
                    }
                })
                .addHighLight(R.id.personal_rb, R.layout.view_company_guide,

                        new OnBaseCallback() {
                            @Override
                            public void getPosition(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
                                // rectF.right - rectF.width() equals rectF.left, so the guide
                                // layout lines up with the left edge of the personal tab. The
                                // bottom margin lifts it above the tab by the tab's height plus
                                // the callback's offset.
                                marginInfo.leftMargin = rectF.right - rectF.width();
                                marginInfo.bottomMargin = rectF.height() + bottomMargin + offset;
                            }
                        }, new BaseLightShape() {
                            @Override
                            protected void resetRectF4Shape(RectF rectF, float offsetX, float offsetY) {
                                // A positive inset shrinks the highlight rect by offsetX and
                                // offsetY on each side.
                                rectF.inset(offsetX, offsetY);
                            }

                            @Override
                            protected void drawShape(Bitmap bitmap, HighLight.ViewPosInfo viewPosInfo) {
                                Canvas canvas = new Canvas(bitmap);
                                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                paint.setDither(true);
                                paint.setAntiAlias(true);
                                // SOLID blur keeps the circle opaque and adds a 20dp soft halo
                                // outside it.
                                paint.setMaskFilter(new BlurMaskFilter(MyUtils.getInstance().dp2px(20), BlurMaskFilter.Blur.SOLID));
                                RectF rect = viewPosInfo.rectF;
                                // The circle is centred on the tab, shifted 10dp down, with a 42dp
                                // radius; these values are kept for the touch test.
                                mCenterX = rect.left + rect.width() / 2;
                                mCenterY = rect.top + rect.height() / 2 + MyUtils.getInstance().dp2px(10);
                                mRadius = MyUtils.getInstance().dp2px(42);
                                canvas.drawCircle(mCenterX, mCenterY, mRadius, paint);
                            }
                        });

        mHighLight.show();
        // Only an ACTION_DOWN inside the circle is consumed by this listener.
        mHighLight.getHightLightView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        float x = event.getRawX();
                        float y = event.getRawY();
                        float offsetX = Math.abs(mCenterX - x);
                        float offsetY = Math.abs(mCenterY - y);
                        // Straight-line distance from the centre to the touch point: a touch 30 px
                        // right and 40 px below the centre gives 50, which is then compared with
                        // mRadius.
                        int distance = (int) Math.sqrt(Math.pow(offsetX, 2) + Math.pow(offsetY, 2));
                        // 点击在高亮圆内时切换到个人资源
                        if (distance < mRadius) {
                            mHighLight.remove();
                            final RadioButton personalRb = findViewById(R.id.personal_rb);
                            // performClick fires the radio group's change listener, so
                            // replaceFragment shows the personal tab.
                            personalRb.performClick();
                            return true;
                        }
                        break;
                }
                // Other touches fall through to the highlight view's own handling.
                return false;
            }
        });
    }

    /**
     * 刷新个人和公司的数据
     *
     * @param showRefresh 是否显示刷新
     */
    public void requestData(final boolean showRefresh) {
        //刷新个人资源数据
        mPersonalFragment.requestData(showRefresh);

        //如果公司资源已经创建则进行刷新
        if (mCompanyFragment.isAdded()) {
            // The company fragment is refreshed only once it is added, because its views and
            // adapter are created when it is first added.
            mCompanyFragment.requestData(showRefresh);
        }
    }

    /**
     * 接收到提示,则进行请求,并更新数据
     */
    public void checkInvite(final boolean showRefresh) {
        KLog.i();

        //查询个人资源是否收到邀请
        mPersonalFragment.checkHasInvited(showRefresh);
    }
}

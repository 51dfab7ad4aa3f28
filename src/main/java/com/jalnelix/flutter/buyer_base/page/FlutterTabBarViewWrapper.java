/*
 * A FrameLayout whose canScrollHorizontally answer comes from state set by callers, not from its
 * children, so a parent that asks it sees the Flutter tab position. Callers supply the scroll
 * flags, the current Flutter tab index, the tab count, and where the native pager sits. When
 * scrollEnabled is off, edge rules in canScrollDirection decide per direction. It also stores a
 * tab controller id and passes back clicks to an optional listener.
 */
package com.jalnelix.flutter.buyer_base.page;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FlutterTabBarViewWrapper extends FrameLayout {

    /**
     * Together with flutterTabBarLength, this decides whether the current tab is the first or the
     * last; both start at 0 until set.
     */
    private int flutterCurrentIndex;
    private boolean scrollEnabled;
    private boolean edgeScrollEnabled;
    private int currentTabControllerId;
    private int flutterTabBarLength;

    public interface OnClickBackListener {
        void clickBack();
    }

    OnClickBackListener clickBackListener;

    public void setOnClickBackListener(OnClickBackListener clickBackListener) {
        this.clickBackListener = clickBackListener;
    }


    // 当前 viewpager 所在位置。
    private WDBViewPagerFlutterDelegateFragment.PositionViewPager positionViewPager;

    public void setPositionViewPager(WDBViewPagerFlutterDelegateFragment.PositionViewPager positionViewPager) {
        this.positionViewPager = positionViewPager;
    }

    public FlutterTabBarViewWrapper(Context context) {
        super(context);
        initView(context);
    }

    public FlutterTabBarViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FlutterTabBarViewWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context ctx) {

    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // scrollEnabled overrides every edge rule.
        if (scrollEnabled) {
            return true;
        }

        // Only edge scrolling: decided by the flutter tab position
        if (edgeScrollEnabled) {
            // The direction is negated before mapping: canScrollHorizontally(-1) gives delta 1, so
            // direction 1, and canScrollHorizontally(1) gives direction 0.
            if (canScrollByDelta(-direction)) {
                return true;
            }
        }

        return false;
    }

    public void setFlutterCurrentIndex(int currentIndex) {
        this.flutterCurrentIndex = currentIndex;
    }

    public void setFlutterTabBarLength(int tabBarLength) {
        this.flutterTabBarLength = tabBarLength;
    }

    public int getCurrentTabControllerId() {
        return currentTabControllerId;
    }

    public void setCurrentTabControllerId(int currentTabControllerId) {
        this.currentTabControllerId = currentTabControllerId;
    }

    /**
     * Both flags are replaced together on each call.
     */
    public void setScrollFlags(boolean scrollEnabled, boolean edgeScrollEnabled) {
        this.scrollEnabled = scrollEnabled;
        this.edgeScrollEnabled = edgeScrollEnabled;
    }

    /**
     * A positive delta maps to 1; zero or a negative delta maps to 0.
     */
    private boolean canScrollByDelta(float deltaX) {
        // direction - 0-左，1-右
        int direction = deltaX > 0 ? 1 : 0;
        return canScrollDirection(direction);
    }

    boolean canScrollDirection(int direction) {
        // 只要当前不处在列表的两端才可以滑动
        if (flutterCurrentIndex > 0 && flutterCurrentIndex < flutterTabBarLength - 1) {
            return true;
        }

        // 原生作为第一部分
        if (positionViewPager == WDBViewPagerFlutterDelegateFragment.PositionViewPager.left) {
            // 当前位置在第一个标签（一个标签时它也是最后一个，按下面的规则）
            if (flutterCurrentIndex == 0 && flutterTabBarLength > 1) {
                return true;
            }
            // 当前位置在最后一个标签：只有 direction 为 1 时才可以滑动
            else if (flutterCurrentIndex == flutterTabBarLength - 1 &&
                    !(direction == 1 && edgeScrollEnabled)) {
                // With left placement and 3 tabs, index 2 ends here unless direction is 1 and edge
                // scrolling is on; one tab at index 0 also lands here, because the first-tab
                // branch needs more than one tab.
                return false;
            } else {
                return true;
            }
        }
        // 原生作为中间部分
        else if (positionViewPager == WDBViewPagerFlutterDelegateFragment.PositionViewPager.middle) {
            // 当前位置在第一个标签，且往左滑动
            if (flutterCurrentIndex == 0) {
                // With one tab, index 0 is also the last index, so the check below runs too and
                // either direction can pass.
                if (direction == 0 && edgeScrollEnabled) {
                    return true;
                }
            }
            // 当前位置在最后一个标签，且往右滑动
            if (flutterCurrentIndex == flutterTabBarLength - 1) {
                if (direction == 1 && edgeScrollEnabled) {
                    return true;
                }
            }
            return false;
        }
        // 原生作为最后部分
        else if (positionViewPager == WDBViewPagerFlutterDelegateFragment.PositionViewPager.right) {
            // 当前位置在列表的第一个
            if (flutterCurrentIndex == 0) {
                // With right placement only the first tab is limited, and only direction 0 with
                // edge scrolling passes; every other index returns true.
                if (direction == 0 && edgeScrollEnabled) {
                    return true;
                }
                return false;
            }
            return true;
        } else {
            // Reached when positionViewPager is null.
            return true;
        }

    }

    public void notifyClickBack() {
        // Without a listener the back click is ignored.
        if (clickBackListener != null) {
            clickBackListener.clickBack();
        }
    }
}

package com.dalredor.launcher.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dalredor.launcher.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Shows a content view in its own window added straight to the WindowManager, wrapped in a
 * PopupContainer that plays a reveal animation. The window is removed only when the collapse
 * animation ends, so isShowing() stays true while the popup is closing.
 */
public class AnchoredPopup {

    public interface DismissListener {

        public void onDismiss();

    }

    private View contentView;

    /**
     * Size of the content view, if different than the popup content view.
     */
    private int contentWidth, contentHeight;

    /**
     * Current width and height of the popup.
     */
    private int popupWidth, popupHeight;

    /**
     * Flag used to define the focusable state of
     * the popup.
     */
    private boolean focusable;

    /**
     * Controls {@link WindowManager.LayoutParams#FLAG_ALT_FOCUSABLE_IM}:
     * 1 sets it when the popup is not focusable, 2 sets it when the popup is focusable.
     */
    private int altFocusMode = 0;

    /**
     * Soft input mode applied to the popup window.
     */
    private int softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;

    /**
     * Flag used to define whether the popup receives touch events.
     */
    private boolean touchable = true;

    /**
     * Flag used to define whether touches outside of the pop-up view's bounds
     * are reported to the popup, which dismisses it.
     */
    private boolean outsideTouchable = false;

    /**
     * When {@code false}, the popup window is allowed to extend outside of the screen.
     */
    private boolean clippingEnabled = true;

    /**
     * Split touch mode of the popup window:
     * a negative value lets the target SDK decide, 1 enables it, any other value disables it.
     */
    private int splitTouchMode = -1;

    /**
     * {@code true} if this popup is allowed to scroll the anchor so that
     * the popup fits within the screen.
     */
    private boolean scrollToFit = true;

    /**
     * Flag used to indicate whether or not your view is fitting system windows.
     */
    private boolean fitsSystemWindows = false;

    // Center of the reveal animation on screen, (-1, -1) to use the container's center
    private Point revealCenter = new Point(-1, -1);

    private Context context;
    private WindowManager windowManager;
    private PopupContainer container;

    private int widthSpec, heightSpec;

    private WeakReference<View> anchorRef;

    private int[] anchorLocation = new int[2];
    private int[] screenLocation = new int[2];
    private Rect displayFrame = new Rect();

    private boolean keepInScreen, layoutInScreen, notTouchModal, aboveAnchor;

    private int windowType = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
    private boolean ignoreCheekPress = false;

    /**
     * Optional listener that gets the first chance to handle touches on the popup.
     */
    private View.OnTouchListener touchInterceptor;

    private boolean showing, dismissed;
    private int anchorOffsetX, anchorOffsetY, frameWidth, contentFrameHeight;

    private AnchoredPopup.DismissListener dismissListener;

    /**
     * Recomputes the position from the anchor and pushes it with force, reusing the container's
     * current window params. The -1 sizes keep the current width and height.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {

        @Override
        public void onScrollChanged() {
            View anchor = anchorRef != null? anchorRef.get() : null;
            ViewGroup.LayoutParams p;
            if (anchor != null && container != null) {
                p = container.getLayoutParams();

                boolean aboveAnchor = updatePosition(
                        anchor, (WindowManager.LayoutParams) p, anchorOffsetX, anchorOffsetY);
                setAboveAnchor(aboveAnchor);
                update(((WindowManager.LayoutParams) p).x, ((WindowManager.LayoutParams) p).y, -1, -1, true);
            }
        }
    };

    private boolean rtlEnabled = true;

    /**
     * @param context The context used to obtain the
     *                {@link android.view.WindowManager}, may be null.
     */
    public AnchoredPopup(Context context) {

        // A null context is allowed; setContentView then takes the context and WindowManager from
        // the content view.
        if (context != null) {
            this.context = context;
            windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        }
    }

    /**
     * Returns the contents of the popup.
     *
     * @return The contents of the popup.
     */
    public View getContentView() {

        return contentView;
    }

    /**
     * <p>
     * Sets the content of the popup. Ignored while the popup is showing.
     * A view without layout parameters gets wrap content parameters.
     *
     * @param contentView The content view of the popup.
     */
    public void setContentView(View contentView) {
        // Once shown, the content view is a child of the container, so it cannot be swapped until
        // the popup has been removed.
        if (isShowing()) {

            return;
        }

        if (contentView != null && contentView.getLayoutParams() == null) {
            contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        this.contentView = contentView;
        if (context == null && this.contentView != null) {
            context = this.contentView.getContext();
        }

        // context is non-null here: it was either passed in or taken from the content view just
        // above.
        if (windowManager == null && this.contentView != null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

    }

    /**
     * Changes the focusability of the popup window.
     *
     * @param focusable if true, the popup will be focusable.
     */
    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    /**
     * Define the mode that triggers the soft input method to appear on screen.
     *
     * @param mode The mode for the soft input method; one of
     * {@link android.view.WindowManager.LayoutParams#SOFT_INPUT_STATE_UNSPECIFIED},
     * {@link android.view.WindowManager.LayoutParams#SOFT_INPUT_STATE_UNCHANGED},
     * {@link android.view.WindowManager.LayoutParams#SOFT_INPUT_STATE_HIDDEN},
     * {@link android.view.WindowManager.LayoutParams#SOFT_INPUT_STATE_VISIBLE},
     * {@link android.view.WindowManager.LayoutParams#SOFT_INPUT_STATE_ALWAYS_HIDDEN},
     * {@link android.view.WindowManager.LayoutParams#SOFT_INPUT_STATE_ALWAYS_VISIBLE},
     * {@link android.view.WindowManager.LayoutParams#SOFT_INPUT_ADJUST_RESIZE},
     * {@link android.view.WindowManager.LayoutParams#SOFT_INPUT_ADJUST_PAN},
     * {@link android.view.WindowManager.LayoutParams#SOFT_INPUT_ADJUST_NOTHING}. Or
     * {@link android.view.WindowManager.LayoutParams#SOFT_INPUT_IS_FORWARD_NAVIGATION}.
     */
    public void setSoftInputMode(int mode) {
        softInputMode = mode;
    }

    /**
     * Returns whether the popup window should split touches.
     *
     * @see WindowManager.LayoutParams#FLAG_SPLIT_TOUCH
     */
    public boolean isSplitTouchEnabled() {
        boolean splitTouchEnabled;
        // A negative mode with no context falls to the else branch, which means split touch is
        // off.
        if (splitTouchMode < 0 && context != null) {
            splitTouchEnabled = context.getApplicationInfo()
                    .targetSdkVersion >= Build.VERSION_CODES.HONEYCOMB;
        } else {
            splitTouchEnabled = splitTouchMode == 1;
        }

        return splitTouchEnabled;
    }

    /**
     * Allows the height of the content view to be set different to that of the containing view.
     *
     * @param contentHeight The height of the content view.
     */
    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    /**
     * Allows the width of the content view to be set different to that of the containing view.
     *
     * @param contentWidth The width of the content view.
     */
    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
    }

    private class PopupContainer extends RevealLayout {

        public PopupContainer(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Hides only on an uncanceled BACK release whose press was tracked. Only the first
            // press (repeat count 0) starts tracking, so a long press does not close the popup
            // twice. Without a dispatcher state, BACK goes to the normal handling.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

                KeyEvent.DispatcherState state = getKeyDispatcherState();
                if (state == null) {

                    return super.dispatchKeyEvent(event);
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {

                    state.startTracking(event, this);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP && state.isTracking(event) && !event.isCanceled()) {

                    AnchoredPopup.this.hide();
                    return true;
                }

                return super.dispatchKeyEvent(event);
            } else {

                return super.dispatchKeyEvent(event);
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Returning true from the interceptor consumes the event before any child sees it.
            if (touchInterceptor != null) {

                if (touchInterceptor.onTouch(this, event)) {

                    return true;
                }
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            // A DOWN outside the view's bounds, or ACTION_OUTSIDE, starts the hide animation.
            // ACTION_OUTSIDE arrives only when FLAG_WATCH_OUTSIDE_TOUCH is set, which means
            // outsideTouchable.
            if ((event.getAction() == MotionEvent.ACTION_DOWN)
                    && ((x < 0) || (x >= getWidth()) || (y < 0) || (y >= getHeight()))) {

                AnchoredPopup.this.hide();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                AnchoredPopup.this.hide();
                return true;
            } else {
                return super.onTouchEvent(event);
            }
        }

        @Override
        public void sendAccessibilityEvent(int eventType) {
            // Accessibility events are sent from the content view rather than the container.
            if (contentView != null) {

                contentView.sendAccessibilityEvent(eventType);
            } else {
                super.sendAccessibilityEvent(eventType);
            }
        }
    }

    /**
     * @return {@code true} if the popup is currently showing, {@code false} otherwise.
     */
    public boolean isShowing() {

        return showing;
    }

    /**
     * <p>Display the content view in a popup window at the specified location.
     * Specifying a gravity of {@link android.view.Gravity#NO_GRAVITY} is similar to specifying
     * {@link android.view.Gravity#START} | {@link android.view.Gravity#TOP}.</p>
     *
     * @param token The window token to attach the popup to.
     * @param gravity The gravity which controls the placement of the popup window.
     * @param x The popup's x location offset.
     * @param y The popup's y location offset.
     */
    public void showAtLocation(IBinder token, int gravity, int x, int y) {

        // Does nothing while showing, including during the collapse animation, since showing is
        // cleared only in removeFromWindow.
        if (isShowing() || contentView == null) {
            return;
        }

        // This also clears anchorRef, so the popup is placed only by gravity and x/y, and it takes
        // no layout direction from an anchor.
        unregisterScrollListener();

        showing = true;
        dismissed = false;
        // The params must exist before createContainer, which sizes the content and
        // frameWidth/contentFrameHeight from p.width and p.height.
        final WindowManager.LayoutParams p = createLayoutParams(token);

        createContainer(p);

        p.gravity = gravity == Gravity.NO_GRAVITY ? Gravity.START | Gravity.TOP : gravity;
        p.x = x;
        p.y = y;

        // A negative spec (a LayoutParams constant such as MATCH_PARENT) replaces the content size
        // on the window only. It is applied after createContainer, so the content keeps its own
        // size.
        if (heightSpec < 0) popupHeight = p.height = heightSpec;
        if (widthSpec < 0) popupWidth = p.width = widthSpec;

        addToWindowManager(p);
    }

    private void setAboveAnchor(boolean aboveAnchor) {

        if (aboveAnchor != this.aboveAnchor) {
            this.aboveAnchor = aboveAnchor;
        }
    }

    /**
     * Throws if no content view was set. A new container is built on every show, and
     * removeFromWindow detaches the content view again so it can be re-parented here.
     */
    private void createContainer(WindowManager.LayoutParams p) {
        if (contentView == null || context == null || windowManager == null) {
            throw new IllegalStateException("You must specify a valid content view by "
                    + "calling setContentView() before attempting to show the popup.");
        }

        final PopupContainer container = new PopupContainer(context);

        final FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(p.width, p.height);
        container.addView(contentView, contentParams);

        this.container = container;
        this.container.setListener(containerListener);
        frameWidth = p.width;
        contentFrameHeight = p.height;
    }

    private void addToWindowManager(WindowManager.LayoutParams p) {
        if (context != null) {
            p.packageName = context.getPackageName();
        }
        container.setFitsSystemWindows(fitsSystemWindows);
        updateLayoutDirection();
        windowManager.addView(container, p);
        if (contentView != null) {
            // Posted so that it runs after the container is laid out; playAnimation reads the
            // container's bounds to find its center.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    playAnimation(true);
                }
            });
        }
    }

    public void setRevealCenter(int x, int y) {

        revealCenter.set(x, y);
    }

    private void playAnimation(boolean expand) {
        // -1 in either coordinate centers the reveal on the container. Expand and collapse use the
        // same duration.
        if (revealCenter.x == -1 || revealCenter.y == -1) {
            container.setCenter((container.getLeft() + container.getRight()) / 2, (container.getTop() + container.getBottom()) / 2);
        }
        container.setDuration(250);
        container.setCenterOnScreen(revealCenter.x, revealCenter.y);
        if(expand) {
            container.expand();
        } else {
            container.collapse();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void updateLayoutDirection() {
        final View anchor = anchorRef != null? anchorRef.get() : null;
        // The anchor's direction is copied only on API 17+ and only when rtlEnabled is set.
        if (anchor != null && Utils.isJellyBeanMr1OrLater() && rtlEnabled) {

            container.setLayoutDirection(anchor.getLayoutDirection());
        }

    }

    /**
     * <p>Generate the layout parameters for the popup window, with flags
     * derived from the properties of this object and the size taken from
     * the content width and height.</p>
     *
     * @param token Window token to associate with the layout parameters.
     * @return The newly generated layout parameters.
     */
    private WindowManager.LayoutParams createLayoutParams(IBinder token) {

        WindowManager.LayoutParams p = new WindowManager.LayoutParams();

        // Default gravity puts the view at the top left corner of the screen
        p.gravity = Gravity.START | Gravity.TOP;
        // The window size resets to the content size on each show, which discards any earlier
        // negative spec.
        p.width = popupWidth = contentWidth;
        p.height = popupHeight = contentHeight;
        p.format = PixelFormat.TRANSLUCENT;
        p.flags = applyFlags(p.flags);
        p.type = windowType;
        p.token = token;
        p.softInputMode = softInputMode;
        // The hash code keeps titles distinct between popup instances.
        p.setTitle("PopupWindow:" + Integer.toHexString(hashCode()));

        return p;
    }

    private int applyFlags(int flags) {
        // Clearing the flags this method controls first lets update() turn a flag off when its
        // property changes. LAYOUT_IN_SCREEN, LAYOUT_INSET_DECOR and NOT_TOUCH_MODAL are not in
        // this mask, so they are only ever added.
        flags &= ~(
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);

        if (ignoreCheekPress) {
            flags |= WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
        }

        // With altFocusMode 0 the popup never gets ALT_FOCUSABLE_IM; 1 and 2 each set it only for
        // the focusable state they name.
        if (!focusable) {
            flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            if (altFocusMode == 1) {
                flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            }
        } else if (altFocusMode == 2) {
            flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        }

        if (!touchable) {
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }

        if (outsideTouchable) {
            flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        }

        if(!clippingEnabled) {
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }

        if (isSplitTouchEnabled()) {

            flags |= WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
        }

        if (layoutInScreen) {
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }

        if (fitsSystemWindows) {
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        }

        if (notTouchModal) {
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        return flags;
    }

    /**
     * Places the popup below the anchor by default and returns true when it goes above instead.
     * Example: anchor at window y 300, height 50, yOffset 0 gives p.y = 350.
     */
    private boolean updatePosition(View anchor, WindowManager.LayoutParams p, int xOffset, int yOffset) {
        boolean onTop = false;

        int height = anchor.getHeight();

        anchor.getLocationInWindow(anchorLocation);
        p.x = anchorLocation[0] + xOffset;
        p.y = anchorLocation[1] + height + yOffset;

        p.gravity = Gravity.START | Gravity.TOP;

        anchor.getLocationOnScreen(screenLocation);
        Rect displayFrame = new Rect();
        anchor.getWindowVisibleDisplayFrame(displayFrame);

        int bottomEdge = displayFrame.bottom;
        // Example: display bottom 1000, anchor screen y 300, height 50, content 400 gives 1000 -
        // 350 - 400 = 250, so the popup fits below.
        int distanceToBottom = bottomEdge - (screenLocation[1] + height + yOffset) - contentFrameHeight;

        // If the popup does not fit below, or spills past the root's right edge, it may scroll the
        // anchor and then chooses a side.
        View rootView = anchor.getRootView();

        // The popup does not fit below the anchor, or goes past the right edge of the root view.
        if (distanceToBottom < 0 || p.x + frameWidth - rootView.getWidth() > 0) {

            // Asks the anchor's ancestors to bring into view the area the popup would cover, in
            // the anchor's own scrolled coordinates. Locations are read again afterwards because
            // scrolling may have moved the anchor.
            if (scrollToFit) {
                int scrollX = anchor.getScrollX();
                int scrollY = anchor.getScrollY();
                Rect rect = new Rect(scrollX, scrollY, scrollX + frameWidth + xOffset,
                        scrollY + contentFrameHeight + anchor.getHeight() + yOffset);
                anchor.requestRectangleOnScreen(rect, true);
            }

            anchor.getLocationInWindow(anchorLocation);
            p.x = anchorLocation[0] + xOffset;
            p.y = anchorLocation[1] + anchor.getHeight() + yOffset;

            anchor.getLocationOnScreen(screenLocation);
            bottomEdge = displayFrame.bottom;
            // Unlike the first check, this leaves out the content height and only compares free
            // space. Example: bottom 1000, anchor y 700, height 50, top 0 gives 250 below against
            // 700 above, so the popup goes on top.
            distanceToBottom = bottomEdge - (screenLocation[1] + anchor.getHeight() + yOffset);
            int distanceToTop = screenLocation[1] - yOffset - displayFrame.top;

            onTop = distanceToBottom < distanceToTop;

            if (onTop) {
                p.gravity = Gravity.START | Gravity.BOTTOM;
                // With BOTTOM gravity, y counts up from the bottom edge. Root height 1000 with
                // anchor y 700 gives 300, so the popup's bottom sits on the anchor's top. Here
                // yOffset moves the popup up, not down.
                p.y = rootView.getHeight() - anchorLocation[1] + yOffset;
            } else {

                p.y = anchorLocation[1] + anchor.getHeight() + yOffset;
            }
        }

        // Shifts the popup left by any overflow. Example: width 720, x 600, popup width 200 gives
        // right 800, so x becomes 520. If x then falls past the left edge, it is clamped and the
        // width capped at the display width.
        if (keepInScreen) {
            final int displayFrameWidth = displayFrame.right - displayFrame.left;
            final int windowRight = p.x + p.width;
            if (windowRight > displayFrameWidth) {
                p.x -= windowRight - displayFrameWidth;
            }
            if (p.x < displayFrame.left) {
                p.x = displayFrame.left;
                p.width = Math.min(p.width, displayFrameWidth);
            }

            if (onTop) {
                // Negative when the content is taller than the space above the anchor. Lowering a
                // bottom-gravity y moves the popup down by that amount.
                final int distanceToAnchor = screenLocation[1] + yOffset - contentFrameHeight;
                if (distanceToAnchor < 0) {
                    p.y += distanceToAnchor;
                }
            } else {
                p.y = Math.max(p.y, displayFrame.top);
            }
        }

        p.gravity |= Gravity.DISPLAY_CLIP_VERTICAL;

        return onTop;
    }

    /**
     * This only starts the collapse animation; the window is removed and the listener notified
     * when it ends.
     */
    public void hide() {
        if (!isShowing() || container == null) {
            return;
        }
        playAnimation(false);
    }

    private RevealLayout.RevealListener containerListener = new RevealLayout.RevealListener() {
        @Override
        public void onRevealEnd(RevealLayout layout, boolean visible) {
            // Only the collapse end (visible false) removes the window; the expand end does
            // nothing.
            if (!visible) {
                removeFromWindow();
            }
        }

        @Override
        public void onRevealProgress(RevealLayout layout, float progress) {
            // Alpha is 1.2 times progress, so the content reaches full opacity at about 83% of the
            // reveal.
            contentView.setAlpha(progress * 0.2f + progress);
        }
    };

    private void removeFromWindow() {

        if (container != null) {
            // The listener runs before the window is removed. The finally block still detaches the
            // content view and drops the container if removal throws, so a later show can attach
            // the view again.
            showing = false;

            if (dismissListener != null) {
                dismissListener.onDismiss();
            }

            unregisterScrollListener();

            try {
                windowManager.removeViewImmediate(container);
            } finally {

                container.removeView(contentView);
                container = null;
            }
        }
    }

    public void setOnDismissListener(DismissListener listener) {

        dismissListener = listener;
    }


    /**
     * <p>Updates the position and the dimension of the popup on screen.</p>
     *
     * @param x the new x location coordinate
     * @param y the new y location coordinate
     * @param width the new width, or -1 to keep the previous width
     * @param height the new height, or -1 to keep the previous height
     * @param force {@code true} to reposition the window even if the specified
     *              position already seems to correspond to the LayoutParams,
     *              {@code false} to only reposition if needed
     */
    public void update(int x, int y, int width, int height, boolean force) {
        // Sizes are stored even when not showing and take effect at the next show through
        // createLayoutParams.
        if (width != -1) {
            popupWidth = width;
            setContentWidth(width);
        }
        if (height != -1) {
            popupHeight = height;
            setContentHeight(height);
        }

        if (!isShowing() || contentView == null) {

            return;
        }

        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();

        // newWidth equals width unless widthSpec is negative. A width of -1 never changes the
        // window width.
        final int newWidth = widthSpec < 0 ? widthSpec : popupWidth;
        if (width != -1 && p.width != newWidth) {
            popupWidth = newWidth;
            p.width = newWidth;
            force = true;
        }

        final int newHeight = heightSpec < 0 ? heightSpec : popupHeight;
        if (height != -1 && p.height != newHeight) {
            popupHeight = newHeight;
            p.height = newHeight;
            force = true;
        }

        if (p.x != x) {

            p.x = x;
            force = true;
        }

        if (p.y != y) {

            p.y = y;
            force = true;
        }

        // Recomputing the flags lets setters such as setFocusable take effect on a showing popup.
        final int newFlags = applyFlags(p.flags);
        if (newFlags != p.flags) {

            p.flags = newFlags;
            force = true;
        }

        // The WindowManager is called only when something changed or the caller forced it.
        if (force) {
            updateLayoutDirection();
            windowManager.updateViewLayout(container, p);
        }
    }

    private void unregisterScrollListener() {

        View anchor = anchorRef != null? anchorRef.get() : null;
        if (anchor != null) {
            anchor.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        anchorRef = null;
    }
}

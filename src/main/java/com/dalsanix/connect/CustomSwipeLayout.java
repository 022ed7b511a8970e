/*
 * A RelativeLayout that lets the user drag a bottom panel up and down with ViewDragHelper and
 * snaps it to one of three resting positions: open, peek or closed. While a finger drags, the
 * clamp callback keeps the panel inside its bounds and picks the snap target and state from the
 * drag direction and position. On release, onTouchEvent slides the panel to that target and
 * reports the state. swipeUp and swipeDown step through the same states from code, sharing
 * finalTop and the static mCurrentState with the drag path, and computeScroll drives each slide
 * frame by frame.
 */
package com.dalsanix.connect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.anywhere.link.R;
import com.dalsanix.connect.util.AppLogger;

public class CustomSwipeLayout extends RelativeLayout {

    private static final String TAG = "CustomSliderLayout";
    ViewDragHelper mViewDragHelper;
    View mDragView;
    /**
     * Static, so every instance shares and keeps one state; it starts as open.
     */
    static SliderState mCurrentState = SliderState.STATE_OPEN;

    /**
     * Target top for the next slide, set by the last clamp call or swipe method and read when a
     * touch is released.
     */
    int finalTop = 0;

    public enum SliderState {
        STATE_OPEN, STATE_CLOSED, STATE_PEEK;
    }

    public CustomSwipeLayout(Context context) {
        this(context, null);
    }

    public CustomSwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs before inflation has added children, so this may be null; the swipe methods and a
        // released touch look it up again.
        mDragView = findViewById(R.id.bottom_panel);
        mViewDragHelper = ViewDragHelper.create(this, 1f, new DragCallback());

        // Edge drags from the bottom are tracked, on top of dragging a touched child directly.
        mViewDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_BOTTOM);
    }

    @Override
    public void computeScroll() {
        // Advances a running slide by one frame and asks for another frame until it reports the
        // motion is done; without this, smoothSlideViewTo would not animate.
        if (mViewDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public CustomSwipeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mViewDragHelper = ViewDragHelper.create(this, 1f, new DragCallback());

        mViewDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_BOTTOM);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
        return mViewDragHelper.shouldInterceptTouchEvent(ev);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Pass the touch event to the drag helper
        mViewDragHelper.processTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP){
            if (mDragView ==null){
                mDragView = findViewById(R.id.bottom_panel);
            }

            // Slides the panel to the finalTop the clamp callback chose during the drag; a true
            // result means motion remains, so a frame is requested to start computeScroll.
            if (mViewDragHelper.smoothSlideViewTo(mDragView, (int) getX(), finalTop)){
                    ViewCompat.postInvalidateOnAnimation(this);
                AppLogger.debug(TAG, "onTouchEvent Animation ended");
            }
            if (mListener !=null){
                // Reports the state chosen during the drag as soon as the slide starts, not when
                // it ends.
                mListener.onStateChanged(mCurrentState);
            }
        }
        // Consuming every event keeps the rest of the gesture coming to the drag helper.
        return true;
    }

    OnSliderStateChangeListener mListener;
    public interface OnSliderStateChangeListener{
        void onStateChanged(SliderState state);
    }

    public void setOnSliderStateChangeListener(OnSliderStateChangeListener listener){
        mListener = listener;
    }

    class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Any touched child can be captured, and it is remembered so the bounds and the
            // release slide use that child.
            mDragView = child;
            return true;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            View swipeHead = findViewById(R.id.swipe_head);
            View memberscrollView = findViewById(R.id.members_scroll_view);
            LinearLayout.LayoutParams swipeHeadParams = (LinearLayout.LayoutParams) swipeHead.getLayoutParams();

            // Example: layout height 1000, panel 800, head 60 with margins 10 and 10, scroll view
            // 300 gives topBound 200, bottomBound 920 and peekBound 620.
            final int topBound = getHeight() - mDragView.getHeight();
            final int bottomBound = getHeight() - swipeHead.getHeight() - swipeHeadParams.topMargin - swipeHeadParams.bottomMargin;
            final int peekBound = bottomBound - memberscrollView.getHeight();

            final int newTop = Math.min(Math.max(top, topBound), bottomBound);

            // With the numbers above, the half bound is 1000 - 400 = 600 and the quarter is 200,
            // so dynamicBound is 800 when moving up and 400 otherwise.
            int parentHalfBound =  getHeight() - mDragView.getHeight()/2;
            int parentQuarterBound =  (mDragView.getHeight()/4);

            int dynamicBound = 0;
            if (dy < 0){
                dynamicBound = parentQuarterBound+parentHalfBound;
            } else {
                dynamicBound = parentHalfBound-parentQuarterBound;
            }

            // Both snap-down branches need dy > 0, so any upward or still step picks open. Moving
            // down to 650 passes 600 and picks closed at 920; moving down to 450 passes 400 and
            // picks peek at 620.
            if (newTop > parentHalfBound && dy > 0) {
                finalTop = bottomBound;
                mCurrentState = SliderState.STATE_CLOSED;
            } else if (newTop > dynamicBound && dy > 0) {
                finalTop = peekBound;
                mCurrentState = SliderState.STATE_PEEK;
            } else {
                finalTop = topBound;
                mCurrentState = SliderState.STATE_OPEN;
            }

            // The finger position is clamped to the range from topBound to bottomBound, so the
            // panel follows it only within that range.
            return newTop;


        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            AppLogger.debug(TAG, state + " :state idle" + ViewDragHelper.STATE_IDLE + " dragging" + ViewDragHelper.STATE_DRAGGING + " settling" + ViewDragHelper.STATE_SETTLING);
        }
    }

    /**
     * With downArrow set, the panel goes straight to closed. Otherwise it steps one state down:
     * open to peek, then peek to closed.
     */
    public void swipeDown(boolean downArrow) {
        if (mDragView ==null){
            mDragView = findViewById(R.id.bottom_panel);
        }
        View swipeHead = findViewById(R.id.swipe_head);
        View memberscrollView = findViewById(R.id.members_scroll_view);
        LinearLayout.LayoutParams swipeHeadParams = (LinearLayout.LayoutParams) swipeHead.getLayoutParams();

        final int bottomBound = getHeight() - swipeHead.getHeight() - swipeHeadParams.topMargin - swipeHeadParams.bottomMargin;
        final int peekBound = bottomBound - memberscrollView.getHeight();

        if (!downArrow){ // not the arrow
            // Closed has no case, so finalTop and the state keep their last values and the panel
            // slides back to that top.
            switch (mCurrentState){
                case STATE_OPEN:
                    finalTop =  peekBound;
                    mCurrentState = SliderState.STATE_PEEK;
                    break;
                case STATE_PEEK:
                    finalTop = bottomBound;
                    mCurrentState = SliderState.STATE_CLOSED;
                    break;
            }
        } else {
            finalTop = bottomBound;
            mCurrentState = SliderState.STATE_CLOSED;
        }

        if (mViewDragHelper.smoothSlideViewTo(mDragView, (int) getX(), finalTop)){
            ViewCompat.postInvalidateOnAnimation(this);
            AppLogger.debug(TAG, "onTouchEvent Animation ended");
        }
        // The listener is called even when the state did not change.
        if (mListener !=null){
            mListener.onStateChanged(mCurrentState);
        }

    }

    /**
     * Steps one state up: closed to peek, then peek to open at top 0. From open, nothing changes
     * and the panel slides back to the last finalTop.
     */
    public void swipeUp() {
        if (mDragView ==null){
            mDragView = findViewById(R.id.bottom_panel);
        }
        View swipeHead = findViewById(R.id.swipe_head);
        View memberscrollView = findViewById(R.id.members_scroll_view);
        LinearLayout.LayoutParams swipeHeadParams = (LinearLayout.LayoutParams) swipeHead.getLayoutParams();

        final int bottomBound = getHeight() - swipeHead.getHeight() - swipeHeadParams.topMargin - swipeHeadParams.bottomMargin;
        final int peekBound = bottomBound - memberscrollView.getHeight();

        switch (mCurrentState){
            case STATE_CLOSED:
                finalTop =  peekBound;
                mCurrentState = SliderState.STATE_PEEK;
                break;
            case STATE_PEEK:
                finalTop = 0;
                mCurrentState = SliderState.STATE_OPEN;
                break;
        }

        if (mViewDragHelper.smoothSlideViewTo(mDragView, (int) getX(), finalTop)){
            ViewCompat.postInvalidateOnAnimation(this);
            AppLogger.debug(TAG, "onTouchEvent Animation ended");
        }
        if (mListener !=null){
            mListener.onStateChanged(mCurrentState);
        }
    }


}

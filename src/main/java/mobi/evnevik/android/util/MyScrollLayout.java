/*
 * Horizontal pager that lays its children side by side, each as wide as the layout, and scrolls
 * between them by drag and fling. Touch events move the scroll position directly. On release,
 * snapToPage starts a Scroller animation, and computeScroll advances it on each frame. currentPage
 * is the shared state: snapToPage sets it, and onMeasure uses it to realign the scroll after a
 * size change.
 */
package mobi.evnevik.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

public class MyScrollLayout extends ViewGroup {
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int currentPage;
	private int initialPage = 0;
	private float lastTouchX;
	private PageChangeListener pageChangeListener;

	/**
	 * Clamps page to the child range, then animates over two milliseconds per pixel; with width
	 * 480 and scrollX 100, page 1 gives a 380 px scroll lasting 760 ms. Nothing happens when the
	 * view is already aligned.
	 */
	protected void snapToPage(int page) {
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		if (getScrollX() != page * getWidth()) {
			int scrollBy = page * getWidth() - getScrollX();
			scroller.startScroll(getScrollX(), 0, scrollBy, 0, Math.abs(scrollBy) * 2);
			currentPage = page;
			invalidate();
			if (pageChangeListener != null) {
				int currentPage = this.currentPage;
			}
		}
	}


	public MyScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyScrollLayout(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		currentPage = initialPage;
		scroller = new Scroller(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int childCount = getChildCount();
		int childLeft = 0;

		// GONE children take no space; the others are placed left to right at their measured
		// width, starting at x = 0.
		for (int i = 0; i < childCount; i++) {
			final View childView = getChildAt(i);
			if (childView.getVisibility() != View.GONE) {
				final int childWidth = childView.getMeasuredWidth();
				childView.layout(childLeft, 0, childLeft + childWidth, childView.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Each child gets the parent's own specs, so every page is as wide as the layout,
			// which the page arithmetic relies on.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		scrollTo(currentPage * width, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float x = event.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			Log.i("", "onTouchEvent  ACTION_DOWN");
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
			}
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastTouchX = x;
			break;
			
		case MotionEvent.ACTION_MOVE:
			int diff = (int) (lastTouchX - x);
			// Drags past the first page's left edge or the last page's right edge are ignored.
			boolean left = (getScrollX() <= 0 && diff < 0);
			boolean right = (getScrollX() >= (getChildCount() - 1) * getWidth() && diff > 0);
			if (!left && !right) {
				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
				}
				lastTouchX = x;
				scrollBy(diff, 0);
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// if there is a significant enough velocity then go to the previous/next page
			int velocityX = 0;
			if (velocityTracker != null) {
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
				velocityX = (int) velocityTracker.getXVelocity();
			}
			// Velocity is in pixels per second; a rightward fling faster than 600 goes back a
			// page, a leftward one goes forward, and otherwise the nearest page wins.
			if (velocityX > 600 && currentPage > 0) {
				snapToPage(currentPage - 1);
			} else if (velocityX < -600	&& currentPage < getChildCount() - 1) {
				snapToPage(currentPage + 1);
			} else {
				snapToDestination();
			}
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}
		return true;
	}

	/**
	 *  Snaps to the page that's taking up most of the view
	 */	
	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest page: with width 480 and scrollX 250, (250 + 240) / 480 = 1.
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		snapToPage(whichScreen);
	}

	@Override
	public void computeScroll() {
		// Returns true while the animation runs, so postInvalidate keeps requesting frames until
		// it ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
}

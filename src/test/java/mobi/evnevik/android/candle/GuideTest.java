/*
 * Robolectric tests for StartPage and the MyScrollLayout pager it holds: each page's background in
 * English and Chinese, paging by a swipe, and leaving by the start button or back key. They also
 * cover skipping the guide through the "isHelp" preference, placement of a page added after
 * layout, and which push extras reach MainActivity.
 */
package mobi.evnevik.android.candle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import mobi.evnevik.android.util.MyScrollLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The three-page guide. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	private static void touch(View view, int action, long time, float x) {
		// Every touch is at y = 200 with a caller-given event time, so the pager sees a timed
		// swipe; the event is recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(0, time, action, x, 200, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Leaving the guide means it is finishing and its next started activity is MainActivity.
	 */
	private static void assertOpensMain(StartPage guide) {
		assertTrue(guide.isFinishing());
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void pagesSwipeAndStartOpensTheMainScreen() {
		StartPage guide = Robolectric.buildActivity(StartPage.class).setup().get();
		MyScrollLayout pager = (MyScrollLayout) guide.findViewById(R.id.first_page).getParent();
		assertEquals(R.drawable.g_102_first_bg_entext, CandleTest.background(guide.findViewById(R.id.first_page)));
		assertEquals(R.drawable.g_102_second_bg_entext, CandleTest.background(guide.findViewById(R.id.second_page)));
		assertEquals(R.drawable.g_102_third_bg_entext, CandleTest.background(guide.findViewById(R.id.third_page)));

		long now = SystemClock.uptimeMillis();
		// A 200 px leftward swipe over 20 ms should advance the pager by one page.
		touch(pager, MotionEvent.ACTION_DOWN, now, 250);
		touch(pager, MotionEvent.ACTION_MOVE, now + 10, 150);
		touch(pager, MotionEvent.ACTION_UP, now + 20, 50);
		// Two seconds lets the scroll animation run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View decor = guide.getWindow().getDecorView();
		// Drawing the decor view lets the pager apply its scroll progress, since Android calls
		// computeScroll during draw.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		// Scrolled exactly one page width means the second page is shown.
		assertEquals(pager.getWidth(), pager.getScrollX());
		// Swiping alone must not leave the guide.
		assertNull(shadowOf(guide).peekNextStartedActivity());

		guide.findViewById(R.id.start_page_button).performClick();
		assertOpensMain(guide);
	}

	@Test
	public void aPageAddedAfterTheFirstLayoutIsPlacedBesideTheOthers() {
		MyScrollLayout pager = new MyScrollLayout(RuntimeEnvironment.getApplication());
		int width = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY);
		int height = View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY);
		// Measuring and laying out again after each added page checks that a later page is placed
		// as well as the first.
		for (int pages = 1; pages <= 2; pages++) {
			pager.addView(new View(pager.getContext()));
			pager.measure(width, height);
			pager.layout(0, 0, 320, 470);
		}
		// With a width of 320, the second page sits at 320..640, right beside the first.
		assertEquals(320, pager.getChildAt(1).getLeft());
		assertEquals(640, pager.getChildAt(1).getRight());
	}

	@Test
	public void backOpensTheMainScreen() {
		StartPage guide = Robolectric.buildActivity(StartPage.class).setup().get();
		assertTrue(guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertOpensMain(guide);
	}

	@Test
	public void guideOffPassesStraightOn() {
		RuntimeEnvironment.getApplication().getSharedPreferences("mobi.evnevik.android.candle_preferences", 0).edit()
				.putBoolean("isHelp", false).commit();
		// Only create() is run, because with the guide off the activity already leaves during
		// onCreate.
		assertOpensMain(Robolectric.buildActivity(StartPage.class).create().get());
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseKeepsTheLayoutsPages() {
		StartPage guide = Robolectric.buildActivity(StartPage.class).setup().get();
		// Under Chinese the pages keep their layout's own backgrounds, so no resource id is
		// recorded for the first page and the check gets 0.
		assertEquals(0, CandleTest.background(guide.findViewById(R.id.first_page)));
	}

	@Test
	public void pushExtrasReachTheMainScreenOnlyFromAPushTap() {
		// "from" = "not_de" together with "stat" = "1" counts as a push tap: rid_n2 and stat are
		// forwarded, and "from" is removed from the guide's own intent.
		Intent push = new Intent().putExtra("from", "not_de").putExtra("stat", "1").putExtra("rid_n2", "r9");
		StartPage guide = Robolectric.buildActivity(StartPage.class, push).setup().get();
		guide.findViewById(R.id.start_page_button).performClick();
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals("r9", next.getStringExtra("rid_n2"));
		assertEquals("1", next.getStringExtra("stat"));
		assertFalse(guide.getIntent().hasExtra("from"));

		// With "stat" = "-1", the rid_n2 extra is not forwarded.
		Intent dismissed = new Intent().putExtra("from", "not_de").putExtra("stat", "-1").putExtra("rid_n2", "r9");
		guide = Robolectric.buildActivity(StartPage.class, dismissed).setup().get();
		guide.findViewById(R.id.start_page_button).performClick();
		assertFalse(shadowOf(guide).getNextStartedActivity().hasExtra("rid_n2"));
	}
}

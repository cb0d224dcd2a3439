/*
 * Keeps the index of the shown page so that slidePrevious and slideNext can step from it. Every
 * snap, from code or from the base class, passes through the overridden snapToPage, which clamps
 * the target. Only a snap that really changes the scroll position updates the stored page and
 * notifies the ArrowListener.
 */
package mobi.evnevik.android.fw.gift;

import android.content.Context;

import mobi.evnevik.android.util.MyScrollLayout;

/**
 * A MyScrollLayout that can be paged from code and tells its listener each page it shows.
 */
public class CommonSlideLayout extends MyScrollLayout {
  private ArrowListener listener;
  private int page;

  public CommonSlideLayout(Context context) {
    super(context);
  }

  public final void setListener(ArrowListener listener) {
    this.listener = listener;
  }

  public final void slidePrevious() {
    moveTo(this.page - 1);
  }

  public final void slideNext() {
    moveTo(this.page + 1);
  }

  /** Settles on the current page first, so a slide still running does not hide the move. */
  public final void moveTo(int page) {
    scrollTo(this.page * getWidth(), 0);
    snapToPage(page);
  }

  @Override
  protected void snapToPage(int page) {
    // Clamps to a real child, e.g. with 5 pages a target of 7 becomes 4 and -1 becomes 0, so
    // slideNext on the last page stays there.
    page = Math.max(0, Math.min(page, getChildCount() - 1));
    // Measured before the base class starts moving, so snapping to the page already shown leaves
    // the page and the listener untouched.
    boolean moves = getScrollX() != page * getWidth();
    super.snapToPage(page);
    if (moves) {
      this.page = page;
      if (this.listener != null) {
        int last = getChildCount() - 1;
        // With 3 pages: page 0 gives -1, page 2 gives 1 and page 1 gives 0; a single page always
        // gives -1 because the first-page check comes first.
        this.listener.updateArrows(page == 0 ? -1 : (page == last ? 1 : 0));
        this.listener.scrollToPage(getChildAt(page).getId());
      }
    }
  }
}

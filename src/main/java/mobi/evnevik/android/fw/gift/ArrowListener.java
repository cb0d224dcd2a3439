/*
 * Lets arrow buttons or an indicator follow the slide layout's current page.
 */
package mobi.evnevik.android.fw.gift;

/**
 * Told by CommonSlideLayout where the shown page stands (-1 first, 1 last, 0 between) and which
 * page's view it is.
 */
public interface ArrowListener {
  void updateArrows(int position);

  void scrollToPage(int viewId);
}

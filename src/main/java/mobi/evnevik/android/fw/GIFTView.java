/*
 * Shows a full-screen, swipeable set of gift or open-type ad pages on top of an activity's content
 * view. showGifts copies the matching list from CkuManager, creates one page per item with a
 * decodable image, and records request ids. setActivity must supply the content view before
 * setVisible can attach the view. Page changes, clicks and hiding go to GiftAdTracker and
 * TCUManager, using parameters from buildRequestParams.
 */
package mobi.evnevik.android.fw;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.evnevik.android.fw.ads.ActionLauncher;
import mobi.evnevik.android.fw.ads.AdIds;
import mobi.evnevik.android.fw.ads.AssetLoader;
import mobi.evnevik.android.fw.ads.DrawableLoader;
import mobi.evnevik.android.fw.ads.Language;
import mobi.evnevik.android.fw.ads.Logger;
import mobi.evnevik.android.fw.ads.json.AdItem;
import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.download2.ChineseNoticeStrings;
import mobi.evnevik.android.fw.download2.EnglishNoticeStrings;
import mobi.evnevik.android.fw.download2.NoticeStrings;
import mobi.evnevik.android.fw.download2.ReportType;
import mobi.evnevik.android.fw.gift.ArrowListener;
import mobi.evnevik.android.fw.gift.CommonSlideLayout;
import mobi.evnevik.android.fw.gift.GIFTFrameView;
import mobi.evnevik.android.fw.gift.PageListener;
import mobi.evnevik.android.fw.analytics.AdImageUtil;
import mobi.evnevik.android.fw.analytics.TCUManager;

public class GIFTView extends RelativeLayout implements View.OnClickListener, ArrowListener, PageListener {

  /**
   * The activity's android.R.id.content; this view attaches itself there when shown.
   */
  private ViewGroup contentView;
  
  /**
   * Created once in initViews and never cleared, so its null checks below always pass.
   */
  private GiftAdTracker controller;
  
  private Activity activity;
  
  private Language locale;
  
  /**
   * Tracks the requested state; setVisible acts only when the new value differs.
   */
  private boolean visible = false;
  
  private ImageView leftArrow, rightArrow;
  private ImageView closeButton;
  private CommonSlideLayout slideLayout;

  public GIFTView(Context context) {
    super(context);
    initViews();
  }

  public GIFTView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  /**
   * Sends the statistics matching the given gift type
   */
  static void reportStat(AdType type, Map params) {
    if (type == AdType.GIFT) {
      TCUManager.getInstance().sendGiftStat(params);
    } else if (type == AdType.OPEN) {
      TCUManager.getInstance().sendOpenStat(params);
    }
  }
  
  /**
   * Stacks the slide area, the side arrows and the close button, which has a top-right 16 px
   * margin, and routes their clicks and page events to this view.
   */
  private void initViews() {
    {
      LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
      this.slideLayout = new CommonSlideLayout(getContext());
      this.slideLayout.setLayoutParams(params);
    }

    {
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.addRule(CENTER_VERTICAL);
      params.addRule(ALIGN_PARENT_LEFT);
      params.leftMargin = 16;
      this.leftArrow = new ImageView(getContext());
      this.leftArrow.setLayoutParams(params);
      this.leftArrow.setImageDrawable(DrawableLoader.loadAssetDrawable(getContext(), "re/left_arrow.png"));
    }
    
    {
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.addRule(CENTER_VERTICAL);
      params.addRule(ALIGN_PARENT_RIGHT);
      params.rightMargin = 16;
      this.rightArrow = new ImageView(getContext());
      this.rightArrow.setLayoutParams(params);
      this.rightArrow.setImageDrawable(DrawableLoader.loadAssetDrawable(getContext(), "re/right_arrow.png"));
    }
    
    {
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.addRule(ALIGN_PARENT_TOP);
      params.addRule(ALIGN_PARENT_RIGHT);
      params.topMargin = 16;
      params.rightMargin = 16;
      this.closeButton = new ImageView(getContext());
      this.closeButton.setLayoutParams(params);
      this.closeButton.setImageDrawable(DrawableLoader.loadAssetDrawable(getContext(), "re/close.png"));
    }
    
    // Later views draw on top, so the arrows and close button stay above the pages.
    addView(this.slideLayout);
    addView(this.leftArrow);
    addView(this.rightArrow);
    addView(this.closeButton);
    
    this.slideLayout.setListener(this);
    this.leftArrow.setOnClickListener(this);
    this.rightArrow.setOnClickListener(this);
    this.closeButton.setOnClickListener(this);
    
    this.controller = new GiftAdTracker(this);
    
    // Fixes the language at construction; it picks the frame image, the notice strings and the _l
    // parameter.
    this.locale = (CkuManager.getInstance().isChinese() ? Language.CHINESE : Language.ENGLISH);
  }

  /**
   * Set only by showGifts, so buildRequestParams must not run before showGifts.
   */
  private AdIds adRequest;
  
  AdType giftType;
  
  /**
   * Gathers the two request ids and keys from adRequest plus the language code; each call returns
   * a fresh map that callers extend.
   */
  final Map buildRequestParams() {
    String lang = (locale == Language.CHINESE ?
        "cn" : "en");
    Map params = new HashMap();
    params.put("rid_c", adRequest.firstId);
    params.put("rid_n", adRequest.secondId);
    params.put("reqdt_c", adRequest.firstKey);
    params.put("reqdt_n", adRequest.secondKey);
    params.put("_l", lang);
    return params;
  }
  
  @Override
  public final void updateArrows(int position) {
    this.leftArrow.setVisibility(VISIBLE);
    this.rightArrow.setVisibility(VISIBLE);
    
    if (position == -1) {
      this.leftArrow.setVisibility(GONE);
    } else if (position == 1) {
      this.rightArrow.setVisibility(GONE);
    }
  }
  
  /**
   * Sets the activity property - used to find the content view
   * 
   * @param activity
   */
  public final void setActivity(Activity activity) {
    this.activity = activity;
    // A null activity leaves any earlier content view in place.
    if (null != this.activity) {
      this.contentView = (ViewGroup) this.activity.findViewById(android.R.id.content);
    }
  }

  @Override
  public final void onGiftClick(View view) {
    if (this.controller != null) {
      int id = view.getId();
      setVisible(false);
      AdItem item = (AdItem) this.gifts.get(id);
      if (item != null) {
        NoticeStrings strings = (Language.CHINESE == this.locale)
            ? new ChineseNoticeStrings() : new EnglishNoticeStrings();
        ReportType reportType = (this.giftType == AdType.GIFT) ? ReportType.GIFT : ReportType.OPEN;
        ActionLauncher.dispatchAction(item.getOpenMode(), getContext(), reportType, item.getAppName(), item.getPkg(),
            item.getAdId(), item.getUrl(), strings.message, this.locale);
        Map params = buildRequestParams();
        params.put("adid", item.getAdId());
        // req_type 4 marks a click; showGifts sends 1 for a shown gift list.
        params.put("req_type", "4");
        reportStat(this.giftType, params);
      }
    }
  }
  
  /**
   * A copy of the whole source list, including items whose image was missing, so page ids stay
   * aligned with it.
   */
  List gifts;

  public final void showGifts(AdType type) {
    // This local shadows the field until the copy below is made.
    List gifts = null;
    
    if (type == AdType.GIFT) {
      gifts = CkuManager.getInstance().getGiftList();
    } else if (type == AdType.OPEN) {
      gifts = CkuManager.getInstance().getOpenList();
    }
    this.giftType = type;
    
    if (gifts != null) {
      Logger.logInfo(gifts.toString());
    }
    
    if (gifts != null) {
      this.gifts = new ArrayList(gifts);
      Context context = getContext();
      Resources res = getResources();

      LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

      int size = gifts.size();
      for (int i = 0; i < size; i++) {
        final GIFTFrameView giftView = new GIFTFrameView(getContext());
        
        // The id is the list index even after skipped items, which keeps onGiftClick's lookup
        // right.
        giftView.setId(i);
        giftView.setLayoutParams(params);
        giftView.setListener(this);

        if (this.locale == Language.CHINESE) {
          giftView.setFrameBackground(DrawableLoader.loadAssetDrawable(getContext(), "re/btn_bg.png"));
        } else {
          giftView.setFrameBackground(DrawableLoader.loadAssetDrawable(getContext(), "re/btn_bg_e.png"));
        }

        // Finds the image through a name that AdImageUtil derives from the item's image address;
        // if no asset has that name, the item gets no page.
        String mdDigest = AdImageUtil.getImageName(((AdItem) gifts.get(i)).getImg());
        InputStream in = AssetLoader.openAsset(context, mdDigest);
        
        if (in == null) {
          Logger.logInfo("not exists: " + ((AdItem) gifts.get(i)).getImg());
          Logger.logInfo("responding md5: " + mdDigest);
          continue;
        }

        Bitmap b = BitmapFactory.decodeStream(in);
        AdImageUtil.closeQuietly(in);

        BitmapDrawable giftDraw = new BitmapDrawable(res, b);
        giftView.setBackgroundDrawable(giftDraw);

        this.slideLayout.addView(giftView);
      }
    }

    // Starts on the first page, so there is no left arrow, and no right arrow unless there are at
    // least two pages.
    this.leftArrow.setVisibility(GONE);
    if (this.slideLayout.getChildCount() <= 1) {
      this.rightArrow.setVisibility(GONE);
    }
    
    // Collected after the pages are built; only gift-type views send the request stat here.
    this.adRequest = AdIds.collect();
    if (this.giftType == AdType.GIFT) {
      Map params = buildRequestParams();
      params.put("req_type", "1");
      TCUManager.getInstance().sendGiftStat(params);
    }
  }

  public final void setVisible(boolean visible) {
    // Does nothing until showGifts has a list and setActivity has a content view.
    if (this.contentView != null && this.gifts != null) {
      if (visible != this.visible) {
        this.visible = visible;
        if (this.visible == true) {
          /* View Visible */
          setVisibility(View.VISIBLE);
          if (this.contentView.indexOfChild(this) == -1) {
            // Inserted at index 0 only when it is not already a child; bringToFront then raises it
            // above the rest.
            this.contentView.addView(this, 0);
          }
          
          bringToFront();

          if (this.controller != null) {
            this.controller.requestAds();
          }
          
          if (this.slideLayout.getChildAt(0) != null) {
            // Selects the first page, which works only now because scrollToPage ignores calls
            // while hidden.
            scrollToPage(this.slideLayout.getChildAt(0).getId());
          }
        } else {
          /* View is Gone */
          setVisibility(View.GONE);
          this.contentView.removeView(this);
          // Resets to the first page so the next show starts there.
          this.slideLayout.moveTo(0);
          
          if (this.controller != null) {
            this.controller.reportSelected();
          }
          
          if (this.giftType == AdType.OPEN) {
            // Open-type pages lose their bitmaps once hidden, so such a view is not shown again;
            // ShowOpenGiftRunnable builds a new one each time.
            recycleBitmaps();
          }
        }
      }
    }
  }
  
  public final boolean isVisible() {
    return this.visible;
  }

  /**
   * Recycle background bitmaps
   */
  public final void recycleBitmaps() {
    // Only backgrounds that are bitmap drawables are recycled, and each bitmap only once.
    if (this.slideLayout != null) {
      Bitmap bitmap;
      int i = 0, size = this.slideLayout.getChildCount();
      while (i < size) {
        Drawable bg = this.slideLayout.getChildAt(i).getBackground();
        if (bg != null && bg instanceof BitmapDrawable) {
          bitmap = ((BitmapDrawable) bg).getBitmap();
          if (!bitmap.isRecycled()) {
            bitmap.recycle();
          }
        }
        i = i + 1;
      }
    }
  }
  
  @Override
  public void onClick(View v) {
    // Arrow taps are ignored while hidden; the close button hides the view.
    if (v.equals(this.leftArrow)) {
      if (this.visible) this.slideLayout.slidePrevious();
    } else if (v.equals(this.rightArrow)) {
      if (this.visible) this.slideLayout.slideNext();
    } else if (v.equals(this.closeButton)) {
      setVisible(false);
    }
  }

  @Override
  public final void scrollToPage(int viewId) {
    // Page changes reach the tracker only while shown.
    if (this.visible && this.controller != null) {
      this.controller.selectAd(viewId);
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result;
    // Back is consumed only while shown, by hiding the view; otherwise the default handling
    // applies.
    if (keyCode == KeyEvent.KEYCODE_BACK && this.visible) {
      setVisible(false);
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }
}

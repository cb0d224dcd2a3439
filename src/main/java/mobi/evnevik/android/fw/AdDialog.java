/*
 * Shows an exit dialog. When exit ads exist and the stored notification flag is not set, it lays
 * out up to six ads in a grid; otherwise it falls back to a plain layout. In the ad case, onCreate
 * fills the grid through AdGridAdapter and sends two TCUManager reports: req_type 2 first, then
 * req_type 3 with the shown ad ids. Button clicks dismiss the dialog and forward OK or hide to the
 * registered listener. A grid tap launches the ad's action and sends a req_type 4 report. Every
 * report starts from buildParams, which needs requestParams, collected in the ad branch of
 * onCreate.
 */
package mobi.evnevik.android.fw;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.evnevik.android.fw.analytics.AdImageUtil;
import mobi.evnevik.android.fw.analytics.TCUManager;
import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.ads.ActionLauncher;
import mobi.evnevik.android.fw.ads.AdIds;
import mobi.evnevik.android.fw.ads.DataStoreLock;
import mobi.evnevik.android.fw.ads.Language;
import mobi.evnevik.android.fw.ads.ResourceLookup;
import mobi.evnevik.android.fw.ads.json.AdItem;
import mobi.evnevik.android.fw.download2.ChineseNoticeStrings;
import mobi.evnevik.android.fw.download2.EnglishNoticeStrings;
import mobi.evnevik.android.fw.download2.NoticeStrings;
import mobi.evnevik.android.fw.download2.ReportType;

public final class AdDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Receives BUTTON_POSITIVE for the OK button and BUTTON_NEUTRAL for the hide button; the
	 * cancel button never reaches it.
	 */
	private DialogInterface.OnClickListener clickListener;
	/**
	 * Set only in the ad branch of onCreate; buildParams reads it, so no report may be built
	 * before that branch runs.
	 */
	private AdIds requestParams;
	private Language language;
	private boolean showAds = true;
	private boolean simpleLayout = false;
	/**
	 * Holds the whole exit list, not capped at six; grid position i is list item i because the
	 * grid is filled from the front of the same list.
	 */
	private List adItems;
	/**
	 * Both button ids are resolved by name in onCreate and compared against the clicked view's id
	 * in onClick.
	 */
	private int okButtonId;
	private int hideButtonId;

	public AdDialog(final Context context) {
		super(context, 2131361796);
		simpleLayout = false;
	}
	
	/**
	 * Builds the parameters shared by every exit report: both request ids and keys, plus _l set to
	 * "cn" for Chinese and "en" otherwise. Each call returns a new map, so adding req_type to one
	 * report leaves the others untouched.
	 */
	private Map buildParams() {
		String lang = (language == Language.CHINESE) ? "cn" : "en";
		
		Map params = new HashMap();
		params.put("rid_c", requestParams.firstId);
		params.put("rid_n", requestParams.secondId);
		params.put("reqdt_c", requestParams.firstKey);
		params.put("reqdt_n", requestParams.secondKey);
		params.put("_l", lang);

		return params;
	}

	public void setClickListener(final DialogInterface.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * Dismisses whatever was clicked, so the cancel button only closes the dialog; the listener
	 * runs after dismissal.
	 */
	public void onClick(final View v) {
		dismiss();
		
		if (v.getId() == okButtonId) {
			if (clickListener != null) {
				clickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			}
		} else if (v.getId() == hideButtonId) {
			if (clickListener != null) {
				clickListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A set notification flag turns the ad grid off for this dialog.
		showAds = !DataStoreLock.readNotificationFlag(getContext());
		language = CkuManager.getInstance().isChinese() ? Language.CHINESE : Language.ENGLISH;

		// Ids are resolved by name through ResourceLookup; the OK and cancel ids are later used
		// without a null check, so every chosen layout needs those two views.
		int dialogEx = ResourceLookup.getResourceId(getContext(), "layout", "dialog_ex");
		int dialogExSimple = ResourceLookup.getResourceId(getContext(), "layout", "dialog_ex_simple");
		int dialogExWithHide = ResourceLookup.getResourceId(getContext(), "layout", "dialog_ex_with_hide");
		int dialogExSimpleWithHide = ResourceLookup.getResourceId(getContext(), "layout", "dialog_ex_simple_with_hide");
		okButtonId = ResourceLookup.getResourceId(getContext(), "id", "dialog_ex_btn_ok");
		hideButtonId = ResourceLookup.getResourceId(getContext(), "id", "dialog_ex_btn_hide");
		int cancelButtonId = ResourceLookup.getResourceId(getContext(), "id", "dialog_ex_btn_cancel");
		if (CkuManager.getInstance().hasExitAds() && showAds) {
			// 说明有网络广告，则用新的Dialog视图
			if (simpleLayout) {
				setContentView(dialogExWithHide);
			} else {
				setContentView(dialogEx);
			}

			// Collected before the first report because buildParams reads it.
			requestParams = AdIds.collect();
			
			Map params = buildParams();
			params.put("req_type", "2");
			TCUManager.getInstance().sendExitStat(params);
			
			int imageId = ResourceLookup.getResourceId(getContext(), "id", "dialog_ex_grid_item_image");
			int textId = ResourceLookup.getResourceId(getContext(), "id", "dialog_ex_grid_item_text");
			int gridId = ResourceLookup.getResourceId(getContext(), "id", "dialog_ex_grid");
			int itemId = ResourceLookup.getResourceId(getContext(), "layout", "dialog_ex_grid_item");
			List list = CkuManager.getInstance().getExitList();

			// Caps the grid at six: a list of 9 shows items 0 to 5 and reports adids_num 6, while
			// adItems still holds all 9.
			int size = list.size();
			if (size >= 6) {
				size = 6;
			}

			adItems = new ArrayList(list);
			StringBuffer sb = new StringBuffer();
			int count = 0;
			List items = new ArrayList();

			for (int i = 0; i < size; i++) {
				AdItem item = (AdItem) list.get(i);

				// The grid gets an image name, not the icon value itself;
				// AdGridAdapter.setViewImage turns that name into a drawable.
				String url = AdImageUtil.getImageName(item.getIcon());

				Map map = new HashMap();
				map.put("imageItem", url);
				map.put("textItem", item.getAppName());
				items.add(map);

				// Ids are joined with a trailing comma, e.g. "a,b,c,", which is trimmed after the
				// grid is set up.
				sb.append(item.getAdId());
				sb.append(',');

				count++;
			}

			// Binds each row's imageItem to the image view and textItem to the text view of
			// dialog_ex_grid_item.
			AdGridAdapter adapter = new AdGridAdapter(
				getContext(),
				items,
				itemId,
				new String[] {
					"imageItem",
					"textItem"
				},
				new int[] {
					imageId,
					textId
				}
			);

			GridView gridView = (GridView) findViewById(gridId);

			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(this);
			
			if (sb.charAt(sb.length() - 1) == ',') {
				sb.deleteCharAt(sb.length() - 1);
			}

			// A fresh map, so the req_type 2 entries are not reused; req_type 3 carries the
			// trimmed ids, e.g. "a,b,c", and their count 3.
			params = buildParams();
			params.put("req_type", "3");
			params.put("adids", sb.toString());
			params.put("adids_num", String.valueOf(count));
			TCUManager.getInstance().sendExitStat(params);
		} else {
			if (simpleLayout) {
				setContentView(dialogExSimpleWithHide);
			} else {
				setContentView(dialogExSimple);
			}
		}

		// OK and cancel are wired in both branches; hide is wired only if the chosen layout has
		// it, since findViewById returns null otherwise.
		findViewById(okButtonId).setOnClickListener(this);
		findViewById(cancelButtonId).setOnClickListener(this);
		View btnHide = findViewById(hideButtonId);
		if (btnHide != null) {
			btnHide.setOnClickListener(this);
		}
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// adItems stays null when onCreate took the plain branch, which has no grid.
		if (adItems != null) {
			// Grid positions only reach the first six entries, so this index is always inside the
			// full list.
			AdItem item = (AdItem) adItems.get(position);
			if (item != null) {
				// The notice text follows the language chosen in onCreate.
				NoticeStrings strings = (Language.CHINESE == language) ? new ChineseNoticeStrings() : new EnglishNoticeStrings();
				ActionLauncher.dispatchAction(item.getOpenMode(), getContext(), ReportType.EXIT, item.getAppName(), item.getPkg(), item.getAdId(), item.getUrl(), strings.message, language);
			
				// Reports the tap as req_type 4 with the single tapped id, after the action has
				// been dispatched.
				Map params = buildParams();
				params.put("adid", item.getAdId());
				params.put("req_type", "4");
				TCUManager.getInstance().sendExitStat(params);
			}
		}
	}
}

/*
 * Shows the about screen, whose three image buttons and text link each launch an outside intent
 * from onClick. onCreate binds the views and sets this activity as their click listener; outside a
 * Chinese locale it swaps in button images with English text.
 */
package mobi.evnevik.android.candle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 
 * 关于页面
 * 
 * 
 */
public class About extends Activity implements OnClickListener{
	private ImageView shareButton;
	private ImageView websiteButton;
	private ImageView moreButton;
	private TextView versionLabel;
	private TextView eulaLink;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		shareButton=(ImageView)findViewById(R.id.share_button);
		shareButton.setOnClickListener(this);
		websiteButton=(ImageView)findViewById(R.id.website_button);
		websiteButton.setOnClickListener(this);
		moreButton=(ImageView)findViewById(R.id.more_button);
		moreButton.setOnClickListener(this);
		versionLabel=(TextView)findViewById(R.id.version_label);
		eulaLink=(TextView)findViewById(R.id.eula_link);
		// The link text comes from a string resource and is rendered through Html.fromHtml so the
		// font tag colours it.
		eulaLink.setText(Html.fromHtml("<font color='#94B5FF'>"+getResources().getString(R.string.about_eula_link)+"</font>"));
		eulaLink.setOnClickListener(this);
		
		//对英文环境进行特殊处理，不去显示以下内容
		if(!(getResources().getConfiguration().locale.getLanguage()).equals("zh")) {
			shareButton.setBackgroundResource(R.drawable.about_share_entext);
			websiteButton.setBackgroundResource(R.drawable.about_website_entext);
			moreButton.setBackgroundResource(R.drawable.about_more_apps_entext);
			versionLabel.setVisibility(View.INVISIBLE);
			eulaLink.setVisibility(View.INVISIBLE);
		}
		// Both views are hidden here whatever the locale, after the block above, so neither is
		// visible on this screen.
		eulaLink.setVisibility(View.INVISIBLE);
		versionLabel.setVisibility(View.INVISIBLE);
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.share_button) {
			// Share sends plain text with a subject and a message from resources; the chooser lets
			// the user pick the target app and is titled with this activity's title.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/*");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_share_subject));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.about_share_message));
			startActivity(Intent.createChooser(intent, getTitle()));
		} else if (v.getId() == R.id.website_button) {
			// Website and more-apps open URIs kept in string resources with ACTION_VIEW; the link
			// below uses a fixed address instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_website_uri))));
		} else if (v.getId() == R.id.more_button) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_more_apps_uri))));
		} else if (v.getId() == R.id.eula_link) {
			Intent intent=new Intent();
			intent.setData(Uri.parse("http://vendor.example/eula"));
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		}
		
	}
	
}

/*
 * Shows a dialog-style activity, built in code, that asks whether to cancel an app download. The
 * intent supplies the source, the app name, the download task id and the language; the text is
 * English only when curr_lang is exactly en and Chinese otherwise. Resume goes to
 * FinishClickListener and Cancel to CancelClickListener, and each is given this activity.
 */
package mobi.evnevik.android.fw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class QueryDlg extends Activity {
  /**
   * Static and set in onCreate; dp depends on it, so dp must not run before that.
   */
  public static float density;
  int taskId;
  String from;
  private RelativeLayout root;
  private int screenWidth;
  private boolean english;
  private String appName;

  private static int dp(float f) {
    // Rounds to the nearest pixel; for example a density of 1.5 turns 5 into 7.5+0.5, giving 8.
    return (int) (density * f + .5f);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must precede setContentView, or the window feature request fails.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    root = new RelativeLayout(this);
    setContentView(root);
    screenWidth = getResources().getDisplayMetrics().widthPixels;
    density = getResources().getDisplayMetrics().density;
    Intent intent = getIntent();
    from = intent.getStringExtra("from");
    appName = intent.getStringExtra("app_name");
    // A missing name becomes empty, so the message never shows null.
    if (appName == null)
      appName = "";
    // -1 when the intent has no task id.
    taskId = intent.getIntExtra("dn_task_id", -1);
    String lang = intent.getStringExtra("curr_lang");
    if (lang != null && lang.equals("en")) {
      english = true;
    } else {
      english = false;
    }

    ImageView icon = new ImageView(this);
    icon.setBackgroundResource(android.R.drawable.ic_dialog_info);
    icon.setPadding(dp(5), dp(5), dp(5), 0);
    // Fixed ids let the RelativeLayout rules below refer to these views.
    icon.setId(1);

    RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    iconLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    iconLp.topMargin = dp(10);
    iconLp.addRule(RelativeLayout.RIGHT_OF);
    iconLp.leftMargin = dp(5);

    TextView title = new TextView(QueryDlg.this);

    if (english) {
      title.setText("Cancel Download");
    } else {
      title.setText("取消");
    }

    title.setId(2);
    title.setMaxLines(1);
    title.setTextSize(25);
    title.setPadding(dp(5), 0, dp(5), 0);

    RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    titleLp.addRule(RelativeLayout.ALIGN_TOP, icon.getId());
    // A negative margin lifts the title 2 dp above the icon's top.
    titleLp.topMargin = dp(-2);
    titleLp.addRule(RelativeLayout.RIGHT_OF, icon.getId());

    ImageView line = new ImageView(QueryDlg.this);
    line.setBackgroundColor(0xFFFFFFFF);

    line.setId(3);
    line.setPadding(0, dp(15), 0, dp(5));
    line.setVisibility(View.VISIBLE);

    // A 1-pixel line the full screen width, placed by a fixed 52 dp top margin.
    RelativeLayout.LayoutParams lineLp = new RelativeLayout.LayoutParams(
        screenWidth, 1);
    lineLp.addRule(RelativeLayout.BELOW);
    lineLp.topMargin = dp(52);

    TextView msg = new TextView(this);
    if (english) {
      msg.setText("Cancel downloading app " + appName + "?");
    } else {
      msg.setText(appName + "正在下载是否取消？");
    }
    msg.setMaxLines(8);
    msg.setTextSize(20);
    msg.setPadding(dp(10), dp(15), dp(10), dp(30));
    msg.setId(4);

    RelativeLayout.LayoutParams msgLp = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    msgLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    msgLp.addRule(RelativeLayout.BELOW, title.getId());

    LinearLayout buttonLayout = new LinearLayout(this);
    buttonLayout.setId(20);

    RelativeLayout.LayoutParams buttonLayoutLp = new RelativeLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    buttonLayoutLp.addRule(RelativeLayout.BELOW, msg.getId());
    buttonLayoutLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    buttonLayoutLp.leftMargin = buttonLayoutLp.rightMargin = dp(4);

    Button cancelBtn = new Button(this);
    if (english)
      cancelBtn.setText("Cancel");
    else
      cancelBtn.setText("取消下载");
    cancelBtn.setId(5);

    // Both buttons share these params: zero width with equal weights splits the row evenly.
    LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
        0, LayoutParams.WRAP_CONTENT);
    buttonLp.weight = 20;
    buttonLp.topMargin = dp(2);

    Button resumeBtn = new Button(this);
    if (english)
      resumeBtn.setText("Resume");
    else
      resumeBtn.setText("继续下载");
    resumeBtn.setId(6);

    // Views are added after all params are built; rules that refer to ids work because those views
    // are in the same parent.
    root.addView(icon, iconLp);
    root.addView(title, titleLp);
    root.addView(line, lineLp);
    root.addView(msg, msgLp);
    buttonLayout.addView(cancelBtn, buttonLp);
    buttonLayout.addView(resumeBtn, buttonLp);
    root.addView(buttonLayout, buttonLayoutLp);

    resumeBtn.setOnClickListener(new FinishClickListener(this));
    cancelBtn.setOnClickListener(new CancelClickListener(this));
  }

}

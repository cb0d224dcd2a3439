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
  public static float density;
  int taskId;
  String from;
  private RelativeLayout root;
  private int screenWidth;
  private boolean english;
  private String appName;

  private static int dp(float f) {
    return (int) (density * f + .5f);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    root = new RelativeLayout(this);
    setContentView(root);
    screenWidth = getResources().getDisplayMetrics().widthPixels;
    density = getResources().getDisplayMetrics().density;
    Intent dIntent = getIntent();
    from = dIntent.getStringExtra("from");
    appName = dIntent.getStringExtra("app_name");
    if (appName == null)
      appName = "";
    taskId = dIntent.getIntExtra("dn_task_id", -1);
    String lang = dIntent.getStringExtra("curr_lang");
    if (lang != null && lang.equals("en")) {
      english = true;
    } else {
      english = false;
    }

    ImageView icon = new ImageView(this);
    icon.setBackgroundResource(android.R.drawable.ic_dialog_info);
    icon.setPadding(dp(5), dp(5), dp(5), 0);
    icon.setId(1);

    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.topMargin = dp(10);
    lp.addRule(RelativeLayout.RIGHT_OF);
    lp.leftMargin = dp(5);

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

    RelativeLayout.LayoutParams titlerlp = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    titlerlp.addRule(RelativeLayout.ALIGN_TOP, icon.getId());
    titlerlp.topMargin = dp(-2);
    titlerlp.addRule(RelativeLayout.RIGHT_OF, icon.getId());

    ImageView line = new ImageView(QueryDlg.this);
    line.setBackgroundColor(0xFFFFFFFF);

    line.setId(3);
    line.setPadding(0, dp(15), 0, dp(5));
    line.setVisibility(View.VISIBLE);

    RelativeLayout.LayoutParams linelp = new RelativeLayout.LayoutParams(
        screenWidth, 1);
    linelp.addRule(RelativeLayout.BELOW);
    linelp.topMargin = dp(52);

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

    RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    lp5.addRule(RelativeLayout.CENTER_HORIZONTAL);
    lp5.addRule(RelativeLayout.BELOW, title.getId());

    LinearLayout buttonLayout = new LinearLayout(this);
    buttonLayout.setId(20);

    RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    lp6.addRule(RelativeLayout.BELOW, msg.getId());
    lp6.addRule(RelativeLayout.CENTER_HORIZONTAL);
    lp6.leftMargin = lp6.rightMargin = dp(4);

    Button cancelBtn = new Button(this);
    if (english)
      cancelBtn.setText("Cancel");
    else
      cancelBtn.setText("取消下载");
    cancelBtn.setId(5);

    LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(
        0, LayoutParams.WRAP_CONTENT);
    lp7.weight = 20;
    lp7.topMargin = dp(2);

    Button resumeBtn = new Button(this);
    if (english)
      resumeBtn.setText("Resume");
    else
      resumeBtn.setText("继续下载");
    resumeBtn.setId(6);

    root.addView(icon, lp);
    root.addView(title, titlerlp);
    root.addView(line, linelp);
    root.addView(msg, lp5);
    buttonLayout.addView(cancelBtn, lp7);
    buttonLayout.addView(resumeBtn, lp7);
    root.addView(buttonLayout, lp6);

    resumeBtn.setOnClickListener(new FinishClickListener(this));
    cancelBtn.setOnClickListener(new CancelClickListener(this));
  }

}

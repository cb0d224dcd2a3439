/*
 * Frameless dialog in which the user picks one of four candle styles, saved as the integer
 * candle_style in a private SharedPreferences file. onCreate inflates the layout, opens the editor
 * and registers the dialog as the click listener of the four style buttons. onClick then writes 1
 * to 4, commits and dismisses. onCreate must run before any click, because the editor is created
 * there.
 */
package mobi.evnevik.android.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Locale;

import mobi.evnevik.android.candle.R;

public final class CandleStyleDialog extends Dialog implements OnClickListener{
	private Editor prefsEditor;
	private Context context;
	private ImageView stylePreview;
	private ImageButton styleButton1;
	private ImageButton styleButton2;
	private ImageButton styleButton3;
	private ImageButton styleButton4;
	
	public CandleStyleDialog(Context context) {
		super(context, R.style.DialogNoFrame);
		this.context = context;
	}
	
    /**
     * Only the four style buttons are registered with this listener, so each click puts exactly
     * one value before the commit.
     */
    public final void onClick(View view){
		if (view.getId() == R.id.style_button_1) {
			prefsEditor.putInt("candle_style", 1);
		} else if(view.getId() == R.id.style_button_2){
			prefsEditor.putInt("candle_style", 2);
		} else if(view.getId() == R.id.style_button_3){
        	prefsEditor.putInt("candle_style", 3);
        } else if(view.getId() == R.id.style_button_4){
        	prefsEditor.putInt("candle_style", 4);
        }
        prefsEditor.commit();
        dismiss();
	}
    
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.candle_style_dialog);
        final SharedPreferences prefs = context.getSharedPreferences("mobi.evnevik.android.candle_preferences", Context.MODE_PRIVATE);
        // The editor is kept in a field so that onClick can write to it later.
        prefsEditor = prefs.edit();
        styleButton1 = (ImageButton)findViewById(R.id.style_button_1);
        styleButton1.setOnClickListener(this);
        styleButton2 = (ImageButton)findViewById(R.id.style_button_2);
        styleButton2.setOnClickListener(this);
        styleButton3 = (ImageButton)findViewById(R.id.style_button_3);
        styleButton3.setOnClickListener(this);
        styleButton4 = (ImageButton)findViewById(R.id.style_button_4);
        styleButton4.setOnClickListener(this);
        stylePreview = (ImageView)findViewById(R.id.style_preview);
        final Locale locale = context.getResources().getConfiguration().locale;
        // Any language code other than zh gets the English preview image.
        if (!locale.getLanguage().equals("zh")) {
        	stylePreview.setBackgroundResource(R.drawable.candle_style_en_new);
        } else {
        	stylePreview.setBackgroundResource(R.drawable.candle_style_zh_new);
        }
    }
}

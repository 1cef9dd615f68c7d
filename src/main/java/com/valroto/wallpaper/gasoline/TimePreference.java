/*
 * Lets the user pick a time of day in a dialog and stores it as two integer preferences, "hour"
 * and "minute". onCreateDialogView builds a scrolling TimePicker seeded from those keys, showing
 * 0:00 when absent, and onDialogClosed writes the picker's values back only when the dialog is
 * confirmed.
 */
package com.valroto.wallpaper.gasoline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

public class TimePreference extends DialogPreference {
	private int mDefault,mMax,mValue=0;
	private String mSuffix;
	private String mDialogMessage;
	private static final String androidns="http://schemas.android.com/apk/res/android";
	private SeekBar mSeekBar;
	private TextView mSplashText, mValueText;
	private Context mContext;
	/**
	 * Created in onCreateDialogView and read in onDialogClosed, so the dialog view must exist
	 * before the dialog closes.
	 */
	TimePicker tp;

	public TimePreference(Context context, AttributeSet attrs) { 
		super(context,attrs); 
		mContext = context;
		// The framework does not persist this preference's own key; the time goes under the fixed
		// keys instead.
		setPersistent(false);
		// Read from the Android XML namespace; null when the attribute is absent.
		mDialogMessage = attrs.getAttributeValue(androidns,"dialogMessage");
		mSuffix = attrs.getAttributeValue(androidns,"text");
	}

	@Override 
	protected View onCreateDialogView() {
		ScrollView sv = new ScrollView(mContext);
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);

		tp = new TimePicker(mContext);
		layout.addView(tp);
				
		SharedPreferences pref = getSharedPreferences();
		tp.setCurrentHour(pref.getInt("hour", 0));
		tp.setCurrentMinute(pref.getInt("minute",0));
				
		sv.addView(layout);
		return sv;
	}

	@Override 
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if(positiveResult){
			SharedPreferences.Editor e = getEditor();
			e.putInt("hour", tp.getCurrentHour());
			e.putInt("minute", tp.getCurrentMinute());
			// commit writes synchronously, so the time is stored before this returns.
			e.commit();
		}
	}

	@Override 
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		if (restore)  {
			String strTime = this.getPersistedString("NONE|NONE|NONE");
			String[] split = strTime.split("|");
			
			split[1].equalsIgnoreCase("NONE");
			split[2].equalsIgnoreCase("NONE");
		}
	}
}

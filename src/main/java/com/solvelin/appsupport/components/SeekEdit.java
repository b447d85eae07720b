/*
 * Binds a SeekBar and an EditText to one numeric value between minValue and maxValue, optionally
 * shown as a percent, and reports committed values to an OnChangedListener. setMinValue,
 * setMaxValue and setShowAsPercent must be called before setData, which reads them to size the
 * bar's integer scale and wires up both controls. setValue does nothing until setData has run.
 * Moving the bar converts its progress back to a value, while the field is edited through a numpad
 * popup and committed when it loses focus.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.components.helper.EditTextParams;
import com.solvelin.appsupport.components.menu.listener.OnProgressChangedListener;
import com.solvelin.appsupport.dialogs.NumpadPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.debug.D;

public class SeekEdit extends LinearLayout {

	OnChangedListener onChangedListener;

	EditText et;
	SeekBar sb;
	TextView unit;
	boolean showAsPercent;
	double minValue, maxValue, percent;
	int decimalsCount;

	/**
	 * Integer top of the bar's range, the span times 10 to the power decimalsCount; in percent
	 * mode that is 1 × 10^4 = 10000, one step per 0.0001 of the range.
	 */
	int maxProgress;

	static final int percentProgressAccuracy = 4;
	Activity activity;

	long lastTimeShownNumpad = 0;

	/**
	 * True while the code itself writes to the bar or the field, so that their listeners skip the
	 * change instead of echoing it back.
	 */
	boolean ignoreChangeEvents = false;


	public SeekEdit(Context context) {
		super(context);
		init(context);
	}

	public SeekEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SeekEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	protected void init(Context context) {
		// The numpad popup and keyboard helpers need an Activity, so any other Context fails at
		// construction with an Error.
		if(context instanceof Activity == false)
			throw new Error("Context must be an activity: context=" + context);

		activity = (Activity) context;

		View v = LayoutInflater.from(context).inflate(R.layout.seek_edit, null);
		addView(v);
	}


	public void setValue(double newValue) {
		// Before setData the child views are not looked up yet, so the call is dropped rather than
		// failing.
		if (sb == null)
			return;

		percent = MH.getValuePercent(newValue, minValue, maxValue);
		ignoreChangeEvents = true;
		sb.setProgress((int) Math.round(percent * maxProgress));
		et.setText( getTextValue(newValue, decimalsCount, showAsPercent) );
		ignoreChangeEvents = false;
	}

	public void setData(final String label, int iconRes, final double defaultValue, int inputType, String unitLabel) {
		sb = (SeekBar)findViewById(R.id.menu_action_seek);
		et = (EditText)findViewById(R.id.menu_action_edit);
		unit = (TextView)findViewById(R.id.menu_action_unit);

		et.setInputType(inputType == 0 ? InputType.TYPE_CLASS_NUMBER : inputType);

		TextView tv = (TextView)findViewById(R.id.menu_action_text);
		tv.setText(label);

		ImageView iv = (ImageView)findViewById(R.id.icon);
		iv.setImageResource(iconRes);

		// Percent mode always spans 1 with 4 decimals; otherwise the number of decimals is derived
		// from the span itself.
		final double diffValue = showAsPercent ? 1 : maxValue-minValue;
		decimalsCount = showAsPercent ? percentProgressAccuracy : MH.getDecimalsCount(diffValue);

		final int progressMultiplier = (int) Math.pow(10, decimalsCount);
		// When maxValue equals minValue outside percent mode, the span is 0 and the bar has a
		// single position.
		maxProgress = (int) (diffValue * progressMultiplier);
		sb.setMax(maxProgress);

		// The default is rounded to the decimals the bar can represent before both controls are
		// set from it.
		final double newValue = MH.round(defaultValue, decimalsCount);
		percent = MH.getValuePercent(newValue, minValue, maxValue);
		sb.setProgress((int) Math.round(percent * maxProgress));
		et.setText( getTextValue(newValue, decimalsCount, showAsPercent) );

		unit.setText(unitLabel != null ? unitLabel : (showAsPercent ? "%" : "p"));

		sb.setOnSeekBarChangeListener(new OnProgressChangedListener() {
			@Override
			public void onChanged(int progress) {
				if(ignoreChangeEvents == false)
					onValueChanged(progress);
			}
		} );

		prepareEditText(activity, et, new OnEditTextChangedListener() {
			@Override
			public void onTextChanged() {
				if(ignoreChangeEvents)
					return;
				D.w("this=" + this);

				double newValue;
				try {
					if (showAsPercent) {
						// The bounds are scaled by 100 and the parsed number is divided back by
						// 100, so typing 25 gives 0.25 before rounding to 4 decimals.
						float newPercentValue = AH.parseEditFloat(et, (float) minValue * 100, (float) maxValue * 100);
						newValue = MH.round(newPercentValue / 100.0, decimalsCount);
					} else {
						double newValueF = AH.parseEditFloat(et, (float) minValue, (float) maxValue);
						newValue = MH.round(newValueF, decimalsCount);
					}
				}catch(Throwable e) {
					AH.msg(activity, "Invalid line spacing value, please enter a value between "+getTextValue(minValue, decimalsCount, showAsPercent)+" and "+getTextValue(maxValue, decimalsCount, showAsPercent));
					newValue = defaultValue;
				}

				double percent = MH.getValuePercent(newValue, minValue, maxValue);
				// The bar is moved without its listener, which would report a second value
				// recomputed from the progress; the field shows the committed value.
				ignoreChangeEvents = true;
				sb.setProgress((int)Math.round(maxProgress * percent));
				et.setText(getTextValue(newValue, decimalsCount, showAsPercent));
				ignoreChangeEvents = false;

				if(onChangedListener != null)
					onChangedListener.onChanged(newValue);
			}
		});
	}

	public void prepareEditText(final Activity activity, final EditText et, final OnEditTextChangedListener onEditTextChangedListener) {
		AH.hideKeyboard(activity, et);
		final EditTextParams etp = new EditTextParams(et, onEditTextChangedListener);

		// Touches always return true, so the field never handles them itself; a numpad popup opens
		// only when more than MH.nanoSec(1) nanoseconds have passed since the last one.
		et.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(System.nanoTime() - lastTimeShownNumpad > MH.nanoSec(1)) {
					final EditText et = (EditText) v;
					lastTimeShownNumpad = System.nanoTime();
					AH.requestFocusWithoutKeyboard(activity, v);
					et.selectAll();
					NumpadPopupWindow npw = new NumpadPopupWindow(activity, null, ((BaseApplication) activity.getApplication()).settThemeResid, false);
					npw.show(etp);
				}
				return true;
			}
		});

		// Gaining focus selects all the text and hides the keyboard; losing focus is what commits
		// the typed value through onTextChanged.
		et.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				final EditText et = (EditText) v;
				if(v.isFocused()) {
					et.selectAll();
					AH.hideKeyboard(activity, v);
				} else {
					onEditTextChangedListener.onTextChanged();
				}
			}
		});
	}

	public interface OnEditTextChangedListener {
		public void onTextChanged();
	}


	protected static CharSequence getTextValue(double newValue, int decimalsCount, boolean showAsPercent) {
		// Percent mode truncates to a whole percent: 0.125 shows as "12". The product is rounded
		// first, so 0.29 (28.999...) shows as "29".
		return String.valueOf(showAsPercent ? (int)MH.round(newValue * 100, decimalsCount) : MH.toString(newValue));
	}

	public void onValueChanged(int progress) {
		// Inverts the bar's scale: progress 2500 of 10000 is 0.25 of the range before mapping and
		// rounding. With maxProgress 0 the double division yields NaN instead of throwing.
		double percent = (double) progress / maxProgress;
		double newValue = MH.round(MH.getPercentValue(percent, minValue, maxValue), decimalsCount);
		et.setText(getTextValue(newValue, decimalsCount, showAsPercent));
		if(onChangedListener != null)
			onChangedListener.onChanged(newValue);
	}

	public void setOnChangedListener(OnChangedListener onChangedListener) {
		this.onChangedListener = onChangedListener;
	}

	public void setShowAsPercent(boolean showAsPercent) {
		this.showAsPercent = showAsPercent;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public double getMinValue() { return minValue; }
	public double getMaxValue() { return maxValue; }

	public interface OnChangedListener {
		public void onChanged(double newValue);
	}

}

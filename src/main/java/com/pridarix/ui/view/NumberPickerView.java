/*
 * Number field with minus and plus buttons, bounded below by minNumber (default 10) and above by
 * maxNumber (default 10000). Button presses and setNumber write the field with the text watcher
 * detached, so that write does not fire the watcher, and setNumber notifies the listener itself
 * when asked. Typing fires the watcher, which reports whether the value is empty or below the
 * minimum and otherwise passes it to onNumberChanged, capped at the maximum.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;

public class NumberPickerView extends FrameLayout {

	private Button btnLess;
	private Button btnAdd;
	private EditText etNumber;
	private OnNumberChangedListener listener;
	private int minNumber = 10;
	private int maxNumber = 10000;
	private TextView tvTitle;

	public NumberPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Reads the title from index 0 of the NumberPickerView styleable and frees the TypedArray
		// before inflating.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerView);
		String title = ta.getString(0);
		ta.recycle();

		LayoutInflater.from(context).inflate(R.layout.view_number_picker, this, true);
		btnLess = (Button) findViewById(R.id.btn_less);
		etNumber = (EditText) findViewById(R.id.et_number);
		tvTitle = (TextView) findViewById(R.id.tv_title_label);
		btnAdd = (Button) findViewById(R.id.btn_add);

		tvTitle.setText(title);

		etNumber.addTextChangedListener(textWatcher);
		btnLess.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = etNumber.getText().toString();
				// An empty field jumps to the minimum; otherwise the value drops by one unless
				// that would go below minNumber, so with min 10 a field showing 10 stays at 10.
				if (TextUtils.isEmpty(number))
					setNumber(minNumber, true);
				else {
					int num = Integer.valueOf(number) - 1;
					if (num < minNumber)
						return;
					setNumber(num, true);
				}
			}
		});

		btnAdd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = etNumber.getText().toString();
				if (TextUtils.isEmpty(number))
					setNumber(minNumber, true);
				else {
					int num = Integer.valueOf(number) + 1;
					// A max of zero or less, or one not above the min, means no upper bound;
					// otherwise with max 10000 a field showing 10000 stays, since 10001 exceeds
					// it.
					if ((maxNumber <= 0) || (maxNumber <= minNumber))
						setNumber(num, true);
					else if (maxNumber >= num)
						setNumber(num, true);
				}

			}
		});
	}

	/**
	 * Detaches the watcher while writing so afterTextChanged does not run for this change, and
	 * places the cursor after the last digit.
	 */
	public void setNumber(int num, boolean hasChanged) {
		etNumber.removeTextChangedListener(textWatcher);
		String strNumber = String.valueOf(num);
		etNumber.setText(strNumber);
		etNumber.setSelection(strNumber.length());
		etNumber.addTextChangedListener(textWatcher);
		if ((listener != null) && (hasChanged))
			listener.onNumberChanged(num);
	}

	/**
	 * Returns -1 when the field is empty.
	 */
	public int getNumber(){
		String num = etNumber.getText().toString();
		if(!TextUtils.isEmpty(num))
			return Integer.valueOf(num);
		return -1;
	}
	
	/**
	 * A max at or below the min turns off the upper bound in both the plus button and the watcher.
	 */
	public void setMaxNumber(int max) {
		this.maxNumber = max;
	}

	public void setMinNumber(int min) {
		this.minNumber = min;
	}

	public void setOnNumberChangedListener(OnNumberChangedListener listener) {
		this.listener = listener;
	}

	private final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			String strNum = s.toString();
			if (TextUtils.isEmpty(strNum)) {
				if (listener != null)
					listener.onOutOfRange(true);
				return;
			}

			// Only typed input reaches this watcher, since setNumber detaches it before writing.
			int num = Integer.valueOf(strNum);
			if (num < minNumber) {
				if (listener != null)
					listener.onOutOfRange(true);
				return;
			}

			if (listener != null)
				listener.onOutOfRange(false);

			// The cap only changes the value reported to the listener; the field keeps showing
			// what was typed, so typing 12000 with max 10000 reports 10000.
			if ((maxNumber > minNumber) && (num > maxNumber)) {
				num = maxNumber;
			}

			if (listener != null)
				listener.onNumberChanged(num);
		}
	};

	public interface OnNumberChangedListener {
		void onNumberChanged(int num);

		void onOutOfRange(boolean outOfRange);
	}
}

/*
 * Overlays native EditText fields on an activity, each identified by an integer target, and lets
 * callers create, style, position, read and remove them. All fields sit in one RelativeLayout
 * layer, which SetActivity attaches to the current activity and moves when the activity changes.
 * Style settings are stored per target in sparse maps on the calling thread and are read only when
 * CreateKeyboard's runnable builds the field, so they must be set before that runnable runs. Most
 * other operations are posted to the UI thread and do nothing for a target with no field.
 */
package com.fensaria.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class KeyboardMgr {

	private static final String LogTag = "KeyboardMgr";

	private static KeyboardMgr g_keyboardMgr = null;

	private Activity m_activity = null;

	/**
	 * The single container for every field. It is created once with the first activity and reused
	 * afterwards, and SetActivity moves it to each new activity.
	 */
	private RelativeLayout m_keyboardLayer = null;

	// map
	private SparseArray<EditText> m_keybaordMap = new SparseArray<EditText>();

	/**
	 * Style maps are keyed by target. Their entries are read only when a field is created and are
	 * cleared together with the field in RemoveKeyboard.
	 */
	private SparseArray<String> m_fontNameMap = new SparseArray<String>();

	private SparseArray<Float> m_fontSizeMap = new SparseArray<Float>();

	/**
	 * SparseIntArray returns 0 for a missing key, so a stored limit of 0 is treated the same as no
	 * entry and falls back to the default limit.
	 */
	private SparseIntArray m_maxWordsMap = new SparseIntArray();

	private SparseArray<String> m_placeHolderMap = new SparseArray<String>();

	/**
	 * Color.rgb always sets alpha to 0xFF, so even black (0,0,0) is stored as 0xFF000000 and
	 * passes the non-zero check in CreateKeyboard. Only a missing entry reads as 0.
	 */
	private SparseIntArray m_placeHolderColorMap = new SparseIntArray();

	// default style
	private String m_defaultFontName = "sans";

	/**
	 * The default size is in screen pixels. CreateKeyboard divides it by density before setting it
	 * in dip, so with density 2.0 the value 25 becomes 12.5 dip and renders as 25 px.
	 */
	private float m_defaultFontSize = 25;

	private int m_defaultMaxWords = 200;

	/**
	 * Keyboard Listener
	 */
	class KeyboardListener implements View.OnKeyListener {
		/**
		 * Hides the soft keyboard when Enter is pressed down. Returning false leaves the event
		 * unconsumed, so the EditText still handles every key itself, including Enter in
		 * multi-line fields.
		 */
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				LogMgr.LogDebug(LogTag, "keyCode-> " + keyCode);
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager inputManager = (InputMethodManager) m_activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(),
							0);
				}
			}
			return false;
		}
	}

	private KeyboardMgr() {}

	public static KeyboardMgr GetInstance() {
		if (g_keyboardMgr == null) {
			synchronized (KeyboardMgr.class) {
				if (g_keyboardMgr == null) {
					g_keyboardMgr = new KeyboardMgr();
					g_keyboardMgr.Init();
				}
			}
		}
		return g_keyboardMgr;
	}

	/**
	 * 
	 * setActivity
	 */
	public void SetActivity(Activity activity) {
		// A set m_activity means an earlier call created the layer and attached it to that
		// activity's view tree. A view can have only one parent, so the layer is detached here
		// before addContentView adds it again.
		if (m_activity != null) {
			// remove parent view
			ViewGroup parent = (ViewGroup) m_keyboardLayer.getParent();
			parent.removeView(m_keyboardLayer);
		}

		m_activity = activity;

		// The layer and its child fields survive an activity change, so fields created earlier
		// reappear in the new activity at the same positions.
		if (m_keyboardLayer == null) {
			m_keyboardLayer = new RelativeLayout(m_activity);
		}
		
	    RelativeLayout.LayoutParams digitLayerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
	    																			   RelativeLayout.LayoutParams.WRAP_CONTENT);
	    digitLayerParams.leftMargin = 0;
	    digitLayerParams.topMargin = 0;
		
		m_activity.addContentView(m_keyboardLayer, digitLayerParams);
	}

	/**
	 * 
	 * createKeyboard
	 */
	public void CreateKeyboard(final int target, final int x, final int y,
			final int width, final int height, final boolean isMultiLine) {

		LogMgr.LogDebug(LogTag, "CreateKeyboard-> ( " + x + ", " + y + ", "
				+ width + ", " + height + " ), isMulti: " + isMultiLine);
		
		// Builds the field on the UI thread. Calls that read the map on the calling thread, such
		// as GetText, see nothing for this target until this runnable has run.
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int key = target;

				/*****************************************
				 * 輸入框基礎設定
				 *****************************************/
				// set multi line
				final EditText keyboard = new EditText(m_activity);
				// Multi-line fields wrap instead of scrolling sideways, and their text starts at
				// the top of the box.
				if (isMultiLine) {
					keyboard.setSingleLine(false);
					keyboard.setHorizontallyScrolling(false);
					keyboard.setGravity(Gravity.TOP);
				} else {
					keyboard.setSingleLine(true);
				}

				// set font name
				if (m_fontNameMap.get(key) != null) {
					keyboard.setTypeface(Typeface.create(m_fontNameMap.get(key),
							Typeface.NORMAL));
				} else {
					keyboard.setTypeface(Typeface.create(m_defaultFontName,
							Typeface.NORMAL));
				}

				// set font size
				float density = m_activity.getResources()
						.getDisplayMetrics().density;
				if (m_fontSizeMap.get(key) != null) {
					float fontSize = m_fontSizeMap.get(key) / density;
					keyboard.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
				} else {
					float fontSize = m_defaultFontSize / density;
					keyboard.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
				}

				// set max word limit
				if (m_maxWordsMap.get(key) != 0) {
					keyboard.setFilters(new InputFilter[] { new android.text.InputFilter.LengthFilter(
							m_maxWordsMap.get(key)) });
				} else {
					keyboard.setFilters(new InputFilter[] { new android.text.InputFilter.LengthFilter(
							m_defaultMaxWords) });
				}

				// set placeholder
				if (m_placeHolderMap.get(key) != null
						&& m_placeHolderColorMap.get(key) != 0) {
					keyboard.setHint(m_placeHolderMap.get(key));
					keyboard.setHintTextColor(m_placeHolderColorMap.get(key));
				}

				keyboard.setOnKeyListener(new KeyboardListener());

				/*****************************************
				 * 輸入框位置與畫面配置
				 *****************************************/
				keyboard.setBackgroundColor(Color.TRANSPARENT);
				// x and y become the left and top margins inside the layer, so all four values are
				// in layer pixels. Padding is cleared after the view is added so the text starts
				// at the edge of the box.
				RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(width,	height);
				headerParams.leftMargin = x;
				headerParams.topMargin = y;
				m_keyboardLayer.addView(keyboard, headerParams);
				keyboard.setPadding(0, 0, 0, 0);

				// Creating a target that already exists adds a second view and replaces the map
				// entry. The earlier view stays in the layer, but later calls no longer reach it.
				m_keybaordMap.put(key, keyboard);
			}
		});
	}

	/**
	 * 
	 * removeKeyboard
	 */
	public void RemoveKeyboard(final int target) {

		LogMgr.LogDebug(LogTag, "RemoveJavaKeyboard-> " + target);

		// The check runs on the UI thread, after a CreateKeyboard posted before it.
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int key = target;

				// Styles are cleared only when a field exists. Styles set for a target that was
				// never created stay in the maps and apply to its next CreateKeyboard.
				if (m_keybaordMap.get(key) != null) {
					m_keyboardLayer.removeView(m_keybaordMap.get(key));
					m_keybaordMap.remove(key);

					m_fontNameMap.remove(key);
					m_fontSizeMap.remove(key);
					m_maxWordsMap.delete(key);
					m_placeHolderMap.remove(key);
					m_placeHolderColorMap.delete(key);
				}
			}
		});
	}

	/**
	 * 
	 * SetString
	 */
	public void SetString(final int target, final String str) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int key = target;

				if (m_keybaordMap.get(key) != null) {
					m_keybaordMap.get(key).setText(str);

					LogMgr.LogDebug(LogTag, "SetString-> " + key + ", " + str);
				}
			}
		});
	}

	/**
	 * 
	 * SetTextColor
	 */
	public void SetTextColor(final int target, final int r, final int g,
			final int b) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int key = target;

				if (m_keybaordMap.get(key) != null) {
					m_keybaordMap.get(key).setTextColor(Color.rgb(r, g, b));

					LogMgr.LogDebug(LogTag, "SetTextColor-> " + key + ", ( "
							+ r + ", " + g + ", " + b + " )");
				}
			}
		});
	}

	/**
	 * 
	 * SetTextStyle
	 */
	public void SetTextStyle(final int target, final String fontName,
			final float fontSize, final int maxWords) {
		// Runs on the calling thread without posting and only records the values. A field that
		// already exists keeps its old font, size and limit, and the new ones take effect at the
		// next CreateKeyboard for this target.
		final int key = target;
		m_fontNameMap.put(key, fontName);
		m_fontSizeMap.put(key, fontSize);
		m_maxWordsMap.put(key, maxWords);

		LogMgr.LogDebug(LogTag, "SetTextStyle-> target:" + target
				+ ", fontName:" + fontName + ", fontSize:" + fontSize
				+ ", maxWords:" + maxWords);
	}

	/**
	 * 
	 * SetTextIsSecure
	 */
	public void SetTextIsSecure(final int target) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int key = target;

				if (m_keybaordMap.get(key) != null) {
					// The text class plus the password variation marks the field as a password,
					// and the transformation method is set as well so the text on screen is
					// masked.
					m_keybaordMap.get(key).setInputType(
							InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					m_keybaordMap.get(key).setTransformationMethod(
							PasswordTransformationMethod.getInstance());

					LogMgr.LogDebug(LogTag, "SetTextIsSecure-> " + key);
				}
			}
		});

	}

	/**
	 * 
	 * GetText
	 */
	public String GetText(final int target) {
		// Reads the field directly on the calling thread instead of posting. It returns an empty
		// string when no field exists for the target yet, including while the target's
		// CreateKeyboard runnable is still queued.
		final int key = target;

		String textStr = "";
		if (m_keybaordMap.get(key) != null) {
			textStr = m_keybaordMap.get(key).getText().toString();

			LogMgr.LogDebug(LogTag, "GetText-> " + key + ": " + textStr);
		}
		return textStr;
	}

	/**
	 * 
	 * changeTextArea
	 */
	public void ChangeTextArea(final int target, final int x, final int y,
			final int width, final int height) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int key = target;

				if (m_keybaordMap.get(key) != null) {
					RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
							width, height);
					headerParams.leftMargin = x;
					headerParams.topMargin = y;
					m_keyboardLayer.updateViewLayout(m_keybaordMap.get(key),
							headerParams);

					LogMgr.LogDebug(LogTag, "ChangeTextArea-> " + key + ": ( "
							+ x + ", " + y + ", " + width + ", " + height
							+ " )");
				}
			}
		});
	}

	/**
	 * 
	 * closeKeyboard
	 */
	public void CloseKeyboard(final int target) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int key = target;

				if (m_keybaordMap.get(key) != null) {
					InputMethodManager imm = (InputMethodManager) m_activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Uses the field's own window token, so the soft keyboard is hidden for the
					// window that holds the layer. The field's focus is not changed.
					imm.hideSoftInputFromWindow(m_keybaordMap.get(key)
							.getWindowToken(), 0);

					LogMgr.LogDebug(LogTag, "CloseKeyboard-> " + key);
				}
			}
		});
	}

	/**
	 * 
	 * setFocus
	 */
	public void SetFocus(final int target) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int key = target;

				if (m_keybaordMap.get(key) != null) {
					m_keybaordMap.get(key).setFocusable(true);
					m_keybaordMap.get(key).requestFocus();

					LogMgr.LogDebug(LogTag, "SetFocus-> " + key);
				}
			}
		});
	}

	/**
	 * 
	 * setIsVisible
	 */
	public void SetIsVisible(final int target, final boolean isVisible) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int key = target;

				if (m_keybaordMap.get(key) != null) {
					if (isVisible) {
						m_keybaordMap.get(key).setVisibility(View.VISIBLE);
					} else {
						// GONE rather than INVISIBLE, so a hidden field takes no layout space. The
						// field and its text stay in the map.
						m_keybaordMap.get(key).setVisibility(View.GONE);
					}

					LogMgr.LogDebug(LogTag, "SetIsVisible-> " + key + ": "
							+ isVisible);
				}
			}
		});

	}

	/**
	 * 
	 * useNumberType
	 */
	public void UseNumberType(final int target) {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int key = target;

				if (m_keybaordMap.get(key) != null) {
					// Sets the whole input type, which replaces any password type applied earlier
					// by SetTextIsSecure.
					m_keybaordMap.get(key).setInputType(
							InputType.TYPE_CLASS_NUMBER);

					LogMgr.LogDebug(LogTag, "UserNumberType-> " + key);
				}
			}
		});
	}

	/**
	 * 
	 * setPlaceHolder
	 */
	public void SetPlaceHolder(int target, String placeHolder, int r, int g,
			int b) {

		final int key = target;

		LogMgr.LogDebug(LogTag, "SetPlaceHolder-> " + key + ": " + placeHolder);

		// Stored only. As with SetTextStyle, the hint appears only on fields created after this
		// call, and both the text and a colour must be present for it to apply.
		m_placeHolderMap.put(key, placeHolder);
		m_placeHolderColorMap.put(key, Color.rgb(r, g, b));
	}

	/**
	 * Public Static Methods
	 */
	public static void CreateJavaKeyboard(final int target, final int x,
			final int y, final int width, final int height,
			final int isMultiLine) {

		// Only 1 gives a multi-line field; 0 and any other value give a single-line field.
		final boolean multi = isMultiLine == 1 ? true : false;

		GetInstance().CreateKeyboard(target, x, y, width, height, multi);
	}

	public static void RemoveJavaKeyboard(final int target) {
		GetInstance().RemoveKeyboard(target);
	}

	public static void SetStringWithJavaKeyboard(final int target,
			final String text) {
		GetInstance().SetString(target, text);
	}

	public static void SetTextColorWithJavaKeyboard(final int target,
			final int r, final int g, final int b) {
		GetInstance().SetTextColor(target, r, g, b);
	}

	public static void SetTextStyleWithJavaKeyboard(final int target,
			final String fontName, final float fontSize, final int maxWords) {
		GetInstance().SetTextStyle(target, fontName, fontSize, maxWords);
	}

	public static void SetTextIsSecureWithJavaKeyboard(final int target) {
		GetInstance().SetTextIsSecure(target);
	}

	public static String GetTextWithJavaKeyboard(int target) {
		return GetInstance().GetText(target);
	}

	public static void ChangeTextAreaWithJavaKeyboard(int target, int x, int y,
			int width, int height) {
		GetInstance().ChangeTextArea(target, x, y, width, height);
	}

	public static void CloseKeyboardWithJavaKeyboard(final int target) {
		GetInstance().CloseKeyboard(target);
	}

	public static void SetFocusWithJavaKeyboard(final int target) {
		GetInstance().SetFocus(target);
	}

	public static void SetIsVisibleWithJavaKeyboard(final int target,
			final boolean isVisible) {
		GetInstance().SetIsVisible(target, isVisible);
	}

	public static void UseNumberTypeWithJavaKeyboard(final int target) {
		GetInstance().UseNumberType(target);
	}

	public static void SetPlaceHolderWithJavaKeyboard(final int target,
			final String placeHolder, final int r, final int g, final int b) {
		GetInstance().SetPlaceHolder(target, placeHolder, r, g, b);
	}

	/**
	 * Init
	 */
	private void Init() {

	}

}

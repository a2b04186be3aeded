/*
 * Implements an input method service that shows a custom on-screen keyboard once an activation
 * flag is stored in shared preferences, and otherwise shows a panel that sends the user to an
 * activation screen. onCreateInputView builds three Keyboard layouts from one XML file and
 * registers the service as the key listener. onKey then switches the layout, commits text through
 * the current InputConnection, or edits the shift state. Shift state lives in the caps and allCaps
 * fields, the time of the last shift press, and the normal keyboard's own shifted flag, which
 * every letter check reads. onFinishInput drops the normal keyboard, and onKey rebuilds it lazily
 * before reading it.
 */
package com.belvedex.keyboard.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.belvedex.keyboard.app.activity.ActivationCodeActivity;
import com.belvedex.keyboard.app.util.CustomizedExceptionHandler;
import com.belvedex.keyboard.app.util.Utilities;

/**
 * Acts as both the service and the KeyboardView listener, so key events from the view arrive in
 * onKey, onPress and onRelease of this same instance.
 */
public class SimpleIME extends InputMethodService implements
		KeyboardView.OnKeyboardActionListener {
	private Context mContext;

	private KeyboardView keyboardView;
	private Keyboard symbolKeyBoard;
	private Keyboard symbolKeyBoard_2;
	private Keyboard normalKeyBoard;
	private InputMethodManager mInputMethodManager;
	/**
	 * Holds the R.integer resource id of the layout on screen, used only as a tag compared against
	 * the same ids; it starts at the normal layout and is changed only by the mode-change and -99
	 * keys.
	 */
	private int mKeyboardState = R.integer.keyboard_normal;
	private LatinKeyboardView kv;
	private View customView;
	private Handler mHandler;
	Context mHostActivity;
	SharedPreferences sharedpreferences;
	/**
	 * Preference key of the boolean read in onCreateInputView; while it is false or absent the
	 * keyboard view stays hidden.
	 */
	public static final String CODE_ACTIVATE = "code-activate";
	private PopupWindow popup;

	@Override
	public View onCreateInputView() {
		// The activation flag is read again on every call of this method, so a stored activation
		// takes effect the next time the input view is created.
		View view = getLayoutInflater().inflate(R.layout.keyboard, null);
		kv = view.findViewById(R.id.keyboardView);
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// mHostActivity is the service itself; it serves as the Context for the activation Intent
		// and for the layouts built lazily in onKey.
		mHostActivity = this;
		sharedpreferences = getSharedPreferences("KeyboardPREFERENCES",
				Context.MODE_PRIVATE);
		if (sharedpreferences.getBoolean(CODE_ACTIVATE, false))
		{
			View notActivatedview = view.findViewById(R.id.not_activated_view);
			notActivatedview.setVisibility(View.GONE);
			// All three layouts come from the same XML file; the third argument is the Keyboard
			// mode id, which picks the rows loaded into each Keyboard.
			normalKeyBoard = new Keyboard(this, R.xml.qwerty,
					R.integer.keyboard_normal);
			symbolKeyBoard = new Keyboard(this, R.xml.qwerty,
					R.integer.keyboard_symbol);
			symbolKeyBoard_2 = new Keyboard(this, R.xml.qwerty,
					R.integer.keyboard_symbol_2);
			// caps starts true, so the first letter typed after the view is created is upper case.
			normalKeyBoard.setShifted(caps);
			kv.setKeyboard(normalKeyBoard);
			// init also installs a default uncaught exception handler for every thread of the
			// process, replacing any earlier default.
			init(this);
			kv.setPreviewEnabled(false);
			kv.setOnKeyboardActionListener(this);

		} else
		{
			View deactivatedview = view.findViewById(R.id.not_activated_view);
			deactivatedview.setVisibility(View.VISIBLE);
			// Without activation no Keyboard objects are built and no key listener is set, so
			// onKey is never reached from this view.
			kv.setVisibility(View.GONE);

			// set not activated screen
			View activatedKeypad = view.findViewById(R.id.activated_keypad);
			activatedKeypad.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Before opening the activation screen the user is moved off this keyboard:
					// back to the last input method if the system allows it, otherwise to the
					// picker.
					if (!mInputMethodManager.switchToLastInputMethod(getToken())) {
						mInputMethodManager.showInputMethodPicker();
					}
					Intent intent = new Intent(mHostActivity, ActivationCodeActivity.class);
					intent.putExtra("screenFlag", "CODE");
					// The flag is needed because the Intent is started from a service context
					// rather than from an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
		}
		return view;
	}

	/**
	 * Stores the given context in mContext; called only from the activated branch of
	 * onCreateInputView.
	 */
	private void init(Context mContext) {
		this.mContext = mContext;
		Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler("/mnt/sdcard/"));
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		Log.d("onTouchEvent", " onKeyLongPress =" + keyCode);
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Utilities.e("IME ", " onKeyDown");
		// Only the first back press, not auto-repeats, is offered to the view; if handleBack
		// consumes it, the framework's default back handling, which can hide the keyboard, is
		// skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (kv != null) {
				if (kv.handleBack()) {
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * True between onPress and onRelease of a key.
	 */
	private boolean keyPress = false;

	@Override
	public void onPress(int primaryCode) {
		keyPress = true;
	}

	@Override
	public void onRelease(int primaryCode) {
		keyPress = false;
	}

	/**
	 * Handles every key from the view in three stages: dismiss an open popup and stop, dispatch on
	 * the key code, then update the one-shot shift. The negative codes from -101 to -177 each
	 * commit one of two fixed strings, chosen by the normal keyboard's shifted flag.
	 */
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		Utilities.e("IME ", " onKey");
		InputConnection ic = getCurrentInputConnection();
		kv.setCurrentKey(primaryCode);
		// onFinishInput sets normalKeyBoard to null, and every shift check below reads it, so it
		// is rebuilt here before any of them run. The rebuilt keyboard starts unshifted, and the
		// view shows it while the normal layout is up.
		if(normalKeyBoard==null) {
			normalKeyBoard = new Keyboard(this, R.xml.qwerty,
					R.integer.keyboard_normal);
			if (mKeyboardState == R.integer.keyboard_normal) {
				kv.setKeyboard(normalKeyBoard);
			}
		}
		if (kv != null) {
			// While the view's popup is open, a key press only closes it: nothing is committed and
			// the shift update at the end is skipped.
			if (kv.popup != null && kv.popup.isShowing()) {
				kv.popup.dismiss();
				return;
			}
		}
		switch (primaryCode) {
			case Keyboard.KEYCODE_MODE_CHANGE:
				if (kv != null) {
					// Mode change toggles between the normal layout and the first symbol layout;
					// from the second symbol layout it also returns to normal, since any state
					// other than normal takes the else branch.
					if (mKeyboardState == R.integer.keyboard_normal) {
						if (symbolKeyBoard == null) {
							symbolKeyBoard = new Keyboard(mHostActivity, R.xml.qwerty,
									R.integer.keyboard_symbol);
						}
						kv.setKeyboard(symbolKeyBoard);
						mKeyboardState = R.integer.keyboard_symbol;
					} else {
						if (normalKeyBoard == null) {
							normalKeyBoard = new Keyboard(mHostActivity, R.xml.qwerty,
									R.integer.keyboard_normal);
						}
						kv.setKeyboard(normalKeyBoard);
						mKeyboardState = R.integer.keyboard_normal;
					}
				}
				break;
			// -99 moves from the first symbol layout to the second, and from any other state,
			// including normal, to the first symbol layout. Unlike mode change it is not excluded
			// from the shift update below, so it also drops a one-shot shift.
			case -99:
				Utilities.e("IME ", " primaryCode == -99 mKeyboardState =" + mKeyboardState);
				if (mKeyboardState == R.integer.keyboard_symbol) {
					if (symbolKeyBoard_2 == null) {
						symbolKeyBoard_2 = new Keyboard(mHostActivity, R.xml.qwerty,
								R.integer.keyboard_symbol_2);
					}
					kv.setKeyboard(symbolKeyBoard_2);
					mKeyboardState = R.integer.keyboard_symbol_2;
				} else {
					if (symbolKeyBoard == null) {
						symbolKeyBoard = new Keyboard(mHostActivity, R.xml.qwerty,
								R.integer.keyboard_symbol);
					}
					kv.setKeyboard(symbolKeyBoard);
					mKeyboardState = R.integer.keyboard_symbol;
				}
				break;
			case LatinKeyboardView.KEYCODE_OPTIONS:
				// From API 28 the service's own switch methods are used: first the previous input
				// method, then the next one of any type, then the picker. Older versions go
				// through InputMethodManager with the window token from getToken.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					if (!switchToPreviousInputMethod()) {
						if (!switchToNextInputMethod(false)) {
							mInputMethodManager.showInputMethodPicker();
						}
					}
				} else {
					if (!mInputMethodManager.switchToLastInputMethod(getToken())) {
						mInputMethodManager.showInputMethodPicker();
					}
				}
				break;
			case -101:
				// The shifted check reads normalKeyBoard even while a symbol layout is shown, so
				// the string chosen here follows the normal layout's shift state.
				if (normalKeyBoard.isShifted()) {
					// The escaped text is turned into real characters at run time by unescapeJava,
					// one char per four-digit escape.
					ic.commitText(unescapeJava("\\u0041\\u0331"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0061\\u0331"), 1);
				break;
			case -102:
				if (normalKeyBoard.isShifted()) {
					// This branch commits a Java literal directly, while the other branch passes
					// an escape through unescapeJava; both give a String of real characters.
					ic.commitText("\u0197", 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0268"), 1);
				break;
			case -103:
				if (normalKeyBoard.isShifted()) {
					ic.commitText("\u014a", 1);
					break;
				}
				ic.commitText("\u014b", 1);
				break;
			case -104:
				if (normalKeyBoard.isShifted()) {
					ic.commitText("NY", 1);
					break;
				}
				ic.commitText("ny", 1);
				break;
			case -105:
				if (normalKeyBoard.isShifted()) {
					ic.commitText("\u0244", 1);
					break;
				}
				ic.commitText("\u0289", 1);
				break;
			case -106:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0041\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0061\\u0301"), 1);
				break;
			case -107:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0041\\u0302"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0061\\u0302"), 1);
				break;
			case -108:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0041\\u030C"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0061\\u030C"), 1);
				break;
			case -109:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0041\\u0041"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0061\\u0061"), 1);
				break;
			case -110:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0041\\u0301\\u0041\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0061\\u0301\\u0061\\u0301"), 1);
				break;
			case -111:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0041\\u0301\\u0041"), 1);
					break;
				}
				ic
						.commitText(unescapeJava("\\u0061\\u0301\\u0061"), 1);
				break;
			case -112:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0041\\u0041\\u0301"), 1);
					break;
				}
				ic
						.commitText(unescapeJava("\\u0061\\u0061\\u0301"), 1);
				break;
			case -114:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u00C1\\u0331"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u00E1\\u0331"), 1);
				break;
			case -115:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u00C2\\u0331"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u00E2\\u0331"), 1);
				break;
			case -116:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u01CD\\u0331"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u01CE\\u0331"), 1);
				break;
			case -117:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0041\\u0331\\u0041\\u0331"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0061\\u0331\\u0061\\u0331"), 1);
				break;
			case -118:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u00C1\\u0331\\u00C1\\u0331"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u00E1\\u0331\\u00E1\\u0331"), 1);
				break;
			case -119:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u00C1\\u0331\\u0041\\u0331"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u00E1\\u0331\\u0061\\u0331"), 1);
				break;
			case -120:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0041\\u0331\\u00C1\\u0331"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0061\\u0331\\u00E1\\u0331"), 1);
				break;
			case -122:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0045\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0065\\u0301"), 1);
				break;
			case -123:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0045\\u0302"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0065\\u0302"), 1);
				break;
			case -124:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0045\\u030C"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0065\\u030C"), 1);
				break;
			case -125:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0045\\u0045"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0065\\u0065"), 1);
				break;
			case -126:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0045\\u0301\\u0045\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0065\\u0301\\u0065\\u0301"), 1);
				break;
			case -127:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0045\\u0301\\u0045"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0065\\u0301\\u0065"), 1);
				break;
			case -128:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0045\\u0045\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0065\\u0065\\u0301"), 1);
				break;
			case -131:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0049\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0069\\u0301"), 1);
				break;
			case -132:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0049\\u0302"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0069\\u0302"), 1);
				break;
			case -133:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0049\\u030C"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0069\\u030C"), 1);
				break;
			case -134:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0049\\u0049"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0069\\u0069"), 1);
				break;
			case -135:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0049\\u0301\\u0049\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0069\\u0301\\u0069\\u0301"), 1);
				break;
			case -136:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0049\\u0301\\u0049"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0069\\u0301\\u0069"), 1);
				break;
			case -137:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0049\\u0049\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0069\\u0069\\u0301"), 1);
				break;
			case -141:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u004f\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u006f\\u0301"), 1);
				break;
			case -142:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u004f\\u0302"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u006f\\u0302"), 1);
				break;
			case -143:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u004f\\u030C"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u006f\\u030C"), 1);
				break;
			case -144:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u004f\\u004f"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u006f\\u006f"), 1);
				break;
			case -145:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u004f\\u0301\\u004f\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u006f\\u0301\\u006f\\u0301"), 1);
				break;
			case -146:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u004f\\u0301\\u004f"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u006f\\u0301\\u006f"), 1);
				break;
			case -147:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u004f\\u004f\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u006f\\u006f\\u0301"), 1);
				break;
			case -151:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0197\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0268\\u0301"), 1);
				break;
			case -152:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0197\\u0302"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0268\\u0302"), 1);
				break;
			case -153:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0197\\u030C"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0268\\u030C"), 1);
				break;
			case -154:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0197\\u0197"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0268\\u0268"), 1);
				break;
			case -155:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0197\\u0301\\u0197\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0268\\u0301\\u0268\\u0301"), 1);
				break;
			case -156:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0197\\u0301\\u0197"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0268\\u0301\\u0268"), 1);
				break;
			case -157:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0197\\u0197\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0268\\u0268\\u0301"), 1);
				break;
			case -161:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0055\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0075\\u0301"), 1);
				break;
			case -162:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0055\\u0302"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0075\\u0302"), 1);
				break;
			case -163:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0055\\u030C"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0075\\u030C"), 1);
				break;
			case -164:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0055\\u0055"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0075\\u0075"), 1);
				break;
			case -165:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0055\\u0301\\u0055\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0075\\u0301\\u0075\\u0301"), 1);
				break;
			case -166:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0055\\u0301\\u0055"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0075\\u0301\\u0075"), 1);
				break;
			case -167:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0055\\u0055\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0075\\u0075\\u0301"), 1);
				break;
			case -171:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0244\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0289\\u0301"), 1);
				break;
			case -172:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0244\\u0302"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0289\\u0302"), 1);
				break;
			case -173:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0244\\u030C"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0289\\u030C"), 1);
				break;
			case -174:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0244\\u0244"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0289\\u0289"), 1);
				break;
			case -175:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0244\\u0301\\u0244\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0289\\u0301\\u0289\\u0301"), 1);
				break;
			case -176:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0244\\u0301\\u0244"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0289\\u0301\\u0289"), 1);
				break;
			case -177:
				if (normalKeyBoard.isShifted()) {
					ic.commitText(unescapeJava("\\u0244\\u0244\\u0301"), 1);
					break;
				}
				ic.commitText(unescapeJava("\\u0289\\u0289\\u0301"), 1);
				break;
			// -181 has no shifted form and commits the same string whatever the shift state.
			case -181:
				ic.commitText(unescapeJava("\\u0057\\u0336"), 1);
				break;
			// Sends enter as a key-down and a key-up. Shift is then set, so the next letter after a
			// new line is upper case.
			case Keyboard.KEYCODE_DONE:
				ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_ENTER));
				ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_ENTER));
				caps = true;
				normalKeyBoard.setShifted(true);
				kv.invalidateAllKeys();
				break;

			// With no selection, one character before the cursor is removed; with a selection, the
			// selection is replaced by an empty commit.
			case Keyboard.KEYCODE_DELETE:
				try {
					CharSequence selectedText = ic.getSelectedText(0);
					if (TextUtils.isEmpty(selectedText)) {

						ic.deleteSurroundingText(1, 0);
					} else {

						ic.commitText("", 1);
					}

					// getExtractedText may return null when the editor gives no text, and shift is
					// then left alone. Only the keyboard's shifted flag is changed below, not
					// caps. Any exception from the connection is printed, and the key is otherwise
					// ignored.
					if (ic.getExtractedText(new ExtractedTextRequest(), 0) != null) {
						CharSequence sData = ic.getExtractedText(
								new ExtractedTextRequest(), 0).text;
						if (TextUtils.isEmpty(sData)) {
							// field is empty: turn shift on
							normalKeyBoard.setShifted(true);
							kv.invalidateAllKeys();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				// Positive codes are committed as the char with that value. Code 181 skips the
				// case check and is committed unchanged; other letters are upper-cased while the
				// normal keyboard is shifted.
				char code = (char) primaryCode;
				if (primaryCode == 181) {
					ic.commitText(String.valueOf(code), 1);
				} else {
					if (Character.isLetter(code) && normalKeyBoard.isShifted()) {
						code = Character.toUpperCase(code);
					}
					ic.commitText(String.valueOf(code), 1);
				}
				break;
			case Keyboard.KEYCODE_SHIFT:
				// Two shift presses less than 500 ms apart while caps is on lock shift. Example: a
				// press at t=0 with the key unshifted takes the else branch, setting caps to true
				// and clickTime to 0; a press at t=300 finds caps true and 300 < 500, so allCaps
				// becomes true. A later press after 500 ms takes the else branch and turns shift
				// off.
				if (caps && System.currentTimeMillis() - clickTime < 500) {
					allCaps = true;
					caps = true;
					clickTime = System.currentTimeMillis();
					normalKeyBoard.setShifted(allCaps);
					kv.setKeyboard(normalKeyBoard);
					kv.invalidateAllKeys();
				} else {
					allCaps = false;
					clickTime = System.currentTimeMillis();
					caps = !normalKeyBoard.isShifted();
					normalKeyBoard.setShifted(caps);
					kv.setKeyboard(normalKeyBoard);
					kv.invalidateAllKeys();
				}
				break;
		}
		// every key except delete, enter, mode switch and shift drops a one-shot shift
		if (primaryCode != Keyboard.KEYCODE_DELETE && primaryCode != Keyboard.KEYCODE_DONE
				&& primaryCode != Keyboard.KEYCODE_MODE_CHANGE && primaryCode != Keyboard.KEYCODE_SHIFT) {
			// Shift is dropped only when it is not locked by allCaps. When it is locked, or when
			// shift was already off, a '.', '?' or '!' turns shift on, so the next letter starts
			// upper case.
			if (!allCaps && normalKeyBoard.isShifted()) {
				caps = false;
				normalKeyBoard.setShifted(caps);
				kv.invalidateAllKeys();
			} else if (primaryCode == '.' || primaryCode == '?'
					|| primaryCode == '!' || primaryCode == Keyboard.KEYCODE_DONE)
			{
				caps = true;
				normalKeyBoard.setShifted(caps);
				kv.invalidateAllKeys();
			}
		}
	}

	/**
	 * Returns the window token of the service's input window, or null when the dialog or its
	 * window does not exist yet; both callers pass it to InputMethodManager.
	 */
	private IBinder getToken() {
		final Dialog dialog = getWindow();
		if (dialog == null) {
			return null;
		}
		final Window window = dialog.getWindow();
		if (window == null) {
			return null;
		}
		return window.getAttributes().token;
	}

	/**
	 * Replaces each backslash-u escape with the char whose code is the four hex digits after it,
	 * keeping other text as is. Trace for p, an escape, four hex digits, then q: position is 1, so
	 * p is appended; the digits are parsed in base 16 into one char; the rest, q, holds no escape
	 * and is appended. An escape with fewer than four characters after it throws
	 * StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
	 */
	public static String unescapeJava(String escaped) {
		// A string with no escape is returned as the same object.
		if (escaped.indexOf("\\u") == -1)
			return escaped;

		String processed = "";

		int position = escaped.indexOf("\\u");
		while (position != -1) {
			if (position != 0)
				processed += escaped.substring(0, position);
			String token = escaped.substring(position + 2, position + 6);
			escaped = escaped.substring(position + 6);
			processed += (char) Integer.parseInt(token, 16);
			position = escaped.indexOf("\\u");
		}
		processed += escaped;

		return processed;
	}

	/**
	 * Text and swipe events from the view are ignored; all input goes through onKey.
	 */
	@Override
	public void onText(CharSequence text) {
	}
	public static int currentKey;
	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeUp() {
	}

	/**
	 * Closes the view's popups via closing(), then drops normalKeyBoard for onKey to rebuild; caps
	 * and allCaps are not reset here. The hide request uses HIDE_IMPLICIT_ONLY, so it has no
	 * effect when the keyboard was shown explicitly.
	 */
	@Override
	public void onFinishInput() {
		if (kv != null) {
			kv.closing();
		}
		if (normalKeyBoard != null) {
			normalKeyBoard = null;
		}

		if (mInputMethodManager != null) {
			mInputMethodManager.hideSoftInputFromWindow(
					getToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		super.onFinishInput();
	}

	/**
	 * Time in milliseconds of the last shift press, compared with the next press for the 500 ms
	 * lock window.
	 */
	private long clickTime = 0;
	/**
	 * caps mirrors the last shift decision, and allCaps is the shift lock that stops letters from
	 * clearing shift.
	 */
	private boolean caps = true;
	private boolean allCaps = false;

}

/*
 * A keyboard view that is also the key listener for a second, popup keyboard, which it shows when
 * a key is long-pressed. Long presses on mode change, shift, and '0' on the phone keyboard send
 * substitute codes to this view's own listener. A long press on delete starts a repeating delete
 * that onTouchEvent stops when the finger lifts. Other keys with a popup layout load that layout
 * into the inner keyboard of the shared PopupWindow, and a key chosen there comes back through
 * onKey. The state these paths share is currentKey, mHandler and popup.
 */
package com.belvedex.keyboard.app;

import android.content.Context;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.belvedex.keyboard.app.util.CustomizedExceptionHandler;

import java.util.List;

public class LatinKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener {

    static final boolean DEBUG_AUTO_PLAY = false;
    private static final int MSG_TOUCH_DOWN = 1;
    private static final int MSG_TOUCH_UP = 2;
    /**
     * Negative codes, clear of the printable range, that the listener receives for a long press on
     * shift and on the mode-change key.
     */
    static final int KEYCODE_SHIFT_LONGPRESS = -101;
    static final int KEYCODE_OPTIONS = -100;
    private View customView;
    private KeyboardView keyboardView;
    /**
     * Code of the key last chosen or long-pressed; it is set back to 0 when a delete repeat stops.
     */
    public int currentKey = 0;
    public PopupWindow popup;
    private Context mContext;
    private boolean mDownDelivered;
    private Handler mHandler;
    Handler mHandler2;
    private boolean mPlaying;
    private int mStringIndex;
    private String mStringToPlay;


    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public  void setCurrentKey(int currentKey) {
        this.currentKey=currentKey;
    }

    private void init(Context context) {
        // This replaces the default handler for every thread in the process, not just this view's.
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler("/mnt/sdcard/"));
        mContext = context;
        FrameLayout container = new FrameLayout(context);
        // With a root given, inflate attaches the layout to the FrameLayout and returns that
        // container, so customView is the container and the lookup below searches inside it.
        customView = LayoutInflater.from(context).inflate(R.layout.keyboard_popup_keyboard,container);
        keyboardView = customView.findViewById(R.id.keyboardView);
        popup = new PopupWindow(context);
        popup.setContentView(customView);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);


    }

    public void setPhoneKeyboard(Keyboard phoneKeyboard) {
        this.mPhoneKeyboard = phoneKeyboard;
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeUp() {
    }

    @Override
    public void swipeDown(){
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // The inner popup keyboard's listener is this view (set in onLongPress), so choosing a
        // popup key closes the popup before the code goes on to the real listener.
        popup.dismiss();
        currentKey=primaryCode;
        getOnKeyboardActionListener().onKey(primaryCode, keyCodes);
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    // Repeats delete while the delete key is held down
    Runnable mAction=new Runnable() {
        @Override
        public void run() {
            // Sends one delete, then reposts itself every 100 ms for as long as mHandler is
            // non-null; onTouchEvent removes the callback and nulls the handler on lift.
            getOnKeyboardActionListener().onKey(Keyboard.KEYCODE_DELETE,null);
            if(mHandler!=null){
                mHandler.postDelayed(this,100);
            }
        }
    };

    @Override
    protected boolean onLongPress(Keyboard.Key popupKey) {

        currentKey=popupKey.codes[0];
        if (popupKey.codes[0] == Keyboard.KEYCODE_MODE_CHANGE) {
            getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
            return true;
        } else if(popupKey.codes[0] == Keyboard.KEYCODE_DELETE) {
            // The first delete comes 200 ms after the long press and then one every 100 ms, so
            // holding about 500 ms past the long press gives deletes near 200, 300, 400 and 500
            // ms.
            if(mHandler==null) {
                mHandler=new Handler();
                mHandler.postDelayed(mAction, 200);
            }else{
                mHandler.postDelayed(mAction, 200);
            }
            return true;
        } else if (popupKey.codes[0] == Keyboard.KEYCODE_SHIFT) {
            getOnKeyboardActionListener().onKey(KEYCODE_SHIFT_LONGPRESS, null);
            invalidateAllKeys();
            return true;
        } else if (popupKey.codes[0] == '0' && getKeyboard() == mPhoneKeyboard) {
            getOnKeyboardActionListener().onKey('+', null);
            return true;
        } else {
            Log.d("onLongPress"," else=");
            // With no popup layout (popupResId 0) nothing is shown, but true is still returned, so
            // the base class's own long-press handling is skipped.
            if (popupKey.popupResId != 0) {
                if(popup.isShowing()) popup.dismiss();
                // The keyboard is rebuilt on every long press, and the shift state picks the mode
                // argument that decides which rows of the popup layout load.
                if(isShifted()){
                    keyboardView.setKeyboard(new Keyboard(mContext, popupKey.popupResId, R.integer.keyboard_CAP));
                }else {
                    keyboardView.setKeyboard(new Keyboard(mContext, popupKey.popupResId, R.integer.keyboard_SMALL));
                }
                keyboardView.setPreviewEnabled(false);
                keyboardView.setOnKeyboardActionListener(this);
                popup.setContentView(customView);
                popup.setOutsideTouchable(false);
                // The popup is placed at the long-pressed key's x and y.
                popup.showAtLocation(this, Gravity.NO_GRAVITY,popupKey.x,popupKey.y);
            }
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            if(currentKey==Keyboard.KEYCODE_DELETE){
                Log.d("onTouchEvent"," ACTION_DOWN= DELETE");
            }
        } else if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
            // Any finger up or cancelled gesture, whatever key it was on, stops a running delete
            // repeat.
            if(mHandler!=null) {
                Log.d("onTouchEvent", " ACTION_UP= DELETE");
                mHandler.removeCallbacks(mAction);
                currentKey = 0;
                mHandler=null;
            }
        }
        // Every event still reaches the base class, so normal key detection carries on after the
        // delete-repeat handling.
        return super.onTouchEvent(me);
    }

    @Override
    public void setKeyboard(Keyboard keyboard) {
        super.setKeyboard(keyboard);
    }

    @Override
    public boolean handleBack() {
        Log.d("handleBack"," handleBack=");
        return super.handleBack();
    }

    /**
     * Indexed by character code, 0 to 255, once findKeys has filled it.
     */
    private Keyboard.Key[] mAsciiKeys = new Keyboard.Key[256];
    private Keyboard mPhoneKeyboard;

    private void findKeys() {
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (int i = 0; i < keys.size(); i++) {
            int code = keys.get(i).codes[0];
            // Codes outside 0–255, such as the negative special keys, are skipped, and a later key
            // with the same code overwrites an earlier one.
            if (code >= 0 && code <= 255) mAsciiKeys[code] = keys.get(i);
        }
    }


    @Override
    public void onText(CharSequence text) {
    }

    void startPlaying(String s) {
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }
}

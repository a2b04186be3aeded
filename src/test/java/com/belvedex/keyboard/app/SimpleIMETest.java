/*
 * Runs SimpleIME against a real EditText. start stores the activation flag, builds the service,
 * inflates its input view and connects an InputConnection wrapped to record every key-event
 * action. tap finds a key on the current layout by its first code and calls ime.onKey as the
 * view's listener would, so mode keys change which later codes can be found. Long-press tests go
 * through LatinKeyboardView's popup, and PickerShadow counts picker requests.
 */
package com.belvedex.keyboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.belvedex.keyboard.app.activity.ActivationCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PickerShadow.class)
public class SimpleIMETest {
    private SimpleIME ime;
    private View inputView;
    private LatinKeyboardView keyboardView;
    private EditText field;
    /**
     * Records the action of every KeyEvent sent through the connection, which is how the enter
     * key's down and up events are checked.
     */
    private final List<Integer> sentKeyActions = new ArrayList<>();

    @Before
    public void resetPicker() {
        PickerShadow.shown = 0;
    }

    private void start(boolean activated) {
        RuntimeEnvironment.getApplication().getSharedPreferences("KeyboardPREFERENCES", 0).edit()
                .putBoolean(SimpleIME.CODE_ACTIVATE, activated).commit();
        ime = Robolectric.buildService(SimpleIME.class).create().get();
        inputView = ime.onCreateInputView();
        keyboardView = inputView.findViewById(R.id.keyboardView);
        field = new EditText(RuntimeEnvironment.getApplication());
        connect();
    }

    private void connect() {
        EditorInfo info = new EditorInfo();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(new InputConnectionWrapper(field.onCreateInputConnection(info), false) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                sentKeyActions.add(event.getAction());
                return super.sendKeyEvent(event);
            }
        }, info);
    }

    private static Keyboard.Key key(KeyboardView view, int code) {
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            // Only the first code is compared, and the first match in layout order is used.
            if (key.codes[0] == code) return key;
        }
        // Thrown when a code is not on the current layout, for example '1' before -2 switches away
        // from letters.
        throw new AssertionError("no key " + code + " on this layout");
    }

    /** Sends a key as KeyboardView does on a tap. */
    private void tap(int... codes) {
        for (int code : codes) {
            Keyboard.Key key = key(keyboardView, code);
            ime.onKey(key.codes[0], key.codes); // the listener SimpleIME sets on its view
        }
    }

    private String text() {
        return field.getText().toString();
    }

    private KeyboardView longPress(int code) {
        keyboardView.onLongPress(key(keyboardView, code));
        // The popup holds its own view with the keyboardView id, which is returned so its keys can
        // be looked up.
        assertTrue(keyboardView.popup.isShowing());
        return keyboardView.popup.getContentView().findViewById(R.id.keyboardView);
    }

    @Test
    public void notActivatedKeyboardOnlyLeadsToActivation() {
        start(false);
        assertEquals(View.VISIBLE, inputView.findViewById(R.id.not_activated_view).getVisibility());
        assertEquals(View.GONE, keyboardView.getVisibility());
        // An inactive keyboard hides the key view and sets no layout on it.
        assertEquals(null, keyboardView.getKeyboard());

        inputView.findViewById(R.id.activated_keypad).performClick();
        // One click both asks for the picker and starts the activation screen with "CODE".
        // FLAG_ACTIVITY_NEW_TASK is set because the start comes from outside an activity.
        assertEquals(1, PickerShadow.shown);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivationCodeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("CODE", started.getStringExtra("screenFlag"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void typingCapitalisesFirstLetterAndKeepsOwnLetters() {
        start(true);
        assertEquals(View.GONE, inputView.findViewById(R.id.not_activated_view).getVisibility());
        // Input starts shifted: 'n' becomes "N" and shift drops. Each -1 below re-shifts for one
        // key, giving the capitals of the app's own keys.
        assertTrue(keyboardView.isShifted());
        tap('n', -104, ' ', -101, -102, -103, -105, 'e');
        assertEquals("Nny a\u0331\u0268\u014b\u0289e", text());
        assertFalse(keyboardView.isShifted());

        tap(-1, -101, -1, -104, -1, -102, -1, -103, -1, -105);
        assertEquals("Nny a\u0331\u0268\u014b\u0289eA\u0331NY\u0197\u014a\u0244", text());
    }

    @Test
    public void shiftTwiceQuicklyLocksCapitals() throws Exception {
        start(true);
        // 'a' is typed shifted as "A", then two quick shifts lock capitals for "BC".
        tap('a', -1, -1, 'b', 'c');
        assertEquals("ABC", text());
        // The 510 ms sleeps keep shift taps apart beyond the double-tap window. -1 unlocks, so 'd'
        // is lower case, and the next -1 turns shift on. After another pause -1 turns it off
        // again, so 'e' is lower case, giving "ABCde".
        Thread.sleep(510);
        tap(-1, 'd', -1);
        Thread.sleep(510);
        tap(-1, 'e');
        assertEquals("ABCde", text());
    }

    @Test
    public void sentenceEndAndEnterTurnShiftOnButSymbolsStayAsTheyAre() {
        start(true);
        tap('x', '.', 'y', '?', 'z', '!', 'w', ',', 'v', -4, 'u');
        // After '.', '?', '!' and enter (-4) the next letter is capitalised, but after ',' it is
        // not. The enter key's line break is removed before comparing.
        assertEquals("X.Y?Z!W,vU", text().replace("\n", ""));
        // Only the enter key goes out as key events, one down and one up.
        assertEquals(List.of(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), sentKeyActions);

        tap(-1, -1, -1, -2, '1', -99, 181, -2, 'q');
        // Symbol layouts (-2, then -99) type "1" and "µ" (181) whatever the shift state, and -2
        // returns to letters.
        assertEquals("X.Y?Z!W,vU1\u00b5Q", text().replace("\n", ""));
    }

    @Test
    public void deleteRemovesCharOrSelectionAndReShiftsEmptyField() {
        start(true);
        tap('a', 'b', 'c', -5);
        assertEquals("Ab", text());
        // With a selection, delete removes the whole selection and not one character. The field
        // still holds "b", so shift stays off.
        field.setSelection(0, 1);
        tap(-5);
        assertEquals("b", text());
        assertFalse(keyboardView.isShifted());
        field.setSelection(1);
        tap(-5);
        assertEquals("", text());
        // Deleting the last character empties the field, which turns shift back on.
        assertTrue(keyboardView.isShifted());
    }

    @Test
    public void typedKeysAndFieldTextStayOutOfLogs() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            start(true);
            tap('q', 'j', 'x', -5);
        } finally {
            System.setOut(stdout);
        }
        assertEquals("Qj", text());
        StringBuilder logged = new StringBuilder(out.toString());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) logged.append(item.msg);
        // 113, 106 and 120 are the decimal codes of q, j and x. Neither these codes nor the
        // resulting text may appear in stdout or the Robolectric log.
        for (String typed : new String[] {"Qj", "113", "106", "120"}) assertFalse(typed, logged.toString().contains(typed));
    }

    @Test
    public void longPressOnDeleteRepeatsUntilRelease() {
        start(true);
        tap('a', 'b', 'c', 'd', 'e');
        keyboardView.onLongPress(key(keyboardView, -5));
        // A long press on delete repeats: one character is gone by 200 ms and three by 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Abcd", text());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Ab", text());
        // ACTION_UP stops the repeat, so 500 ms more changes nothing.
        keyboardView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Ab", text());

        Robolectric.setupActivity(Activity.class).setContentView(inputView); // a cancel needs a window
        keyboardView.onLongPress(key(keyboardView, -5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // ACTION_CANCEL also stops the repeat, after one more character was removed.
        keyboardView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("A", text());
    }

    @Test
    public void tonePopupCommitsChosenKeyInShiftCase() {
        start(true);
        KeyboardView popup = longPress('a');
        assertEquals("A\u0301", key(popup, -106).label.toString());
        // Choosing a popup key through the view's onKey commits that key and closes the popup.
        keyboardView.onKey(-110, key(popup, -110).codes);
        assertFalse(keyboardView.popup.isShowing());
        assertEquals("A\u0301A\u0301", text());

        int[][] choices = {{-101, -117}, {'e', -128}, {'i', -131}, {'o', -144}, {-102, -155}, {'u', -162}, {-105, -173}, {'w', -181}};
        for (int[] choice : choices) {
            // Each pair long-presses the first key and picks the second code from its popup. By
            // now shift has dropped, so these commits are lower case.
            popup = longPress(choice[0]);
            keyboardView.onKey(choice[1], key(popup, choice[1]).codes);
        }
        assertEquals("A\u0301A\u0301a\u0331a\u0331ee\u0301i\u0301oo\u0268\u0301\u0268\u0301u\u0302\u0289\u030cW\u0336", text());
    }

    @Test
    public void tapWhilePopupShowsOnlyClosesIt() {
        start(true);
        longPress('o');
        // A tap while the popup is open only closes it, and nothing is typed.
        tap('b');
        assertFalse(keyboardView.popup.isShowing());
        assertEquals("", text());
    }

    @Test
    public void modeKeysSwitchLayoutsAndLongPressSwitchesInputMethod() {
        start(true);
        // -2 and -99 step through the symbol layouts and back, so 'q' is found again on the letter
        // layout.
        tap(-2, '1', -99, 181, -99, '2', -2, 'q');
        assertEquals("1\u00b52q", text());

        // A long press on the mode key asks for the input-method picker.
        keyboardView.onLongPress(key(keyboardView, -2));
        assertEquals(1, PickerShadow.shown);
    }

    @Test
    public void finishingInputDropsShiftAndBackIsPassedOn() {
        start(true);
        // After onFinishInput and a fresh connection, input no longer starts shifted, so 'a' stays
        // lower case.
        ime.onFinishInput();
        connect();
        tap('a');
        assertEquals("a", text());
        assertFalse(keyboardView.isShifted());
        // onKeyDown returns false for back, leaving the key to the system.
        assertFalse(ime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}

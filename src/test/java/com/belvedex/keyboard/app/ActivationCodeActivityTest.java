/*
 * Drives ActivationCodeActivity under Robolectric through its screens, its phone-state prompt and
 * its calls to the activation service, and checks views, toasts, started intents and the stored
 * activation flag. Before each test an ActivationStub server starts on a free port, and its
 * address goes into the BaseService.BASE_URL_PROPERTY system property. A test that needs other
 * replies calls serve, which points that property at a MockWebServer loaded with canned answers
 * before the activity opens. open builds and resumes the activity, openAllowed also grants
 * READ_PHONE_STATE, and await keeps idling the main looper because network replies come back from
 * other threads.
 */
package com.belvedex.keyboard.app;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.belvedex.keyboard.app.activity.ActivationCodeActivity;
import com.belvedex.keyboard.app.backend.BaseService;
import com.belvedex.keyboard.app.backend.data.ErrorMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import activation.ActivationStub;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PickerShadow.class)
public class ActivationCodeActivityTest {
    /**
     * openAllowed writes this as the secure ANDROID_ID. Tests then expect it as device_id in the
     * lookup and verify requests, and expect it to be absent from the shared log file.
     */
    private static final String DEVICE = "a1b2c3d4e5f6";
    /**
     * The toast expected when the lookup gets an HTTP 500 in failuresShowTheServicesMessages.
     */
    private static final String VERIFY_FAILED = "Unable to verify code. Please try again later.";
    private HttpServer standIn;
    private MockWebServer server;

    @Before
    public void startStandIn() throws Exception {
        // Port 0 lets the system pick any free port, and the next line reads the real port back
        // through getAddress.
        standIn = ActivationStub.start(0);
        // Tests that call serve overwrite this property before they open the activity, so their
        // requests reach the MockWebServer instead.
        System.setProperty(BaseService.BASE_URL_PROPERTY, "http://127.0.0.1:" + standIn.getAddress().getPort() + "/");
        // The counter is static, so without this reset the pickers counted in one test would carry
        // into the next.
        PickerShadow.shown = 0;
    }

    @After
    public void stopStandIn() throws Exception {
        standIn.stop(0);
        // server is set only in tests that called serve.
        if (server != null) server.shutdown();
        // Cleared so that a later test class never inherits the address of a port that is now
        // closed.
        System.clearProperty(BaseService.BASE_URL_PROPERTY);
    }

    /** A server of the test's own, for the answers the always-refusing stand-in never gives. */
    private void serve(MockResponse... answers) throws Exception {
        server = new MockWebServer();
        // MockWebServer hands out one queued answer per request, in order, so callers list answers
        // in the order the activity makes its calls.
        for (MockResponse answer : answers) server.enqueue(answer);
        server.start();
        // url("/") gives the base with a trailing slash, the same form used for the ActivationStub
        // address.
        System.setProperty(BaseService.BASE_URL_PROPERTY, server.url("/").toString());
    }

    private static MockResponse answer(boolean activated) {
        // Builds JSON in the shape of VerifyActivationCodeResponse. For example, answer(true)
        // gives {"message":"ok","data":{"code_status":true}}.
        return new MockResponse().setBody("{\"message\":\"ok\",\"data\":{\"code_status\":" + activated + "}}");
    }

    private static ActivationCodeActivity openAllowed(String screenFlag) {
        // Set before open so that requests made after the grant carry DEVICE as their device_id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        ActivationCodeActivity activity = open(screenFlag);
        // Robolectric keeps permissions granted on the application for the rest of a test. When
        // openAllowed is called again, as failuresShowTheServicesMessages does four times, no new
        // prompt is raised and the activity goes straight on.
        if (shadowOf(activity).getLastRequestedPermission() == null) return activity; // allowed before
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE);
        // The permission is granted on the application first, so anything the activity checks
        // after this callback also sees it as granted.
        activity.onRequestPermissionsResult(112, new String[]{READ_PHONE_STATE}, new int[]{PERMISSION_GRANTED});
        return activity;
    }

    private static int shown(ActivationCodeActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String startedAction(ActivationCodeActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started intent or null.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getAction();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("KeyboardPREFERENCES", 0);
    }

    private static boolean storedFlag() {
        return prefs().getBoolean(ActivationCodeActivity.CODE_ACTIVATE, false);
    }

    private static void storeFlag() {
        // commit writes synchronously, so an activity built right after this call already reads
        // the flag.
        prefs().edit().putBoolean(ActivationCodeActivity.CODE_ACTIVATE, true).commit();
    }

    private static void assertSettingsOpened(ActivationCodeActivity activity) {
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, startedAction(activity));
    }

    private static void assertToast(String text) throws InterruptedException {
        // Toasts raised from network callbacks appear only after the main looper runs, so the text
        // is polled rather than checked once.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void enableKeyboard(ActivationCodeActivity activity) {
        // Once SimpleIME is listed as enabled, the change-keyboard path shows the picker instead
        // of starting input-method settings.
        shadowOf(activity.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(List.of(
                new InputMethodInfo(activity.getPackageName(), SimpleIME.class.getName(), "keyboard", null)));
    }

    @Test
    public void pageFollowsStoredFlagAndScreenFlag() {
        // With no screenFlag the about-us layout shows. "CODE" switches to the code form, but when
        // the stored flag is set the success layout is shown instead.
        ActivationCodeActivity aboutUs = open(null);
        assertEquals(View.VISIBLE, shown(aboutUs, R.id.about_us_info_layout));
        assertEquals(View.GONE, shown(aboutUs, R.id.activation_code_layout));
        assertEquals(View.GONE, shown(aboutUs, R.id.progressBar));
        assertEquals(View.VISIBLE, shown(open("CODE"), R.id.activation_code_layout));

        storeFlag();
        ActivationCodeActivity success = open("CODE");
        assertEquals(View.VISIBLE, shown(success, R.id.activation_code_success_layout));
        assertEquals(View.GONE, shown(success, R.id.activation_code_layout));
    }

    @Test
    public void allowedPhoneStateAsksServiceAboutThisDevice() throws Exception {
        serve(answer(false));
        ActivationCodeActivity activity = open(null);
        // Opening without the permission only raises the prompt, and no request reaches the server
        // until it is granted.
        assertEquals(READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, server.getRequestCount());

        activity = openAllowed(null);
        // Waits up to 10 s because the lookup is answered off the main thread.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("GET", request.getMethod());
        assertEquals("/api/v1/activationcode/getactivationcodebydevice?device_id=" + DEVICE, request.getPath());
        // When a device id is found, the mobile field stays hidden.
        // deviceWithoutIdTakesMobileNumberAsId covers the other case.
        assertEquals(View.GONE, shown(activity, R.id.activation_mobile_et));
        // LogsTest shows that Utilities error lines go to this file. This check keeps the lookup's
        // logging free of the device id.
        File log = new File(Environment.getExternalStorageDirectory(), "jkss_log/jkss_log.txt");
        assertFalse(Files.readString(log.toPath()).contains(DEVICE));
    }

    @Test
    public void deniedPhoneStateClosesScreen() throws Exception {
        ActivationCodeActivity activity = open(null);
        // A denied answer shows a toast and finishes the activity.
        activity.onRequestPermissionsResult(112, new String[]{READ_PHONE_STATE}, new int[]{PERMISSION_DENIED});
        assertToast("K\u0268\u0268ne Jawri\u0301\u014bi\u0301.");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyCodeIsRefusedAfterTheLookup() throws Exception {
        // No serve call here, so the lookup is answered by ActivationStub.
        ActivationCodeActivity activity = openAllowed("CODE");
        EditText code = activity.findViewById(R.id.activation_code_et);
        activity.findViewById(R.id.verify_code_next).performClick();
        // The error is set on the code field only after the lookup returns, so the test waits for
        // it; the progress bar must be hidden again afterwards.
        await(() -> code.getError() != null);
        assertEquals(View.GONE, shown(activity, R.id.progressBar));
    }

    @Test
    public void refusedCodeShowsTheServiceMessage() throws Exception {
        ActivationCodeActivity activity = openAllowed("CODE");
        ((EditText) activity.findViewById(R.id.activation_code_et)).setText("JK-42");
        activity.findViewById(R.id.verify_code_next).performClick();
        assertToast("Activation code JK-42 is not valid for this device.");
        assertEquals(View.GONE, shown(activity, R.id.progressBar));
        assertEquals(View.VISIBLE, shown(activity, R.id.activation_code_layout));
        // A refused code leaves the form in place and stores no flag.
        assertFalse(storedFlag());
    }

    @Test
    public void deviceWithoutIdTakesMobileNumberAsId() throws Exception {
        // With SERIAL null, and open used instead of openAllowed so ANDROID_ID is not set to
        // DEVICE, the activity finds no device id and asks for a mobile number.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", null);
        serve(answer(false));
        ActivationCodeActivity activity = open("CODE");
        activity.onRequestPermissionsResult(112, new String[]{READ_PHONE_STATE}, new int[]{PERMISSION_GRANTED});
        assertToast("Device ID not found...");
        EditText mobile = activity.findViewById(R.id.activation_mobile_et);
        assertEquals(View.VISIBLE, mobile.getVisibility());

        // Worked case: "12345678" (eight digits) is refused with no request sent. "0712345678"
        // (ten digits) is sent as device_id, and then the empty code field gets its error.
        mobile.setText("12345678");
        activity.findViewById(R.id.verify_code_next).performClick();
        assertEquals(0, server.getRequestCount());

        mobile.setText("0712345678");
        activity.findViewById(R.id.verify_code_next).performClick();
        assertEquals("/api/v1/activationcode/getactivationcodebydevice?device_id=0712345678",
                server.takeRequest(10, TimeUnit.SECONDS).getPath());
        await(() -> ((EditText) activity.findViewById(R.id.activation_code_et)).getError() != null);
    }

    @Test
    public void acceptedCodeShowsSuccessAndOpensSettings() throws Exception {
        // Three answers for three calls: the lookup on the permission grant, the lookup again on
        // the click (both false), then the POST verify (true).
        serve(answer(false), answer(false), answer(true));
        ActivationCodeActivity activity = openAllowed("CODE");
        ((EditText) activity.findViewById(R.id.activation_code_et)).setText("JK-42");
        activity.findViewById(R.id.verify_code_next).performClick();
        await(() -> shown(activity, R.id.activation_code_success_layout) == View.VISIBLE);

        server.takeRequest();
        server.takeRequest();
        RecordedRequest verify = server.takeRequest();
        assertEquals("POST", verify.getMethod());
        assertEquals("/api/v1/activationcode/verifyactivationcode", verify.getPath());
        // The body is compared as an exact string, so field order and the operating_system value
        // must match as well.
        assertEquals("{\"device_id\":\"" + DEVICE + "\",\"activation_code\":\"JK-42\",\"operating_system\":\"35\"}",
                verify.getBody().readUtf8());
        assertTrue(storedFlag());
        assertEquals(View.GONE, shown(activity, R.id.progressBar));
        // An accepted code stores the flag, shows the success layout and starts input-method
        // settings.
        assertSettingsOpened(activity);
    }

    @Test
    public void alreadyActivatedDeviceConfirmsInDialog() throws Exception {
        // A lookup answering true opens a dialog. The flag stays unset until the dialog's positive
        // button is pressed.
        serve(answer(true));
        ActivationCodeActivity activity = openAllowed(null);
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertFalse(storedFlag());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click, so the flag, the layout and the started intent
        // are all in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(storedFlag());
        assertEquals(View.VISIBLE, shown(activity, R.id.activation_code_success_layout));
        assertSettingsOpened(activity);
    }

    @Test
    public void alreadyActivatedWhileEnteringCodeOpensSettingsLater() throws Exception {
        // The lookup at permission time answers false, and the lookup on the click answers true,
        // which is the already-activated case.
        serve(answer(false), answer(true));
        ActivationCodeActivity activity = openAllowed("CODE");
        activity.findViewById(R.id.verify_code_next).performClick();
        assertToast("Keypad is already activated on this device with another code, so you cannot try again.");
        assertTrue(storedFlag());
        assertEquals(View.VISIBLE, shown(activity, R.id.activation_code_success_layout));
        assertNull(startedAction(activity));
        // Advances the paused main-looper clock by 2 s, which releases the delayed start of
        // settings that was still null above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSettingsOpened(activity);
    }

    @Test
    public void aboutUsNextStoresFlagAndOpensSettings() {
        ActivationCodeActivity activity = open(null);
        // Next on the about-us page stores the flag even though no code was verified.
        activity.findViewById(R.id.about_us_next).performClick();
        assertTrue(storedFlag());
        assertSettingsOpened(activity);
    }

    @Test
    public void changeKeyboardOpensSettingsOrPicker() {
        ActivationCodeActivity activity = open(null);
        // No input method is enabled yet, so the click opens input-method settings.
        activity.findViewById(R.id.change_keyboard_btn).performClick();
        assertSettingsOpened(activity);

        enableKeyboard(activity);
        activity.findViewById(R.id.change_keyboard_btn).performClick();
        // The picker is posted with a 500 ms delay: at 499 ms the count is still 0, and one more
        // millisecond makes it 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, PickerShadow.shown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, PickerShadow.shown);
        assertNull(startedAction(activity));
    }

    @Test
    public void backFromSettingsOnSuccessPageShowsPicker() {
        storeFlag();
        ActivationCodeActivity activity = open(null);
        enableKeyboard(activity);
        activity.findViewById(R.id.about_us_next).performClick();
        // Settings are started for a result, and receiveResult plays the return from settings.
        // After that, the picker is posted with a 1000 ms delay: at 999 ms nothing is shown, and
        // at 1000 ms one picker is shown.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(settings, 0, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, PickerShadow.shown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, PickerShadow.shown);
    }

    @Test
    public void backLeavesCodeFormThenCloses() {
        ActivationCodeActivity activity = open("CODE");
        // The first back on the code form returns to the about-us page without finishing. The
        // second back finishes the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, shown(activity, R.id.about_us_info_layout));
        assertEquals(View.GONE, shown(activity, R.id.activation_code_layout));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failuresShowTheServicesMessages() throws Exception {
        // The 500 answer yields VERIFY_FAILED. A body whose data is a string instead of an object
        // yields SERVER_SYNTAX_ERROR.
        serve(new MockResponse().setResponseCode(500), new MockResponse().setBody("{\"data\":\"activated\"}"));
        openAllowed(null);
        assertToast(VERIFY_FAILED);
        // assertToast compares only the latest toast, and this reset clears the recorded toasts
        // before the next check.
        ShadowToast.reset();
        openAllowed(null);
        assertToast(ErrorMessage.SERVER_SYNTAX_ERROR);

        // With the server shut down, the next lookup cannot connect.
        server.shutdown();
        openAllowed(null);
        assertToast(ErrorMessage.SERVER_CONNECT_ERROR);

        // A null active network makes the activity report NO_INTERNET.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        openAllowed(null);
        assertToast(ErrorMessage.NO_INTERNET);
    }

    static ActivationCodeActivity open(String screenFlag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivationCodeActivity.class);
        if (screenFlag != null) intent.putExtra("screenFlag", screenFlag);
        // setup runs create, start, resume and visible, so the permission request made while the
        // screen opens has already happened.
        ActivationCodeActivity activity = Robolectric.buildActivity(ActivationCodeActivity.class, intent).setup().get();
        shadowOf(activity).getNextStartedActivity(); // the permission prompt
        return activity;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 s, idling the main looper each round so callbacks
        // posted from background threads run. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}

/*
 * Drives a keyboard app's activation flow: it finds a device identifier, asks a backend whether
 * that device is already activated, and lets the user submit an activation code. Three layouts
 * (about, code entry, success) are shown one at a time, chosen by the CODE_ACTIVATE flag in the
 * "KeyboardPREFERENCES" preferences and by the "screenFlag" extra. onCreate gets READ_PHONE_STATE
 * permission first, then getDeviceID fills imeiCode and calls checkActivationCode. The verify
 * button sets verifyNewCode and re-runs the check; onCheckActivationCodeResponse then either
 * accepts an existing activation or calls verifyActivationCode. A successful result stores the
 * flag and sends the user to input method settings, and onActivityResult offers the input method
 * picker on return.
 */
package com.belvedex.keyboard.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.belvedex.keyboard.app.R;
import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeReq;
import com.belvedex.keyboard.app.backend.models.VerifyActivationCodeResponse;
import com.belvedex.keyboard.app.backend.presenters.CheckActivationCodePresenter;
import com.belvedex.keyboard.app.backend.presenters.VerificationPresenter;
import com.belvedex.keyboard.app.backend.views.ICheckActivationCodeView;
import com.belvedex.keyboard.app.backend.views.IVerificationView;
import com.belvedex.keyboard.app.util.CustomizedExceptionHandler;
import com.belvedex.keyboard.app.util.Utilities;

import java.util.List;

/**
 * Acts as the view for two presenters. CheckActivationCodePresenter reports to
 * onCheckActivationCodeResponse, and VerificationPresenter reports to onVerificationResponse. Both
 * report failures through showMessage.
 */
public class ActivationCodeActivity extends AppCompatActivity implements IVerificationView, ICheckActivationCodeView {

    /**
     * Request code for the READ_PHONE_STATE permission request made in onCreate, matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 112;
    /**
     * Second permission request code handled in onRequestPermissionsResult; a denial closes the
     * activity just as it does for REQUEST_CODE.
     */
    private static final int WIFI_REQUEST_CODE = 1;
    /**
     * Passed with every input-method-settings launch so onActivityResult can tell those returns
     * apart.
     */
    private static final int INPUT_METHOD_SETTING_REQUEST = 146;
    /**
     * Preference key whose true value makes init open straight on the success layout. It is
     * written by the about-screen button, by a successful verification, by an already-activated
     * check and by the dialog's positive button.
     */
    public static final String CODE_ACTIVATE = "code-activate";
    /**
     * Only read on pre-Q devices in getDeviceID, for getDeviceId().
     */
    TelephonyManager telephonyManager;
    SharedPreferences sharedpreferences;
    EditText mobileNoEditTxt;
    EditText codeEditTxt;
    Button changeKeyboardBtn, abtNextBtn, verifyNextBtn;
    /**
     * verifyCode mirrors the code field on every text change. imeiCode is the device identifier
     * sent to both presenters; it stays null until getDeviceID or the mobile-number field sets it.
     */
    String verifyCode = "", imeiCode;
    VerificationPresenter presenter;
    /**
     * HTML text for enjoy_typing_tv; this and the next three strings are rendered through
     * Html.fromHtml in init, so the <BR> tags in about_us become line breaks.
     */
    String enjoyTypingText = "J\u0268\u0301 naa taga seeba\u0301a\u014ba'\u014b sa\u0331\u0301r\u0268\u0301-si\u0301 ni\u0301\u014b jaa\u0301\u014bo jalda\u0302w'i\u0301\u014b tesa le\u0301. Ri\u0301m ja\u0301a na\u0301 na\u0301a\u0301\u014b ja\u0302m!";
    String congratulations_text = "Da\u0331wwa\u0301 da\u0331wwa\u0301, seeba\u0301a\u014ba'\u014b sa\u0331\u0301r\u0268\u0301 riya\u0301s e\u014ba!";
    String about_us = "Joi\u014bi\u0302\u014bkwe\u030c'\u014b Seeba\u0301a\u014ba'\u014b Sa\u0331\u0301r\u0268\u0301 (JKSS) Poor'i\u0301\u014b Bele\u0301'\u014b seeba\u0301a\u014ba'\u014b sa\u0331\u0301r\u0268\u0301-ii a\u0301sa\u0301\u014b ki\u0301ye da\u0301i\u0301\u014b rim kaw na\u0301s t\u0289s\u0289 kaam na do\u014bgo\u0301re\u0301s k\u0268ndel. In seeba\u0301a\u014ba'\u014b sa\u0331\u0301r\u0268\u0301-si\u0301 g\u0289\u0289dpa\u0301a\u0301li\u0301 Joi\u014bi\u0302\u014bkwe\u030c pia\u0301 ki\u0301 in sime: Noyo\u0301\u014b 2021. K\u0268\u0301 ko\u030cel a\u0301sa\u0301\u014b poord\u0289\u014bo bi poord\u0289\u014bo in arri\u0301ti a\u0301la\u0301\u014b de\u0301e\u0301\u014b jai\u014b le\u0301 a\u0331r\u0268 di\u0301g pia\u0301 a\u0301sa\u0301\u014b poora-si\u0301 wala kwa so\u014b\u014ba\u0302-si\u0301 do\u0301\u014ba\u0301 nyii\u0301. Ta\u0331b\u0289\u0301\u014b ere\u0301 ko\u030cel a\u0301la\u0301\u014b keel ka\u0302m a\u0301la\u0301 poord\u0289\u014bo d\u0289\u0289l na jalda\u0302w pia\u0301 na o\u0301ta\u0301 ker\u014ba appa\u0301la.<BR>\t\tAbba\u0301 in sa\u0331\u0301r\u0268\u0301-si\u0301 d\u0268\u0301\u0268\u0301\u014b jalda\u0302w (Andoro\u0301id) le\u0301 jopo ba\u0301 main domo\u014b a\u0301dde\u014b ja\u0301a na\u0301is d\u0268\u0301\u0268\u0301\u014b riya\u0301sja\u0301a'\u014b o\u0301sem a\u0301dde\u014b ka\u0301al lia nama\u0301s ta\u0301a\u0301ri\u0301 ja\u0301a. Abba\u0301 seeba\u0301a \u0289r\u0289\u0301d\u0289\u014bo-si\u0301 jo\u030cel ba\u0301s seeba\u0301a-si\u0301 j\u0268ge\u0301 lia ke\u0301e\u0301\u014b ba\u0301r\u014ba ba\u0301 nye\u0301t \u0289\u0301nd\u0289la nama\u0301 illa jaa\u0301\u014bo a\u0301la\u0301 j\u0268\u0301 jo\u030cel. Inna\u0301: abba\u0301s a si\u0301 j\u0268ge\u0301 a a\u0301 a\u0302 a\u030c aa a\u0301a\u0301 a\u0301a aa\u0301 ba\u0301 nye\u0301t ki\u0301 ta\u0301ar \u0289\u0301nd\u0268lo. <BR>\t\tD\u0268\u0301\u0268\u0301\u014b ba\u0301ra-si\u0301 na d\u0268\u0301\u0268\u0301\u014b n\u0268w-si\u0301s jwa a\u0301la\u0301\u014b atto\u0302 in sa\u0331\u0301r\u0268\u0301-si\u0301 de\u0301e\u0301\u014b jalda\u0302w le\u0301 jo\u0301po\u0301 a\u0301sa\u0301\u014b rim taraas pia\u0301 a\u0301la\u0301\u014b ye\u0301 dog ki\u0301 kwa\u014b arra\u0301 keer. K\u0268\u0301 ko\u030cel a\u0301la\u0301\u014b poora naa rim su\u014b\u014ba\u0302-si\u0301 ki\u0301 Bele\u0301poor kawe atti Wa\u0301tsa\u0301ap le\u0301-ii wala Pe\u0301esb\u0289\u0301k le\u0301 wala Inistigra\u0301am le\u0301 wala lo\u0301o\u0301 bi lo\u0301o\u0301 le\u0301. Naa Poor'i\u0301\u014b Bele\u0301'\u014b seeba\u0301a\u014ba na\u014b ka\u0331\u0268\u014b na de\u0301e\u0301\u014b seeba\u0301a\u014ba'\u014b sa\u0331\u0301r\u0268\u0301 na\u014b in-ii na\u0301 kuro d\u0289o\u0301t na\u0301 poor'i\u0301\u014b bele\u0301-si\u0301 a\u0301 piiba walgal rim ki\u0301 poor a\u0301 piiba ba\u0301 poor-si\u0301 a\u0301 ko\u030celba na d\u0289o\u0301 inini\u014b jaato\u0301 ba\u0301t ni\u0301\u014b b\u0268\u0301\u0268\u0301le\u014b ee\u014b abba\u0301 b\u0289\u0301lo\u0301\u014b na\u0301 Poora'\u014b ba\u0331r\u0289\u0301 a\u0331r\u0268 bi a\u0331r\u0268 ki\u0301 Bele\u0301poor-ii. Rim-si\u0301 ki\u0301 poor ja\u0301a atti\u014b kusse\u0301-ii ba\u0301si\u0301\u014b bi\u0301rnya\u0301 ja\u0301a marra\u014b abba\u0301 a\u0301 jawba a\u0301si\u0301\u014b j\u0268\u0301w\u0268ba.<BR>\t\tK\u0289ld\u0268\u014ba nye\u0301t a\u0301la\u0301 i\u0301ri\u0301 ke\u014be\u0301 ba\u0301 ki\u0301 k\u0268\u0301o\u014b bele\u0301\u014ba\u0301 ke\u030c\u014be na k\u0268\u0301 dog abba\u0301 ko\u030cel a\u0301la\u0301\u014b ta\u0331b\u0289\u0301\u014b koo ba\u0301\u014b da\u0301i\u0301\u014b bele\u0301-si\u0301 p\u0289tto ka\u0331\u030cy na so\u014b\u014ba\u0302\u014b ere de\u0301e\u0301\u014b rim-si\u0301 na a\u0301rde\u014bja\u0301a-si\u0301.<br>Da\u0331wwa\u0301 da\u0331wwa\u0301 o\u0301rre\u0301 kwa\u030c.";
    String contact_to_tv = "Abba\u0301s riya\u0301sja\u0301a'\u014b o\u0301sem a\u0301 jai\u014bba, ki\u0301 d\u0268\u0301\u0268\u0301\u014b ba\u0331g\u0268 ba\u0301 d\u0268\u0301\u0268\u0301\u014b domo\u014b in Wa\u0301tsa\u0301ap'i\u0301\u014b di\u0301i\u0301ga\u0301 le\u0301 ";

    private Handler mHandler = new Handler();
    /**
     * Lets showKeypadActivatedDialog run only once per activity instance, since the dialog clears
     * it as soon as it is built.
     */
    boolean showDialog =true;
    /**
     * Set only by the verify button. It decides whether a check response is a plain startup check
     * or part of submitting a code. Nothing shown resets it, so later responses in this instance
     * take the submit path.
     */
    boolean verifyNewCode =false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch views and start activities on that thread.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_code);

        // Assumes the theme supplies an action bar; getSupportActionBar() returns null otherwise
        // and this line would throw.
        getSupportActionBar().hide();

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // init must run before getDeviceID, because getDeviceID hides mobileNoEditTxt and expects
        // it to be already bound.
        init();

        // The verification presenter is kept in a field and reused for each request. The check
        // presenter is created fresh per call in checkActivationCode.
        presenter = new VerificationPresenter(this);

        // Without the permission, the identifier lookup is put off until
        // onRequestPermissionsResult reports a grant. With it, the lookup runs now.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE);
        } else {
            getDeviceID();
        }
    }

    /**
     * Chooses an identifier and then always starts the server check. On Q and later it uses
     * ANDROID_ID. Earlier versions try TelephonyManager.getDeviceId() first and fall back to
     * ANDROID_ID. Both paths then fall back to Build.SERIAL. If everything is null, the
     * mobile-number field is shown so the user's entry becomes the identifier.
     */
    public void getDeviceID() {

        // The mobile-number input starts hidden and is only revealed below when no identifier
        // could be found.
        mobileNoEditTxt.setVisibility(View.GONE);
        findViewById(R.id.enter_mobile_no_tv).setVisibility(View.GONE);
        Utilities.e(Tag, "manufacturer " + Build.MANUFACTURER
                +" \n model " + Build.MODEL
                +" \n version " + Build.VERSION.SDK_INT
                +" \n versionRelease " + Build.VERSION.RELEASE
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imeiCode = Settings.Secure.getString(
                    ActivationCodeActivity.this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Build.SERIAL is tried only if ANDROID_ID came back null. The try/catch keeps a
            // failure there from ending the lookup.
            if (imeiCode == null) {
                try {
                    imeiCode = Build.SERIAL;
                    Utilities.v(Tag, " android.os.Build.SERIAL =" + imeiCode);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utilities.e("WifiManager Exception", " e =" + e.toString());
                }
                // Reveals the manual entry field so the mobileNoEditTxt watcher from init can
                // supply imeiCode.
                if (imeiCode == null) {
                    mobileNoEditTxt = findViewById(R.id.activation_mobile_et);
                    mobileNoEditTxt.setVisibility(View.VISIBLE);
                    findViewById(R.id.enter_mobile_no_tv).setVisibility(View.VISIBLE);
                }
            }
        } else {
            // getDeviceId() is called twice, once for the null test and once to store the value.
            if (telephonyManager.getDeviceId() != null) {
                imeiCode = telephonyManager.getDeviceId();
                Utilities.v(Tag, " getDeviceId =" + imeiCode);
            } else {
                imeiCode = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                Utilities.v(Tag, " ANDROID_ID =" + imeiCode);
            }
            if (imeiCode == null) {
                try {
                    imeiCode = Build.SERIAL;
                    Utilities.v(Tag, " android.os.Build.SERIAL =" + imeiCode);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utilities.e("WifiManager Exception", " e =" + e.toString());
                }
                if (imeiCode == null) {
                    mobileNoEditTxt = findViewById(R.id.activation_mobile_et);
                    mobileNoEditTxt.setVisibility(View.VISIBLE);
                    findViewById(R.id.enter_mobile_no_tv).setVisibility(View.VISIBLE);
                }
            }
            Utilities.v(Tag, " imeiCode =" + imeiCode);
        }
        // Runs even when imeiCode is null; checkActivationCode then only shows a "Device ID not
        // found" toast.
        checkActivationCode();
    }

    private static final String Tag = "ActivationCodeActivity";

    private void init() {
        // Replaces the default handler for uncaught exceptions on every thread of the process, not
        // just this activity, using the directory path given.
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler("/mnt/sdcard/"));
        sharedpreferences = getSharedPreferences("KeyboardPREFERENCES", Context.MODE_PRIVATE);

        ((TextView) findViewById(R.id.version_tv)).setText("K\u0289ny\u0268rda'\u014b Juro\u0301: 1.0.3");

        changeKeyboardBtn = findViewById(R.id.change_keyboard_btn);
        abtNextBtn = findViewById(R.id.about_us_next);
        verifyNextBtn = findViewById(R.id.verify_code_next);
        codeEditTxt = findViewById(R.id.activation_code_et);
        mobileNoEditTxt = findViewById(R.id.activation_mobile_et);

        ((TextView) findViewById(R.id.contact_to_tv)).setText(Html.fromHtml(contact_to_tv));

        ((TextView) findViewById(R.id.send_email_tv)).setText(Html.fromHtml("walgal in j\u0289\u030cl\u0289p le\u0301 <b>" + "keypad@mail.example" + "</b> a\u0301dde\u0301\u014b ja\u0301a a\u0301la\u0301\u014b d\u0268\u0301\u0268\u0301\u014b riya\u0301sja\u0301a'\u014b o\u0301sem j\u0289mmo\u0301\u014b."));
        ((TextView) findViewById(R.id.about_us_tv)).setText(Html.fromHtml(about_us));
        ((TextView) findViewById(R.id.activation_success_tv)).setText(Html.fromHtml(congratulations_text));
        ((TextView) findViewById(R.id.enjoy_typing_tv)).setText(Html.fromHtml(enjoyTypingText));

        // Decides which of the three layouts is shown first. The flag wins over the intent extra.
        // Without the flag, only a "screenFlag" extra equal to "CODE" (any case) opens the
        // code-entry layout; anything else opens the about layout.
        boolean isCodeActivate = sharedpreferences.getBoolean(CODE_ACTIVATE, false);
        Utilities.e(Tag, " isCodeActivate =" + isCodeActivate);

        if (isCodeActivate) {
            findViewById(R.id.about_us_info_layout).setVisibility(View.GONE);
            findViewById(R.id.activation_code_layout).setVisibility(View.GONE);
            findViewById(R.id.activation_code_success_layout).setVisibility(View.VISIBLE);
            Utilities.e(Tag," Activation Code success screen");
        } else {
            // hasExtra is checked first, but a non-string value under that key would still make
            // getStringExtra return null and throw here.
            if (getIntent().hasExtra("screenFlag") && getIntent().getStringExtra("screenFlag").equalsIgnoreCase("CODE")) {
                findViewById(R.id.about_us_info_layout).setVisibility(View.GONE);
                findViewById(R.id.activation_code_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.activation_code_success_layout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.about_us_info_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.activation_code_layout).setVisibility(View.GONE);
                findViewById(R.id.activation_code_success_layout).setVisibility(View.GONE);
            }
        }

        codeEditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // verifyActivationCode reads this field rather than the EditText, so the field
                // always holds the full current text.
                verifyCode = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mobileNoEditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only entries longer than 8 characters are taken. Typing "123456789" (9 chars)
                // sets imeiCode, but "12345678" does not. Deleting back below 9 leaves the last
                // long value in imeiCode.
                if (s.toString().length() > 8)
                    imeiCode = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        abtNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the activation flag before any code is verified, so the next launch of
                // this activity shows the success layout straight from init.
                sharedpreferences.edit().putBoolean(CODE_ACTIVATE, true).commit();

                final Intent inputSettingIntent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                inputSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                inputSettingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Opens input method settings with INPUT_METHOD_SETTING_REQUEST. onActivityResult
                // acts on the return only if the success layout is visible, which it is not from
                // the about screen.
                startActivityForResult(inputSettingIntent, INPUT_METHOD_SETTING_REQUEST);
            }
        });

        verifyNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this check as part of submitting a code. The check must run before
                // verification so an already-activated device is not sent a new code.
                verifyNewCode = true;
                checkActivationCode();
            }
        });

        changeKeyboardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If this app's input method is already enabled, the picker is shown after 500 ms.
                // Otherwise the user is sent to settings to enable it first.
                if (checkInputKeyboardEnabled()) {
                    Log.d(" onActivityResult ", "checkInputKeyboardEnabled =" + true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager im = (InputMethodManager) getApplicationContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            im.showInputMethodPicker();
                        }
                    }, 500);

                } else {
                    final Intent inputSettingIntent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                    inputSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    inputSettingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivityForResult(inputSettingIntent, INPUT_METHOD_SETTING_REQUEST);

                }
            }
        });

    }

    /**
     * Starts a new CheckActivationCodePresenter with the current identifier. Its result comes back
     * through onCheckActivationCodeResponse, or through showMessage on error.
     */
    private void checkActivationCode() {
        Log.d(Tag, " checkActivationCode imeiCode =" + imeiCode);
        if (imeiCode != null) {
            Utilities.v(Tag, " checkActivationCode imeiCode =" + imeiCode);
            new CheckActivationCodePresenter(ActivationCodeActivity.this, imeiCode).start();
        } else {
            Toast.makeText(this, "Device ID not found...", Toast.LENGTH_SHORT).show();
            Utilities.e(Tag, " Device ID not found... ");
        }
    }

    /**
     * Reached only from onCheckActivationCodeResponse after the server says the device is not yet
     * activated. It checks for an entered code first, then for an identifier, and only then shows
     * the progress bar and sends the request. For example, code "A1B2" with imeiCode set on an SDK
     * 33 device sends (imeiCode, "A1B2", "33").
     */
    private void verifyActivationCode() {

        Utilities.v("verifyActivationCode", " verifyCode =" + verifyCode);
        Utilities.v("verifyActivationCode", " imeiCode =" + imeiCode);
        if (verifyCode != null && verifyCode.length() > 0 ) {
            // This blocks only when the manual field is visible and still too short. If imeiCode
            // is null and the field is hidden, the request is still sent with a null identifier.
            if(imeiCode == null && mobileNoEditTxt != null && mobileNoEditTxt.getVisibility() == View.VISIBLE){
                Utilities.e("verifyActivationCode", " Please enter mobile number. =");
                mobileNoEditTxt.requestFocus();
                mobileNoEditTxt.setError("Please enter mobile number.");
                return;
            }

            // The progress bar is shown here and hidden again by onVerificationResponse or
            // showMessage; the interface's showProgress and hideProgress are empty.
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
            VerifyActivationCodeReq codeReq = new VerifyActivationCodeReq(imeiCode, verifyCode, sdkVersion);
            // The presenter is reused, so the request object must be set before start() each time.
            presenter.setVerifyCodeRequest(codeReq);
            presenter.start();
        } else {
            Utilities.e("verifyActivationCode", " Please enter verification code. =");
            codeEditTxt.requestFocus();
            codeEditTxt.setError("Ki\u0301\u00a0d\u0268\u0301\u0268\u0301\u014b\u00a0ba\u0331g\u0268\u00a0seej\u0268ge\u0301s'i\u0301\u014b\u00a0o\u0301sem\u00a0ja\u0331b\u0268\u0301.");
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the code-entry layout returns to the about layout rather than leaving. Back on
        // any other layout, including the success layout, finishes the activity.
        if (findViewById(R.id.activation_code_layout).getVisibility() == View.VISIBLE) {
            findViewById(R.id.about_us_info_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.activation_code_layout).setVisibility(View.GONE);
        } else {
            finish();
        }

    }

    // handle permissions result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty grantResults array, which the platform can deliver when the request is
        // interrupted, counts as a denial in both cases.
        switch (requestCode) {

            case REQUEST_CODE:
                // check whether we have granted permission for phone state
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(ActivationCodeActivity.this, "K\u0268\u0268ne-si.", Toast.LENGTH_SHORT).show();
                    // A grant runs the same path as onCreate's already-granted case, which ends in
                    // the server check.
                    getDeviceID();
                    Log.d(Tag, " imeiCode =" + imeiCode);
                } else {
                    // close the app
                    Toast.makeText(ActivationCodeActivity.this, "K\u0268\u0268ne Jawri\u0301\u014bi\u0301.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case WIFI_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    // close the app
                    Toast.makeText(ActivationCodeActivity.this, "K\u0268\u0268ne Jawri\u0301\u014bi\u0301.", Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }

    @Override
    public void onVerificationResponse(VerifyActivationCodeResponse verifyResponse) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        Utilities.e(Tag, " onVerificationResponse verifyResponse=" + verifyResponse.toString());
        Log.d("Verification", " onVerificationResponse=" + verifyResponse.toString());

        // A null data object counts as failure, and the server's message is toasted instead.
        if (verifyResponse.getData() != null && verifyResponse.getData().isCode_status()) {
            findViewById(R.id.about_us_info_layout).setVisibility(View.GONE);
            findViewById(R.id.activation_code_layout).setVisibility(View.GONE);
            // The success layout is made visible before settings open, so onActivityResult's
            // visibility test passes when the user returns.
            findViewById(R.id.activation_code_success_layout).setVisibility(View.VISIBLE);

            Utilities.e(Tag,"Before Activation Code success screen");
            // A failure while storing the flag is only logged, and the flow still goes on to
            // settings.
            try{
                sharedpreferences.edit().putBoolean(CODE_ACTIVATE, true).commit();

            }catch (Exception e){
                Utilities.e(Tag,"sharedpreferences Exception = " +e.toString());
            }

            Utilities.e(Tag,"After Activation Code success screen");
            final Intent inputSettingIntent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
            inputSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            inputSettingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityForResult(inputSettingIntent, INPUT_METHOD_SETTING_REQUEST);

        } else {
            Toast.makeText(this, verifyResponse.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == INPUT_METHOD_SETTING_REQUEST) {
            Log.d(" onActivityResult ", "resultCode =" + resultCode);
            // Acts only on returns from the settings screen while the success layout is visible.
            // It then offers the picker after 1000 ms, and only if this app's input method is now
            // enabled. If the method is still disabled, nothing happens.
            if(findViewById(R.id.activation_code_success_layout).getVisibility() == View.VISIBLE ) {

                if (checkInputKeyboardEnabled()) {
                    Log.d(" onActivityResult ", "checkInputKeyboardEnabled =" + true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager im = (InputMethodManager) getApplicationContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            im.showInputMethodPicker();
                        }
                    }, 1000);

                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns true when any enabled input method belongs to this app's package. An empty list or
     * no match gives false.
     */
    public boolean checkInputKeyboardEnabled() {
        InputMethodManager systemService = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledList = systemService.getEnabledInputMethodList();
        boolean keyboardEnabled = false;
        for (InputMethodInfo inputMethodInfo : enabledList) {
            // Matches by package name only, so any input method declared by this package counts.
            if (getPackageName().equals(inputMethodInfo.getPackageName())) {
                keyboardEnabled = true;
                break;
            }
        }
        return keyboardEnabled;
    }

    /**
     * Both progress callbacks are empty, since the progress bar is toggled directly in
     * verifyActivationCode, the response handlers and showMessage.
     */
    @Override
    public void hideProgress() {

    }

    @Override
    public void showProgress() {

    }


    @Override
    public void showMessage(int reqId, String error) {
        // Shared error path for both presenters. It hides the progress bar and toasts the error
        // text, with reqId logged alongside it.
        Utilities.e(Tag," showMessage error=" +error +" errorCode : " +reqId);
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        Toast.makeText(this,error,Toast.LENGTH_SHORT).show();
        Log.d("Verification"," error =" +error);
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    /**
     * The response is handled in one of four ways. If the device is activated and a code was just
     * submitted, a long toast is shown, the flag is stored and settings open after 2000 ms. If it
     * is activated on the startup check, the dialog is shown once. If it is not activated and a
     * code was submitted, verification runs. If it is not activated on the startup check, nothing
     * happens.
     */
    @Override
    public void onCheckActivationCodeResponse(VerifyActivationCodeResponse verifyResponse) {
        Utilities.e(Tag, " onCheckActivationCodeResponse getData() =" + verifyResponse.getData());
        // Hides the progress bar even though the startup check never showed it.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        Log.d("Verification", " onVerificationResponse=" + verifyResponse.toString());


        if (verifyResponse.getData() != null && verifyResponse.getData().isCode_status()) {

            if(verifyNewCode){
                Toast.makeText(this,"Keypad is already activated on this device with another code, so you cannot try again.",Toast.LENGTH_LONG).show();
                sharedpreferences.edit().putBoolean(CODE_ACTIVATE, true).commit();

                findViewById(R.id.about_us_info_layout).setVisibility(View.GONE);
                findViewById(R.id.activation_code_layout).setVisibility(View.GONE);
                findViewById(R.id.activation_code_success_layout).setVisibility(View.VISIBLE);

                Utilities.e(Tag, " Activation Code success screen");
                // The delay leaves the long toast on screen for a moment before the settings
                // screen covers the activity.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Intent inputSettingIntent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                        inputSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        inputSettingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivityForResult(inputSettingIntent, INPUT_METHOD_SETTING_REQUEST);
                    }
                },2000);

            }else{
                // showDialog keeps a repeated startup check in the same instance from stacking a
                // second dialog.
                if(showDialog)
                    showKeypadActivatedDialog();
            }

        } else {
            if (verifyNewCode) {
                Utilities.e(Tag, " onCheckActivationCodeResponse else =" + verifyNewCode);
                verifyActivationCode();
            }
        }
    }

    /**
     * Shows a dialog with a single button that the user cannot dismiss. Confirming stores the
     * flag, switches to the success layout and either opens settings or shows the picker,
     * depending on whether this app's input method is enabled.
     */
    public void showKeypadActivatedDialog(){
        // Cleared before the dialog is built, so even a dialog the user has not yet answered
        // blocks a second one.
        showDialog = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivationCodeActivity.this);
        builder.setMessage("Seeba\u0301a\u014ba'\u014b s\u00e1\u0331r\u0268\u0301 u\u0301mma\u0301\u014b-si riya\u0301 e\u014ba.");
        builder.setPositiveButton("Yaa\u014b", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sharedpreferences.edit().putBoolean(CODE_ACTIVATE, true).commit();
                findViewById(R.id.about_us_info_layout).setVisibility(View.GONE);
                findViewById(R.id.activation_code_layout).setVisibility(View.GONE);
                findViewById(R.id.activation_code_success_layout).setVisibility(View.VISIBLE);

                Utilities.e(Tag, " Activation Code success screen");
                dialog.dismiss();
                // When settings are opened from here, the success layout is already visible, so
                // onActivityResult will offer the picker on return.
                if (!checkInputKeyboardEnabled()) {
                    final Intent inputSettingIntent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                    inputSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    inputSettingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivityForResult(inputSettingIntent, INPUT_METHOD_SETTING_REQUEST);
                }else{
                    InputMethodManager im = (InputMethodManager) getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.showInputMethodPicker();
                }
            }
        });

        // Create the alert dialog using the builder.
        AlertDialog dialog = builder.create();
        // With cancel disabled, back and outside taps do nothing, so the positive button is the
        // only way out.
        dialog.setCancelable(false);

        dialog.show();
    }


}

/*
 * Walks the launch flow once. It resolves the launcher intent to its activity, lets 700 ms pass on
 * the splash, answers its storage prompt, builds the activity the splash starts and answers that
 * activity's phone-state prompt. Finally it inflates SimpleIME's input view directly. Each stage
 * is drawn into a bitmap with native graphics and written out as a PNG, while the base URL points
 * at an ActivationStub server that is stopped in finally.
 */
package com.belvedex.keyboard.app;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belvedex.keyboard.app.backend.BaseService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import activation.ActivationStub;

/**
 * Starts the app in its host, Robolectric, as a phone would, against the activation stand-in, and
 * saves a PNG of each screen under target/screens/. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 picks any free port, which is read back through getAddress.
        HttpServer standIn = ActivationStub.start(0);
        System.setProperty(BaseService.BASE_URL_PROPERTY, "http://127.0.0.1:" + standIn.getAddress().getPort() + "/");
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity splash = launchActivity(launch);
            save(splash.getWindow().getDecorView(), "splash");
            // 700 ms is the same wait SplashActivityTest uses before the storage prompt appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            allow(splash, Manifest.permission.WRITE_EXTERNAL_STORAGE, 101);

            // After the grant, the splash's next started intent is the screen it opens.
            Activity activation = launchActivity(shadowOf(splash).getNextStartedActivity());
            allow(activation, Manifest.permission.READ_PHONE_STATE, 112);
            // Sleeps and idles 40 times 25 ms, about 1 s, so the lookup reply can land before the
            // screenshot. Unlike await, there is no condition to stop on.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            save(activation.getWindow().getDecorView(), "activation");

            // The keyboard view has no window, so it is measured at exactly 480 px wide and its
            // natural height, then laid out. Without layout its size would be 0 and
            // Bitmap.createBitmap would throw.
            View keyboard = Robolectric.buildService(SimpleIME.class).create().get().onCreateInputView();
            keyboard.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            keyboard.layout(0, 0, keyboard.getMeasuredWidth(), keyboard.getMeasuredHeight());
            save(keyboard, "keyboard");
        } finally {
            standIn.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launchActivity(Intent intent) throws ClassNotFoundException {
        // resolveActivity maps the intent to the activity declared for it, and that activity's
        // class is then loaded by name.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        // Class.forName returns Class<?>, hence the unchecked cast.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
    }

    /** Answers the permission prompt as a user tapping Allow. */
    private static void allow(Activity activity, String permission, int requestCode) {
        // Removes the prompt intent so that later getNextStartedActivity calls return the real
        // next screen.
        shadowOf(activity).getNextStartedActivity(); // the prompt
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PERMISSION_GRANTED});
    }

    private static void save(View view, String name) throws Exception {
        // Uses the laid-out size of the view; a view with zero width or height cannot be drawn
        // here.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // Paths are relative to the working directory, and mkdirs creates target/screens if it is
        // missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}

/*
 * Drives one start-up through the real activities under Robolectric. The splash screen must hand
 * over to login, a login with TestSession's account must finish and open the dashboard, and each
 * screen is drawn to a PNG. Each activity is built from the intent its predecessor started, so
 * that intent's extras reach the next screen.
 */
package com.belrodor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.belrodor.android.common.activities.DashboardActivity;
import com.belrodor.android.common.activities.LoginActivity;
import com.belrodor.android.common.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app the way its users do, in its host: the server stand-in with an account, the
 * launcher, the login screen's own fields and button, then the dashboard. Each screen passed is
 * saved as a picture under target/screens/. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        // Created first because it sets Constants.kServerAddress to its server before any activity
        // reads it.
        TestSession session = new TestSession();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric only records a started activity's intent, so each next screen is built from
        // that intent by hand.
        Intent toLogin = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(TestSession.EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(TestSession.PASSWORD);
        save(login, "1-login");
        login.findViewById(R.id.login_button).performClick();
        // The login reply arrives on another thread, so the main looper is idled until the
        // activity finishes.
        TestSession.idleUntil(login::isFinishing);

        Intent toDashboard = shadowOf(login).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), toDashboard.getComponent().getClassName());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, toDashboard).setup().get();
        // An already-true condition idles the main looper once, so the dashboard's posted work
        // runs before the picture is taken.
        TestSession.idleUntil(() -> true);
        save(dashboard, "2-dashboard");
        // Also clears the database and the FileProvider roots, which would otherwise carry over
        // into later tests.
        session.stop();
    }

    private static void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view has a size only after setup(); a zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

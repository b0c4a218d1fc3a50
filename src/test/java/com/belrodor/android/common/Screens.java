package com.belrodor.android.common;

import static com.belrodor.android.TestSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrodor.android.TestSession;
import com.belrodor.android.db.MySQLiteHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Moving between the common screens as a user does.
 */
class Screens {

    /** Logs in and waits for the user's rights too, which the login's sync fetches on the side. */
    static TestSession loggedIn() throws Exception {
        final TestSession session = new TestSession();
        session.login();
        idleUntil(() -> MySQLiteHelper.getInstance(RuntimeEnvironment.getApplication())
                .getUserRights(String.valueOf(session.userId), String.valueOf(session.companyId)) != null);
        return session;
    }

    /** Clicks the view that shows the text of stringId. */
    static void click(Activity activity, int stringId) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(stringId));
        if (view == null)
            throw new AssertionError("no view shows " + activity.getString(stringId));
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The activity started last, which must be of the given type, created and resumed. */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

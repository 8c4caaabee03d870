/*
 * Robolectric tests of MainActivity, the start screen. Its first launch creates the local tables.
 * Login needs a chosen office and the right password before it stores the profile and opens
 * ActivityTasks. Extending Session keeps the office server running for the whole class, and
 * Session.await and settle pump the main looper while background requests finish.
 */
package net.solnorel.solnorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Session {
    @Test
    public void startCreatesTheFiveTables() {
        Robolectric.buildActivity(MainActivity.class).setup();

        // Session.query joins rows with "; " in name order. That makes this an exact check of the
        // five user tables, with SQLite's own tables and android_metadata left out.
        assertEquals("polls; polls_off; tickets; tickets_list; tickets_polls", Session.query(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name <> 'android_metadata' ORDER BY name"));
    }

    @Test
    public void logInWithTheOfficesPasswordOnly() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner office = main.findViewById(R.id.slctOffice);
        TextView error = main.findViewById(R.id.lblError);
        // no office chosen, before the list arrives or at " - Select office - ": nothing is sent
        main.findViewById(R.id.btnSubmit).performClick();
        // Three entries once the office list has arrived. Position 2 is checked below, and
        // position 1 becomes the stored office.
        Session.await(() -> office.getCount() == 3);
        main.findViewById(R.id.btnSubmit).performClick();
        // A fixed half-second wait lets any background answer land before checking that the only
        // error is the office prompt.
        Session.settle(500);
        assertEquals("Please select office!", error.getText().toString());
        assertEquals("south.fieldops.example", office.getItemAtPosition(2));
        office.setSelection(1);
        ((EditText) main.findViewById(R.id.txtMail)).setText(Session.ANA);
        EditText pass = main.findViewById(R.id.txtPass);

        // A wrong password must show the error and start no activity.
        pass.setText("field2025");
        main.findViewById(R.id.btnSubmit).performClick();
        Session.await(() -> error.getText().toString().equals("Wrong user/password!"));
        assertNull(shadowOf(main).getNextStartedActivity());

        pass.setText("field2026");
        main.findViewById(R.id.btnSubmit).performClick();
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity on the
        // next line still returns it.
        Session.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent tasks = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityTasks.class.getName(), tasks.getComponent().getClassName());
        // A fresh login passes act "brand_new", the value Session.synced also uses for a first
        // sync.
        assertEquals("brand_new", tasks.getStringExtra("act"));
        SharedPreferences profile = main.getSharedPreferences("userDetails", 0);
        // The stored fields joined with spaces: id 7, name, picture size 640x480, the password
        // value, office, and app_version "99" stored as a string.
        assertEquals("7 Ana Petrova 640x480 fa612902543aa4fdeedadddeef5a3c08 north.fieldops.example 99",
                profile.getInt("id", 0) + " " + profile.getString("name", "") + " " + profile.getInt("pic_width", 0) + "x"
                        + profile.getInt("pic_height", 0) + " " + profile.getString("pass", "") + " " + profile.getString("office", "")
                        + " " + profile.getString("app_version", ""));

        // logged in: the next start opens the task list at once
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a stored profile the form is skipped, and this intent carries no act extra, unlike
        // the one from a fresh login.
        Intent direct = shadowOf(again).getNextStartedActivity();
        assertEquals(ActivityTasks.class.getName(), direct.getComponent().getClassName());
        assertNull(direct.getStringExtra("act"));
    }
}

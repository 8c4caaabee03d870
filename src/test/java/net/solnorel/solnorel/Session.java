package net.solnorel.solnorel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import net.solnorel.office.OfficeServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A field worker's session against the office server replacement, as the app's screens start it;
 * the server runs while a test class that extends this one runs.
 */
abstract class Session {
    static OfficeServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new OfficeServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static final String ANA = "ana.petrova@solnorel.example";

    /** Lets the main looper run, with short sleeps for the app's background tasks, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets the main looper and the background tasks run for the given time. */
    static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    static void awaitFinishUploading() throws InterruptedException {
        await(() -> "Finish Uploading".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Stores a logged-in profile as MainActivity does, starts MainActivity (which creates the schema
     * and opens the task screen at once) and opens ActivityTasks with the given "act" extra.
     */
    static ActivityTasks openTasks(int id, String mail, String passMd5, String act) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("userDetails", 0).edit().putInt("id", id).putString("mail", mail)
                .putString("pass", passMd5).putString("office", "north.fieldops.example").putString("app_version", "99").commit();
        // the device reports the task screen in front, as getRunningTasks(1) would
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(app, ActivityTasks.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent tasks = shadowOf(main).getNextStartedActivity();
        if (act != null) {
            tasks.putExtra("act", act);
        }
        return Robolectric.buildActivity(ActivityTasks.class, tasks).setup().get();
    }

    /** Ana, whom the office assigns tickets 5001-a and 5002-a, after the first sync of a new login. */
    static ActivityTasks synced() throws InterruptedException {
        ActivityTasks tasks = openTasks(7, ANA, "fa612902543aa4fdeedadddeef5a3c08", "brand_new");
        awaitFinishUploading();
        return tasks;
    }

    static SQLiteDatabase db() {
        return RuntimeEnvironment.getApplication().openOrCreateDatabase("solnorel", 0, null);
    }

    static String query(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                rows.append(i == 0 ? (rows.length() == 0 ? "" : "; ") : ",").append(c.getString(i));
            }
        }
        c.close();
        return rows.toString();
    }
}

/*
 * Robolectric tests of the ticket sync against the test office server. They cover the download of
 * tickets, polls and polls_off into SQLite, the upload of answers row by row, the cancel and
 * outdated-version paths, and the periodic triggers: an alarm every 120000 ms and a timer service.
 * They also check how the local copy follows later server changes. Most tests start from
 * Session.synced and wait for the "Finish Uploading" toast that ends a sync. The server lives for
 * the whole class, so tests change its shared data only inside try blocks that restore it in
 * finally.
 */
package net.solnorel.solnorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends Session {
    /**
     * Runs after every test, so a screen left by one test cannot receive a later test's timer
     * callbacks.
     */
    @After
    public void forgetTheScreen() {
        // ScheduledIntentService's timer goes on each minute; it reaches a screen only through this
        ActivityTasks.instance = null;
    }

    @Test
    public void syncFetchesTheTicketsThenUploadsTheAnswers() throws Exception {
        ActivityTasks tasks = Session.synced();

        // A single notification lists both new tickets, each as "ID:<number> - <type> ".
        List<Notification> posted = shadowOf((NotificationManager) tasks.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("F²MS - New Tickets", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals("ID:5001 - a ID:5002 - a ", shadowOf(posted.get(0)).getContentText().toString());
        // Distinct number-type pairs for profile 7. Removing the row separator leaves them
        // space-separated.
        assertEquals("5001-a 5002-a", Session.query("SELECT DISTINCT ticket_id || '-' || ticket_type FROM tickets WHERE profile_id = 7 ORDER BY 1").replace(";", ""));
        // 11 poll rows for 5001 and 1 for 5002; theLocalCopyFollowsTheOffice checks the same
        // counts to show a re-sync adds nothing.
        assertEquals("5001,11; 5002,1", Session.query("SELECT ticket_id, COUNT(*) FROM polls GROUP BY ticket_id"));
        // Exactly one polls_off row, for ticket 5001.
        assertEquals("5001,121,16", Session.query("SELECT ticket_id, item_id, off_id FROM polls_off"));
        // the screen in front reloads with both cards
        ActivityTasks reloaded = Robolectric.buildActivity(ActivityTasks.class, shadowOf(tasks).getNextStartedActivity()).setup().get();
        // One child under R.id.li per ticket.
        assertEquals(2, ((LinearLayout) reloaded.findViewById(R.id.li)).getChildCount());

        // A small binary file whose bytes the server must receive unchanged.
        File picture = File.createTempFile("meter", ".jpg");
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 0, 13, 10, (byte) 0xFF, (byte) 0xD9});
        // Two pending answers for ticket 5001: item 11 with text, a picture path and coordinates,
        // and item 12 with value 121, the literal text 'null' as picture, and zero coordinates.
        Session.db().execSQL("INSERT INTO tickets_polls (ticket_id, ticket_type, item_id, item_type, val_id, val_type, name_en, body_en, pic_1, lat, lng)"
                + " VALUES (5001, 'a', 11, 1, 0, 0, '4521', 'sealed', ?, '42.7', '23.3'), (5001, 'a', 12, 1, 121, 1, '', '', 'null', '0.0', '0.0')",
                new Object[]{picture.getPath()});
        // Counting from the size before submit means the wait is for exactly two new uploads, one
        // per row.
        int before = server.uploads.size();
        reloaded.findViewById(R.id.btnSubmit).performClick();
        Session.await(() -> server.uploads.size() == before + 2);
        Session.awaitFinishUploading();

        Map<String, Object> meter = server.uploads.get(before);
        // Fields of the item 11 upload joined with spaces, including status 0, tot 2 and lat 42.7.
        assertEquals("5001 a 11 1 0 4521 sealed 0 2 42.7", meter.get("ticket") + " " + meter.get("tickettype") + " " + meter.get("itemid")
                + " " + meter.get("itemtype") + " " + meter.get("valid") + " " + meter.get("name") + " " + meter.get("body")
                + " " + meter.get("status") + " " + meter.get("tot") + " " + meter.get("lat"));
        // The file part is named pic_<row>_1 from the upload's own row field, and its bytes must
        // equal the file on disk.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), (byte[]) meter.get("pic_" + meter.get("row") + "_1"));
        assertEquals("121", server.uploads.get(before + 1).get("valid"));
        // After the upload, send is 1 on both rows.
        assertEquals("1; 1", Session.query("SELECT send FROM tickets_polls"));
    }

    @Test
    public void cancelOrAnOutdatedVersionUploadsNothing() throws Exception {
        ActivityTasks tasks = Session.synced();
        Session.db().execSQL("INSERT INTO tickets_polls (ticket_id, ticket_type, item_id, item_type, val_id, val_type, name_en) VALUES (5001, 'a', 11, 1, 0, 0, '4521')");
        int before = server.uploads.size();

        tasks.findViewById(R.id.btnSubmit).performClick();
        // The negative button on tasks.pd stops the upload before anything is sent, and 1.5 s of
        // settling shows that nothing follows.
        tasks.pd.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Session.settle(1500);
        assertEquals(before, server.uploads.size());

        // The server now reports a version above the stored "99", so the sync must stop with the
        // update toast.
        server.data.put("version", "100");
        try {
            tasks.findViewById(R.id.btnSubmit).performClick();
            Session.await(() -> "Please, update app to version v.100!".equals(ShadowToast.getTextOfLatestToast()));
            ShadowProgressDialog progress = Shadow.extract(tasks.pd);
            assertTrue(progress.getMessage().toString().startsWith("Your Mobile FMS APP Version is Outdated!"));
            Session.settle(1500);
            assertEquals(before, server.uploads.size());
            // send is still NULL (query prints it as "null"), so the row is still marked as not
            // sent.
            assertEquals("null", String.valueOf(Session.query("SELECT send FROM tickets_polls")));
        } finally {
            // Restored even if an assertion fails, because later tests share the server.
            server.data.put("version", "99");
        }
    }

    @Test
    public void theAlarmAndTheTimerReachGetVersion() throws Exception {
        // A null act means no first sync, so only the scheduled services start.
        ActivityTasks tasks = Session.openTasks(7, Session.ANA, "fa612902543aa4fdeedadddeef5a3c08", null);
        // The first started service is ScheduledService. The second, kept in timer, is
        // ScheduledIntentService.
        assertEquals(ScheduledService.class.getName(), shadowOf(tasks).getNextStartedService().getComponent().getClassName());
        Intent timer = shadowOf(tasks).getNextStartedService();
        assertEquals(ScheduledIntentService.class.getName(), timer.getComponent().getClassName());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) tasks.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The alarm repeats every 120000 ms, and its saved intent targets ServiceReceiver.
        assertEquals(120000L, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ServiceReceiver.class.getName(), fired.getComponent().getClassName());
        // Calls onReceive with the saved intent, as the alarm would.
        new ServiceReceiver().onReceive(tasks, fired);
        // getVersion runs the whole sync: version, the new tickets, then the upload
        Session.awaitFinishUploading();
        assertEquals("2", Session.query("SELECT COUNT(DISTINCT ticket_id) FROM tickets"));

        tasks.findViewById(R.id.btnSubmit).performClick();
        Session.awaitFinishUploading();
        // Deletes 5002 locally so the timer's sync has something to restore.
        Session.db().execSQL("DELETE FROM tickets WHERE ticket_id = 5002");
        ShadowToast.reset();
        ScheduledIntentService service = Robolectric.buildIntentService(ScheduledIntentService.class, timer).create().get();
        long timers = timerThreads();
        service.onHandleIntent(timer);
        service.onHandleIntent(timer);
        Session.awaitFinishUploading();
        // Two onHandleIntent calls may start only one new Timer thread, so repeated starts do not
        // stack timers.
        assertEquals(timers + 1, timerThreads());
        // The timer's sync brought 5002 back, so there are two tickets again.
        assertEquals("2", Session.query("SELECT COUNT(DISTINCT ticket_id) FROM tickets"));
    }

    /**
     * Counts live threads whose names start with "Timer-", the default names java.util.Timer gives
     * its threads.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void theLocalCopyFollowsTheOffice() throws Exception {
        ActivityTasks tasks = Session.synced();

        // new tickets whose digits together pass the int range still give their notification, and
        // one number under two ticket types stays two tickets
        JSONArray tickets = server.data.getJSONArray("tickets");
        try {
            // Both copies start from the second ticket's JSON with ticked_id set to 90001; the
            // second copy also changes ticket_type to b.
            tickets.put(new JSONObject(tickets.getJSONObject(1).toString()).put("ticked_id", 90001))
                    .put(new JSONObject(tickets.getJSONObject(1).toString()).put("ticked_id", 90001).put("ticket_type", "b"));
            ShadowToast.reset();
            tasks.findViewById(R.id.btnSubmit).performClick();
            Session.awaitFinishUploading();
            List<Notification> posted = shadowOf((NotificationManager) tasks.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            // anyMatch is used because notifications from the earlier sync are still posted.
            assertTrue(posted.stream().anyMatch(shown -> "ID:90001 - a ID:90001 - b ".equals(shadowOf(shown).getContentText().toString())));
        } finally {
            // Removes the two appended copies from the end.
            tickets.remove(tickets.length() - 1);
            tickets.remove(tickets.length() - 1);
        }

        // polls of a ticket already known are not inserted twice
        JSONObject again = new JSONObject().put("res_type", "tickets").put("res_val", "ok").put("data", new JSONObject()
                .put("tickets", new JSONArray()).put("polls", server.data.getJSONArray("polls")).put("polls_off", server.data.getJSONArray("polls_off")));
        ShadowToast.reset();
        // Feeds GetTicketTasks an answer with no tickets but the current polls and polls_off, as a
        // repeat answer for tickets already stored.
        new GetTicketTasks(again.toString(), tasks).execute();
        Session.awaitFinishUploading();
        // Counts are unchanged, so known polls were not inserted again.
        assertEquals("5001,11; 5002,1", Session.query("SELECT ticket_id, COUNT(*) FROM polls GROUP BY ticket_id"));
        assertEquals("1", Session.query("SELECT COUNT(*) FROM polls_off"));

        // a ticket the office no longer lists is deleted
        JSONObject dropped = (JSONObject) server.data.getJSONArray("tickets").remove(1);
        try {
            ShadowToast.reset();
            tasks.findViewById(R.id.btnSubmit).performClick();
            Session.await(() -> "Finish Uploading".equals(ShadowToast.getTextOfLatestToast()));
            // Only 5001 is left locally after the server drops the second ticket.
            assertEquals("5001", Session.query("SELECT DISTINCT ticket_id FROM tickets"));
        } finally {
            // Puts the dropped ticket back at the end of the array.
            server.data.getJSONArray("tickets").put(dropped);
        }
    }
}

/*
 * Robolectric tests of the ticket screens after a first sync. ActivityTasks shows one card per
 * ticket. TaskQuests lists a ticket's questions up to the first unanswered required one. TaskForm
 * shows one question per page, checks the input and stores the answer in tickets_polls. Helpers
 * write answers straight into the database (answer) and open screens with an "id" extra of the
 * form <ticket>_<type> and a "page" index (quests, form). submit returns the page that opens next,
 * or -1 when the form stays. MediaStore is a local content provider that answers a gallery query
 * with one file path, and picture writes a small real JPEG for the photo slots.
 */
package net.solnorel.solnorel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TicketsTest extends Session {
    @Test
    public void ticketListShowsACardPerTicketOfTheProfile() throws Exception {
        ActivityTasks synced = Session.synced();
        // Builds the reloaded screen from the intent the sync started.
        ActivityTasks tasks = Robolectric.buildActivity(ActivityTasks.class, shadowOf(synced).getNextStartedActivity()).setup().get();
        LinearLayout li = tasks.findViewById(R.id.li);
        assertEquals(2, li.getChildCount());
        // The second card belongs to ticket 5001, as the click below shows.
        RelativeLayout card = (RelativeLayout) li.getChildAt(1);
        TextView lines = (TextView) card.getChildAt(0);
        // Four lines, each ending in a newline. "Uploaded: no" holds because nothing has been
        // submitted yet.
        assertEquals("Customer: Vitosha Bakery\nAddress: 12 Rakovski St\nTT Assignment: 2026-12-15 09:30\nUploaded: no\n", lines.getText().toString());
        assertEquals(R.drawable.border_style, shadowOf(lines.getBackground()).getCreatedFromResId());

        // Tapping the text opens TaskQuests with id "5001_a".
        lines.performClick();
        Intent quests = shadowOf(tasks).getNextStartedActivity();
        assertEquals(TaskQuests.class.getName(), quests.getComponent().getClassName());
        assertEquals("5001_a", quests.getStringExtra("id"));
        // The card's second child starts a geo: intent at the ticket's coordinates, with a "Ticket
        // 5001" label.
        card.getChildAt(1).performClick();
        Intent map = shadowOf(tasks).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:42.6977,23.3219?q=42.6977,23.3219(Ticket 5001)", map.getDataString());

        // A profile with no assigned tickets gets the empty message instead of cards.
        ActivityTasks boris = Session.openTasks(8, "boris.ivanov@solnorel.example", "8d8d1437907bca79900ac5f0ea1f5c73", null);
        assertEquals("There is no ticket assigned to you", ((TextView) boris.findViewById(R.id.lblError)).getText().toString());
    }

    @Test
    public void questionListEndsAtTheFirstUnansweredRequiredQuestion() throws Exception {
        Session.synced();
        // With no answers the list stops right after question 1: one section header and one
        // question.
        assertEquals("Site | 1 Meter reading", questions());

        // Writes answers directly: item 11 with text 4521, and item 12 with value 122.
        answer(11, 0, "4521");
        answer(12, 122, "");
        TaskQuests quests = quests();
        // the photo question needs a picture, so it is the last one shown
        assertEquals("Site | 1 Meter reading | 2 Meter state | 3 Checks done | Visit | 4 Visit time | 5 Photo of the meter", questions());
        LinearLayout li = quests.findViewById(R.id.li);
        // Child 1 (question 1, answered) uses done_style, and child 4 (the Visit header) uses
        // section_style.
        assertEquals(R.drawable.done_style, shadowOf(li.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.section_style, shadowOf(li.getChildAt(4).getBackground()).getCreatedFromResId());
        // Tapping question 2 opens TaskForm on page 1, since pages count from 0 while labels count
        // from 1.
        li.getChildAt(2).performClick();
        Intent form = shadowOf(quests).getNextStartedActivity();
        assertEquals(TaskForm.class.getName(), form.getComponent().getClassName());
        assertEquals("5001_a 1", form.getStringExtra("id") + " " + form.getIntExtra("page", -1));
    }

    @Test
    public void answerFormStoresEachKindOfAnswerAndFinishes() throws Exception {
        ActivityTasks synced = Session.synced();
        NotificationManager notifications = (NotificationManager) synced.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is still there after opening a form of 5002, and gone once a form of
        // 5001 opens.
        form("5002_a", 0);
        assertEquals(1, shadowOf(notifications).size());

        TaskForm text = form("5001_a", 0);
        assertEquals(0, shadowOf(notifications).size());
        // Six pages while item 12 holds no answer of 121.
        assertEquals("1 of 6", label(text, R.id.lblPage));
        ((EditText) input(text, 0)).setText("4521");
        // A valid text answer moves on to page 1.
        assertEquals(1, submit(text));

        TaskForm list = form("5001_a", 1);
        // Before any answer, the page shows Working as the current value.
        assertEquals("Current value: Working", label(list, R.id.lblInventory));
        ((Spinner) input(list, 0)).setSelection(2);
        // Entry 2 differs from the current value, so submit first asks for confirmation and opens
        // nothing. The positive button then goes on to page 2.
        assertEquals(-1, submit(list));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, nextPage(list));

        TaskForm boxes = form("5001_a", 2);
        ((CheckBox) input(boxes, 0)).setChecked(true);
        ((CheckBox) input(boxes, 2)).setChecked(true);
        // Boxes 0 and 2 are checked, and reopening shows box 0 still checked, so the choice was
        // stored.
        assertEquals(3, submit(boxes));
        boxes = form("5001_a", 2);
        assertTrue(((CheckBox) input(boxes, 0)).isChecked());
        // Prev and Next move one page without submitting, from page 2 to 1 and to 3.
        boxes.findViewById(R.id.btnPrev).performClick();
        assertEquals(1, nextPage(boxes));
        boxes.findViewById(R.id.btnNext).performClick();
        assertEquals(3, nextPage(boxes));

        TaskForm date = form("5001_a", 3);
        ViewGroup pickers = (ViewGroup) input(date, 0);
        pickers.getChildAt(0).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, 11, 17);
        press(DialogInterface.BUTTON_POSITIVE);
        pickers.getChildAt(1).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 5);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, submit(date));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TaskForm photo = form("5001_a", 4);
        // storage granted: the camera is still asked for
        assertTrue(Arrays.asList(shadowOf(photo).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        // Submitting without a picture keeps the form open with an error.
        assertEquals(-1, submit(photo));
        assertEquals("Please select image!", label(photo, R.id.lblMess));
        // storage that takes no capture file: the camera does not open
        File temp = new File(Environment.getExternalStorageDirectory(), "solnorel_temp");
        // delete must succeed, so the screen had already made solnorel_temp; a plain file now
        // stands in that path.
        assertTrue(temp.delete() && temp.createNewFile());
        photo.findViewById(R.id.btnPhoto_1).performClick();
        // Drains every intent started for a result and checks that none is a camera capture.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(photo).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        }
        // Turns the path back into a directory, so the next tap can create the picture file and
        // start the camera.
        assertTrue(temp.delete() && temp.mkdirs());
        photo.findViewById(R.id.btnPhoto_1).performClick();
        Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        File[] captured = new File(Environment.getExternalStorageDirectory(), "solnorel_temp").listFiles((dir, name) -> name.startsWith("picture"));
        // Writes a real JPEG into the file the camera would fill, before delivering RESULT_OK.
        picture(captured[0]);
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) photo.findViewById(R.id.imgView_1)).getDrawable());
        // The second slot uses the gallery. The "media" provider returns the temp file's path for
        // any query.
        photo.findViewById(R.id.btnGallery_2).performClick();
        Intent gallery = shadowOf(photo).getNextStartedActivityForResult().intent;
        MediaStore.picture = picture(File.createTempFile("gallery", ".jpg")).getPath();
        Robolectric.setupContentProvider(MediaStore.class, "media");
        shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertNotNull(((ImageView) photo.findViewById(R.id.imgView_2)).getDrawable());
        // Both slots are filled, so submit moves on to page 5.
        assertEquals(5, submit(photo));

        TaskForm reason = form("5001_a", 5);
        ((EditText) input(reason, 0)).setText("Seal broken");
        assertEquals(6, submit(reason));

        // Rows ordered by item and value: text 4521, list value 122, boxes 131 and 133, the date
        // text with a NULL value, the photo row with value 0, and the reason text.
        assertEquals("4521,0; ,122; ,131; ,133; 17-12-2026 9:05,null; ,0; Seal broken,0",
                Session.query("SELECT name_en, val_id FROM tickets_polls ORDER BY item_id, val_id"));
        // Pictures are copied to names like pic_5001_15_1_2.jpg for slot 2, and each copy must be
        // non-empty.
        String[] pictures = Session.query("SELECT pic_1, pic_2 FROM tickets_polls WHERE item_id = 15").split(",");
        for (int slot = 1; slot <= 2; slot++) {
            assertTrue(pictures[slot - 1].endsWith("/solnorel_temp/pic_5001_15_1_" + slot + ".jpg"));
            assertTrue(new File(pictures[slot - 1]).length() > 0);
        }

        TaskForm finish = form("5001_a", 6);
        // The last page's only child finishes the ticket: tickets_list status becomes 1 and its
        // card turns done_style.
        input(finish, 0).performClick();
        assertEquals("1", Session.query("SELECT status FROM tickets_list WHERE ticket_id = 5001 AND ticket_type = 'a'"));
        ActivityTasks tasks = Robolectric.buildActivity(ActivityTasks.class, shadowOf(finish).getNextStartedActivity()).setup().get();
        View card = ((RelativeLayout) ((LinearLayout) tasks.findViewById(R.id.li)).getChildAt(1)).getChildAt(0);
        assertEquals(R.drawable.done_style, shadowOf(card.getBackground()).getCreatedFromResId());

        // Back from the form returns to TaskQuests for the same ticket.
        finish.onBackPressed();
        Intent back = shadowOf(finish).getNextStartedActivity();
        assertEquals(TaskQuests.class.getName() + " 5001_a", back.getComponent().getClassName() + " " + back.getStringExtra("id"));
    }

    @Test
    public void formRulesKeepWrongAnswersOut() throws Exception {
        Session.synced();
        // 188 within 1..9999: out of range and not a number are refused, and the stored answer stays
        answer(11, 0, "4521");
        TaskForm text = form("5001_a", 0);
        // Each value is refused with the same message.
        for (String wrong : new String[]{"10000", "abc", "0.5"}) {
            ((EditText) input(text, 0)).setText(wrong);
            assertEquals(-1, submit(text));
            assertEquals("Please, insert valid value!", label(text, R.id.lblMess));
        }
        assertEquals("4521", Session.query("SELECT name_en FROM tickets_polls WHERE item_id = 11"));
        ((EditText) input(text, 0)).setText("9999");
        // 9999, the upper bound itself, passes and overwrites the stored answer.
        assertEquals(1, submit(text));
        assertEquals("9999", Session.query("SELECT name_en FROM tickets_polls WHERE item_id = 11"));

        // required: a list left at "- select -"; No to changing the current value keeps it
        TaskForm list = form("5001_a", 1);
        // Next has no listener while this required question is unanswered.
        assertFalse(list.findViewById(R.id.btnNext).hasOnClickListeners());
        assertEquals(-1, submit(list));
        assertEquals("Please, select value!", label(list, R.id.lblMess));
        ((Spinner) input(list, 0)).setSelection(1);
        // Entry 1 matches the current value, so there is no confirmation and page 2 opens
        // directly.
        assertEquals(2, submit(list));
        list = form("5001_a", 1);
        ((Spinner) input(list, 0)).setSelection(2);
        submit(list);
        // Answering No opens nothing and leaves 121 stored.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("121", Session.query("SELECT val_id FROM tickets_polls WHERE item_id = 12"));

        // "Working" (121) switches question 16 off through polls_off: five pages, and no question 6
        assertEquals("5 of 5", label(form("5001_a", 5), R.id.lblPage));
        assertTrue(questions().endsWith("2 Meter state | 3 Checks done | Visit | 4 Visit time | 5 Photo of the meter"));

        // required text with no range: empty is refused
        Session.db().execSQL("UPDATE tickets_polls SET val_id = 122 WHERE item_id = 12");
        // With 122 stored, question 16 is back on, and page 5 is the required text question.
        TaskForm reason = form("5001_a", 5);
        assertEquals(-1, submit(reason));
        assertEquals("Please, insert value!", label(reason, R.id.lblMess));
    }

    /** The host's media store, serving one picture. */
    public static class MediaStore extends ContentProvider {
        /**
         * Set before the provider is registered. query returns it for any URI.
         */
        static String picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // addRow needs exactly as many values as the projection has columns, so this serves
            // only one-column queries.
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[]{picture});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Clicks a button of the latest AlertDialog, then idles so work posted by the click handler
     * runs.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static File picture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 64x48 JPEG at quality 90, so the ImageView can decode it and show a drawable.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void answer(int item, int value, String text) {
        // val_type is 0 when the value is 0, and 1 otherwise.
        Session.db().execSQL("INSERT INTO tickets_polls (ticket_id, ticket_type, item_id, item_type, val_id, val_type, name_en, body_en)"
                + " VALUES (5001, 'a', ?, 1, ?, ?, ?, '')", new Object[]{item, value, value == 0 ? 0 : 1, text});
    }

    private static TaskQuests quests() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TaskQuests.class).putExtra("id", "5001_a");
        return Robolectric.buildActivity(TaskQuests.class, open).setup().get();
    }

    private static String questions() {
        // Joins the text of every child with " | ", reading each child as a TextView.
        LinearLayout li = quests().findViewById(R.id.li);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < li.getChildCount(); i++) {
            shown.append(i == 0 ? "" : " | ").append(((TextView) li.getChildAt(i)).getText());
        }
        return shown.toString();
    }

    private static TaskForm form(String id, int page) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TaskForm.class).putExtra("id", id).putExtra("page", page);
        return Robolectric.buildActivity(TaskForm.class, open).setup().get();
    }

    private static View input(TaskForm form, int index) {
        // The child at index under R.id.li of the form.
        return ((ViewGroup) form.findViewById(R.id.li)).getChildAt(index);
    }

    private static String label(TaskForm form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /** Submits the page: the page the form then opens, or -1 when it stays. */
    private static int submit(TaskForm form) {
        form.findViewById(R.id.btnSubmit).performClick();
        return nextPage(form);
    }

    private static int nextPage(TaskForm form) {
        // getNextStartedActivity consumes the intent, so each call sees only starts made since the
        // last call. A missing page extra also gives -1.
        Intent next = shadowOf(form).getNextStartedActivity();
        return next == null ? -1 : next.getIntExtra("page", -1);
    }
}

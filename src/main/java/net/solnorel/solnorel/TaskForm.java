/*
 * Shows one question of a locally stored ticket, takes its answer as text, a list choice,
 * checkboxes or a date and time, plus up to four photos, and writes the answer into the local
 * SQLite database. onCreate reads the ticket, counts the visible top-level questions, loads the
 * one at the page offset, builds the matching input inside li and wires the navigation, photo and
 * submit handlers. The photo buttons go through photo_camera or photo_gallery, which record the
 * slot in mNom before starting another activity. onActivityResult then decodes, rotates and
 * re-saves the image and puts its path into pic_1 to pic_4. The submit handler validates the
 * input, may ask for confirmation, and its submitData replaces this item's rows in tickets_polls
 * before opening the next page.
 */
package net.solnorel.solnorel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Shows one question of a ticket per screen. The page extra picks the question. Back, Next and a
 * successful submit each start a new TaskForm for a neighbouring page, and the page past the last
 * question shows Finish. Answers go to tickets_polls in the local solnorel database.
 */
public class TaskForm extends BaseActivity {

    /**
     * Preferences file "userDetails": supplies the profile id under "id" and the target photo size
     * under "pic_width" and "pic_height".
     */
    SharedPreferences UserLocalDetais;
    public static final String pesho = "net.solnorel.solnorel";

    private ImageView imgView_1;
    private ImageView imgView_2;
    private ImageView imgView_3;
    private ImageView imgView_4;

    private TextView clear_2;
    private TextView clear_3;
    private TextView clear_4;

    private DatePickerDialog.OnDateSetListener mDateSetListener;
    private TimePickerDialog.OnTimeSetListener mTimeSetListener;

    private ImageView btnPhoto_1;
    private ImageView btnPhoto_2;
    private ImageView btnPhoto_3;
    private ImageView btnPhoto_4;

    private ImageView btnGallery_1;
    private ImageView btnGallery_2;
    private ImageView btnGallery_3;
    private ImageView btnGallery_4;
    /**
     * Photo slot (1 to 4) being filled. photo_camera and photo_gallery set it before starting the
     * other activity, and onActivityResult reads it to pick which pic_N and image view to update.
     */
    private Integer mNom;
    /**
     * Content URI from FileProvider that is passed to the camera as its output. onActivityResult
     * only checks that it is non-null before using mCurrentPhotoPath.
     */
    private Uri mImageUri;
    public Integer ticket_id;
    /**
     * Zero-based offset into the visible question list, used as LIMIT page,1. A page equal to the
     * number of questions shows the Finish button.
     */
    public Integer page;
    public String ticket_type;
    private EditText ebody;
    public Integer item_id;
    public Integer item_type;
    public String body_en;
    public String pic_1;
    public String pic_2;
    public String pic_3;
    public String pic_4;
    /**
     * type_id of the current question. The code gives 185 a spinner, 186 checkboxes, 187 date and
     * time buttons and 188 a text field, and it picks both the validation rule and the insert
     * branch.
     */
    public Integer valtype;
    public String val_type;
    /**
     * Option keys written as val_id and val_type of an answer row. submitData sets them per
     * checked box, from the spinner position, or to "0" for other question types.
     */
    public String val_id;
    public Integer inventory_id;
    public String inventory_name;
    public String latitude;
    public String longitude;
    /**
     * Last known network location, copied into every inserted answer. Both stay 0.0 while no
     * location has been found.
     */
    private double lat;
    private double lng;
    /**
     * Numeric bounds for a 188 question. When both are 0 there is no range check, only the
     * required check.
     */
    public Double val_min;
    public Double val_max;
    /**
     * Number of photo slots shown when pictures are enabled. Slots numbered above it are hidden.
     */
    public Integer pic_nom;
    /**
     * Target size for decoding captured or picked photos, taken from the preferences. Values of
     * zero or below become 400.
     */
    public Integer require_width;
    public Integer require_height;
    final int sdk = Build.VERSION.SDK_INT;
    public Integer type_id;
    /**
     * Set to 1 when the question already has a stored answer. It keeps Next active for a required
     * question whose comment is still empty.
     */
    public Integer qans;
    /**
     * Spinner position to preselect. 0 is the " - select - " placeholder.
     */
    private Integer seltPos;
    public ProgressDialog pd;

    /**
     * 1 makes the question mandatory: Next is disabled, the skip label is hidden and submit must
     * succeed before moving on.
     */
    public Integer required;
    /**
     * 0 hides every photo slot. 2 makes the first photo mandatory, both for Next and on submit.
     */
    public Integer pic_req;
    /**
     * 1 hides the gallery buttons so that only the camera can supply photos.
     */
    public Integer camera_req;
    /**
     * Parallel lists that index 0 fills with a placeholder ("0" for id and type). A spinner
     * position, or a checkbox id minus 100, indexes all three at the same entry.
     */
    public ArrayList<String> options = new ArrayList<String>();
    public ArrayList<String> selectedoptionids = new ArrayList<String>();
    public ArrayList<String> selectedoptiontypes = new ArrayList<String>();

    public TextView lblInventory, lblQuest, lblError, lblMess, lblMinMax;

    /**
     * Container that receives the input built for the current question type, and the Finish button
     * on the last page.
     */
    public TableLayout li;

    /**
     * Absolute path of the temporary file the camera writes into. onActivityResult reads the photo
     * from it.
     */
    private String mCurrentPhotoPath;
    /**
     * Request code for the camera result. REQUEST_EXTERNAL_STORAGE has the same value but is only
     * used for permission requests, so the two cannot clash.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private static final int RESULT_LOAD_IMAGE = 2;
    private TextView txtComment;

    /**
     * Holds only the most recently created checkbox. submitData finds the checkboxes again by
     * walking li's children.
     */
    CheckBox checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The rest of onCreate runs in order: it reads the intent, then the ticket, builds the
        // navigation, then the question and its input, and only then wires the handlers that read
        // the fields set along the way.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);

        // The permission request is asynchronous, so onCreate carries on without waiting for the
        // user's answer.
        verifyStoragePermissions(this);

        lblError = findViewById(R.id.lblError);
        lblQuest = findViewById(R.id.lblQuest);
        lblInventory = findViewById(R.id.lblInventory);
        lblMess = findViewById(R.id.lblMess);
        lblMinMax = findViewById(R.id.lblMinMax);

        //get shared preferences
        UserLocalDetais = getSharedPreferences("userDetails", MODE_PRIVATE);
        //get and split ticket id
        String ids = String.valueOf(getIntent().getExtras().getString("id"));
        String[] items;
        String delimiter = "_";
        items = ids.split(delimiter);
        // The "id" extra holds "<ticket id>_<ticket type>": for "42_x", ticket_id becomes 42 and
        // ticket_type "x". Parts after a second "_" are ignored, and an id without "_" makes
        // items[1] throw.
        ticket_id = Integer.parseInt(items[0]);
        ticket_type = items[1];
        // With no "page" extra the first question (offset 0) is shown.
        page = getIntent().getExtras().getInt("page", 0);

        //backbutton
        final ImageView btnPrev = findViewById(R.id.btnPrev);
        final TextView lblPage = findViewById(R.id.lblPage);
        TextView lblSkip = findViewById(R.id.lblSkip);
        //forward button
        final ImageView btnNext = findViewById(R.id.btnNext);
        //pictures
        imgView_1 = findViewById(R.id.imgView_1);
        imgView_2 = findViewById(R.id.imgView_2);
        imgView_3 = findViewById(R.id.imgView_3);
        imgView_4 = findViewById(R.id.imgView_4);

        //text
        ebody = findViewById(R.id.ebody);

        //del
        clear_2 = findViewById(R.id.clear_2);
        clear_3 = findViewById(R.id.clear_3);
        clear_4 = findViewById(R.id.clear_4);

        //photo buttons
        final ImageView btnPhoto_1 = findViewById(R.id.btnPhoto_1);
        final ImageView btnPhoto_2 = findViewById(R.id.btnPhoto_2);
        final ImageView btnPhoto_3 = findViewById(R.id.btnPhoto_3);
        final ImageView btnPhoto_4 = findViewById(R.id.btnPhoto_4);

        //gallery buttons
        final ImageView btnGallery_1 = findViewById(R.id.btnGallery_1);
        final ImageView btnGallery_2 = findViewById(R.id.btnGallery_2);
        final ImageView btnGallery_3 = findViewById(R.id.btnGallery_3);
        final ImageView btnGallery_4 = findViewById(R.id.btnGallery_4);

        //submit button
        Button btnSubmit = findViewById(R.id.btnSubmit);
        //comment
        TextView txtComment = findViewById(R.id.txtComment);
        //date and time
        final Button btnDate = new Button(this);
        // Created on every page but added to the layout only for 187 questions. submitData
        // compares their labels with "Set Date" and "Set Time" to tell whether a value was picked.
        final Button btnTime = new Button(this);

        //create dir
        createDir();

        // Any stored answer found further down switches this to 1.
        qans = 0;

        //pic dims
        require_width = UserLocalDetais.getInt("pic_width", 0);
        require_height = UserLocalDetais.getInt("pic_height", 0);
        // A missing or non-positive preference falls back to 400 pixels on each side.
        if (require_width <= 0) {
            require_width = 400;
        }
        if (require_height <= 0) {
            require_height = 400;
        }

        //select data from database
        //open or create database
        final SQLiteDatabase profile_db = openOrCreateDatabase("solnorel", MODE_PRIVATE, null);
        //cursor for ticket details
        Cursor t1 = profile_db.rawQuery("SELECT id, profile_id, ticket_id, name_en, body_en, case_type_id, latitude, longitude, ticket_type FROM tickets WHERE profile_id = ? AND ticket_id = ? AND ticket_type = ? ORDER BY id", new String[]{String.valueOf(UserLocalDetais.getInt("id", 0)), String.valueOf(ticket_id), String.valueOf(ticket_type)});
        // No matching ticket for this profile: the message is shown and onCreate returns before
        // any button gets a listener.
        if (t1.getCount() == 0) {
            lblError.setText("No records found");
            t1.close();
            profile_db.close();
            return;
        } else {
            // Each ticket row adds a "name: body" line to lblError, separated by newlines.
            // type_id, ticket_type and the coordinates end up with the values of the last row.
            while (t1.moveToNext()) {
                lblError.setText(lblError.getText() + (lblError.getText().toString().isEmpty() ? "" : "\n") + t1.getString(3) + ": " + t1.getString(4));
                type_id = t1.getInt(5);
                ticket_type = t1.getString(8);
                latitude = t1.getString(6);
                longitude = t1.getString(7);
            }
            t1.close();
        }

        // Both views are created on every page. The submit handler reads etxt for list questions
        // too, where a non-empty etxt also satisfies the required check.
        final EditText etxt = new EditText(this);
        final Spinner spin = new Spinner(this);

        // Marks every unchecked row of this ticket id and type as checked. Unlike the select
        // above, the update has no profile filter.
        profile_db.execSQL("UPDATE tickets SET checked = 1 WHERE ticket_id = ? AND ticket_type = ? AND checked = 0;", ticketArgs(1));

        //cancel the notification when no unchecked tickets remain
        Cursor t4 = profile_db.rawQuery("SELECT ticket_id FROM tickets WHERE checked = 0", null);
        // This app's notifications are cancelled only when no ticket row at all, of any profile, is
        // left unchecked.
        if (t4.getCount() <= 0) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        t4.close();

        //navigation
        Cursor t2 = profile_db.rawQuery("SELECT DISTINCT t.id, t.name_en, t.type_id, u.name_en, u.body_en, u.pic_1 FROM polls t LEFT JOIN tickets_polls u ON (t.item_id = u.item_id AND t.item_type = u.item_type AND u.ticket_id = ?  AND u.ticket_type = ? )  WHERE t.ticket_id = ? AND t.ticket_type = ? AND t.parent_id = 0 AND t.parent_type = 0  AND t.item_id || '_' || t.item_type NOT IN (SELECT DISTINCT b.off_id || '_' || b.off_type FROM tickets_polls a, polls_off b WHERE a.ticket_id = ? AND a.ticket_type = ? AND a.ticket_id = b.ticket_id AND a.ticket_type = b.ticket_type AND a.val_id = b.item_id AND a.val_type = b.item_type) AND t.item_id || '_' NOT IN (SELECT DISTINCT b.off_id || '_' || CASE WHEN b.off_type = 0 THEN '' ELSE  b.off_type END FROM tickets_polls a, polls_off b WHERE a.ticket_id = ? AND a.ticket_type = ? AND a.ticket_id = b.ticket_id AND a.ticket_type = b.ticket_type AND a.val_id = b.item_id AND a.val_type = b.item_type)", ticketArgs(4));
        // The count comes from t2: top-level polls (parent 0) of the ticket, minus items switched
        // off by polls_off for values already answered. An answer's val_id/val_type is matched to
        // a polls_off item, whose off_id/off_type names the item to hide. An off_type of 0 hides
        // every item with that off_id whatever its item_type. ticketArgs(4) fills the join, the
        // outer filter and the two subqueries. Example: page 5 of 5 questions is the Finish page
        // and shows "5 of 5".
        Integer cntPages = page + 1;
        if(cntPages > t2.getCount()) {
            cntPages = t2.getCount();
        }
        lblPage.setText(cntPages + " of " + t2.getCount());
        // Previous exists only from the second question on. The first page shows the empty arrow
        // and has no listener.
        if (page > 0) {
            btnPrev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    //progress dialog
                    ProgressDialog.show(TaskForm.this, "Previous question", "Please wait...", true, false);
                    //intent
                    Intent intentRvr;
                    // A new TaskForm is started for the previous offset, and this instance is not
                    // finished.
                    intentRvr = new Intent(TaskForm.this, TaskForm.class);
                    intentRvr.putExtra("id", ticket_id.toString() + "_" + ticket_type);
                    intentRvr.putExtra("page", page - 1);
                    startActivity(intentRvr);
                }
            });
        } else {
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                btnPrev.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_empty));
            } else {
                btnPrev.setBackground(getResources().getDrawable(R.drawable.arrow_empty));
            }
            btnPrev.setOnClickListener(null);
        }
        // Next is offered up to the last question. For 3 questions, pages 0, 1 and 2 get Next, and
        // page 3 is the Finish page with an empty arrow.
        if (page < t2.getCount()) {
            btnNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    //progress dialog
                    ProgressDialog.show(TaskForm.this, "Next question", "Please wait...", true, false);
                    //intent
                    Intent intentRvr;
                    intentRvr = new Intent(TaskForm.this, TaskForm.class);
                    intentRvr.putExtra("id", ticket_id.toString() + "_" + ticket_type);
                    intentRvr.putExtra("page", page + 1);
                    startActivity(intentRvr);
                }
            });
        } else {
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                btnNext.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_empty));
            } else {
                btnNext.setBackground(getResources().getDrawable(R.drawable.arrow_empty));
            }
            btnNext.setOnClickListener(null);
        }
        t2.close();

        // this will hold the dynamically created inputs
        li = findViewById(R.id.li);

        // Font loaded from assets and applied to the question label, the spinner rows and the
        // checkbox labels.
        final Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "zawgyione.ttf");
        // Uses the same visibility filter as t2, ordered by ord and limited to the row at offset
        // page. Columns: 0–1 item key, 2 question, 3 type, 4 stored answer text, 5 stored comment,
        // 6 and 18–20 photo paths, 7 sent flag, 8–9 bounds, 10 required, 11 picture mode, 12
        // camera-only, 14 section, 15–16 inventory id and name, 17 slot count.
        Cursor t3 = profile_db.rawQuery("SELECT DISTINCT t.item_id, t.item_type, t.name_en, t.type_id, IFNULL(u.name_en, ''), IFNULL(u.body_en, ''), IFNULL(u.pic_1, ''), CASE WHEN u.send = '1' THEN 'Yes' ELSE 'No' END, IFNULL(t.val_min, 0) as val_min, IFNULL(t.val_max, 0) as val_max, t.required, t.pic as pic_req, t.camera, t.section_id, t.section_name, t.inventory_id, t.inventory_name, t.pic_nom, IFNULL(u.pic_2, ''), IFNULL(u.pic_3, ''), IFNULL(u.pic_4, '') FROM polls t LEFT JOIN tickets_polls u ON (t.item_id = u.item_id AND t.item_type = u.item_type AND u.ticket_id = ? AND u.ticket_type = ?)  WHERE t.ticket_id = ? AND t.ticket_type = ? AND t.parent_id = 0 AND t.parent_type = 0 AND t.item_id || '_' || t.item_type NOT IN (SELECT DISTINCT b.off_id || '_' || b.off_type FROM tickets_polls a, polls_off b WHERE a.ticket_id = ? AND a.ticket_type = ? AND a.ticket_id = b.ticket_id AND a.ticket_type = b.ticket_type AND a.val_id = b.item_id AND a.val_type = b.item_type) AND t.item_id || '_' NOT IN (SELECT DISTINCT b.off_id || '_' || CASE WHEN b.off_type = 0 THEN '' ELSE  b.off_type END FROM tickets_polls a, polls_off b WHERE a.ticket_id = ? AND a.ticket_type = ? AND a.ticket_id = b.ticket_id AND a.ticket_type = b.ticket_type AND a.val_id = b.item_id AND a.val_type = b.item_type) ORDER BY ord LIMIT " + page.toString() + ",1 ", ticketArgs(4));
        // LIMIT 1 means this body runs at most once. When it does not run, the code after the loop
        // takes the Finish or "No polls found" path.
        while (t3.moveToNext()) {
            lblError.setText(lblError.getText() + "\n" + "Sent:" + t3.getString(7));
            lblError.setTypeface(null, Typeface.BOLD);
            lblQuest.setText(lblQuest.getText() + "\n" + "Section: " + t3.getString(14) + "\n" + "Question: " + t3.getString(2));
            lblQuest.setTypeface(myCustomFont, Typeface.BOLD);
            // A non-empty inventory name is shown as the current value, and the submit handler
            // later asks for confirmation before it is changed.
            if (!t3.getString(16).isEmpty()) {
                lblInventory.setText("Current value: " + t3.getString(16));
            }
            //preset values
            inventory_id = t3.getInt(15);
            inventory_name = t3.getString(16);
            pic_nom = t3.getInt(17);
            valtype = t3.getInt(3);
            val_min = t3.getDouble(8);
            val_max = t3.getDouble(9);
            required = t3.getInt(10);
            pic_req = t3.getInt(11);
            camera_req = t3.getInt(12);

            // Picture mode 0 hides all four slots. Otherwise only slots above pic_nom are hidden,
            // so pic_nom 2 hides slots 3 and 4, and pic_nom 0 or 1 leaves just slot 1.
            if (pic_req.equals(0)) {
                imgView_1.setVisibility(View.GONE);
                btnPhoto_1.setVisibility(View.GONE);
                btnGallery_1.setVisibility(View.GONE);
                clear_2.setVisibility(View.GONE);
                imgView_2.setVisibility(View.GONE);
                btnPhoto_2.setVisibility(View.GONE);
                btnGallery_2.setVisibility(View.GONE);
                clear_3.setVisibility(View.GONE);
                imgView_3.setVisibility(View.GONE);
                btnPhoto_3.setVisibility(View.GONE);
                btnGallery_3.setVisibility(View.GONE);
                clear_4.setVisibility(View.GONE);
                imgView_4.setVisibility(View.GONE);
                btnPhoto_4.setVisibility(View.GONE);
                btnGallery_4.setVisibility(View.GONE);
            } else {
                if (pic_nom < 2) {
                    clear_2.setVisibility(View.GONE);
                    imgView_2.setVisibility(View.GONE);
                    btnPhoto_2.setVisibility(View.GONE);
                    btnGallery_2.setVisibility(View.GONE);
                }
                if (pic_nom < 3) {
                    clear_3.setVisibility(View.GONE);
                    imgView_3.setVisibility(View.GONE);
                    btnPhoto_3.setVisibility(View.GONE);
                    btnGallery_3.setVisibility(View.GONE);
                }
                if (pic_nom < 4) {
                    clear_4.setVisibility(View.GONE);
                    imgView_4.setVisibility(View.GONE);
                    btnPhoto_4.setVisibility(View.GONE);
                    btnGallery_4.setVisibility(View.GONE);
                }
            }
            // Applied after the slot hiding, so camera-only also hides the gallery buttons of
            // visible slots.
            if (camera_req.equals(1)) {
                btnGallery_1.setVisibility(View.GONE);
                btnGallery_2.setVisibility(View.GONE);
                btnGallery_3.setVisibility(View.GONE);
                btnGallery_4.setVisibility(View.GONE);
            }

            //if text
            if (t3.getString(3).equals("188")) {
                // The range label appears only when at least one bound is non-zero.
                if (val_min > 0 || val_max > 0) {
                    lblMinMax.setText("Min: " + val_min + "; Max: " + val_max + ";");
                }

                // The text answer lives in the answer row's name_en, and the free comment in ebody
                // lives in body_en.
                etxt.setText(t3.getString(4));
                li.addView(etxt);

                // Either a stored answer or a stored comment counts as already answered.
                if (!t3.getString(5).isEmpty() || !t3.getString(4).isEmpty()) {
                    qans = 1;
                }
            } else {
                //if list
                if (t3.getString(3).equals("185")) {

                    final ArrayAdapter ad;
                    // The placeholder at index 0 of all three lists keeps spinner positions and
                    // list indexes equal.
                    options.add(" - select - ");
                    selectedoptionids.add("0");
                    selectedoptiontypes.add("0");
                    seltPos = 0;

                    // Options are the child polls of this question. IFNULL(u.id, 0) > 0 marks an
                    // option that an answer row of this ticket uses as its value.
                    Cursor b = profile_db.rawQuery("SELECT t.item_id, t.item_type, t.name_en, IFNULL(u.id, 0) FROM polls t LEFT JOIN tickets_polls u ON (t.item_id = u.val_id AND t.item_type = u.val_type AND u.ticket_id = ? AND u.ticket_type = ?) WHERE t.ticket_id = ? AND t.ticket_type = ? AND t.parent_id = ? AND t.parent_type = ? ORDER BY ord ",
                            new String[]{String.valueOf(ticket_id), String.valueOf(ticket_type), String.valueOf(ticket_id), String.valueOf(ticket_type), String.valueOf(t3.getString(0)), String.valueOf(t3.getString(1))});
                    // Counts from 1 so that it matches the spinner position after the placeholder.
                    // When several options are stored, the last one wins the preselection.
                    Integer cntval = 0;
                    while (b.moveToNext()) {
                        cntval++;
                        options.add(b.getString(2));
                        selectedoptionids.add(b.getString(0));
                        selectedoptiontypes.add(b.getString(1));
                        if(b.getInt(3) > 0){
                            seltPos = cntval;
                        }
                    }
                    b.close();

                    // Both the closed view and the drop-down rows get the custom font.
                    ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, options) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View v = super.getView(position, convertView, parent);
                            TextView tv = (TextView) v;

                            tv.setTypeface(myCustomFont);
                            return v;
                        }

                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View v = super.getView(position, convertView, parent);
                            TextView tv = (TextView) v;

                            tv.setTypeface(myCustomFont);
                            return v;
                        }
                    };
                    spin.setAdapter(ad);

                    // Position 0 leaves the placeholder selected when no stored option was found.
                    spin.setSelection(seltPos);

                    li.addView(spin);

                    if (seltPos > 0) {
                        qans = 1;
                    }

                } else {
                    // Index 0 of the id and type lists holds a placeholder, so that checkbox id
                    // 101 maps to index 1.
                    if (t3.getString(3).equals("186")) {
                        selectedoptionids.add("0");
                        selectedoptiontypes.add("0");
                        // checkbox ids start at 101 so that id - 100 indexes the option lists past the "0" placeholder
                        Integer k = 101;
                        // Each option is pre-checked when an answer row of the same ticket has it
                        // as val_id/val_type, so a saved multi-choice answer comes back as several
                        // checked boxes.
                        Cursor b = profile_db.rawQuery("SELECT t.item_id, t.item_type, t.name_en, IFNULL(u.id, 0), t.ticket_id, t.ticket_type FROM polls t LEFT JOIN tickets_polls u ON (t.item_id = u.val_id AND t.item_type = u.val_type AND t.ticket_id = u.ticket_id AND t.ticket_type = u.ticket_type)  WHERE t.ticket_id = ? AND t.ticket_type = ? AND t.parent_id = ? AND t.parent_type = ? ORDER BY ord ",
                                new String[]{String.valueOf(ticket_id), String.valueOf(ticket_type), String.valueOf(t3.getString(0)), String.valueOf(t3.getString(1))});
                        while (b.moveToNext()) {
                            checkBox = new CheckBox(this);
                            // The view id carries the option's list index: the n-th checkbox gets
                            // 100 + n.
                            checkBox.setId(k);
                            checkBox.setText(b.getString(2));
                            checkBox.setTypeface(myCustomFont, Typeface.BOLD);
                            if (b.getInt(3) > 0){
                                checkBox.setChecked(true);
                                qans = 1;
                            }
                            li.addView(checkBox);
                            selectedoptionids.add(b.getString(0));
                            selectedoptiontypes.add(b.getString(1));
                            k++;
                        }
                        b.close();
                    } else {
                        // Date and time are kept as button labels rather than fields. "Set Date"
                        // and "Set Time" mean no value.
                        if (t3.getString(3).equals("187")) {

                            //set date
                            btnDate.setText("Set Date");
                            //set time
                            btnTime.setText("Set Time");

                            // A stored value such as "D-M-Y H:MM" splits on the space into a date
                            // label and a time label. A single part counts as a date if it holds
                            // "-" and as a time if it holds ":".
                            if (!t3.getString(4).isEmpty()) {
                                //split date and time
                                String[] arr = t3.getString(4).toString().split(" ");
                                if (arr.length == 2) {
                                    btnDate.setText(arr[0]);
                                    btnTime.setText(arr[1]);
                                } else if (arr[0].toLowerCase().contains("-")) {
                                    btnDate.setText(arr[0]);
                                } else if (arr[0].toLowerCase().contains(":")) {
                                    btnTime.setText(arr[0]);
                                }
                            }

                            //date click listener
                            btnDate.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Calendar cal = Calendar.getInstance();
                                    int year = cal.get(Calendar.YEAR);
                                    int month = cal.get(Calendar.MONTH);
                                    int day = cal.get(Calendar.DAY_OF_MONTH);
                                    // Parses the label written by mDateSetListener,
                                    // "day-month-year", back into picker values. The month is
                                    // lowered by one because DatePicker months start at 0.
                                    if (!btnDate.getText().toString().equals("Set Date")) {
                                        String[] d = btnDate.getText().toString().split(" ");
                                        String[] arr = d[0].split("-");
                                        year = Integer.parseInt(arr[2].toString());
                                        month = Integer.parseInt(arr[1].toString()) - 1;
                                        day = Integer.parseInt(arr[0].toString());
                                    }
                                    // mDateSetListener is assigned just below, after this listener
                                    // is registered but before any click can happen, so the dialog
                                    // gets the listener.
                                    DatePickerDialog dialog = new DatePickerDialog(
                                            TaskForm.this,
                                            android.R.style.Theme_Holo_Light,
                                            mDateSetListener,
                                            year, month, day);
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    // Shows spinners instead of the calendar grid.
                                    dialog.getDatePicker().setCalendarViewShown(false);
                                    dialog.getDatePicker().setSpinnersShown(true);
                                    dialog.show();
                                }
                            });
                            mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker view, int year, int month, int day) {
                                    // The label has no zero padding: day 7 of month index 0
                                    // becomes "7-1-Y", where Y is the year.
                                    btnDate.setText(day + "-" + (month + 1) + "-" + year);
                                }
                            };

                            //time click listener
                            btnTime.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Calendar cal = Calendar.getInstance();
                                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                                    int minute = cal.get(Calendar.MINUTE);
                                    if (!btnTime.getText().toString().equals("Set Time")) {
                                        String[] arr = btnTime.getText().toString().split(":");
                                        // Reads the "H:MM" label produced by mTimeSetListener.
                                        hour = Integer.parseInt(arr[0].toString());
                                        minute = Integer.parseInt(arr[1].toString());
                                    }
                                    TimePickerDialog dialog = new TimePickerDialog(
                                            TaskForm.this,
                                            android.R.style.Theme_Holo_Light,
                                            mTimeSetListener,
                                            hour, minute, true);
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    dialog.show();
                                }
                            });
                            mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                                public void onTimeSet(TimePicker view, int hour, int minute) {
                                    // Minutes are padded to two digits and hours are not: hour 9,
                                    // minute 5 gives "9:05".
                                    btnTime.setText(hour + ":" + (minute < 10 ? "0" : "") + minute);
                                }
                            };
                            // LinearLayout is horizontal by default, so date and time sit side by
                            // side in one row.
                            LinearLayout timedate = new LinearLayout(this);
                            timedate.addView(btnDate);
                            timedate.addView(btnTime);
                            li.addView(timedate);
                        }
                    }
                }
            }

            // Keys and stored values kept for the submit handler and the image code, which run
            // long after this cursor is closed.
            item_id = t3.getInt(0);
            item_type = t3.getInt(1);
            body_en = t3.getString(5);
            pic_1 = t3.getString(6);
            pic_2 = t3.getString(18);
            pic_3 = t3.getString(19);
            pic_4 = t3.getString(20);

            // Next is blanked when a required question has neither a stored comment nor a stored
            // answer, or when the first photo is mandatory and missing. Example: required 1,
            // body_en "", qans 0 disables Next, so only a successful submit moves forward.
            if((required.equals(1) && body_en.isEmpty() && qans.equals(0)) || (pic_req.equals(2) && pic_1.isEmpty() )){
                //normal hide
                if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                    btnNext.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_empty));
                } else {
                    btnNext.setBackground(getResources().getDrawable(R.drawable.arrow_empty));
                }
                btnNext.setOnClickListener(null);
                //end normal hide
            }

            // The skip label appears only for optional questions.
            if (required.equals(1)) {
                lblSkip.setVisibility(View.INVISIBLE);
            } else {
                //skip
                lblSkip.setVisibility(View.VISIBLE);
            }
        }

        t3.close();
        profile_db.close();

        // No question at this offset. Past the first page this is the end of the ticket, so Finish
        // is shown; on the first page the ticket has no visible questions at all.
        if (t3.getCount() == 0) {
            if (page > 0) {
                //finish button
                Button button = new Button(this);
                button.setText("Finish");
                //add button listener
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        //db connect
                        SQLiteDatabase profile_db = openOrCreateDatabase("solnorel", MODE_PRIVATE, null);

                        //delete previous submission
                        profile_db.execSQL("DELETE FROM tickets_list WHERE ticket_id = ? AND ticket_type = ?;", ticketArgs(1));

                        //insert values
                        profile_db.execSQL("INSERT INTO tickets_list (ticket_id, ticket_type, status) VALUES (?, ?, '1');", ticketArgs(1));

                        profile_db.close();

                        //intent
                        Intent intentRvr;
                        intentRvr = new Intent(TaskForm.this, ActivityTasks.class);
                        startActivity(intentRvr);
                    }
                });
                li.addView(button);
                // INVISIBLE, unlike GONE, keeps the layout space of the hidden views on the Finish
                // page.
                imgView_1.setVisibility(View.INVISIBLE);
                imgView_2.setVisibility(View.INVISIBLE);
                imgView_3.setVisibility(View.INVISIBLE);
                imgView_4.setVisibility(View.INVISIBLE);
                ebody.setVisibility(View.INVISIBLE);
                clear_2.setVisibility(View.INVISIBLE);
                clear_3.setVisibility(View.INVISIBLE);
                clear_4.setVisibility(View.INVISIBLE);
                btnPhoto_1.setVisibility(View.INVISIBLE);
                btnPhoto_2.setVisibility(View.INVISIBLE);
                btnPhoto_3.setVisibility(View.INVISIBLE);
                btnPhoto_4.setVisibility(View.INVISIBLE);
                btnGallery_1.setVisibility(View.INVISIBLE);
                btnGallery_2.setVisibility(View.INVISIBLE);
                btnGallery_3.setVisibility(View.INVISIBLE);
                btnGallery_4.setVisibility(View.INVISIBLE);
                btnSubmit.setVisibility(View.INVISIBLE);
                txtComment.setVisibility(View.INVISIBLE);
            } else {
                lblError.setText(lblError.getText() + "\n\n\n" + "No polls found");
            }
        } else {
            //body text box
            ebody.setText(body_en);

            // Each camera button passes its slot number, which photo_camera stores in mNom for
            // onActivityResult.
            btnPhoto_1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //open camera
                    photo_camera(1);
                }
            });

            btnPhoto_2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //open camera
                    photo_camera(2);
                }
            });

            btnPhoto_3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //open camera
                    photo_camera(3);
                }
            });

            btnPhoto_4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //open camera
                    photo_camera(4);
                }
            });

            // Gallery buttons work the same way through photo_gallery.
            btnGallery_1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //open gallery
                    photo_gallery(1);
                }
            });

            btnGallery_2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //open gallery
                    photo_gallery(2);
                }
            });

            btnGallery_3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //open gallery
                    photo_gallery(3);
                }
            });

            btnGallery_4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //open gallery
                    photo_gallery(4);
                }
            });

            // The literal string "null" counts as no photo, just like null and "". A stored photo
            // is decoded with a 100x100 target and shown at 250x250, spanning three table columns.
            // If decoding throws, the path is cleared so it is not written back on submit.
            if (pic_1 != null && !pic_1.isEmpty() && !pic_1.equals("null")) {
                try{
                    Bitmap bImage = decodeSampledBitmapFromResource(pic_1, 100, 100);
                    imgView_1.setImageBitmap(bImage);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(250, 250);
                    lp.span = 3;

                    imgView_1.setLayoutParams(lp);
                } catch(Exception e){
                    pic_1 = "";
                    e.printStackTrace();
                }
            }

            if (pic_2 != null && !pic_2.isEmpty() && !pic_2.equals("null")) {
                try{
                    Bitmap bImage = decodeSampledBitmapFromResource(pic_2, 100, 100);
                    imgView_2.setImageBitmap(bImage);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(250, 250);
                    lp.span = 3;

                    imgView_2.setLayoutParams(lp);
                } catch(Exception e){
                    pic_2 = "";
                    e.printStackTrace();
                }
            }

            if (pic_3 != null && !pic_3.isEmpty() && !pic_3.equals("null")) {
                try{
                    Bitmap bImage = decodeSampledBitmapFromResource(pic_3, 100, 100);
                    imgView_3.setImageBitmap(bImage);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(250, 250);
                    lp.span = 3;

                    imgView_3.setLayoutParams(lp);
                } catch(Exception e){
                    pic_3 = "";
                    e.printStackTrace();
                }
            }

            if (pic_4 != null && !pic_4.isEmpty() && !pic_4.equals("null")) {
                try{
                    Bitmap bImage = decodeSampledBitmapFromResource(pic_4, 100, 100);
                    imgView_4.setImageBitmap(bImage);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(250, 250);
                    lp.span = 3;

                    imgView_4.setLayoutParams(lp);
                } catch(Exception e){
                    pic_4 = "";
                    e.printStackTrace();
                }
            }

            // Validation sets submit to 1 to save, 0 to stop with a message in lblMess, or 2 to
            // ask before overwriting the current inventory value.
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // An empty image view means the slot has no picture, so its path is cleared
                    // before saving.
                    if (imgView_1.getDrawable() == null) {
                        pic_1 = "";
                    }
                    if (imgView_2.getDrawable() == null) {
                        pic_2 = "";
                    }
                    if (imgView_3.getDrawable() == null) {
                        pic_3 = "";
                    }
                    if (imgView_4.getDrawable() == null) {
                        pic_4 = "";
                    }

                    Integer submit = 1;
                    if (valtype.equals(188)) {
                        // With both bounds at 0 only the required check applies, and an optional
                        // text question always passes.
                        if (val_min.equals(0.0) && val_max.equals(0.0)) {
                            if (required.equals(1)) {
                                if (!etxt.getText().toString().isEmpty()) {
                                    submit = 1;
                                } else {
                                    lblMess.setText("Please, insert value!");
                                    submit = 0;
                                }
                            }
                        } else
                        {
                            // Bounds are inclusive: with min 1 and max 10, "10" passes and "10.5"
                            // or "abc" gets the "valid value" message.
                            if (isDouble(etxt.getText().toString())) {
                                if (etxt.getText().toString().isEmpty()) {
                                    lblMess.setText("Please, insert valid value!");
                                    submit = 0;
                                } else {
                                    if (Double.parseDouble(etxt.getText().toString()) >= val_min && Double.parseDouble(etxt.getText().toString()) <= val_max) {
                                        submit = 1;
                                    } else {
                                        lblMess.setText("Please, insert valid value!");
                                        submit = 0;
                                    }
                                }
                            } else {
                                lblMess.setText("Please, insert valid value!");
                                submit = 0;
                            }
                        }
                    } else
                    {
                        // A required list question passes with any real option (position above 0).
                        if (valtype.equals(185)) {
                            if (required.equals(1)) {
                                if (spin.getSelectedItemPosition() > 0) {
                                    submit = 1;
                                } else
                                {
                                    if (!etxt.getText().toString().isEmpty()) {
                                        submit = 1;
                                    } else
                                    {
                                        lblMess.setText("Please, select value!");
                                        submit = 0;
                                    }
                                }
                            }
                        }
                    }

                    // Checked after the type rules, so a missing mandatory first photo blocks
                    // saving even when the answer is valid.
                    if(pic_req.equals(2) && pic_1.isEmpty()){
                        lblMess.setText("Please select image!");
                        submit = 0;
                    }

                    //ask before changing the current inventory value
                    if (submit.equals(1)) {
                        // For text questions the typed value is compared with inventory_name. For
                        // list questions the selected option id is compared with inventory_id,
                        // which is skipped when inventory_id is 0. Example: inventory_id 7 with
                        // option id "9" selected gives 2 and opens the dialog.
                        if (valtype.equals(188)) {
                            if(!inventory_name.isEmpty()){
                                if(!inventory_name.equals(etxt.getText().toString())){
                                    submit = 2;
                                }
                            }
                        } else {
                            if(valtype.equals(185)) {
                                if(!inventory_id.equals(0)) {
                                    if (!inventory_id.toString().equals(selectedoptionids.get(spin.getSelectedItemPosition()).toString())) {
                                        submit = 2;
                                    }
                                }
                            }
                        }
                    }

                    // "Yes" saves through submitData; "No" only closes the dialog and stores
                    // nothing.
                    if (submit.equals(2)) {
                        //alert
                        AlertDialog.Builder builder = new AlertDialog.Builder(TaskForm.this);
                        builder.setMessage("You are about to change the current value. Are you sure?")
                                .setCancelable(true)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        //submit data
                                        submitData();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                        builder.show();
                    }

                    // Values 2 and 1 are exclusive, so the data is saved once: here directly or
                    // later from the dialog.
                    if (submit.equals(1)) {
                        //insert current data
                        submitData();
                    }
                }

                // Declared inside the anonymous listener, so the dialog's Yes callback and onClick
                // both reach it through the same listener object.
                public void submitData() {
                    SQLiteDatabase form_db = openOrCreateDatabase("solnorel", MODE_PRIVATE, null);

                    //delete values
                    form_db.execSQL("DELETE FROM tickets_polls WHERE ticket_id = ? AND ticket_type = ? AND item_id = ? AND item_type = ?;",
                            new Object[]{String.valueOf(ticket_id), String.valueOf(ticket_type), String.valueOf(item_id), String.valueOf(item_type)});
                    // Clears this item's rows only here, right before inserting, so a value that
                    // fails validation keeps the stored answer and the rows written below are the
                    // only answer stored for the item. The update marks act = 'del' on answers of
                    // items that some current answer switches off through polls_off; ticketArgs(2)
                    // fills the two ticket pairs.
                    form_db.execSQL("UPDATE tickets_polls SET act = 'del' WHERE ticket_id = ? AND ticket_type = ? AND item_id || '_' || item_type IN (SELECT DISTINCT b.off_id || '_' || b.off_type FROM tickets_polls a, polls_off b WHERE a.ticket_id = ? AND a.ticket_type = ? AND a.ticket_id = b.ticket_id AND a.ticket_type = b.ticket_type AND a.val_id = b.item_id AND a.val_type = b.item_type);", ticketArgs(2));

                    // Repeats the empty-view check, since this method can also be reached from the
                    // dialog.
                    if (imgView_1.getDrawable() == null) {
                        pic_1 = "";
                    }

                    Integer submit = 1;

                    // get location
                    LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                    // Only the network provider's last known fix is used. With no fix, lat and lng
                    // keep their earlier values, 0.0 on a fresh page.
                    if (locationManager != null){
                        Location location_GPS = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location_GPS != null) {
                            lat = location_GPS.getLatitude();
                            lng = location_GPS.getLongitude();
                        }
                    }

                    //questions with checkboxes
                    if (valtype.equals(186)) {
                        // Starts at 0 and becomes 1 only when at least one box is checked. Each
                        // checked box gets its own row carrying the same comment and photos, and
                        // apostrophes in the text are stored as backticks.
                        submit = 0;
                        for (int i = 0; i < li.getChildCount(); i++) {
                            View v = li.getChildAt(i);
                            if (v instanceof CheckBox) {
                                CheckBox c = (CheckBox)v;
                                if (c.isChecked()) {
                                    // Maps the view id back to the option lists: checkbox 101
                                    // reads index 1, the first real option.
                                    val_id = selectedoptionids.get(c.getId()-100);
                                    val_type = selectedoptiontypes.get(c.getId()-100);
                                    //insert value
                                    form_db.execSQL("INSERT INTO tickets_polls (ticket_id, ticket_type, item_id, item_type, val_id, val_type, name_en, body_en, pic_1, pic_2, pic_3, pic_4, lat, lng) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                                            new Object[]{String.valueOf(ticket_id), String.valueOf(ticket_type), String.valueOf(item_id), String.valueOf(item_type), String.valueOf(val_id), String.valueOf(val_type), etxt.getText().toString().replace("'", "`"), ebody.getText().toString().replace("'", "`"), String.valueOf(pic_1), String.valueOf(pic_2), String.valueOf(pic_3), String.valueOf(pic_4), String.valueOf(lat), String.valueOf(lng)});
                                    submit = 1;
                                }
                            }
                        }
                    } else {
                        if (valtype.equals(187)) {
                            // With neither a date nor a time picked, no row is written and submit
                            // stays 0.
                            if (btnDate.getText().toString().equals("Set Date") && btnTime.getText().toString().equals("Set Time")) {
                                submit = 0;
                            } else
                            {
                                //submit date
                                String date_val = new String();
                                // Both parts give "date time". Otherwise only the part that was
                                // picked is stored.
                                if (!btnDate.getText().toString().equals("Set Date") && !btnTime.getText().toString().equals("Set Time")) {
                                    date_val = btnDate.getText().toString() + " " + btnTime.getText().toString();
                                } else if (!btnDate.getText().toString().equals("Set Date")) {
                                    date_val = btnDate.getText().toString();
                                } else if (!btnTime.getText().toString().equals("Set Time")) {
                                    date_val = btnTime.getText().toString();
                                }
                                //insert value
                                form_db.execSQL("INSERT INTO tickets_polls (ticket_id, ticket_type, item_id, item_type, val_id, val_type, name_en, body_en, pic_1, pic_2, pic_3, pic_4, lat, lng) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                                        new Object[]{String.valueOf(ticket_id), String.valueOf(ticket_type), String.valueOf(item_id), String.valueOf(item_type), String.valueOf(val_id), String.valueOf(val_type), date_val, ebody.getText().toString().replace("'", "`"), String.valueOf(pic_1), String.valueOf(pic_2), String.valueOf(pic_3), String.valueOf(pic_4), String.valueOf(lat), String.valueOf(lng)});
                                submit = 1;
                            }
                        }
                        else {
                            // Spinner position 0 stores the placeholder "0"/"0". Text and other
                            // types always store "0" for both.
                            if (valtype.equals(185)) {
                                val_id = selectedoptionids.get(spin.getSelectedItemPosition());
                                val_type = selectedoptiontypes.get(spin.getSelectedItemPosition());
                            } else {
                                val_id = "0";
                                val_type = "0";
                            }

                            //insert value
                            form_db.execSQL("INSERT INTO tickets_polls (ticket_id, ticket_type, item_id, item_type, val_id, val_type, name_en, body_en, pic_1, pic_2, pic_3, pic_4, lat, lng) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                                    new Object[]{String.valueOf(ticket_id), String.valueOf(ticket_type), String.valueOf(item_id), String.valueOf(item_type), String.valueOf(val_id), String.valueOf(val_type), etxt.getText().toString().replace("'","`"), ebody.getText().toString().replace("'","`"), String.valueOf(pic_1), String.valueOf(pic_2), String.valueOf(pic_3), String.valueOf(pic_4), String.valueOf(lat), String.valueOf(lng)});
                            submit = 1;
                        }
                    }

                    //close database
                    form_db.close();

                    // The rows were already written or deleted at this point. A required question
                    // moves on only when submit is 1, so a required checkbox question with nothing
                    // checked keeps the user here with its old rows removed.
                    if(pic_req.equals(2) && pic_1.isEmpty()){
                        lblMess.setText("Please select image!");
                    } else if (required.equals(0) || (required.equals(1) && submit.equals(1))) {
                        //intent
                        Intent intentRvr = new Intent(TaskForm.this, TaskForm.class);
                        intentRvr.putExtra("id", ticket_id.toString() + "_" + ticket_type);
                        intentRvr.putExtra("page", page + 1);
                        startActivity(intentRvr);
                    } else {
                        lblMess.setText("Please fill in required fields!");
                    }
                }
            });
        }
    }

    //load images
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Both branches update the slot chosen earlier through mNom.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // The slot path is first set to the capture file's path, kept in mCurrentPhotoPath (the
            // content URI handed to the camera is no file path). It is replaced by the resized copy
            // when CopyResize succeeds; "-" from CopyResize keeps the first path.
            if (mImageUri != null) {
                if (mNom.equals(1)) {
                    pic_1 = mCurrentPhotoPath;
                } else if (mNom.equals(2)) {
                    pic_2 = mCurrentPhotoPath;
                } else if (mNom.equals(3)) {
                    pic_3 = mCurrentPhotoPath;
                } else if (mNom.equals(4)) {
                    pic_4 = mCurrentPhotoPath;
                }
                // The rest runs only when the capture file exists, so the temporary path set above
                // stays in the slot even when no image could be read.
                File imgFile = new File(mCurrentPhotoPath);
                if (imgFile.exists()) {

                    // Decoded near require_width x require_height, then turned by the EXIF
                    // orientation: only 90, 180 and 270 degrees are handled, and createBitmap
                    // returns a new rotated bitmap.
                    Bitmap selectedBitmap = decodeSampledBitmapFromResource(mCurrentPhotoPath, require_width, require_height);

                    try {
                        //rotate photo
                        ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
                        int orientation = exif
                                .getAttributeInt(
                                        ExifInterface.TAG_ORIENTATION,
                                        ExifInterface.ORIENTATION_NORMAL);
                        // Any other orientation leaves the bitmap as decoded.
                        Matrix matrix = new Matrix();
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            matrix.postRotate(90);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            matrix.postRotate(180);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            matrix.postRotate(270);
                        }
                        // A failed decode leaves null. CopyResize then returns "-", since compress
                        // on null throws inside its inner catch, and the capture path stays in the
                        // slot.
                        if (selectedBitmap != null) {
                            selectedBitmap = Bitmap.createBitmap(selectedBitmap, 0, 0,
                                    selectedBitmap.getWidth(),
                                    selectedBitmap.getHeight(), matrix, true);
                        }
                        //end rotate
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (mNom.equals(1)) {
                        imgView_1.setImageBitmap(selectedBitmap);
                    } else if (mNom.equals(2)) {
                        imgView_2.setImageBitmap(selectedBitmap);
                    } else if (mNom.equals(3)) {
                        imgView_3.setImageBitmap(selectedBitmap);
                    } else if (mNom.equals(4)) {
                        imgView_4.setImageBitmap(selectedBitmap);
                    }
                    // The same 250x250 layout, spanning three columns, is used for stored photos
                    // in onCreate.
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(250, 250);
                    lp.span = 3;

                    // The name is built from ticket, item and slot, for example "pic_42_7_1_2.jpg"
                    // for ticket 42, item 7 of type 1, slot 2, so a new photo for the same slot
                    // replaces the earlier copy.
                    String filename = "pic_" + ticket_id + "_" + item_id + "_" + item_type + "_" + mNom + ".jpg";
                    String copy_resize = CopyResize(filename, selectedBitmap);
                    if (!copy_resize.equals("-")) {
                        if (mNom.equals(1)) {
                            pic_1 = copy_resize;
                        } else if (mNom.equals(2)) {
                            pic_2 = copy_resize;
                        } else if (mNom.equals(3)) {
                            pic_3 = copy_resize;
                        } else if (mNom.equals(4)) {
                            pic_4 = copy_resize;
                        }
                    }

                    if (mNom.equals(1)) {
                        imgView_1.setLayoutParams(lp);
                    } else if (mNom.equals(2)) {
                        imgView_2.setLayoutParams(lp);
                    } else if (mNom.equals(3)) {
                        imgView_3.setLayoutParams(lp);
                    } else if (mNom.equals(4)) {
                        imgView_4.setLayoutParams(lp);
                    }
                }
            }
        }
        else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            // A cancelled or failed pick does not match this branch and leaves the slot as it was.
            Uri selectedImage = data.getData();
            try{
                // Stores the original gallery path first. It is replaced by the resized copy when
                // CopyResize succeeds.
                if (mNom.equals(1)) {
                    pic_1 = getRealPathFromURI(selectedImage).toString();
                } else if (mNom.equals(2)) {
                    pic_2 = getRealPathFromURI(selectedImage).toString();
                } else if (mNom.equals(3)) {
                    pic_3 = getRealPathFromURI(selectedImage).toString();
                } else if (mNom.equals(4)) {
                    pic_4 = getRealPathFromURI(selectedImage).toString();
                }
                // The path is resolved a second time here for decoding. Any exception in this
                // block, such as a URI without a DATA path, clears the slot's path.
                Bitmap selectedBitmap = decodeSampledBitmapFromResource(getRealPathFromURI(selectedImage).toString(), require_width, require_height);
                if (mNom.equals(1)) {
                    imgView_1.setImageBitmap(selectedBitmap);
                } else if (mNom.equals(2)) {
                    imgView_2.setImageBitmap(selectedBitmap);
                } else if (mNom.equals(3)) {
                    imgView_3.setImageBitmap(selectedBitmap);
                } else if (mNom.equals(4)) {
                    imgView_4.setImageBitmap(selectedBitmap);
                }
                TableRow.LayoutParams lp = new TableRow.LayoutParams(250, 250);
                lp.span = 3;

                String filename = "pic_" + ticket_id + "_" + item_id + "_" + item_type + "_" + mNom + ".jpg";
                String copy_resize = CopyResize(filename, selectedBitmap);
                if (!copy_resize.equals("-")) {
                    if (mNom.equals(1)) {
                        pic_1 = copy_resize;
                    } else if (mNom.equals(2)) {
                        pic_2 = copy_resize;
                    } else if (mNom.equals(3)) {
                        pic_3 = copy_resize;
                    } else if (mNom.equals(4)) {
                        pic_4 = copy_resize;
                    }
                }

                if (mNom.equals(1)) {
                    imgView_1.setLayoutParams(lp);
                } else if (mNom.equals(2)) {
                    imgView_2.setLayoutParams(lp);
                } else if (mNom.equals(3)) {
                    imgView_3.setLayoutParams(lp);
                } else if (mNom.equals(4)) {
                    imgView_4.setLayoutParams(lp);
                }
            }
            catch(Exception e){
                if (mNom.equals(1)) {
                    pic_1 = "";
                } else if (mNom.equals(2)) {
                    pic_2 = "";
                } else if (mNom.equals(3)) {
                    pic_3 = "";
                } else if (mNom.equals(4)) {
                    pic_4 = "";
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the MediaStore DATA column for the URI and returns the first row's file path. The
     * cursor is left to the activity's managed-cursor handling, and an empty result makes
     * getString throw, which the caller catches.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Request code for requestPermissions only. It never reaches onActivityResult, so it does not
     * collide with REQUEST_IMAGE_CAPTURE.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Requested together in one dialog whenever storage or camera access is missing.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
    };

    /**
     * Checks if the app has permission to write to device storage
     * If the app does not have permission then the user will be prompted to grant permissions
     * @param activity
     */
    public static void verifyStoragePermissions(Activity activity) {
        // WRITE_EXTERNAL_STORAGE and CAMERA are checked. When both are already granted, the
        // location permissions are not requested here.
        int permissionStorage = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStorage != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    //camera
    private File createTemporaryFile(String part, String ext) throws Exception
    {
        // createTempFile adds a unique part to the name, so every capture gets a new file in
        // solnorel_temp.
        File tempDir= new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/solnorel_temp/");
        // If the directory cannot be created, createTempFile throws. photo_camera catches that and
        // does not start the camera.
        if(!tempDir.exists())
        {
            tempDir.mkdirs();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    public static Bitmap decodeSampledBitmapFromResource(String file_link,
                                                         int width, int height) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass reads only outWidth and outHeight, which calculateInSampleSize_new and the
        // density settings below need.
        BitmapFactory.decodeFile(file_link, options);

        options.inScaled = true;
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize_new(options, width, height);
        // The shorter side is scaled to its target. A 4000x3000 photo with a 400x400 target gets
        // inSampleSize 4 and decodes to 1000x750, and then inDensity 3000 with inTargetDensity
        // 1600 scales it to about 533x400.
        if (options.outHeight < options.outWidth) {
            options.inDensity = options.outHeight;
            options.inTargetDensity = height * options.inSampleSize;
        } else {
            options.inDensity = options.outWidth;
            options.inTargetDensity = width * options.inSampleSize;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(file_link, options);
    }

    /**
     * Halves the scale while both sides stay at least the target: for 4000x3000 at 400x400 the
     * scale goes 2 and then 4, and stops because 375 is below 400. A missing file returns null.
     */
    public static Bitmap decodeImageFile(String file_link, int width, int height) {
        Bitmap b = null;
        File f = new File(file_link);
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            int scale = 1;
            while (o.outWidth / scale / 2 >= width && o.outHeight / scale / 2 >= height) {
                scale *= 2;
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            b = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
        }
        return b;
    }

    /**
     * Returns 1 when the image already fits inside the requested size.
     */
    public static int calculateInSampleSize_new(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Strictly greater, unlike decodeImageFile's >=: for 3000 high at 400, halfHeight 1500
        // allows 2 and 4, and 375 stops the loop.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) > reqHeight)
                    && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    //create dir
    public void createDir() {
        // Same folder that createTemporaryFile and CopyResize use. Each of them also creates it if
        // missing.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/solnorel_temp/");
        if(!dir.exists())
        {
            dir.mkdirs();
        }
    }

    //save bitmap as jpeg
    public static String CopyResize(String filename, Bitmap copy_resize) {
        // Writes the bitmap as JPEG at quality 75 into solnorel_temp under the given name and
        // returns its path. "-" means the file could not be opened or written.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/solnorel_temp/");
        if(!dir.exists())
        {
            dir.mkdirs();
        }
        File file = new File(dir, filename);
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            boolean written = false;
            try {
                // A null bitmap or any failure inside compress is swallowed and leaves written
                // false, which turns into "-".
                written = copy_resize.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
            } catch (Exception e) {
            }
            // The stream is flushed and closed before the path is returned, so the file is
            // complete when a caller stores its path.
            fOut.flush();
            fOut.close();
            return written ? file.getPath() : "-";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "-";
    }

    //mem clear
    @Override
    protected void onDestroy() {
        // System.gc only asks the runtime to collect and does not force it.
        System.gc();
        super.onDestroy();
    }

    /**
     * Parses with the default locale and is true only when the whole string is consumed: "12abc"
     * stops after "12" and gives false. An empty string gives true, since index 0 equals length 0.
     */
    public static boolean isNumeric(String str)
    {
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        formatter.parse(str, pos);
        return str.length() == pos.getIndex();
    }

    /**
     * Builds repeated ticket_id/ticket_type pairs for the ? placeholders in the queries, for
     * example 2 gives [id, type, id, type]. The number of pairs must match the placeholders in
     * order.
     */
    private String[] ticketArgs(int pairs) {
        String[] args = new String[pairs * 2];
        for (int i = 0; i < pairs; i++) {
            args[i * 2] = String.valueOf(ticket_id);
            args[i * 2 + 1] = String.valueOf(ticket_type);
        }
        return args;
    }

    /**
     * True for anything Double.parseDouble accepts, including surrounding spaces, "NaN" and
     * "Infinity". Empty text or null gives false.
     */
    public static boolean isDouble(String str)
    {
        try
        {
            Double.parseDouble(str);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public void photo_camera(Integer nom) {
        //open camera
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Placeholder value that is replaced by the real temporary file. If creating that file
        // fails, the method returns without starting the camera.
        File outfile = new File("");
        try {
            outfile = createTemporaryFile("picture", ".jpg");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // mCurrentPhotoPath and mNom are set before the camera starts, because onActivityResult
        // reads both when it returns.
        mCurrentPhotoPath = outfile.getAbsolutePath();
        // The authority is the package name plus ".fileprovider" and must match the provider
        // declared for the app.
        mImageUri = FileProvider.getUriForFile(TaskForm.this, getApplicationContext().getPackageName() + ".fileprovider", outfile);
        mNom = nom;
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        // The read grant lets the camera app use the content URI passed in EXTRA_OUTPUT.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Only the slot is recorded. The picked image's path arrives later through onActivityResult.
     */
    public void photo_gallery(Integer nom) {
        //open gallery
        mNom = nom;

        Intent i = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        );

        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    /**
     * super is not called, so this page is not finished. Back always opens TaskQuests for the same
     * ticket id, whatever page is shown.
     */
    @Override
    public void onBackPressed() {

        Intent intent;

        //back to tasks questions page
        intent = new Intent(TaskForm.this, TaskQuests.class);
        intent.putExtra("id", String.valueOf(getIntent().getExtras().getString("id")));
        startActivity(intent);
    }
}

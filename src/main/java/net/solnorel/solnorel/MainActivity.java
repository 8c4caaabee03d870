/*
 * Creates the local SQLite tables the app uses, then either forwards a user who already has a
 * stored profile id to ActivityTasks or shows a login form. The form's office spinner is filled by
 * a first POST request. Pressing submit posts the mail and an MD5 hex of the password to a host
 * taken from the chosen office name. Both replies come back through onTaskComplete, which tells
 * them apart by res_type. On a successful login it writes the profile into the "userDetails"
 * preferences and opens ActivityTasks. The postData map is shared by both requests.
 */
package net.solnorel.solnorel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements iAsyncTask {
    private Spinner slctOffice;
    private EditText txtPass;
    private TextView lblError;

    private final String TAG = getClass().getSimpleName();
    /**
     * Preferences file holding the logged-in profile; a stored "id" above 0 is what makes the next
     * start skip the login form.
     */
    SharedPreferences UserLocalDetais;
    private Intent intent ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Each statement uses IF NOT EXISTS, so running this on every start keeps existing rows;
        // TaskQuests later opens the same "solnorel" database and reads polls, tickets_polls and
        // polls_off from it.
        SQLiteDatabase myDB = openOrCreateDatabase("solnorel", MODE_PRIVATE, null);

        myDB.execSQL("CREATE TABLE IF NOT EXISTS tickets_polls (id INTEGER PRIMARY KEY AUTOINCREMENT, ticket_id INTEGER, ticket_type TEXT, item_id INTEGER, item_type INTEGER, val_id INTEGER, val_type INTEGER, name_en TEXT, body_en TEXT, pic_1 TEXT, pic_2 TEXT, pic_3 TEXT, pic_4 TEXT, send INTEGER, act INTEGER, lat TEXT, lng TEXT);");
        myDB.execSQL("CREATE TABLE IF NOT EXISTS polls (id INTEGER PRIMARY KEY AUTOINCREMENT, ticket_id INTEGER, ticket_type TEXT, item_id INTEGER, item_type INTEGER, name_en TEXT, body_en TEXT, type_id INTEGER, inventory_id INTEGER, inventory_name TEXT, val_min NUMERIC, val_max NUMERIC, required INTEGER, pic INTEGER, pic_nom INTEGER, camera INTEGER, nom TEXT, parent_id INTEGER, parent_type INTEGER, section_id INTEGER, section_name TEXT, ord INTEGER, creation_date DATETIME );");
        myDB.execSQL("CREATE TABLE IF NOT EXISTS polls_off (ticket_id INTEGER, ticket_type TEXT, item_id INTEGER, item_type INTEGER, off_id INTEGER, off_type INTEGER);");
        myDB.execSQL("CREATE TABLE IF NOT EXISTS tickets_list (id INTEGER PRIMARY KEY AUTOINCREMENT, ticket_id INTEGER, ticket_type TEXT, status INTEGER, send_to INTEGER);");
        myDB.execSQL("CREATE TABLE IF NOT EXISTS tickets (id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER, ticket_id INTEGER, ticket_type TEXT, case_type_id INTEGER, name_en TEXT, body_en TEXT, latitude TEXT, longitude TEXT, team_assignment_time DATETIME, checked INTEGER DEFAULT 0);");
        myDB.close();

        UserLocalDetais = getSharedPreferences("userDetails", MODE_PRIVATE);
        // The default 0 stands for "no stored profile", since only a successful login writes a
        // positive id.
        int id = UserLocalDetais.getInt("id", 0);

        // No request is started on this branch, so onTaskComplete, which uses the form views
        // looked up below, is only reached from the login path.
        if (id > 0) {
            intent = new Intent(this, ActivityTasks.class);
            startActivity(intent);
        } else {
            slctOffice = findViewById(R.id.slctOffice);
            Button btnSubmit = findViewById(R.id.btnSubmit);
            lblError = findViewById(R.id.lblError);
            final EditText txtMail = findViewById(R.id.txtMail);
            txtPass = findViewById(R.id.txtPass);

            UserLocalDetais = getSharedPreferences("userDetails", MODE_PRIVATE);

            // Empty for the office-list request; the same map later gets mail and pass for the
            // login request. TestCon builds its JSON body from the map when it is constructed.
            final HashMap<String, String> postData = new HashMap<>();

            TestCon testCon = new TestCon("https://app.offices.example/offices.php", postData, this);
            testCon.execute();

            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position 0 is the " - Select office - " placeholder added in onTaskComplete,
                    // and an empty spinner reports -1, so both cases are rejected.
                    if (slctOffice.getSelectedItemPosition() <= 0) {
                        lblError.setText("Please select office!");
                        return;
                    }
                    postData.put("mail", txtMail.getText().toString());
                    // The same MD5 hex is stored as "pass" after a successful login.
                    postData.put("pass", md5(txtPass.getText().toString()));

                    // The spinner text is used as the host name, with "/app/login.php" appended.
                    String destination = "https://" + slctOffice.getSelectedItem().toString() + "/app/login.php";
                    TestCon testCon = new TestCon(destination, postData, MainActivity.this);
                    testCon.execute();
                }
            });
        }
    }

    /**
     * A failed request arrives as an empty string, which makes the JSONObject constructor throw;
     * the catch then shows that response text in lblError.
     */
    @Override
    public String onTaskComplete(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            // optString yields "" for missing keys, so a reply with an unknown or missing res_type
            // matches neither branch and changes nothing on screen.
            String res_val = jsonObject.optString("res_val").toString();
            String res_type = jsonObject.optString("res_type").toString();

            if (res_type.equals("all_offices")) {
                JSONArray offices_array = jsonObject.optJSONArray("offices");

                List<String> offices = new ArrayList<String>();
                // Kept at index 0 so that the submit check can treat position 0 as "nothing
                // chosen".
                offices.add(" - Select office - ");

                for (int i = 0; i < offices_array.length(); i++) {
                    JSONObject office = offices_array.getJSONObject(i);

                    offices.add(office.optString("name").toString());
                }

                ArrayAdapter<String> officeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, offices);
                slctOffice.setAdapter(officeAdapter);
            } else if (res_type.equals("profile")) {
                if (res_val.equals("ok")) {
                    JSONObject profile = jsonObject.getJSONObject("profile");


                    SharedPreferences.Editor obj_editor = UserLocalDetais.edit();
                    // optString also turns JSON numbers into text, so parseInt accepts the id
                    // whether the server sends it as a number or as a numeric string.
                    obj_editor.putInt("id", Integer.parseInt(profile.optString("id").toString()));
                    obj_editor.putString("mail", profile.optString("mail").toString());
                    obj_editor.putString("name", profile.optString("name").toString());
                    obj_editor.putInt("pic_width", Integer.parseInt(profile.optString("pic_width").toString()));
                    obj_editor.putInt("pic_height", Integer.parseInt(profile.optString("pic_height").toString()));
                    obj_editor.putString("pass", md5(txtPass.getText().toString()));
                    obj_editor.putString("office", slctOffice.getSelectedItem().toString());
                    obj_editor.putString("app_version", app_version.toString());
                    // commit writes synchronously, so the profile is stored before the next
                    // activity starts.
                    obj_editor.commit();


                    intent = new Intent(MainActivity.this, ActivityTasks.class);
                    // Marks this start as a fresh login; the forward for an already stored profile
                    // passes no extra.
                    intent.putExtra("act", "brand_new");
                    startActivity(intent);

                    lblError.setText("OK");
                } else {
                    lblError.setText("Wrong user/password!");
                }
            }
        } catch (JSONException e1){
            e1.printStackTrace();
            lblError.setText(response);
        }

        // TestCon ignores the return value.
        return "";
    }

    @Override
    public String onActComplete(String response) {
        return "";
    }


    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or null
     * if MD5 is unavailable. Each of the 16 digest bytes gives two hex digits (32 characters): the
     * high nibble first, then the low nibble. For example, byte 0x3A gives '3' then 'a'.
     */
    private String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length << 1);
            for (int i = 0; i < messageDigest.length; ++i) {
                hexString.append(Character.forDigit((messageDigest[i] & 0xf0) >> 4, 16));
                hexString.append(Character.forDigit((messageDigest[i] & 0x0f), 16));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

}

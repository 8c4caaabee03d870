/*
 * Lists a ticket's top-level questions from the local database as tappable rows grouped under
 * section headers. Tapping a row opens TaskForm at that question's page. One query joins each
 * question in polls with its saved answers in tickets_polls and drops questions that polls_off
 * switches off because of answers already given. Rows appear in ord order up to the first required
 * question still lacking an answer or a required picture. That question is shown last, so the user
 * cannot skip past it.
 */
package net.solnorel.solnorel;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TaskQuests extends BaseActivity implements iAsyncTask {
    public String ticket_type;
    public Integer ticket_id;

    /**
     * qans becomes 1 when the current row counts as answered under its type_id rule. section_id
     * holds the section of the last header added.
     */
    public Integer qans, section_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks);

        // The "id" extra has the form "<ticket_id>_<ticket_type>"; for example "42_A" gives
        // ticket_id 42 and ticket_type "A".
        String[] data = String.valueOf(getIntent().getExtras().getString("id")).split("_");
        ticket_id = Integer.parseInt(data[0]);
        ticket_type = data[1];

        LinearLayout ll = findViewById(R.id.li);
        Button btnSubmit = findViewById(R.id.btnSubmit);
        // The submit button in this shared layout is not used on this screen.
        btnSubmit.setVisibility(View.GONE);

        Typeface typeface1 = Typeface.createFromAsset(getAssets(), "zawgyione.ttf");

        SQLiteDatabase myDB = openOrCreateDatabase("solnorel", MODE_PRIVATE, null);
        // Column 6 is the highest saved answer id for the question, or 0 when none exists. Columns
        // 7 to 9 are that answer's name, body and first picture, or '' when absent. Column 10 is
        // required and column 11 is the picture requirement. With MAX, SQLite takes bare columns
        // from the row holding the maximum, so these come from the newest answer. The first NOT IN
        // hides a question whose "item_id_item_type" is the off target of an answered value. The
        // second applies only to rules with off_type 0: off_id 5 yields "5_", which hides item 5
        // of every type.
        String polls_sql = "SELECT t.item_id, t.item_type, t.type_id, t.name_en, t.section_id, t.section_name, MAX(IFNULL(u.id, 0)), IFNULL(u.name_en, ''), IFNULL(u.body_en, ''), IFNULL(u.pic_1, ''), t.required, t.pic as pic_req " +
                "FROM polls t LEFT JOIN tickets_polls u ON (t.item_id = u.item_id AND t.item_type = u.item_type AND u.ticket_id = ? AND u.ticket_type = ?) " +
                " WHERE t.ticket_id = ?  AND t.ticket_type = ?  AND " +
                "t.parent_id = 0 AND t.parent_type = 0 AND t.item_id || '_' || t.item_type NOT IN (SELECT DISTINCT b.off_id || '_' || b.off_type FROM tickets_polls a, polls_off b WHERE a.ticket_id = ? AND a.ticket_type = ? AND a.ticket_id = b.ticket_id AND a.ticket_type = b.ticket_type AND a.val_id = b.item_id AND a.val_type = b.item_type) AND " +
                "t.item_id || '_' NOT IN (SELECT DISTINCT b.off_id || '_' || CASE WHEN b.off_type = 0 THEN '' ELSE  b.off_type END FROM tickets_polls a, polls_off b WHERE a.ticket_id = ? AND a.ticket_type = ? AND a.ticket_id = b.ticket_id AND a.ticket_type = b.ticket_type AND a.val_id = b.item_id AND a.val_type = b.item_type) " +
                " GROUP BY t.item_id, t.item_type ORDER BY ord";
        String ticket_id_arg = String.valueOf(ticket_id);
        // Eight placeholders, in order: the join pair, the WHERE pair, then one pair for each
        // subquery; all use the same ticket values.
        String[] polls_args = {ticket_id_arg, ticket_type, ticket_id_arg, ticket_type, ticket_id_arg, ticket_type, ticket_id_arg, ticket_type};
        Cursor polls_csr = myDB.rawQuery(polls_sql, polls_args);

        section_id = 0;
        // 1 means keep listing, 2 means the current row is the stopping point, and 0 means the
        // list has stopped.
        Integer show_polls = 1;

        if (polls_csr.getCount() > 0) {
            // A 1-based display number, also used as the row's view id.
            int dname = 0;
            while (polls_csr.moveToNext()) {
                qans = 0;

                // Type ids are compared as text. Types 187 and 188 count as answered when the
                // saved name or body is non-empty, and types 185 and 186 when any saved row
                // exists. Every other type leaves qans at 0.
                if (polls_csr.getString(2).equals("188")) {
                    if (!polls_csr.getString(7).isEmpty() || !polls_csr.getString(8).isEmpty()) {
                        qans = 1;
                    }
                } else if (polls_csr.getString(2).equals("185") || polls_csr.getString(2).equals("186")) {
                    if (polls_csr.getInt(6) > 0) {
                        qans = 1;
                    }
                } else if (polls_csr.getString(2).equals("187")) {
                    if (!polls_csr.getString(7).isEmpty() || !polls_csr.getString(8).isEmpty()) {
                        qans = 1;
                    }
                }

                // the first unanswered required question is the last one shown
                if ((polls_csr.getString(10).equals("1") && polls_csr.getString(8).isEmpty() && qans.equals(0)) || (polls_csr.getInt(11) == 2 && polls_csr.getString(9).isEmpty())) {
                    if (show_polls > 0) {
                        show_polls = 2;
                    }
                }

                if (show_polls > 0) {
                    dname += 1;

                    // A header is added whenever the section differs from the previous shown row.
                    // Since section_id starts at 0, a leading question in section 0 gets no
                    // header, and sections that interleave in ord get repeated headers.
                    if (section_id != polls_csr.getInt(4)) {
                        TextView sections = new TextView(this);
                        sections.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        sections.setText(polls_csr.getString(5));
                        sections.setBackgroundResource(R.drawable.section_style);
                        sections.setTextColor(Color.parseColor("#FFFFFF"));
                        sections.setTypeface(typeface1);
                        ll.addView(sections);
                        section_id = polls_csr.getInt(4);
                    }

                    TextView questions = new TextView(this);
                    questions.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    questions.setText(dname + " " + polls_csr.getString(3));
                    questions.setTypeface(typeface1);
                    // The click handler turns this id back into a 0-based page with getId() - 1;
                    // the tag carries "item_id_item_type".
                    questions.setId(dname);
                    questions.setTag(polls_csr.getString(0) + "_" + polls_csr.getString(1));

                    // The done style depends only on whether any saved answer row exists, not on
                    // qans.
                    if (polls_csr.getInt(6) > 0) {
                        questions.setBackgroundResource(R.drawable.done_style);
                    } else {
                        questions.setBackgroundResource(R.drawable.border_style);
                    }

                    questions.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(TaskQuests.this, TaskForm.class);
                            intent.putExtra("id", ticket_id + "_" + ticket_type);
                            intent.putExtra("page", v.getId() - 1);
                            startActivity(intent);
                        }
                    });

                    ll.addView(questions);

                    if (show_polls == 2) {
                        show_polls = 0;
                        break;
                    }
                }
            }
        }
        // The listeners read only ticket_id and ticket_type, so closing the cursor and database
        // here does not affect them.
        polls_csr.close();
        myDB.close();
    }

    /**
     * No request is started from this screen, so neither callback has work to do.
     */
    @Override
    public String onTaskComplete(String response) {
        return null;
    }

    @Override
    public String onActComplete(String response) {
        return null;
    }

}

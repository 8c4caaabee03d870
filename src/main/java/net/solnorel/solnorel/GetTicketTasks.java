/*
 * Parses a server JSON reply off the main thread, syncs the local SQLite ticket store to it and
 * returns a status string of the form type:::payload. The reply comes through the constructor, not
 * execute; doInBackground chooses a branch from res_type and res_val, and onPostExecute hands the
 * result to the context's onActComplete. The tickets_ids branch deletes local tickets the server
 * no longer lists and names those it lacks, the tickets branch stores those tickets with their
 * polls and reports which are new, and tickets_upload marks one answered item as sent.
 */
package net.solnorel.solnorel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String result carries the type:::payload status; the parameters passed to execute are not
 * read.
 */
public class GetTicketTasks extends AsyncTask<String, Integer, String> {

    /**
     * The same object as ctx, viewed as the iAsyncTask that receives the result.
     */
    private iAsyncTask mContext;
    /**
     * Raw JSON reply text, the only input doInBackground parses.
     */
    private String mResponse;
    private Integer mVersion;

    Context ctx;

    private Integer res_upload;

    public GetTicketTasks(String response, Context passedContext) {
        this.mResponse = response;
        // Cast at construction, so a context that does not implement iAsyncTask fails here with
        // ClassCastException rather than when the task finishes.
        mContext = (iAsyncTask) passedContext;
        // Kept as a plain Context to resolve the database path in each branch.
        this.ctx = passedContext;
        this.res_upload = 0;
    }


    @Override
    protected String doInBackground(String... strings) {

        JSONObject res;
        JSONArray r;
        String res_type, res_val, ticked_id, ticket_type;

        Integer count;

        String item_id, item_type;
        // Stays empty, and is returned, when no branch matches (including a known res_type whose
        // res_val is not ok) or when parsing throws JSONException before a branch sets it.
        String ret = "";
        Cursor cu;

        try {
            res = new JSONObject(mResponse);

            // optString yields an empty string for a missing key, so absent fields fall through
            // every comparison instead of throwing.
            res_val = res.optString("res_val").toString();
            res_type = res.optString("res_type").toString();

            // These top-level ticket and item fields are read only by the tickets_upload branch.
            ticked_id = res.optString("ticket").toString();
            ticket_type = res.optString("ticket_type").toString();

            item_id = res.optString("item_id").toString();
            item_type = res.optString("item_type").toString();

            if(res_type.equals("version") && res_val.equals("ok")) {
                // Returns before any database work; a version value of 7 gives version:::7.
                return "version:::" + res.optString("version").toString();
            }else if(res_type.equals("tickets_ids")){
                if(res_val.equals("ok")){
                    SQLiteDatabase m_db = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("solnorel"), null);
                    // The tickets table keeps one row per value item, so a ticket can span several
                    // rows; this branch therefore compares tickets by the id-type key rather than
                    // by row.
                    m_db.execSQL( "CREATE TABLE IF NOT EXISTS tickets (id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER, ticket_id INTEGER, ticket_type TEXT, case_type_id INTEGER, name_en TEXT, body_en TEXT, latitude TEXT, longitude TEXT, team_assignment_time DATETIME, checked INTEGER DEFAULT 0);");
                    List<String> lista = new ArrayList<>();
                    List<String> listb = new ArrayList<>();
                    // Builds the local key list as ticket_id-ticket_type, e.g. 12-A, the form
                    // every comparison in this branch uses.
                    cu = m_db.rawQuery("SELECT DISTINCT t.ticket_id, t.ticket_type FROM tickets t", null);
                    if( cu.getCount() > 0){
                        while(cu.moveToNext()){
                            lista.add(cu.getString(0) + "-" + cu.getString(1));
                        }
                    }
                    cu.close();
                    StringBuffer sb = new StringBuffer();
                    // Seeds the list with an empty quoted entry, so each missing key can be
                    // appended with a leading comma and a reply with nothing missing still yields
                    // ''.
                    sb.append("''");
                    if(res.has("data")) {
                        r = res.getJSONObject("data").getJSONArray("tickets");
                        for (int i = 0; i < (r.length()); ++i) {
                            // Integer.parseInt throws NumberFormatException on a non-numeric or
                            // missing ticked_id; that is not a JSONException, so it passes through
                            // the catch below.
                            Integer x = Integer.parseInt(r.getJSONObject(i).optString("ticked_id").toString());
                            // Example: local keys 12-A and 15-B, server lists 12-A and 20-C; only
                            // 20-C is appended, giving '','20-C'.
                            if (!lista.contains(r.getJSONObject(i).optString("ticked_id").toString() + "-" + r.getJSONObject(i).optString("ticket_type").toString())) {
                                sb.append(",'" + r.getJSONObject(i).optString("ticked_id").toString() + "-" + r.getJSONObject(i).optString("ticket_type").toString() + "'");
                            }
                            // listb collects every server key, missing locally or not, for the
                            // deletion pass below.
                            listb.add(r.getJSONObject(i).optString("ticked_id").toString() + "-" + r.getJSONObject(i).optString("ticket_type").toString());
                        }
                    }
                    for (int i = 0; i < lista.size(); i++) {
                        // Continuing the example, 15-B is not in listb, so all its rows are
                        // deleted and the result is tickets_ids:::'','20-C'.
                        if (!listb.contains(lista.get(i))) {
                            m_db.execSQL("DELETE FROM tickets WHERE ticket_id || '-' || ticket_type = ?;", new Object[]{lista.get(i)});
                        }
                    }
                    m_db.close();
                    ret = "tickets_ids:::" + sb.toString();
                }
            }else if(res_type.equals("tickets") && res_val.equals("ok")) {
                SQLiteDatabase m_db = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("solnorel"), null);
                m_db.execSQL( "CREATE TABLE IF NOT EXISTS tickets (id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER, ticket_id INTEGER, ticket_type TEXT, case_type_id INTEGER, name_en TEXT, body_en TEXT, latitude TEXT, longitude TEXT, team_assignment_time DATETIME, checked INTEGER DEFAULT 0);");

                /*
                for checking new tickets
                 */
                m_db.execSQL( "CREATE TABLE IF NOT EXISTS tickets_old (ticket_id INTEGER, ticket_type TEXT);");
                m_db.execSQL( "CREATE TABLE IF NOT EXISTS tickets_new (ticket_id INTEGER, ticket_type TEXT);");
                // Both helper tables are emptied and tickets_old refilled from the current
                // tickets, so the new-ticket query below compares only against this sync's
                // starting state.
                m_db.execSQL("DELETE FROM tickets_old");
                m_db.execSQL("DELETE FROM tickets_new");
                m_db.execSQL("INSERT INTO tickets_old (ticket_id, ticket_type) SELECT DISTINCT ticket_id, ticket_type FROM tickets");

                List<String> lista = new ArrayList<String>();
                // Without DISTINCT a ticket with several value rows appears several times in
                // lista; only membership is tested, so the duplicates do not change any result.
                cu = m_db.rawQuery("SELECT t.ticket_id, t.ticket_type FROM tickets t", null);
                count = cu.getCount();
                if( count > 0){
                    while(cu.moveToNext()){
                        lista.add(cu.getString(0) + "-" + cu.getString(1));
                    }
                }
                cu.close();

                if(!res.has("data")) {
                    // With no data object nothing is inserted; the orphan cleanup below still runs
                    // and this value, not ok, is returned.
                    ret = "tickets:::no";
                } else {
                    r = res.getJSONObject("data").getJSONArray("tickets");
                    for (int i = 0; i < (r.length()); ++i) {
                        Integer tid = Integer.parseInt(r.getJSONObject(i).optString("ticked_id").toString());
                        String ttp = r.getJSONObject(i).optString("ticket_type").toString();
                        // Only tickets absent before this sync are inserted; tickets already
                        // stored keep their existing rows unchanged.
                        if(!lista.contains(r.getJSONObject(i).optString("ticked_id").toString() + "-" + r.getJSONObject(i).optString("ticket_type").toString())){
                            Integer ctid = Integer.parseInt(r.getJSONObject(i).optString("case_type_id").toString());
                            Integer pr = Integer.parseInt(r.getJSONObject(i).optString("external_id").toString());
                            String lat = r.getJSONObject(i).optString("latitude").toString();
                            String lon = r.getJSONObject(i).optString("longitude").toString();
                            String tma = r.getJSONObject(i).optString("team_assignment_time").toString();
                            // Each vals entry becomes its own tickets row carrying the shared
                            // ticket fields plus one item_name and item_val pair as name_en and
                            // body_en; an empty vals array adds no row for that ticket.
                            JSONArray tmp_val = r.getJSONObject(i).optJSONArray("vals");
                            for (int j = 0; j < (tmp_val.length()); ++j) {
                                JSONObject x = tmp_val.getJSONObject(j);
                                String item_name = x.optString("item_name").toString();
                                String item_val = x.optString("item_val").toString();
                                m_db.execSQL("INSERT INTO tickets (profile_id, ticket_id, case_type_id, name_en, body_en, latitude, longitude, team_assignment_time, ticket_type) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);",
                                        new Object[]{String.valueOf(pr), String.valueOf(tid), String.valueOf(ctid), item_name, item_val, lat, lon, tma, ttp});
                            }
                        }
                        /*
                        for checking new tickets
                         */
                        m_db.execSQL("INSERT INTO tickets_new (ticket_id, ticket_type) VALUES(?, ?);", new Object[]{String.valueOf(tid), ttp});
                    }

                    /*
                    for checking new tickets
                     */
                    Cursor ck = m_db.rawQuery("SELECT DISTINCT t.ticket_id, t.ticket_type FROM tickets t LEFT JOIN tickets_old u ON (t.ticket_id = u.ticket_id AND t.ticket_type = u.ticket_type) WHERE u.ticket_id IS NULL", null);
                    // The query above finds tickets rows whose key has no match in tickets_old,
                    // that is, tickets inserted in this sync. Inserting 20-C yields
                    // tickets:::ID:20 - C followed by a space; with none found, ret is cleared so
                    // the ok default at the end applies.
                    if( ck.getCount() > 0){
                        StringBuffer rsb = new StringBuffer();
                        while(ck.moveToNext()){
                            rsb.append("ID:" + ck.getString(0) + " - " + ck.getString(1) + " ");
                        }
                        ret = "tickets:::" + rsb.toString();
                    }else{
                        ret = "";
                    }
                    ck.close();

                    // getJSONArray throws JSONException if data lacks a polls or polls_off array;
                    // the catch then skips the cleanup below and returns whatever ret already
                    // holds.
                    r = res.getJSONObject("data").getJSONArray("polls");
                    for (int j = 0; j < (r.length()); ++j) {
                        Integer pid = Integer.parseInt(r.getJSONObject(j).optString("ticket_id").toString());
                        String ptp = r.getJSONObject(j).optString("ticket_type").toString();
                        // lista holds the keys from before this sync, so polls are added only for
                        // tickets inserted just now and polls of stored tickets are not
                        // duplicated.
                        if( lista.contains(pid + "-" + ptp) )
                            continue;
                        pid = Integer.parseInt(r.getJSONObject(j).optString("ticket_id").toString());
                        ptp = r.getJSONObject(j).optString("ticket_type").toString();
                        Integer piid = Integer.parseInt(r.getJSONObject(j).optString("item_id").toString());
                        Integer pitp = Integer.parseInt(r.getJSONObject(j).optString("item_type").toString());
                        String pnm = r.getJSONObject(j).optString("name").toString();
                        String pbd = r.getJSONObject(j).optString("body").toString();
                        Integer ptid = Integer.parseInt(r.getJSONObject(j).optString("type_id").toString());
                        // val_min and val_max are parsed as floats and later stored through
                        // String.valueOf, so a value of 5 is written as 5.0.
                        Float pvmin = Float.parseFloat(r.getJSONObject(j).optString("val_min").toString());
                        Float pvmax = Float.parseFloat(r.getJSONObject(j).optString("val_max").toString());
                        Integer pinv = Integer.parseInt(r.getJSONObject(j).optString("inventory_id").toString());
                        String pinvn = r.getJSONObject(j).optString("inventory_name").toString();
                        Integer prq = Integer.parseInt(r.getJSONObject(j).optString("required").toString());
                        Integer ppic = Integer.parseInt(r.getJSONObject(j).optString("pic").toString());
                        Integer ppicn = Integer.parseInt(r.getJSONObject(j).optString("pic_nom").toString());
                        Integer pcam = Integer.parseInt(r.getJSONObject(j).optString("camera").toString());
                        String pnom = r.getJSONObject(j).optString("nom").toString();
                        Integer papid = Integer.parseInt(r.getJSONObject(j).optString("parent_id").toString());
                        Integer patyp = Integer.parseInt(r.getJSONObject(j).optString("parent_type").toString());
                        Integer psecid = Integer.parseInt(r.getJSONObject(j).optString("section_id").toString());
                        String psecn = r.getJSONObject(j).optString("section_name").toString();
                        Integer porder = Integer.parseInt(r.getJSONObject(j).optString("ord").toString());

                        // In the column list ord comes before section_id and section_name,
                        // matching the bound order porder, psecid, psecn rather than the order the
                        // values were parsed.
                        m_db.execSQL("INSERT INTO polls (ticket_id, ticket_type, item_id, item_type, name_en, body_en, type_id, inventory_id, inventory_name, val_min, val_max, required, pic, pic_nom, camera, nom, parent_id, parent_type, ord, section_id, section_name) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                                new Object[]{String.valueOf(pid), ptp, String.valueOf(piid), String.valueOf(pitp), pnm, pbd, String.valueOf(ptid), String.valueOf(pinv), pinvn, String.valueOf(pvmin), String.valueOf(pvmax), String.valueOf(prq), String.valueOf(ppic), String.valueOf(ppicn), String.valueOf(pcam), pnom, String.valueOf(papid), String.valueOf(patyp), String.valueOf(porder), String.valueOf(psecid), psecn});
                    }
                    r = res.getJSONObject("data").getJSONArray("polls_off");
                    for (int j = 0; j < (r.length()); ++j) {
                        Integer oid = Integer.parseInt(r.getJSONObject(j).optString("ticket_id").toString());
                        String ott = r.getJSONObject(j).optString("ticket_type").toString();
                        // Same filter as for polls: entries for tickets stored before this sync
                        // are skipped.
                        if( lista.contains(oid + "-" + ott) )
                            continue;
                        oid = Integer.parseInt(r.getJSONObject(j).optString("ticket_id").toString());
                        ott = r.getJSONObject(j).optString("ticket_type").toString();
                        Integer oiid = Integer.parseInt(r.getJSONObject(j).optString("item_id").toString());
                        Integer oitp = Integer.parseInt(r.getJSONObject(j).optString("item_type").toString());
                        Integer ooid = Integer.parseInt(r.getJSONObject(j).optString("off_id").toString());
                        Integer ootp = Integer.parseInt(r.getJSONObject(j).optString("off_type").toString());
                        m_db.execSQL("INSERT INTO polls_off (ticket_id, ticket_type, item_id, item_type, off_id, off_type) VALUES(?, ?, ?, ?, ?, ?);",
                                new Object[]{String.valueOf(oid), ott, String.valueOf(oiid), String.valueOf(oitp), String.valueOf(ooid), String.valueOf(ootp)});
                    }
                }
                // Drops rows of the dependent tables whose ticket key is no longer in tickets,
                // keeping them in step with deletions made by the tickets_ids branch.
                m_db.execSQL("DELETE FROM polls WHERE ticket_id || '-' || ticket_type NOT IN (SELECT ticket_id || '-' || ticket_type FROM tickets);");
                m_db.execSQL("DELETE FROM polls_off WHERE ticket_id || '-' || ticket_type NOT IN (SELECT ticket_id || '-' || ticket_type FROM tickets);");
                m_db.execSQL("DELETE FROM tickets_polls WHERE ticket_id || '-' || ticket_type NOT IN (SELECT ticket_id || '-' || ticket_type FROM tickets);");
                m_db.execSQL("DELETE FROM tickets_list WHERE ticket_id || '-' || ticket_type NOT IN (SELECT ticket_id || '-' || ticket_type FROM tickets);");
                m_db.close();
                // ok is the default when no new ticket was found; tickets:::no and a list of new
                // tickets pass through unchanged.
                if (ret.equals("")) ret = "tickets:::ok";
                return ret;
            }else if(res_type.equals("tickets_upload") && res_val.equals("ok")) {
                SQLiteDatabase m_db = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("solnorel"), null);
                // Marks the single poll item identified by the reply's top-level ticket,
                // ticket_type, item_id and item_type as sent.
                m_db.execSQL("UPDATE tickets_polls SET `send` = 1 WHERE ticket_id = ? AND ticket_type = ? AND item_id = ? AND item_type = ?;",
                        new Object[]{ticked_id.toString(), ticket_type.toString(), item_id.toString(), item_type.toString()});
                m_db.close();
                return "tickets:::ok";
            }
        } catch (JSONException e) {
            // Only JSONException is caught; after it the method falls to the final return of ret.
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread, so the receiver may update views directly; an empty result
        // string is delivered as well.
        mContext.onActComplete(result);
    }

}

/*
 * Shows the signed-in user's tickets from a local SQLite database as clickable cards and syncs
 * them with a server whose host comes from the stored office value. onCreate schedules a repeating
 * broadcast, starts background services, listens for an INTERNET_LOST broadcast and draws the list
 * through showTickets. Sync runs as a chain driven by onActComplete: a version reply leads to
 * getTickets, and a ticket-id reply leads either to getTicketsByIds or to SendTickets, which
 * uploads at most one unsent group of poll answers per call. The manual_act flag decides what
 * isNetworkAvailable reports, so stop_upload stops the request methods that check it, and the
 * progress dialog opened by manual_upload closes when SendTickets finds nothing left.
 */
package net.solnorel.solnorel;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ActivityTasks extends BaseActivity implements iAsyncTask {
	/**
	 * Reused by onActComplete to relaunch this screen when it is the front activity.
	 */
	private Intent intent;
	/**
	 * Preferences holding the user id, mail, pass and office host; several methods reload them
	 * before building a request.
	 */
	SharedPreferences UserLocalDetais;
	public TextView lblError;
	private Intent intent_main;
	public String lat;
	public String lon;
	/**
	 * 1 lets isNetworkAvailable report the real connection state; any other value makes it return
	 * false. Set to 1 in onCreate and manual_upload, and to 0 by stop_upload.
	 */
	public Integer manual_act;
	/**
	 * Shown by manual_upload; SendTickets dismisses it once no unsent rows remain, and its Cancel
	 * button dismisses it too.
	 */
	public ProgressDialog pd;
	private final String CHANNEL_1_ID = "channer1";
	/**
	 * Ticket number of the card being built in showTickets; as a field it keeps its last value
	 * after that method returns.
	 */
	public String ticket_id = new String();
	private Handler mHandler = new Handler();
	/**
	 * Set to the running activity by manual_upload.
	 */
	static ActivityTasks instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tasks);

		manual_act = 1;
		UserLocalDetais = getSharedPreferences("userDetails",
                Context.MODE_PRIVATE);
		// A missing id reads as 0, so an unregistered device opens MainActivity; onCreate keeps
		// running afterwards, so the rest of the setup still happens.
		if(UserLocalDetais.getInt("id", 0) <= 0){
			intent_main= new Intent(this,MainActivity.class);
			startActivity(intent_main);
		}



		pd = new ProgressDialog(ActivityTasks.this);
		pd.setTitle("F\u00b2MS");
		pd.setMessage("Synchronization...Please wait...");
		// Cancel also clears manual_act through stop_upload, so the next step of a running sync
		// sees no network and sends nothing.
		pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						stop_upload();
					}
				});

		// Fire ServiceReceiver every two minutes
		AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(ActivityTasks.this, ServiceReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ActivityTasks.this, 0, alarmIntent, 0);
		// The first trigger is immediate, since the start time is the current elapsed time. The
		// PendingIntent uses request code 0 and no flags, so recreating the activity yields a
		// matching PendingIntent and the new alarm replaces the old one instead of adding a
		// second.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 120000L, pendingIntent);

		// An INTERNET_LOST broadcast restarts the sync chain through getVersion; onDestroy removes
		// this registration.
		this.registerReceiver(broadcastReceiver, new IntentFilter("INTERNET_LOST"));

		// Each service is started only when it is not already running: one is checked through
		// ActivityManager, the other through its own static flag.
		if (!isMyServiceRunning(ScheduledService.class)) {
			startService(new Intent(this, ScheduledService.class));
		}
		if (!ScheduledIntentService.isIntentServiceRunning) {
			startService(new Intent(this, ScheduledIntentService.class));
		}

		lblError = findViewById(R.id.lblError);

		String action = "";
		// Missing extras throw inside the try and leave action empty, so only a launch with act
		// set to brand_new fetches tickets.
		try {
			action = getIntent().getExtras().getString("act")
					.toString();
		} catch (Exception e) {

		}
		if (action.equals("brand_new") && isNetworkAvailable() == true) {
			getTickets();
		}

		// The list is drawn from the local database whether or not a fetch started, so stored
		// tickets show even offline.
		showTickets();

	}
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			getVersion();

		}
	};

	/**
	 * First link of the sync chain: asks for the server version with no parameters, and
	 * onActComplete checks the version reply. Sends nothing while isNetworkAvailable is false.
	 */
	public void getVersion() {

		if (isNetworkAvailable() == true) {
			UserLocalDetais = getSharedPreferences("userDetails",
	                Context.MODE_PRIVATE);
			HashMap<String, String> params = new HashMap<String, String>();
			new TestCon("https://app.fieldops.example/version.php",
					params, ActivityTasks.this).execute();
		}

	}

	/**
	 * Sends the stored mail and pass to the office host to get the ticket id list, which
	 * onActComplete handles under the tickets_ids prefix.
	 */
	public void getTickets() {

		if (isNetworkAvailable() == true) {
			UserLocalDetais = getSharedPreferences("userDetails",
	                Context.MODE_PRIVATE);
			HashMap<String, String> params = new HashMap<String, String>();

			params.put("mail", UserLocalDetais.getString("mail", "")
					.toString());
			params.put("pass", UserLocalDetais.getString("pass", "")
					.toString());

			new TestCon("https://"+UserLocalDetais.getString("office", "").toString()+"/app/tickets_ids.php",
					params, ActivityTasks.this).execute();
		}

	}

	/**
	 * Asks for the full data of the ids taken from a tickets_ids reply, sending mail, pass and the
	 * id text as received; the empty files map means no uploads.
	 */
	public void getTicketsByIds(String ids) {

		if (isNetworkAvailable() == true) {
			UserLocalDetais = getSharedPreferences("userDetails",
	                Context.MODE_PRIVATE);
			HashMap<String, String> params = new HashMap<String, String>();
			HashMap<String, String> files = new HashMap<String, String>();

			params.clear();
			params.put("mail", UserLocalDetais.getString("mail", "")
					.toString());
			params.put("pass", UserLocalDetais.getString("pass", "")
					.toString());
			params.put("ids", ids.toString());

			new BackConn("https://"+UserLocalDetais.getString("office", "").toString()+"/app/tickets_vals.php",
					params, files, ActivityTasks.this).execute();
		}

	}

	/**
	 * Unlike the other request methods, this one neither checks isNetworkAvailable nor sends mail
	 * and pass.
	 */
	public void getPolls() {

		HashMap<String, String> params = new HashMap<String, String>();
		new TestCon("https://"+UserLocalDetais.getString("office", "").toString()+"/app/polls.php",
				params, ActivityTasks.this).execute();
	}

	/**
	 * Reads the oldest unsent group of poll answers from the local database and posts it with its
	 * pictures to the sync endpoint; when none is left it ends the upload with a toast and closes
	 * the dialog. It never changes the send column itself.
	 */
	public void SendTickets(){


		if (isNetworkAvailable() == true) {
			SQLiteDatabase mydb = openOrCreateDatabase("solnorel",
					Context.MODE_PRIVATE, null);
			mydb.execSQL("CREATE TABLE IF NOT EXISTS tickets_list "
					+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, ticket_id INTEGER, ticket_type TEXT, status INTEGER, send_to INTEGER);");
			mydb.execSQL("CREATE TABLE IF NOT EXISTS tickets_polls "
					+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, ticket_id INTEGER, ticket_type TEXT, poll_id INTEGER," +
					" val_id INTEGER, val_type INTEGER, name_en TEXT, body_en TEXT, pic_1 TEXT," +
					" pic_2 TEXT, pic_3 TEXT, pic_4 TEXT, send INTEGER);");

			// Counts rows copied into data; afterwards it decides whether anything is uploaded.
			int ind = 0;
			// Fetch one not yet sent poll answer at a time
			String query = "SELECT t.id, t.ticket_id, t.item_id, t.item_type, group_concat(t.val_id, ','),"+
					" IFNULL(group_concat(t.val_type, ','), ''), t.name_en, t.body_en, t.pic_1, IFNULL(t.act, '')," +
					" u.nom, IFNULL(v.status, 0), "+
					" (SELECT COUNT(DISTINCT q.id) FROM tickets_polls q WHERE t.ticket_id = q.ticket_id AND t.ticket_type = q.ticket_type), t.lat, t.lng, t.ticket_type, t.pic_2, t.pic_3, t.pic_4" +
					" FROM tickets_polls t" +
					" LEFT JOIN polls u ON (t.ticket_id = u.ticket_id AND t.ticket_type = u.ticket_type AND t.item_id = u.item_id AND t.item_type = u.item_type) " +
					" LEFT JOIN tickets_list v ON (t.ticket_id = v.ticket_id AND t.ticket_type = v.ticket_type AND v.status = 1)" +
					" WHERE IFNULL(t.send, 0) = 0" +
					" GROUP BY t.ticket_id, t.ticket_type, t.item_id, t.item_type" +
					" LIMIT 0, 1";

			// Columns 4 and 5 join every val_id and val_type of the group with commas, for example
			// 3,5,8; 11 is 1 only when tickets_list has a status 1 row for the ticket; 12 counts
			// distinct tickets_polls rows of the same ticket and type; 8, 16, 17 and 18 are the
			// four picture paths.
			Cursor c = mydb.rawQuery(query, null);
			// Sized from the cursor count, which the LIMIT keeps at 0 or 1.
			String[][] data = new String[c.getCount()][19];

			if(c.getCount() > 0){
				while(c.moveToNext()){
					data[ind][0] = c.getString(0);
					data[ind][1] = c.getString(1);
					data[ind][2] = c.getString(2);
					data[ind][3] = c.getString(3);
					data[ind][4] = c.getString(4);
					data[ind][5] = c.getString(5);
					data[ind][6] = c.getString(6);
					data[ind][7] = c.getString(7);
					data[ind][8] = c.getString(8);
					data[ind][9] = c.getString(9);
					data[ind][10] = c.getString(10);
					data[ind][11] = c.getString(11);
					data[ind][12] = c.getString(12);
					data[ind][13] = c.getString(13);
					data[ind][14] = c.getString(14);
					data[ind][15] = c.getString(15);
					data[ind][16] = c.getString(16);
					data[ind][17] = c.getString(17);
					data[ind][18] = c.getString(18);
					ind++;
				}
			}else{
				// No unsent row means the upload is complete: the toast appears only while the
				// screen is visible, but the dialog is dismissed either way.
				if (ActivityTasks.VisibilityManager.getIsVisible()) {
					Toast.makeText(ActivityTasks.this,
							"Finish Uploading",
							Toast.LENGTH_SHORT).show();
				}
				pd.dismiss();
			}

			// The cursor and database are closed before any request starts, since only the copied
			// strings are used below.
			c.close();
			mydb.close();

			if(ind>0){

				UserLocalDetais = getSharedPreferences("userDetails",
		                Context.MODE_PRIVATE);
				HashMap<String, String> params = new HashMap<String, String>();
				HashMap<String, String> files = new HashMap<String, String>();

				for(int i =0; i<data.length; i++){

					params.clear();
					params.put("mail", UserLocalDetais.getString("mail", "").toString());
					params.put("pass", UserLocalDetais.getString("pass", "").toString());

					// Every key ends with the local row id so the server can match the parts of
					// one answer; row id 7 gives row_7, ticket_7, valid_7 and so on.
					// String.valueOf turns a null column into the text null, while the toString
					// calls need non-null values, which IFNULL gives for columns 5, 9 and 11.
					params.put("row_"+data[i][0].toString(), data[i][0].toString());
					params.put("ticket_"+data[i][0].toString(), data[i][1].toString());
					params.put("tickettype_"+data[i][0].toString(), data[i][15].toString());
					params.put("itemid_"+data[i][0].toString(), data[i][2].toString());
					params.put("itemtype_"+data[i][0].toString(), data[i][3].toString());
					params.put("valid_"+data[i][0].toString(), String.valueOf(data[i][4]));
					params.put("valtype_"+data[i][0].toString(), data[i][5].toString());
					params.put("name_"+data[i][0].toString(), String.valueOf(data[i][6]));
					params.put("body_"+data[i][0].toString(), String.valueOf(data[i][7]));
					params.put("act_"+data[i][0].toString(), data[i][9].toString());
					params.put("nom_"+data[i][0].toString(), String.valueOf(data[i][10]));
					params.put("status_"+data[i][0].toString(), data[i][11].toString());
					params.put("tot_"+data[i][0].toString(), data[i][12].toString());
					params.put("lat_"+data[i][0].toString(), String.valueOf(data[i][13]));
					params.put("lng_"+data[i][0].toString(), String.valueOf(data[i][14]));



					// A picture is attached only when its path is set, is not the literal text
					// null and the file exists; for row 7 the first picture goes under pic_7_1 and
					// the fourth under pic_7_4.
					if(data[i][8] != null && !data[i][8].isEmpty() && !data[i][8].equals("null")){
						if(new File(data[i][8].toString()).exists()){
							files.put("pic_"+data[i][0].toString()+"_1", data[i][8].toString());
						}
					}

					if(data[i][16] != null && !data[i][16].isEmpty() && !data[i][16].equals("null")){
						if(new File(data[i][16].toString()).exists()){
							files.put("pic_"+data[i][0].toString()+"_2", data[i][16].toString());
						}
					}

					if(data[i][17] != null && !data[i][17].isEmpty() && !data[i][17].equals("null")){
						if(new File(data[i][17].toString()).exists()){
							files.put("pic_"+data[i][0].toString()+"_3", data[i][17].toString());
						}
					}

					if(data[i][18] != null && !data[i][18].isEmpty() && !data[i][18].equals("null")){
						if(new File(data[i][18].toString()).exists()){
							files.put("pic_"+data[i][0].toString()+"_4", data[i][18].toString());
						}
					}
					
					// An exception while starting the request is swallowed, so the row stays
					// unsent and is selected again on a later call.
					try{
						new BackConn("https://"+UserLocalDetais.getString("office", "").toString()+"/app/sync.php",
								params, files, ActivityTasks.this).execute();
					}catch(Exception ex){

					}

				}
			}
		}
	}

	/**
	 * Rebuilds the ticket cards for the stored user id, one card per ticket number, each with a
	 * map icon that opens the ticket's coordinates.
	 */
	public void showTickets() {

		SQLiteDatabase mydb = openOrCreateDatabase("solnorel",
				Context.MODE_PRIVATE, null);
		mydb.execSQL("CREATE TABLE IF NOT EXISTS tickets_list "
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, ticket_id INTEGER, ticket_type TEXT, status INTEGER, send_to INTEGER);");

		mydb.execSQL("CREATE TABLE IF NOT EXISTS tickets "
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER, ticket_id INTEGER," +
				" ticket_type TEXT, case_type_id INTEGER, name_en TEXT, body_en TEXT);");

		// IFNULL(u.status, 0) is 1 when tickets_list holds a status 1 row; the CASE gives Yes only
		// when every joined poll row has send 1, so sends 1,1,0 give MIN 0 and no, and a ticket
		// with no poll rows also gives no. Column 8 formats team_assignment_time as year-month-day
		// hour:minute.
		String query = "SELECT t.id, t.profile_id, t.ticket_id, t.name_en, t.body_en, t.case_type_id, IFNULL(u.status, 0), " +
				"CASE WHEN MIN(IFNULL(v.send, 0)) = 1 THEN 'Yes' ELSE 'no' END, " +
				"strftime('%Y-%m-%d %H:%M', team_assignment_time), latitude, longitude, t.ticket_type " +
				" FROM tickets t " +
				"LEFT JOIN tickets_list u ON (t.ticket_id = u.ticket_id AND u.status = 1) " +
				"LEFT JOIN tickets_polls v ON (v.ticket_id = t.ticket_id) " +
				"WHERE t.profile_id = '"
				+ UserLocalDetais.getInt("id", 0)
				+ "' GROUP BY t.id " +
				" ORDER BY t.ticket_id DESC, t.id";
		Cursor c = mydb.rawQuery(query, null);
		int ind=0;
		if(c.getCount() == 0){
			// Shown only when the profile has no ticket rows at all; no cards are added then.
			lblError.setText("There is no ticket assigned to you");
		}else{
			StringBuffer data= new StringBuffer();
			LinearLayout li= findViewById(R.id.li);
			Integer list_id = null;
			String ticket_type = null;
			Integer status = null;
			String finished = "";
			String team_assignment_time = "";
			// Rows are grouped by ticket; a card is added whenever the ticket changes
			while(c.moveToNext()){
				if(ticket_id.equals(c.getString(2))){

				}else{
					// ind is 0 only on the first row, so no empty card is made before any data
					// exists. The card uses list_id, status, lat, lon and ticket_id of the
					// previous ticket, because they are reassigned only after it.
					if(ind>0){
						data.append("TT Assignment: " + team_assignment_time + "\n");
						data.append("Uploaded: " + finished + "\n");
						RelativeLayout relative = new RelativeLayout(this);

						// create the TextView Dynamically
						final TextView tv = new TextView(this);

						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						tv.setLayoutParams(lp);

						tv.setText(data.toString());
						// The view id carries the ticket number and the tag the ticket type, so
						// the click handler can rebuild both: ticket 12 gives an id extra of 12_
						// followed by the type.
						tv.setId(list_id);
						tv.setTag(ticket_type);
						// Status 1, a done row in tickets_list, picks the done style; 0 picks the
						// plain border.
						if(status.equals(1)){
							tv.setBackgroundResource(R.drawable.done_style);
						}else{
							tv.setBackgroundResource(R.drawable.border_style);
						}

						tv.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ActivityTasks.this,TaskQuests.class);
								intent.putExtra("id", String.valueOf(v.getId()) + "_" + v.getTag().toString());
								startActivity(intent);

							}
						});

						relative.addView(tv);
						ImageView txtImg = new ImageView(this);
						txtImg.setMaxWidth(50);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.ALIGN_RIGHT, relative.getId());
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						txtImg.setLayoutParams(params);

						txtImg.setBackgroundResource(R.drawable.ic_map);
						// With lat 1.5, lon 2.5 and ticket 12 the tag is
						// geo:1.5,2.5?q=1.5,2.5(Ticket 12), which the click handler hands to
						// ACTION_VIEW so a map app can show the point.
						txtImg.setTag("geo:"+lat+","+lon+"?q="+lat+","+lon+"(Ticket "+ticket_id+")");
						txtImg.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String uri = String.format(Locale.ENGLISH, v.getTag().toString());
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
										Uri.parse(uri));
								startActivity(intent);
							}
						});

						relative.addView(txtImg);

						li.addView(relative);

						// Emptying the buffer lets the next ticket's lines start fresh.
						data.delete(0, data.length());
					}
					// State for the new ticket, used when its own card is built after its last
					// row.
					ticket_id = c.getString(2).toString();
					list_id = c.getInt(2);
					ticket_type = c.getString(11);
					status = c.getInt(6);
					finished = c.getString(7);
					team_assignment_time = c.getString(8);

					lat = c.getString(9);
					lon = c.getString(10);
				}

				// Each row adds one name: body line to the current ticket's card.
				data.append(c.getString(3) + ": "
						+ c.getString(4) + "\n");

				ind++;

			}

			// The last ticket has no following row to trigger its card, so it is built here with
			// the same steps as inside the loop.
			if(ind>0){

				data.append("TT Assignment: " + team_assignment_time + "\n");
				data.append("Uploaded: " + finished + "\n");
				RelativeLayout relative = new RelativeLayout(this);

				// create the TextView Dynamically
				final TextView tv = new TextView(this);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(lp);

				tv.setText(data.toString());
				tv.setId(list_id);
				tv.setTag(ticket_type);
				if(status.equals(1)){
					tv.setBackgroundResource(R.drawable.done_style);
				}else{
					tv.setBackgroundResource(R.drawable.border_style);
				}

				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ActivityTasks.this,TaskQuests.class);
						intent.putExtra("id", String.valueOf(v.getId()) + "_" + v.getTag().toString());
						startActivity(intent);

					}
				});

				relative.addView(tv);
				ImageView txtImg = new ImageView(this);
				txtImg.setMaxWidth(50);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_RIGHT, relative.getId());
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				txtImg.setLayoutParams(params);

				txtImg.setBackgroundResource(R.drawable.ic_map);
				txtImg.setTag("geo:"+lat+","+lon+"?q="+lat+","+lon+"(Ticket "+ticket_id+")");
				txtImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String uri = String.format(Locale.ENGLISH, v.getTag().toString());
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse(uri));
						startActivity(intent);
					}
				});

				relative.addView(txtImg);
				li.addView(relative);

				data.delete(0, data.length());
			}
		}
		c.close();
		mydb.close();
	}

	/**
	 * Splits a reply on ::: and dispatches on the first part, which drives the sync chain
	 * described by the other request methods.
	 */
	@Override
	public String onActComplete(String result) {

		String[] parts = result.split(":::");
		if (parts[0].equals("version")) {
			// A server version at or below app_version continues with getTickets; a higher one
			// stops the chain and puts an update notice into the dialog, so server 5 against
			// app_version 4 stops.
			if(Integer.parseInt(parts[1]) <= app_version){
				getTickets();
			}else{
				pd.setMessage("Your Mobile FMS APP Version is Outdated!"
						+ "\n\nIn order to continue using FMS APP, the new release shall be download and install from the FMS Server."
						+ "\n\n***Delete old version from Android Applications Menu, Restart Mobile Phone and just then Download New APP Release***"
						+ "\n\n "
						+ "\n\nLast FMS APP required version is v."
						+ parts[1].toString());
				Toast.makeText(getApplicationContext(), "Please, update app to version v." + parts[1].toString() + "!",
						Toast.LENGTH_SHORT).show();
			}
		} else if (parts[0].equals("tickets_ids")) {
			// The literal text '' (two single quotes) means no ids, so pending answers are
			// uploaded instead.
			if(!parts[1].equals("''")){
				getTicketsByIds(parts[1]);
			}else{
				SendTickets();
			}


		} else if (parts[0].equals("tickets")) {
			// Any reply text other than no or ok is shown as a notification message.
			if(!parts[1].equals("no") && !parts[1].equals("ok")){
				notification_tasks("New Tickets", parts[1].toString());
			}

			// Reload the list if this screen is in front
			ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// getRunningTasks(1) returns the front task; if its top activity is this class, a new
			// ActivityTasks is started so the list is rebuilt from the updated database.
			List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
			if(taskInfo.get(0).topActivity
					.getClassName().equals("net.solnorel.solnorel.ActivityTasks")){
				intent= new Intent(this, ActivityTasks.class);
				startActivity(intent);
			}

			// no moves on to the upload step; anything else fetches the id list again, so the
			// chain repeats until the server answers no.
			if(parts[1].equals("no")){
				SendTickets();
			}else{
				getTickets();
			}

		}
		return "";
	}

	@Override
	public String onTaskComplete(String result) {
		// Hands the reply text to GetTicketTasks and starts it; every reply gets the same empty
		// return value.
		GetTicketTasks tasks = new GetTicketTasks(result,ActivityTasks.this);
		tasks.execute();

		return "";
	}

	/**
	 * Button handler: re-enables network use, keeps this instance in the static field, starts the
	 * chain at the version check and shows the progress dialog.
	 */
	public void manual_upload(View v) {
		manual_act = 1;
		instance = this;
		getVersion();
		Toast.makeText(ActivityTasks.this,
				"Start Uploading",
				Toast.LENGTH_SHORT).show();
		pd.show();

	}

	public void stop_upload() {
		// With manual_act at 0, isNetworkAvailable returns false, so getVersion, getTickets,
		// getTicketsByIds and SendTickets send nothing until manual_upload runs again.
		manual_act = 0;

	}

	/**
	 * Compares the full class name with every running service reported by ActivityManager; the
	 * first match returns true.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reports the real connectivity only while manual_act is 1; otherwise
	 * Boolean.parseBoolean(null) yields false.
	 */
	public boolean isNetworkAvailable() {
		if(manual_act == 1){
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}else{
			return Boolean.parseBoolean(null);
		}


	}

	/**
	 * Registering a channel with an existing id updates it instead of adding another, so calling
	 * this before each notification keeps a single channel.
	 */
	private void createNotificationChannel(){
		// Notification channels exist only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = "Channel 1";
			String description = "This is channel 1";

			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel channel = new NotificationChannel(CHANNEL_1_ID, name, importance);
			channel.setDescription(description);

			channel.enableLights(true);
			channel.setLightColor(Color.RED);

			// Values alternate between a wait and a vibration in milliseconds, starting with a
			// 1000 ms wait.
			channel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});

			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Posts a high-priority notification on the channel above, with the given type in the title
	 * and the message as text; tapping it opens this screen.
	 */
	public void notification_tasks(String type, String new_ticket){

		createNotificationChannel();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_1_ID);
		builder.setSmallIcon(R.drawable.ic_launcher );
		builder.setContentTitle("F²MS - " + type);
		builder.setContentText(new_ticket.toString());
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setVibrate(new long[] {1000, 1000, 1000, 1000, 1000});
		// The light is red, on for 5000 ms and off for 5000 ms.
		builder.setLights(Color.RED, 5000, 5000);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


		// The notification id is taken from the digits in the message
		String id = new_ticket.replaceAll("[\\D]", "");
		// Only the digits are kept: Ticket 12 new gives 12, whose hashCode is 49*31+50 = 1569.
		// Messages with the same digits reuse the id, so a later one replaces the earlier
		// notification.
		int notificationId = id.hashCode();

		Intent notificationIntent = new Intent(this, ActivityTasks.class);


		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack
		stackBuilder.addParentStack(ActivityTasks.class);
		// Adds the Intent to the top of the stack
		stackBuilder.addNextIntent(notificationIntent);
		// Gets a PendingIntent containing the entire back stack
		PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, so tapping any of them opens this screen.
		builder.setContentIntent(notificationPendingIntent);

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

		notificationManager.notify(notificationId, builder.build());
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
		// Removes the receiver registered in onCreate, which would otherwise stay registered
		// against a destroyed activity.
		this.unregisterReceiver(this.broadcastReceiver);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}
}

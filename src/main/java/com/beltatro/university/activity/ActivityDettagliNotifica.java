/*
 * Shows one notification in full and lets the user delete it. onCreate reads the "message"
 * parcelable into selected_message and also into the shared Common.selectedMessage, then shows its
 * title at once. When details are missing, LoadNotificationTask downloads them with
 * ThreadDownloadNotificationDetail, and selected_message is then re-read from
 * Common.selectedMessage. populateFields fills the views, marks the message read and saves the
 * whole notification map on a background thread. Deleting removes the message from Common.state,
 * saves again and closes the screen.
 */
package com.beltatro.university.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.NotificationMessage;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadDownloadNotificationDetail;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ActivityDettagliNotifica extends LoadingActivity {
	/**
	 * Intent key for a message id; when it is absent, the task falls back to the id of the
	 * "message" parcelable.
	 */
	public final static String EXTRA_MESSAGE_ID = "ActivityDettagliNotifica.EXTRA_MESSAGE_ID";
	/**
	 * Replaced after every download by Common.selectedMessage, so populateFields always shows
	 * whatever that shared field holds then.
	 */
	private NotificationMessage selected_message;
	private TextView dateTextView;
	private TextView recipientsTextView;
	/**
	 * Only configureView assigns this, so populateFields needs configureView to have run first.
	 */
	private DateFormat df;
	private TextView authorTextView;
	private LinearLayout authorRow;
	private TextView contentsTextView;
	private TextView titleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Shared copy that the download result is read back from in
		// LoadNotificationTask.onPostExecute; set before super.onCreate starts that download.
		Common.selectedMessage = getIntent().getParcelableExtra("message");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dettagli_notifica);
		this.titleTextView=(TextView)findViewById(R.id.separator);
		this.contentsTextView=(TextView)findViewById(R.id.text_view_notifica);
		this.dateTextView =(TextView)findViewById(R.id.calendario);
		this.authorTextView =(TextView)findViewById(R.id.mittente);
		this.recipientsTextView =(TextView)findViewById(R.id.destinatario);
		this.authorRow =(LinearLayout)findViewById(R.id.mittente_layout);
		selected_message = getIntent().getParcelableExtra("message");
		// The title is shown before any detail loading, so the header is never blank while the
		// download runs.
		this.titleTextView.setText(((NotificationMessage)getIntent().getParcelableExtra("message")).getTitle());

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		myToolbar.setTitle("");
		setSupportActionBar(myToolbar);
		myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		getSupportActionBar().setHomeActionContentDescription("Back");

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.main_darker));
		}

		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				supportFinishAfterTransition();
			}
		});

	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_dettagli_notifica;
	}

	@Override
	protected void configureView() {
		df = new SimpleDateFormat("d/MMM/yyyy", getResources().getConfiguration().locale);
		this.dateTextView =(TextView)findViewById(R.id.calendario);
		this.authorTextView =(TextView)findViewById(R.id.mittente);
		this.recipientsTextView =(TextView)findViewById(R.id.destinatario);
		this.authorRow =(LinearLayout)findViewById(R.id.mittente_layout);
		this.contentsTextView=(TextView)findViewById(R.id.text_view_notifica);
	}


	@Override
	protected void reloadData() {
		// A message that already has details is shown at once with no network call; otherwise the
		// base class's reload runs the task from createDataTask.
		if (selected_message!=null && selected_message.hasDetails()){
			populateFields();
		} else {
			Log.d("ffsdf","StartReload");
			super.reloadData();
		}
	}

	private void populateFields(){
		NotificationMessage message = selected_message;
		// Contents are parsed as HTML, and LinkMovementMethod on the next line is what makes its
		// links respond to taps.
		contentsTextView.setText(Html.fromHtml(message.getContents()));
		contentsTextView.setMovementMethod(LinkMovementMethod.getInstance());
		this.titleTextView.setText(message.getTitle());
		// Both dates use df's pattern (day without padding, abbreviated month, four-digit year) in
		// the device locale, placed into the validityperiod_format string.
		dateTextView.setText(getString(R.string.validityperiod_format, df.format(message.getCreationDate()), df.format(message.getExpirationDate())));
		String authorString = message.getAuthor();
		// A null or empty author hides the whole author row (GONE, so it takes no space) instead
		// of showing an empty label.
		if (authorString != null && authorString.length() > 0){
			authorTextView.setText(message.getAuthor());
			authorRow.setVisibility(View.VISIBLE);
		} else {
			authorRow.setVisibility(View.GONE);
		}
		String recipients = message.getRecipients();
		recipientsTextView.setText(recipients);
		// The read flag is set in memory first, so the map saved by the thread below already
		// contains it.
		message.setRead(true);
		// Saving runs on its own thread so storage work does not block the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Store.storeNotification(Common.state.GetNotificationMap(), ActivityDettagliNotifica.this);
			}
		}).start();
	}

	@Override
	protected void dataLoaded() {
		super.dataLoaded();
		try{
			// Refreshes the fields from selected_message once loading ends, which onPostExecute
			// has just updated.
			populateFields();
		} catch (Exception e){

		}


	}

	@Override
	protected LoadDataTask createDataTask() {
		return new LoadNotificationTask();
	}






	private void removeDataAndClose(){
		// Removal from the shared state happens before the save, so the stored map no longer holds
		// the message.
		Common.state.deleteMessage(selected_message);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Store.storeNotification(Common.state.GetNotificationMap(), ActivityDettagliNotifica.this);
			}
		}).start();
		// The activity closes at once, without waiting for the save thread.
		finish();
	}

	public void onClickBack(View view){
		supportFinishAfterTransition();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_notifiche, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case R.id.delete:
				// Delete asks for confirmation first; only the OK button removes the message, and
				// Cancel just closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.alert_title));
				builder.setMessage(R.string.alert_message_notification_remove);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						removeDataAndClose();
					}
				});
				builder.setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				return true;
			case R.id.mark_as_read:
				selected_message.setRead(true);
				Common.state.updateMessage(selected_message);
				new Thread(new Runnable() {
					@Override
					public void run() {
						Store.storeNotification(Common.state.GetNotificationMap(), ActivityDettagliNotifica.this);
					}
				}).start();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class LoadNotificationTask extends LoadDataTask{

		@Override
		protected Boolean doInBackground(Void... voids) {
			super.doInBackground(voids);
			// The id comes from EXTRA_MESSAGE_ID, or else from the parcelable message; with
			// neither, the task reports failure without any download.
			String id = getIntent().getStringExtra(ActivityDettagliNotifica.EXTRA_MESSAGE_ID);
			selected_message = getIntent().getParcelableExtra("message");
			Log.d("ffsdf","ID: "+id);
			if (id==null){
				if (selected_message==null) {
					Log.d("ffsdf", "Return nUlL");
					return false;
				} else {
					id = selected_message.getMessageId();
				}
			}
			Log.d("ffsdf","ID: "+id);
			ThreadDownloadNotificationDetail threadDownloadNotificationDetail = new ThreadDownloadNotificationDetail(ActivityDettagliNotifica.this, Common.pushUrl, id);
			try {
				// Any exception thrown by the download is turned into a false result, so failure
				// always takes the toast path.
				return threadDownloadNotificationDetail.execute();
			} catch (Exception e) {
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// A false result shows the update_error toast, but selected_message is still refreshed
			// and the base handling still runs.
			if (!aBoolean) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ActivityDettagliNotifica.this, R.string.update_error, Toast.LENGTH_SHORT).show();
					}
				});
			}
			// Must come before super.onPostExecute so the fields are filled from the refreshed
			// message.
			selected_message = Common.selectedMessage;
			super.onPostExecute(aBoolean);
		}
	}
}

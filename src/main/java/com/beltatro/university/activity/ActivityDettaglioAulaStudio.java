/*
 * Study room detail screen, built from the "AulaStudio" parcelable in the intent. When its
 * aula_studio flag is set it shows the weekly hours and next openings; otherwise it builds an HTML
 * list of upcoming events grouped by day. The QR button starts BarcodeCaptureActivity. The scanned
 * code, together with the install's Token and, when logged in, the user's Matricola, is posted as
 * JSON through Volley. On a success code a ReminderAulaStudio job is scheduled; every outcome shows
 * the service's message in a Popup dialog.
 */
package com.beltatro.university.activity;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.AulaStudio;
import com.beltatro.university.model.EventoAulaStudio;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.qrCode.BarcodeCaptureActivity;
import com.beltatro.university.synchronization.ReminderAulaStudio;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDettaglioAulaStudio extends AppCompatActivity {
	private Toolbar myToolbar;
	private TextView titolo_orario_settimanale;
	private TextView orario_settimanale;
	private TextView titolo_prossime_aperture;
	private TextView prossime_aperture;
	private TextView sede;
	private TextView descrizione;
	AulaStudio aulaStudio;
	RequestQueue queue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dettaglio_aula_studio);
		// The logged-in user (null for a guest) is captured here so onActivityResult can send its
		// Matricola later.
		ul = Common.utenteLoggato;
		myToolbar = findViewById(R.id.toolbar);
		TextView title = myToolbar.findViewById(R.id.product_details_title);

		aulaStudio = getIntent().getParcelableExtra("AulaStudio");
		sede = findViewById(R.id.sede);
		descrizione = findViewById(R.id.descrizione);
		orario_settimanale = findViewById(R.id.orario_settimanale);
		titolo_orario_settimanale = findViewById(R.id.titolo_orario_settimanale);
		titolo_prossime_aperture = findViewById(R.id.titolo_prossime_aperture);
		prossime_aperture = findViewById(R.id.prossime_aperture);
		title.setText(aulaStudio.getName());
		setSupportActionBar(myToolbar);
		myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		getSupportActionBar().setHomeActionContentDescription("Back");
		sede.setText(aulaStudio.getSede());
		// The literal text "null" is treated like a missing description, and the view is hidden.
		if (aulaStudio.getDescrizione() == null || aulaStudio.getDescrizione().equals("null")) {
			descrizione.setVisibility(View.GONE);
		} else {
			descrizione.setText(aulaStudio.getDescrizione());
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.main_darker));
		}

		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The flag picks the layout: fixed weekly hours and openings, or a generated list of
		// events.
		if (aulaStudio.aula_studio) {
			titolo_prossime_aperture.setVisibility(View.VISIBLE);
			prossime_aperture.setVisibility(View.VISIBLE);
			prossime_aperture.setText(aulaStudio.getProssime_aperture());
			titolo_orario_settimanale.setText("Orario Settimanale");
			orario_settimanale.setText(aulaStudio.getOrario_settimanale());
		} else {
			String corpo="";
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			String dataPrecedente="";
			// A day header is written only when an event's formatted day differs from the previous
			// one, so consecutive events share it; events on A, A, B give header A, two entries,
			// header B, one entry.
			for(EventoAulaStudio e: aulaStudio.getEventi()){
				if(!dateFormat.format(e.getGiorno()).equals(dataPrecedente)) {
					dataPrecedente = dateFormat.format(e.getGiorno());
					corpo+="<h2>"+dateFormat.format(e.getGiorno())+"</h2><br>";
				}
				corpo+="<p><b>"+e.getOra_inizio()+"-"+e.getOra_fine()+"</b> "+e.getNome()+
						"<p><br>";
			}
			titolo_orario_settimanale.setText("Prossimi Eventi");
			// From API 24 on, the two-argument fromHtml with compact mode is used; older versions
			// use the single-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				orario_settimanale.setText(Html.fromHtml(corpo, Html.FROM_HTML_MODE_COMPACT));
			} else {
				orario_settimanale.setText(Html.fromHtml(corpo));
			}
		}
	}

	/**
	 * Read by onActivityResult, and assigned in onCreate before any scan can start.
	 */
	private UtenteLoggato ul;

	@Override
	public void onDestroy() {
		if (queue != null)
			queue.stop();
		super.onDestroy();
	}

	public void onClickQR(View view) {
		Intent intent = new Intent(this, BarcodeCaptureActivity.class);
		intent.putExtra("AutoFocus", true);
		intent.putExtra("UseFlash", false);

		// Request code 98 is the one onActivityResult checks for this scan.
		startActivityForResult(intent, 98);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request queue is created on the first result and reused for the later ones.
		if (queue == null)
			queue = Volley.newRequestQueue(this);
		// A result with a different code goes to super; a failed or cancelled scan with code 98
		// does nothing.
		if (requestCode == 98) {
			if (resultCode == CommonStatusCodes.SUCCESS) {
				if (data != null) {
					Barcode barcode = data.getParcelableExtra("Barcode");
					// The endpoint is the url_aule_studio base string followed by "occupa_aula".
					String url = getResources().getString(R.string.url_aule_studio) + "occupa_aula";

					// The install's Token, as FragmentAuleStudio keeps it, identifies a guest too.
					SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
					final String id_unico = settings.getString("ID_unico", UUID.randomUUID().toString());
					settings.edit().putString("ID_unico", id_unico).apply();

					Map<String, String> params = new HashMap<String, String>();
					params.put("Token", id_unico);
					if (ul != null)
						params.put("Matricola", ul.getMatricola());
					params.put("Codice", barcode.displayValue);

					// The body is a JSON object with Token, Matricola (only when logged in) and
					// Codice, the raw scanned value.
					JSONObject jsonObject=new JSONObject(params);
					JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,

							new Response.Listener<JSONObject>()
							{
								@Override
								public void onResponse(JSONObject response) {

									Log.d(VolleyLog.TAG, "Barcode read: " + response.toString());
									try {
										// Only error_code "0" counts as success; every other code
										// shows the server's message field.
										if (response.getString("error_code").equals("0")) {
											Popup(response.getString("message"), true);
											if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
												JobScheduler jobScheduler = (JobScheduler) getApplicationContext()
														.getSystemService(JOB_SCHEDULER_SERVICE);
												ComponentName serviceName = new ComponentName(getApplication(), ReminderAulaStudio.class);
												PersistableBundle bundle = new PersistableBundle();
												bundle.putString("Token", id_unico);
												if (ul != null)
													bundle.putString("matricola",ul.getMatricola());
												bundle.putInt("minuti", response.getInt("minuti_notifica"));
												// The reminder job carries Token, matricola and the
												// service's minutes between reminders; it is job
												// 10000, the one freeing the seat cancels. Below API
												// 21 nothing is scheduled.
												jobScheduler.schedule(new JobInfo.Builder(10000, serviceName)
														.setMinimumLatency(response.getInt("minuti_notifica") * 60000L)
														.setExtras(bundle)
														.build());
											}
										} else {
											Popup(response.getString("message"), false);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										// A response without the expected keys shows the generic
										// service error.
										Popup("Errore nel servizio", false);
									}
								}
							},
							new Response.ErrorListener()
							{
								@Override
								public void onErrorResponse(VolleyError error) {
									// Network or HTTP failures show the same generic message as
									// malformed responses.
									Popup("Errore nel servizio", false);
								}
							}
					);
					queue.add(jsonObjectRequest);
					Log.d(VolleyLog.TAG, "Barcode read: " + barcode.displayValue);
				} else {
					Log.d(VolleyLog.TAG, "No barcode captured, intent data is null");
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Shows text in a dialog without a title bar; tapping rel_layout closes it.
	 */
	public void Popup(String text, Boolean stato_successo) {

		final Dialog customDialog = new Dialog(this);
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		customDialog.setContentView(R.layout.custom_dialog);

		TextView textViewName = customDialog.findViewById(R.id.textView_name);
		textViewName.setText(text);

		ImageView imgOk = customDialog.findViewById(R.id.imageView1);
		// A true stato_successo swaps in the ok drawable; otherwise the layout's own image stays.
		if (stato_successo)
			imgOk.setImageResource(R.drawable.ok);

		RelativeLayout relLayout = customDialog.findViewById(R.id.rel_layout);
		relLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		customDialog.show();
	}
}

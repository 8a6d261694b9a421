/*
 * Shows one notice read from the Serializable "Avviso" extra: its text, an optional link row and
 * its start date. The link row is hidden when the URL is null or empty. The stored timestamp is
 * reformatted as day, full month name and year. Tapping the link row opens the URL in whatever app
 * handles ACTION_VIEW.
 */
package com.beltatro.university.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.beltatro.university.R;
import com.beltatro.university.model.Avviso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityDettaglioAvviso extends AppCompatActivity {
	Avviso avviso;
	TextView textTesto;
	TextView titolo;
	TextView textUrl;
	RelativeLayout layoutUrl;
	TextView textInizioValidita;
	private Toolbar myToolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// metodo che viene richiamato la prima volta che si crea l'activity

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dettaglio_avviso);
		myToolbar = findViewById(R.id.toolbar);
		myToolbar.setTitle("");
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		getSupportActionBar().setHomeActionContentDescription("Back");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.main_darker));
		}

		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		avviso = (Avviso) getIntent().getSerializableExtra("Avviso");
		textTesto = findViewById(R.id.Avviso);
		textUrl = findViewById(R.id.text_url);
		layoutUrl = findViewById(R.id.LayoutUrl);
		textInizioValidita = findViewById(R.id.avviso_da);

		// Zero height is needed because INVISIBLE alone still keeps the row's space; with these
		// params the hidden row takes none.
		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 0);

		if (avviso.getTesto() != null) {
			textTesto.setText(avviso.getTesto());
		}

		// A null URL and an empty URL both collapse the row; any other value leaves it shown.
		if (avviso.getUrl() != null) {
			if (avviso.getUrl().isEmpty()) {
				layoutUrl.setVisibility(View.INVISIBLE);
				layoutUrl.setLayoutParams(params);
			}
		} else {
			layoutUrl.setVisibility(View.INVISIBLE);
			layoutUrl.setLayoutParams(params);
		}

		if (avviso.getData_avviso() != null) {
			String data = avviso.getData_avviso();
			// The stored value is parsed as "yyyy-MM-dd hh:mm:ss" and re-rendered as "dd MMMM
			// yyyy", with the month name in the default locale.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");

			try {
				Date date = simpleDateFormat.parse(data);
				data = sdf.format(date);
				System.out.println(data);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// If parsing fails, data still holds the raw string, so the stored text is shown
			// unchanged.
			textInizioValidita.setText(data);
		}
	}

	public void onClickUrl(View view) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Opens the notice URL with ACTION_VIEW, so the system chooses the app that shows it.
		i.setData(Uri.parse(avviso.getUrl()));
		startActivity(i);
	}

	public void onClickBack(View view) {
		finish();
	}
}

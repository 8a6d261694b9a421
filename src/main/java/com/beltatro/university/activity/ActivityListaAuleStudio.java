/*
 * Shows study rooms in two tabs, a list and a map, ordered by how far each room is from the user.
 * onCreate asks for fine-location permission or starts location at once, builds the pager, then
 * fetches the rooms as a JSON array with Volley. The response callback turns each entry into an
 * AulaStudio, gives it the coordinates known at that moment, sorts the list, stores it in
 * Common.aule_studio and makes the pager rebuild its pages. The activity is also the
 * LocationListener. Fixes from the network and GPS providers keep latitudine and longitudine, and
 * their copies in Common, up to date between onResume and onStop.
 */
package com.beltatro.university.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.AulaStudio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityListaAuleStudio extends AppCompatActivity implements LocationListener {

    private ViewPager viewPager;
    private LocationManager locationManager;
    public int position;
    /**
     * Last known position, also copied to Common. EnableLocation sets both to 0.0 when no last
     * network fix exists, and each onLocationChanged overwrites them.
     */
    public double latitudine;
    public double longitudine;
    // Provider names.
    private String provider_network;
    /**
     * Both provider names stay null until EnableLocation runs, and onResume needs them to register
     * for updates.
     */
    private String provider_gps;

    private AuleFragmentPagerAdapter adapter;
    private ActionBar toolbar;
    private Toolbar myToolbar;

    /**
     * Filled only by the response callback, which skips bad entries, then sorted and stored in
     * Common.aule_studio.
     */
    ArrayList<AulaStudio> aule;
    private RequestQueue queue;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_aule_studio);

        myToolbar = findViewById(R.id.toolbar);
        TextView mTitle = myToolbar.findViewById(R.id.product_details_title);
        mTitle.setText("Aule Studio");
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        getSupportActionBar().setHomeActionContentDescription("Back");
        // setStatusBarColor exists only from Lollipop on, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            window.setStatusBarColor(this.getResources().getColor(R.color.main_darker));
        }

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Build.VERSION.SDK is the API level as a string. From Marshmallow on, location permission
        // must be granted at runtime, so the request is made here. Its code 12345 must match the
        // case in onRequestPermissionsResult.
        Integer s = Integer.valueOf(Build.VERSION.SDK);
        if(s >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]
                        {Manifest.permission.ACCESS_FINE_LOCATION},
                        12345);
            } else {
                EnableLocation();
            }
        } else {
            EnableLocation();
        }
        aule = new ArrayList<AulaStudio>();
        viewPager = (ViewPager) findViewById(R.id.viewpager);



        final TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // setupWithViewPager is called before the adapter exists. TabLayout picks up the adapter
        // set below and creates its tabs from it, so getTabAt(0) and getTabAt(1) exist only after
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setCurrentItem(0);
        adapter = new AuleFragmentPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.icon_list));
        tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.icon_map));


        //inizializzo la request queue
        queue = Volley.newRequestQueue(this);


        //dialog di attesa
        this.progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.attendere));
        // The wait dialog is dismissed in both the success and the error callback, so it closes
        // whichever way the request ends.
        progressDialog.show();

        //creo ed eseguo la richiesta per le aule studio
        String url = getResources().getString(R.string.url_aule_studio)+"lista_aule_new";

        // The URL is the base from resources plus "lista_aule_new". Volley delivers both callbacks
        // on the main thread, so they may touch views directly.
        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET , url, null,
                new Response.Listener<JSONArray>() {  //success
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(VolleyLog.TAG, "Barcode read: " + response.toString());

                        for(int i=0;i<response.length();i++){
                            try {

                                JSONObject studio = response.getJSONObject(i);
                                AulaStudio a = new AulaStudio(studio);
                                // The coordinates passed in are whatever the activity holds when
                                // the response arrives: a real fix, or 0.0/0.0 if none was
                                // available yet. Later fixes do not update the list.
                                a.SetDistanza(latitudine,longitudine);
                                aule.add(a);


                            }
                            catch (Exception e){
                                //do nothing!
                            }

                        }
                        progressDialog.dismiss();
                        // Sorting by the comparator below puts the nearest room first. For
                        // example, distances 2.1, 0.4 and 0.9 end up in the order 0.4, 0.9, 2.1.
                        Collections.sort(aule,new AulaStudioDistanzaComperator());
                        Common.aule_studio=aule;
                        // notifyDataSetChanged makes TabLayout rebuild its tabs from the adapter,
                        // and that drops their icons, so both icons are set again right after.
                        viewPager.getAdapter().notifyDataSetChanged();

                        tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.icon_list));
                        tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.icon_map));

                    }
                }, new Response.ErrorListener() { //error
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        });
        queue.add(req);

    }
    /**
     * Supplies the two pages. Because getItemPosition returns POSITION_NONE, every
     * notifyDataSetChanged throws away the current fragments and builds new ones through getItem.
     */
    public class AuleFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private Context mContext;

        public AuleFragmentPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return new FragmentListaAS();
                case 1:
                    return new FragmentMappaAuleStudio();
            }
            // getCount returns 2, so the pager only asks for positions 0 and 1.
            return new FragmentAppelliPager();
        }



        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }


        public long getItemId(int position) {
            return position;
        }
    }


    @Override
    public void onResume() {
        // locationManager is assigned only in EnableLocation. If permission was granted outside
        // the prompt (in the system settings), EnableLocation runs here first.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            if (locationManager == null)
                EnableLocation();
            // !!milliseconds.
            locationManager.requestLocationUpdates(provider_network,10000
                    ,10,this);
            // Both providers report to this same listener with at least 10 s and 10 m between
            // fixes, so the latest fix from either one wins.
            locationManager.requestLocationUpdates(provider_gps,10000
                    ,10,this);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The queue exists only once onCreate has run, so the null check covers a destroy before
        // that point. stop halts its dispatcher threads.
        if (queue != null)
            queue.stop();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // This removes the registrations made in onResume. They are made again on the next
        // onResume, as long as permission is still granted.
        super.onStop();
        // remove location updates when user stops the app
        if(locationManager != null)
            locationManager.removeUpdates(this);

    }


    @Override
    public void onLocationChanged(Location location) {

        // Called when a new location is detected by a location provider.

        latitudine = location.getLatitude();
        // Only the fields and their copies in Common change here. Rooms already sorted keep the
        // distance they got when the response arrived.
        longitudine = location.getLongitude();
        Common.longitudine = longitudine;
        Common.latitudine = latitudine;

    }

    /**
     * Opens the system location settings or just closes. Either way the caller goes on without
     * waiting for the user.
     */
    public void showSettingsAlert(){
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Impostazioni GPS");

        // Setting Dialog Message
        alertDialog
                .setMessage(
                        "Al momento il GPS del tuo smartphone non è attivo.\n" +
                                "Accedi alla pagina delle impostazioni dello smartphone ed attivalo.\n" +
                                "La tua posizione verrà utilizzata al solo fine di rilevare la tua presenza a lezione.");


        // Setting Positive Button
        alertDialog.setPositiveButton("Impostazioni",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Go to settings
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });

        // Setting Negative Button
        alertDialog.setNegativeButton("Annulla",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // on pressing cancel button
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }



    @Override
    public void onProviderDisabled(String provider) {

        // Called when user disable a provider.
    }

    @Override
    public void onProviderEnabled(String provider) {

        // Called when user enable a provider.

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

        // Called each time a provider status changed.

    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // grantResults is empty when the permission prompt is cancelled, so location then
            // stays off until onResume finds the permission granted.
            case 12345: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    EnableLocation();
                }
            }
        }
    }

    public void EnableLocation(){
        // Get Location Manager and check for GPS & Network location services
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // When GPS is off the alert is shown but setup still continues, so network fixes can still
        // arrive.
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        /** If GPS not enabled */
        if (!gps) {
            showSettingsAlert();
        }
        provider_network = LocationManager.NETWORK_PROVIDER;
        provider_gps = LocationManager.GPS_PROVIDER;

        // Seeds the position from the last network fix so distances can be computed before any
        // update comes in. Without one, both coordinates are 0.0.
        Location location = locationManager.getLastKnownLocation(provider_network);

        if (location != null) {
            onLocationChanged(location);
        } else {
            // location not found for his provider
            longitudine = 0.0;
            latitudine = 0.0;
            Common.longitudine = longitudine;
            Common.latitudine = latitudine;

        }
    }

    /**
     * Orders rooms by increasing distance, and rooms with exactly equal distances by name. For
     * example, two rooms at 0.8 go "Aula A" before "Aula B", while 0.3 against 0.8 returns a
     * negative value from Double.compare.
     */
    public class AulaStudioDistanzaComperator implements Comparator<AulaStudio> {
        // Used for sorting in ascending order of AULE STUDIO by distance
        public int compare(AulaStudio left, AulaStudio right) {
            if (left.getDistanza() == right.getDistanza())
                return left.getName().compareTo(right.getName());
            return Double.compare(left.getDistanza(), right.getDistanza());
        }
    }
}

/*
 * Shows the site stored in Common.sede as a two-page pager, with rooms on page 0 and the map on
 * page 1, under two header tabs. Each tab takes half the screen width; the active tab is opaque
 * and the other is dimmed, and the page-change listener keeps them in step. The tab click handlers
 * and the "Pagina" extra move the pager, which in turn updates the tabs.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;

/**
 * Dettaglio della sede selezionata (Common.sede), come ActivityDettaglioAula per un'aula: la pagina
 * 0 elenca le aule della sede con il loro stato, la pagina 1 è la mappa. L'extra "Pagina" uguale a
 * "mappa" apre la mappa.
 */
public class ActivityDettaglioSede extends FragmentActivity {
    ViewPager vpPager;
    LinearLayout planner_layout;
    LinearLayout map_layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_sede);
        vpPager = (ViewPager) findViewById(R.id.pager);
        planner_layout = (LinearLayout) findViewById(R.id.layout_planner);
        map_layout = (LinearLayout) findViewById(R.id.layout_map);
        ((TextView) findViewById(R.id.TextPlanner)).setText(R.string.aule_sede);
        ((TextView) findViewById(R.id.textView_title)).setText(Common.sede.getName());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Both tabs share one params object of half the display width, for example 540 pixels each
        // on a 1080-pixel screen.
        TableRow.LayoutParams params = new TableRow.LayoutParams(metrics.widthPixels / 2, ViewGroup.LayoutParams.MATCH_PARENT);
        planner_layout.setLayoutParams(params);
        map_layout.setLayoutParams(params);
        // The map tab starts dimmed because page 0 is shown first.
        map_layout.setAlpha(0.5f);

        vpPager.setAdapter(new SedePagerAdapter(getSupportFragmentManager()));
        vpPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                planner_layout.setAlpha(position == 0 ? 1 : 0.5f);
                map_layout.setAlpha(position == 1 ? 1 : 0.5f);
            }
        });
        String val = getIntent().getStringExtra("Pagina");
        // Moving to page 1 fires onPageSelected, which updates the alpha of both tabs.
        if (val != null && val.equals("mappa"))
            vpPager.setCurrentItem(1);
    }

    public static class SedePagerAdapter extends FragmentPagerAdapter {
        public SedePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Every position other than 0 yields the map; getCount limits positions to 0 and 1.
            if (position == 0)
                return new FragmentAuleSede();
            return new FragmentMappaSede();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    public void onClickPlanner(View view) {
        vpPager.setCurrentItem(0);
    }

    public void onClickMap(View view) {
        vpPager.setCurrentItem(1);
    }

    public void onClickBack(View view) {
        // Closes the screen and returns to the one below it.
        finish();
    }
}

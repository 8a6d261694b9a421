/*
 * Room detail screen with a two-page ViewPager, a planner page and a map page, under two header
 * tabs that each take half the screen width. The title comes from the shared Common.selectedRoom.
 * An intent extra "Pagina" equal to "mappa" opens the map page. On every page change the tab for
 * the current page is drawn fully opaque and the other one at half alpha. A PageTransformer
 * shrinks and fades pages while they are swiped.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;

public class ActivityDettaglioAula extends FragmentActivity {
    /**
     * Page count that the adapter reports to the pager.
     */
    private static final int NUM_PAGES = 2;
    ViewPager vpPager;
    FragmentPagerAdapter adapterViewPager;
    LinearLayout planner_layout;
    LinearLayout map_layout;
    ImageView sel1;
    ImageView sel2;
    TextView textMAP;
    TextView textPLA;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_sede);
        //preparare fragment via viewpager
        vpPager = (ViewPager) findViewById(R.id.pager);
        planner_layout = (LinearLayout) findViewById(R.id.layout_planner);
        map_layout = (LinearLayout) findViewById(R.id.layout_map);
        sel1 = (ImageView) findViewById(R.id.selection1);
        sel2 = (ImageView) findViewById(R.id.selection2);
        textPLA = (TextView) findViewById(R.id.TextPlanner);
        textMAP = (TextView) findViewById(R.id.TextMap);

        //impostare i giusti testi
        textPLA.setText(getResources().getString(R.string.eventi_aula));
        //aggiustare le dimensioni
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Both tabs get half the screen width; on a 1080-pixel-wide display each tab is 540 pixels
        // wide and as tall as its parent.
        TableRow.LayoutParams params = new TableRow.LayoutParams(width / 2, ViewGroup.LayoutParams.MATCH_PARENT);
        TextView title = (TextView) findViewById(R.id.textView_title);

        title.setText(Common.selectedRoom.getName());

        planner_layout.setLayoutParams(params);
        map_layout.setLayoutParams(params);
        // The map tab starts dimmed because the pager opens on page 0, the planner.
        map_layout.setAlpha(0.5f);
        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
        vpPager.setAdapter(adapterViewPager);


        // Only the exact string "mappa" selects page 1; a missing or different value leaves the
        // pager on the planner.
        String val = getIntent().getStringExtra("Pagina");      //quale pagina mostrare
        if (val != null && val.equals("mappa"))
            vpPager.setCurrentItem(1);

        //impostare l'effetto quando si passa da un fragment all'altro tramite lo swipe
        vpPager.setPageTransformer(false, new ViewPager.PageTransformer() {

            private static final float MIN_SCALE = 0.85f;
            private static final float MIN_ALPHA = 0.5f;

            @Override
            public void transformPage(View view, float position) {
                int pageWidth = view.getWidth();
                int pageHeight = view.getHeight();

                // Pages more than one page width off either side are made fully transparent.
                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);

                } else if (position <= 1) { // [-1,1]

                    // Modify the default slide transition to shrink the page as well
                    float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                    // At position 0.1 the scale is max(0.85, 0.9) = 0.9, so each margin is 5% of
                    // the page size; at 0.5 or beyond the scale stays at MIN_SCALE 0.85.
                    float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                    float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                    // Shifts the shrunken page back toward the center, in the opposite direction
                    // on the left and right sides, so the gap left by scaling is partly closed.
                    if (position < 0) {
                        view.setTranslationX(horzMargin - vertMargin / 2);
                    } else {
                        view.setTranslationX(-horzMargin + vertMargin / 2);
                    }

                    // Scale the page down (between MIN_SCALE and 1)
                    view.setScaleX(scaleFactor);
                    // The alpha below maps scale linearly from MIN_SCALE to 1 onto MIN_ALPHA to 1;
                    // at scale 0.9 it is 0.5 + (0.05 / 0.15) * 0.5, about 0.67.
                    view.setScaleY(scaleFactor);

                    // Fade the page relative to its size.
                    view.setAlpha(MIN_ALPHA +
                            (scaleFactor - MIN_SCALE) /
                                    (1 - MIN_SCALE) * (1 - MIN_ALPHA));

                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
            }
        });

        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Positions other than 0 and 1 leave both tab alphas unchanged.
                switch (position) {
                    case 0:
                        map_layout.setAlpha(0.5f);
                        planner_layout.setAlpha(1);
                        break;
                    case 1:
                        planner_layout.setAlpha(0.5f);
                        map_layout.setAlpha(1);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Static, so it holds no reference to the activity; it builds the fragment for each pager
     * position.
     */
    public static class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // FragmentPagerAdapter mette in pausa i fragment quando non servono
        @Override
        public Fragment getItem(int position) {
            // Position 0, the planner page, is a FragmentEventiOggi; position 1 is the map.
            switch (position) {
                case 0:
                    return new FragmentEventiOggi();
                default:
                    return new FragmentMappaSede();
            }

        }

        // Il numero di pagine
        @Override
        public int getCount() {
            return NUM_PAGES;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * A public method taking a single View is the signature an android:onClick layout attribute
     * needs; tapping a tab jumps straight to its page.
     */
    public void onClickPlanner(View view) {
        vpPager.setCurrentItem(0);
    }

    public void onClickMap(View view) {
        vpPager.setCurrentItem(1);
    }


    public void onClickBack(View view) {
        finish();
    }
}

/*
 * Although it is a Fragment, it sets the host's action bar title and fills a two-tab ViewPager.
 * The first tab is FragmentRilevaLoggato and the second is FragmentListaCorsiBadge, each titled by
 * the pager adapter.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltatro.university.R;

/**
 * Rilevazione presenze dello studente loggato: una pagina per registrare la presenza
 * (FragmentRilevaLoggato) e una con i suoi corsi e la frequenza (FragmentListaCorsiBadge).
 */
public class ActivityNewRegistrazione extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be ActivityHome, since the next line casts getActivity() to it to reach
        // its action bar.
        View view = inflater.inflate(R.layout.fragment_new_registrazione, container, false);
        ((ActivityHome) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.menu_rileva_presenza));

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager_registrazione);
        // The child fragment manager is used because the pages live inside this fragment, not
        // directly in the activity.
        viewPager.setAdapter(new RegistrazionePagerAdapter(getChildFragmentManager()));

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs_registrazione);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    private class RegistrazionePagerAdapter extends FragmentPagerAdapter {

        RegistrazionePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when a page's fragment does not exist yet.
            // Position 0 gives the attendance page, and any other position gives the course list.
            if (position == 0)
                return new FragmentRilevaLoggato();
            return new FragmentListaCorsiBadge();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.badge_rileva : R.string.badge_corsi);
        }
    }
}

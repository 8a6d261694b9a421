/*
 * Lists the titles of the configured links and forwards a tap to the matching onClickLinkN handler
 * of ActivityHome. Links whose string resource is empty are skipped, so a row's position and its
 * link number can differ. For each shown row, numeri keeps the 1-based number of its link.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beltatro.university.R;

import java.util.ArrayList;

/**
 * Elenco dei collegamenti configurati (link1..link6 con i loro titoli): un tocco li apre come
 * le voci del menu laterale.
 */
public class FragmentSubmenu extends Fragment {

    /**
     * LINK and TITLE are parallel: index i of one belongs with index i of the other.
     */
    private static final int[] LINK = {R.string.link1, R.string.link2, R.string.link3, R.string.link4, R.string.link5, R.string.link6};
    private static final int[] TITLE = {R.string.title1, R.string.title2, R.string.title3, R.string.title4, R.string.title5, R.string.title6};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ActivityHome home = (ActivityHome) getActivity();
        home.ChangeTitleToolbar(getString(R.string.menu_altri_servizi));
        ListView list = (ListView) inflater.inflate(R.layout.fragment_submenu, container, false);
        final ArrayList<Integer> numeri = new ArrayList<Integer>();
        ArrayList<String> titoli = new ArrayList<String>();
        for (int i = 0; i < LINK.length; i++) {
            // An empty link string means the slot is skipped. For example, with only link2 empty,
            // numeri holds 1, 3, 4, 5, 6 and the second row opens link 3.
            if (!getString(LINK[i]).equals("")) {
                numeri.add(i + 1);
                titoli.add(getString(TITLE[i]));
            }
        }
        list.setAdapter(new ArrayAdapter<String>(home, android.R.layout.simple_list_item_1, titoli));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is mapped through numeri back to the link number. Only 1 to 6
                // can be stored, so the default branch is reached only by 6.
                switch (numeri.get(position)) {
                    case 1: home.onClickLink1(); break;
                    case 2: home.onClickLink2(); break;
                    case 3: home.onClickLink3(); break;
                    case 4: home.onClickLink4(); break;
                    case 5: home.onClickLink5(); break;
                    default: home.onClickLink6(); break;
                }
            }
        });
        return list;
    }
}

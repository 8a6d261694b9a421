/*
 * A LinearLayout that holds one single-line EditText and forwards every text change to the
 * IFilterList given to setActivity. setText sets only the hint.
 */
package com.beltatro.university.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Pannello di ricerca: a ogni modifica del testo chiede alla schermata di filtrare la sua lista.
 */
public class ViewPanelSearch extends LinearLayout {

    private final EditText editText;
    /**
     * Null until setActivity is called; text typed before that is not forwarded, nor replayed
     * later.
     */
    private IFilterList owner;

    public ViewPanelSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setSingleLine(true);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passes the whole current text on each change, so typing "ro" calls filterList
                // with "r" and then with "ro".
                if (owner != null) owner.filterList(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setActivity(IFilterList owner) {
        this.owner = owner;
    }

    /**
     * Changes only the hint shown while the field is empty; the typed text stays.
     */
    public void setText(String hint) {
        editText.setHint(hint);
    }
}

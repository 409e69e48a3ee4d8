/*
 * First guide page: it inflates its layout, gives the heading, the swipe hint and the message text
 * view the font loaded from the "KFhimaji.otf" asset, and sets the message text in code.
 */
package com.torsavia.hijikatakun.FirstRuns;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsavia.hijikatakun.R;

public class FirstrunPage1 extends Fragment {
    private FirstrunActivity parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_firstrun_page1, container, false);
        TextView txt = (TextView) view.findViewById(R.id.lead_head);
        // The font is read through the host activity's assets, so this relies on onAttach having
        // already stored parent.
        txt.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));

        txt = (TextView) view.findViewById(R.id.swipe);
        txt.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));

        txt = (TextView) view.findViewById(R.id.txt1);
        txt.setText("大変お待たせしました！\nAndroid版ようやく公開です！\nここでちょっとした機能を\nご紹介しますね〜！");
        txt.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // Stores the host before the view is built; a host of any other activity class fails this
        // cast with a ClassCastException.
        this.parent = (FirstrunActivity) activity;
        super.onAttach(activity);
    }

}

/*
 * Second guide page, built the same way as the first: its own layout, the asset font on three text
 * views and a fixed message set in code.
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

public class FirstrunPage2 extends Fragment {
    private FirstrunActivity parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_firstrun_page2, container, false);
        TextView txt = (TextView) view.findViewById(R.id.lead_head);
        // parent is set in onAttach, which runs before onCreateView, so the asset lookup has a
        // host to use.
        txt.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));

        txt = (TextView) view.findViewById(R.id.swipe);
        txt.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));

        txt = (TextView) view.findViewById(R.id.txt1);
        txt.setText("お気に入りの4コマ漫画を\nブックマークできるの！");
        txt.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // Casting here ties the page to FirstrunActivity; attaching it to another activity throws
        // a ClassCastException.
        this.parent = (FirstrunActivity) activity;
        super.onAttach(activity);
    }

}

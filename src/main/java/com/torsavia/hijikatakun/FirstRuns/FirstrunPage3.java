/*
 * Third guide page: it inflates its layout, applies the asset font to the heading, the swipe hint
 * and the message view, and sets a three-line message in code.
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

public class FirstrunPage3 extends Fragment {
    private FirstrunActivity parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_firstrun_page3, container, false);
        TextView txt = (TextView) view.findViewById(R.id.lead_head);
        // Every createFromAsset call here goes through parent, so onAttach must have run first.
        txt.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));

        txt = (TextView) view.findViewById(R.id.swipe);
        txt.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));

        txt = (TextView) view.findViewById(R.id.txt1);
        txt.setText("4コマ漫画からツイートできるの！\n※羊飼いしゃん登録\n　＆Twitter連携設定が必要です。");

        txt.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // Keeps the host for later font loading; the cast only succeeds inside FirstrunActivity.
        this.parent = (FirstrunActivity) activity;
        super.onAttach(activity);
    }

}

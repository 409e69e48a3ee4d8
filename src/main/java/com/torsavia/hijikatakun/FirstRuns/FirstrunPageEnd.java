/*
 * Last guide page: it styles its buttons and text views with the asset font and wires each button
 * to the host activity. Register, login and cancel clicks call gotoRegist, gotoLogin and cancel on
 * FirstrunActivity; each starts the next screen and finishes the guide, so the user cannot return
 * to these pages with Back.
 */
package com.torsavia.hijikatakun.FirstRuns;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torsavia.hijikatakun.R;

public class FirstrunPageEnd extends Fragment
{
    private FirstrunActivity parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_firstrun_page_end, container, false);
        TextView txt;
        Button btn;

        // 新しく登録ボタン
        btn = (Button) view.findViewById(R.id.bt_newuser);
        btn.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));
        // Opens registration; gotoRegist passes NAV=false to the started screen.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.gotoRegist();
            }
        });

        // ログインボタン
        btn = (Button) view.findViewById(R.id.bt_login);
        btn.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));
        // Opens login, also with NAV=false.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.gotoLogin();
            }
        });

        // キャンセルボタン
        btn = (Button) view.findViewById(R.id.bt_cancel);
        btn.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));
        // Skips sign-up and goes straight to the main menu activity.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.cancel();
            }
        });

        // タイトル
        txt = (TextView) view.findViewById(R.id.title);
        txt.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));

        // 説明文
        txt = (TextView) view.findViewById(R.id.descText);
        txt.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));
        // The font is applied before setText; the order makes no difference because the typeface
        // belongs to the view, not to the text.
        txt.setText("羊飼いしゃん登録すると、\n・お気に入りバックアップ\n・Twitterへ投稿(要Twitter連携)\nができるようになります。");

        txt = (TextView) view.findViewById(R.id.lead_regist);
        txt.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));

        txt = (TextView) view.findViewById(R.id.lead_login);
        txt.setTypeface(Typeface.createFromAsset(parent.getAssets(), "KFhimaji.otf"));

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // The click listeners and font loading all go through parent, so it must be set here
        // before onCreateView runs.
        this.parent = (FirstrunActivity) activity;
        super.onAttach(activity);
    }
}

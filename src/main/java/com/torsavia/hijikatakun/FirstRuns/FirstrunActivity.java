package com.torsavia.hijikatakun.FirstRuns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.torsavia.hijikatakun.MainMenuActivity;
import com.torsavia.hijikatakun.R;
import com.torsavia.hijikatakun.Users.UserLoginActivity;
import com.torsavia.hijikatakun.Users.UserRegistActivity;

/**
 * Hosts the first-run pager; its page fragments cast their host to this class, so they can only be
 * attached here.
 */
public class FirstrunActivity extends FragmentActivity {

    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_firstrun);

        this.viewPager = (ViewPager) findViewById(R.id.pager);
        this.viewPager.setAdapter(new FirstrunStatePagerAdapter(
                getSupportFragmentManager()));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_firstrun, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // 新規登録設定表示　パラメータ false で呼び出し
    public void gotoRegist(){
        // The "NAV" extra is false so the target screen knows it was not opened from the top menu.
        Intent intent = new Intent(getApplicationContext(),UserRegistActivity.class);
        // トップメニュー経由？
        intent.putExtra("NAV", false);
        startActivity(intent);
        // finish() drops this screen from the back stack, so Back from registration does not
        // return to the intro pages.
        finish();
    }

    // ログイン設定表示　パラメータ false で呼び出し
    public void gotoLogin(){
        Intent intent = new Intent(getApplicationContext(),UserLoginActivity.class);
        intent.putExtra("NAV", false);
        startActivity(intent);
        finish();
    }

    public void cancel(){
        // Skipping sign-up still goes to the main menu and closes this screen the same way as the
        // other two exits.
        Intent intent = new Intent(getApplicationContext(),MainMenuActivity.class);
        startActivity(intent);
        finish();
    }

}

/*
 * Hosts the app's three main pages in one activity, swapping a fragment into the ll_content
 * container whenever the bottom navigation bar changes tab. onCreate builds the three-item bar and
 * registers the activity as its tab listener. On a fresh start it shows Homepage, and an integer
 * "id" extra of 1 or 2 then replaces that with SampleReels or PersonalCenter and moves the bar's
 * selection to match. Tab fragments are cached in fields and created lazily, so returning to a tab
 * reuses the same instance. The back key is intercepted so that exiting takes two presses within
 * two seconds.
 */
package com.pribera.app.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.pribera.app.R;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;

public class HomepageIndex extends AppCompatActivity implements BottomNavigationBar.OnTabSelectedListener
{
    /**
     * Cached tab fragments, null until first shown; onTabSelected reuses each one instead of
     * building a new fragment on every tab switch.
     */
    private Homepage mHomepage;
    private SampleReels mSampleReels;
    private PersonalCenter mPersonalCenter;
    /**
     * Time in milliseconds of the last back press that showed the exit prompt; starting at 0 makes
     * the first press always prompt, since the elapsed time is then far above 2000.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);

        BottomNavigationBar mBottomNavigationBar = (BottomNavigationBar)findViewById(R.id.bottom_navigation_bar);
        // Mode and colours are set before initialise() below, which builds the bar from this
        // configuration and the added items.
        mBottomNavigationBar
                .setMode(BottomNavigationBar.MODE_FIXED)
                .setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC)
                .setBarBackgroundColor(R.color.colorWhite)
                .setInActiveColor(R.color.dialogText);

        // Each item pairs an active icon with a separate inactive icon; the order of addItem calls
        // fixes the positions 0, 1 and 2 that onTabSelected and the id extra rely on.
        mBottomNavigationBar
                .addItem(new BottomNavigationItem(R.drawable.bottom_navbar2, R.string.registerHomepage)
                        .setActiveColorResource(R.color.colorBlue)
                        .setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.bottom_navbar1)))
                .addItem(new BottomNavigationItem(R.drawable.bottom_navbar4, R.string.sampleReels)
                        .setActiveColorResource(R.color.colorBlue)
                        .setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.bottom_navbar3)))
                .addItem(new BottomNavigationItem(R.drawable.bottom_navbar6, R.string.personalCenter)
                        .setActiveColorResource(R.color.colorBlue)
                        .setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.bottom_navbar5)))
                .setFirstSelectedPosition(0)
                .initialise();
        // Later tab taps arrive in onTabSelected, so the activity itself does the fragment
        // swapping.
        mBottomNavigationBar.setTabSelectedListener(this);
        if (savedInstanceState == null) { // 重建时保留系统恢复的页面，拍照等结果交给它
            setDefaultFragment();
        }

        // Optional launch extra choosing the starting tab: missing or 0 keeps Homepage, 1 opens
        // SampleReels, 2 opens PersonalCenter, and any other value behaves like 0.
        int id = getIntent().getIntExtra("id", 0);
        if (id == 1) {
            // A fresh SampleReels is used here rather than the cached field, so mSampleReels stays
            // null and the first tap on tab 1 still builds its own instance.
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_content, new SampleReels()).commit();
            // Calling initialise() again makes the bar highlight position 1 to match the fragment
            // just shown.
            mBottomNavigationBar.setFirstSelectedPosition(1).initialise();
        }

        if (id == 2) {
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_content, new PersonalCenter()).commit();
            mBottomNavigationBar.setFirstSelectedPosition(2).initialise();
        }
    }

    /**
     * Creates and caches the Homepage fragment so that a later tap on tab 0 reuses it.
     */
    private void setDefaultFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mHomepage = Homepage.newInstance();
        transaction.replace(R.id.ll_content, mHomepage).commit();
    }

    @Override
    public void onTabSelected(int position) {
        // One transaction per tap: the chosen fragment replaces whatever occupies ll_content, and
        // the commit after the switch applies it.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (position){
            case 0:
                if(mHomepage == null){
                    mHomepage = Homepage.newInstance();
                }
                transaction.replace(R.id.ll_content, mHomepage);
                break;
            case 1:
                if(mSampleReels == null){
                    mSampleReels = SampleReels.newInstance();
                }
                transaction.replace(R.id.ll_content, mSampleReels);
                break;
            case 2:
                if(mPersonalCenter == null){
                    mPersonalCenter = PersonalCenter.newInstance();
                }
                transaction.replace(R.id.ll_content, mPersonalCenter);
                break;
            // Any position outside 0 to 2 falls back to the home page.
            default:
                if(mHomepage == null){
                    mHomepage = Homepage.newInstance();
                }
                transaction.replace(R.id.ll_content, mHomepage);
                break;
        }
        transaction.commit();

    }

    @Override
    public void onTabUnselected(int position)
    {

    }

    @Override
    public void onTabReselected(int position) {

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For back, super.onKeyDown is not called, so the activity's normal back behaviour does
        // not run and exit() decides instead; other keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    public void exit()
    {
        // Example: with exitTime 0, a press at t=10000 prompts and stores 10000; a second press at
        // 11500 is 1500 ms later, not above 2000, so the app closes, while a press at 12500 would
        // prompt again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(),"再按一次退出程序",Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            // Ends the whole process once the activity has been finished.
            System.exit(0);
        }
    }
}

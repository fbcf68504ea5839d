/*
 * Shows a five-page intro wizard on top of the login behaviour inherited from LoginActivity.
 * onCreate sets up a ViewPager whose adapter builds a new WizardFragment for each page and passes
 * it a 1-based position. The fragments call back through the WizardActivity interface: goToNext
 * moves forward one page and goToEnd jumps to the last page. Both rely on the pager and adapter
 * fields set in onCreate.
 */
package com.miretix.jacarandafm.wizard;

import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miretix.jacarandafm.LoginActivity;
import com.miretix.jacarandafm.MainActivity;
import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.util.AnalyticsUtil;
import com.miretix.jacarandafm.util.LogUtil;

/**
 * The activity is the main controlling activity for the wizard fragment and its children.
 */
public class IntroWizardActivity extends LoginActivity implements WizardActivity {

    /*
     * Just for logging
     */
    private static final String TAG = "IntroWizardActivity";

    private ViewPager mViewPager;

    private WizardPagerAdapter mWizardPagerAdapter;

    @Override
    public void onBackPressed() {
        // This result tells the caller that the wizard was left with the back key rather than
        // through a login path.
        setResult(MainActivity.ACTIVITY_RESULT_CODE_BACK_PRESSED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_wizard);

        // Log the screen size in dp
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts pixels to dp, for example 1080 px at density 3.0 gives 360 dp.
        float dpWidth  = metrics.widthPixels / metrics.density;
        float dpHeight = metrics.heightPixels / metrics.density;

        LogUtil.d(TAG, "dpWidth=[%s] dpHeight=[%s]", dpWidth, dpHeight);

        mWizardPagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mWizardPagerAdapter);
    }

    @Override
    public void goToEnd() {
        // The last page index is getCount() - 1, which is 4.
        mViewPager.setCurrentItem(mWizardPagerAdapter.getCount() - 1);
    }

    @Override
    public void goToNext() {
        // On the last page (index 4) the guard fails, so nothing happens.
        if (mViewPager.getCurrentItem() < mWizardPagerAdapter.getCount() - 1) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        }
    }

    public class WizardPagerAdapter extends FragmentStatePagerAdapter {
        public WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new WizardFragment();
            Bundle args = new Bundle();
            // Page index 0 becomes position 1, which WizardFragment maps to the splash layout.
            // Index 4 becomes position 5, which falls to that switch's default layout.
            args.putInt(WizardFragment.POSITION, position + 1);
            fragment.setArguments(args);
            return fragment;
        }



        @Override
        public int getCount() {
            return 5;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.gaScreenEvent((StreamApplication) getApplication(), this, "IntroCarousel");
    }
}

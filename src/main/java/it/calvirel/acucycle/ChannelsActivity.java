/*
 * Pages through eight channel images with a swipe pager and a dot indicator. The wheel rotation
 * received from MainActivity is only carried along. It is kept in savedDegree across restarts and
 * handed back in the intent that reopens MainActivity on back. The adapter picks the image folder
 * from the screen size and creates one ChannelFragment per page, each sized to the full screen.
 */
package it.calvirel.acucycle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;

/**
 * Activity for channels rendering.
 */
public class ChannelsActivity extends FragmentActivity {
    /**
     * Rotation of the wheel in MainActivity, kept so it can be restored when the user returns
     * there.
     */
    private short savedDegree;
    private ViewPager mViewPager;
    private CirclePageIndicator mPageIndicator;

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putShort(MainActivity.EXTRA_SAVED_DEGREE, savedDegree);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the intent extra; with neither, the rotation is 0.
        if (savedInstanceState != null) {
            savedDegree = savedInstanceState.getShort(MainActivity.EXTRA_SAVED_DEGREE);
        } else {
            savedDegree = getIntent().getShortExtra(MainActivity.EXTRA_SAVED_DEGREE, (short) 0);
        }

        // Asks for garbage collection before the channel images are decoded.
        MainApplication.cleanMemory();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_channels);

        mViewPager = (ViewPager) findViewById(R.id.channelsViewpager);
        mViewPager.setAdapter(new ChannelsPageAdapter(getSupportFragmentManager()));
        mPageIndicator = (CirclePageIndicator) findViewById(R.id.channelsPageIndicator);
        mPageIndicator.setViewPager(mViewPager);
    }

    @Override
    protected final void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity. MainActivity is then started with the rotation, and its
        // onResume shows that rotation at once through the intent-extra branch.
        super.onBackPressed();

        final Intent SHOW_CYCLE_INTENT = new Intent(this, MainActivity.class);
        SHOW_CYCLE_INTENT.putExtra(MainActivity.EXTRA_SAVED_DEGREE, savedDegree);
        startActivity(SHOW_CYCLE_INTENT);
    }

    /**
     * Adapter for ViewPager.
     */
    private class ChannelsPageAdapter extends FragmentPagerAdapter {
        private final int WIDTH;
        private final int HEIGHT;
        private final String[] CHANNELS;

        public ChannelsPageAdapter(final FragmentManager fm) {
            super(fm);

            final DisplayMetrics METRICS = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(METRICS);
            WIDTH = METRICS.widthPixels;
            HEIGHT = METRICS.heightPixels;

            // The longer screen side decides the folder. A 720 by 1280 screen gives 1280, which is
            // above 640, so channels_hi is used. A 480 by 640 screen gives exactly 640, so
            // channels_low is used.
            final String CHANNEL_ASSET_DIR = (Math.max(WIDTH, HEIGHT) > 640 ? "channels_hi" : "channels_low") + File.separator;
            CHANNELS = new String[]{ CHANNEL_ASSET_DIR + "BASE-13-GV-FINAL-600.png",
                    CHANNEL_ASSET_DIR + "BASE-14-CV-FINAL-600.png",
                    CHANNEL_ASSET_DIR + "BASE-15-CM-FINAL-600.png",
                    CHANNEL_ASSET_DIR + "BASE-16-DM-FINAL-600.png",
                    CHANNEL_ASSET_DIR + "BASE-17-YangQM-FINAL-600.png",
                    CHANNEL_ASSET_DIR + "BASE-18-YinQM-FINAL-600.png",
                    CHANNEL_ASSET_DIR + "BASE-19-YangWM-FINAL-600.png",
                    CHANNEL_ASSET_DIR + "BASE-20-YinWM-FINAL-600.png"
            };
        }

        @Override
        public Fragment getItem(final int position) {
            // Each page gets the full screen size in pixels as its view size.
            return ChannelFragment.newInstance(CHANNELS[position], WIDTH, HEIGHT);
        }

        @Override
        public int getCount() {
            return CHANNELS.length;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Asks for garbage collection each time a page is removed, so the memory its bitmap
            // held can be reclaimed.
            super.destroyItem(container, position, object);
            MainApplication.cleanMemory();
        }
    }
}

package com.fenrovio.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeOpensOnMyLibraryWithFourTabs() {
        Activity_Home home = Robolectric.buildActivity(Activity_Home.class).setup().get();

        ViewPager pager = home.findViewById(R.id.viewPager_home);
        TabLayout tabs = home.findViewById(R.id.tabLayout_home);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(4, tabs.getTabCount());
        assertEquals("My Library", tabs.getTabAt(0).getText().toString());
        assertNotNull(home.findViewById(R.id.recyclerView_videosList));
    }
}

/*
 * Robolectric checks of the about screens. The first test lays out the about list and taps its
 * Feedback and Developer rows to check which activities they start. The second test registers a
 * browser-only package manager, then taps each developer card and checks that it opens its web
 * address without being tied to a particular app.
 */
package com.fenrovio.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrovio.videoplayer.about.Activity_About;
import com.fenrovio.videoplayer.about.Activity_Karun;
import com.fenrovio.videoplayer.about.Links;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutListsSixRowsAndRowsOpenDeveloperAndFeedback() {
        // setup() takes the activity through create, start and resume, so the list adapter is
        // already attached.
        Activity_About about = Robolectric.buildActivity(Activity_About.class).setup().get();
        RecyclerView list = about.findViewById(R.id.recyclerView_about);
        // A RecyclerView only creates its row views during layout, so the test measures and lays
        // it out before reading getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);

        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("v1.4", ((TextView) list.getChildAt(0).findViewById(R.id.tv_aboutSubTitle)).getText().toString());
        // The version row is expected not to react to taps.
        assertFalse(list.getChildAt(0).findViewById(R.id.row_about).isClickable());

        // Child 4 is the fifth row, the Developer row.
        list.getChildAt(4).findViewById(R.id.row_about).performClick();
        // getNextStartedActivity takes the oldest recorded start off the queue, so each check
        // reads the intent from the click just before it.
        Intent developer = shadowOf(about).getNextStartedActivity();
        assertEquals(Activity_Karun.class.getName(), developer.getComponent().getClassName());

        // Child 2 is the Feedback row, which opens an app chooser around a send intent.
        list.getChildAt(2).findViewById(R.id.row_about).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("[Halo Player] v1.4", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Confirms the two taps started exactly two activities.
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void developerCardsOpenTheWebAddressesWithoutTheApps() {
        // Only a browser is installed, and starting an intent nothing handles throws.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        packageManager.addIntentFilterForActivity(browser, web);
        // With activity checking on, starting an intent that nothing resolves throws, so any card
        // aimed at an absent app would fail the test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        Activity_Karun karun = Robolectric.buildActivity(Activity_Karun.class).setup().get();
        Links links = new Links();
        // Cards and addresses are paired by index.
        int[] cards = {R.id.cardView_fb, R.id.cardView_tw, R.id.cardView_ig, R.id.cardView_yt, R.id.cardView_ie};
        String[] addresses = {links.fb, links.tw, links.ig, links.yt, links.profile};

        for (int i = 0; i < cards.length; i++) {
            karun.findViewById(cards[i]).performClick();
            Intent intent = shadowOf(karun).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(addresses[i], intent.getDataString());
            // No target package means the intent is resolved by its action and http or https data,
            // which the fake browser's filter matches.
            assertNull(intent.getPackage());
        }
    }
}

/*
 * Hosts the four library pages in a tab pager under a collapsing cover header. On each resume the
 * header reloads the history thumbnail paths from the database and shows them one after another,
 * every four seconds, on the main-thread handler; pausing stops that cycle. The Hidden page stays
 * invisible until the stored PIN is typed. The lifecycle callback hides its view as soon as it is
 * created, and the page listener asks for the PIN each time the page is selected while locked. The
 * shared askText dialog collects the PIN, a new PIN and a network stream link.
 */
package com.fenrovio.videoplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.fenrovio.videoplayer.about.Activity_About;
import com.fenrovio.videoplayer.helper.DatabaseClass;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Launcher screen: the My Library, Folders, History and Hidden pages under a cover header that
 * cycles through the history thumbnails and scrolls away with the lists.
 */
public class Activity_Home extends AppCompatActivity {

    /**
     * Bottom margin that Fragment_MyLibrary.shiftFabUp() gives its to-top button.
     */
    public static int fab_to_top_padding;

    /**
     * Index of the Hidden page in the pager; it must match its place in HomePagerAdapter's titles
     * and getItem order.
     */
    static final int PAGE_HIDDEN = 3;

    /**
     * The first store holds the theme flag; the second holds the hidden PIN and the flag that
     * turns the lock on.
     */
    SharedPreferences sharedPreferences, sharedPreferences_hidden;
    DatabaseClass database;

    AppBarLayout appBarLayout;
    TabLayout tabLayout;
    ViewPager viewPager;
    ImageView imgView_cover;

    /**
     * Thumbnail paths filled by populateHistoryData; coverIndex points at the next one to show and
     * is wrapped by coverRunnable.
     */
    ArrayList<String> coverList = new ArrayList<>();
    int coverIndex = 0;
    int placeholderResId;
    /**
     * Created on the main thread in field init, so coverRunnable's posts run on the main thread
     * and may touch views.
     */
    Handler handler = new Handler();
    Runnable coverRunnable;

    Fragment_Hidden fragment_hidden;
    /**
     * Kept only in memory for this activity instance, and nothing here sets it back to false. A
     * recreated activity starts locked again.
     */
    boolean hiddenUnlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("sortingPrefs", Context.MODE_PRIVATE);
        sharedPreferences_hidden = getSharedPreferences(Fragment_Hidden.SP_NAME_PREFS, Context.MODE_PRIVATE);
        // Must run before setContentView so the inflated views take the chosen theme.
        theme();

        // Read by Fragment_MyLibrary when its view is made, so it is set before the pages exist.
        fab_to_top_padding = dipToPixels(this, 16);

        // The Hidden page's view is kept invisible from the moment it is made until the PIN is
        // typed, so it does not show while swiping onto it either.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                if (f instanceof Fragment_Hidden) {
                    // Kept so setHiddenVisibility can reach the page's view later. The reference
                    // is replaced whenever the pager recreates the fragment's view.
                    fragment_hidden = (Fragment_Hidden) f;
                    if (isHiddenLocked())
                        v.setVisibility(View.INVISIBLE);
                }
            }
        }, false);

        setContentView(R.layout.activity_home);

        database = new DatabaseClass(this);

        // Read after theme() has run, so the placeholder comes from the chosen dark or light
        // theme. The value is 0 if the theme does not set it.
        TypedArray drawableArray = getTheme().obtainStyledAttributes(new int[]{R.attr.iconPlaceholder});
        placeholderResId = drawableArray.getResourceId(0, 0);
        drawableArray.recycle();

        appBarLayout = findViewById(R.id.appBarLayout_home);
        imgView_cover = findViewById(R.id.imgView_cover);
        tabLayout = findViewById(R.id.tabLayout_home);
        viewPager = findViewById(R.id.viewPager_home);

        viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        // Keeps every page's view: Fragment_Folder runs its one-shot loader from onCreateView.
        viewPager.setOffscreenPageLimit(3);
        // The tab titles come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only reaching the Hidden page is handled. Swiping away does not lock it again.
                if (position == PAGE_HIDDEN) {
                    if (isHiddenLocked()) {
                        setHiddenVisibility(View.INVISIBLE);
                        // Every time the page is selected while locked, the PIN dialog appears
                        // again, even if it was cancelled before.
                        showHiddenPin();
                    } else {
                        setHiddenVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Shows the history thumbnails one after another; with no history the placeholder stays.
        coverRunnable = new Runnable() {
            @Override
            public void run() {
                // Without history the runnable does not repost itself, so the cycle ends until the
                // next runCoverSlide.
                if (coverList.size() == 0) {
                    imgView_cover.setImageResource(placeholderResId);
                    return;
                }
                // Wraps after the last thumbnail. With three paths the index goes 0, 1, 2 and then
                // resets 3 to 0. It also covers the list having shrunk on a reload.
                if (coverIndex >= coverList.size())
                    coverIndex = 0;
                Glide.with(getApplicationContext())
                        .load(coverList.get(coverIndex))
                        .placeholder(placeholderResId)
                        .into(imgView_cover);
                coverIndex++;
                // Reposts itself, so the slide show keeps going until stopCoverSlide removes the
                // pending post.
                handler.postDelayed(coverRunnable, 4000);
            }
        };
    }

    private class HomePagerAdapter extends FragmentPagerAdapter {

        /**
         * The array length sets the page count. Its order must match getItem and PAGE_HIDDEN.
         */
        String[] titles = {"My Library", "Folders", "History", "Hidden"};

        HomePagerAdapter(FragmentManager fm) {
            // Only the shown page is resumed, so History and Hidden reload when they are shown and
            // only that page's options menu is added.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position from 3 upward falls through to the Hidden page. getCount keeps
            // positions in the range 0 to 3.
            if (position == 0)
                return new Fragment_MyLibrary();
            else if (position == 1)
                return new Fragment_Folder();
            else if (position == 2)
                return new Fragment_History();
            else
                return new Fragment_Hidden();
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded before the cycle restarts, so videos watched in another screen show
        // up on return.
        populateHistoryData();
        runCoverSlide();
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so that no thumbnail load is posted while the activity is
        // in the background.
        stopCoverSlide();
        super.onPause();
    }

    /**
     * Reads the thumbnail path of every history row, newest first.
     */
    public void populateHistoryData() {
        // Cleared first so repeated resumes do not stack duplicate paths.
        coverList.clear();
        Cursor cursor = database.getAllHistoryData();
        // An empty cursor is skipped, because the do-while would otherwise read a row that does
        // not exist.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                coverList.add(cursor.getString(cursor.getColumnIndex("thumb")));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public void runCoverSlide() {
        // Any pending post is removed first, so repeated calls never leave two chains running. Two
        // chains would switch images twice as often.
        handler.removeCallbacks(coverRunnable);
        handler.post(coverRunnable);
    }

    public void stopCoverSlide() {
        handler.removeCallbacks(coverRunnable);
    }

    public void collapseToolbar() {
        appBarLayout.setExpanded(false, true);
    }

    public void expandToolbar() {
        appBarLayout.setExpanded(true, true);
    }

    /**
     * Rounds down by the int cast. For example, 16 dp on a 2.0-density screen gives 32 px, and 1.5
     * dp at 1.5 density gives 2 px (2.25 truncated).
     */
    public static int dipToPixels(Context context, float dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /*
    Hidden page PIN
     */
    boolean isHiddenLocked() {
        // The lock counts as on when the enable flag is missing. If the flag is false, the page is
        // never locked, whatever hiddenUnlocked says.
        return sharedPreferences_hidden.getBoolean(Fragment_Hidden.KEY_HIDDEN_ENABLE, true) && !hiddenUnlocked;
    }

    void setHiddenVisibility(int visibility) {
        // Does nothing when the Hidden fragment or its view does not exist yet. The lifecycle
        // callback then applies the lock state once the view is made.
        if (fragment_hidden != null && fragment_hidden.getView() != null)
            fragment_hidden.getView().setVisibility(visibility);
    }

    /**
     * Asks for one line of text in a dialog; OK hands the typed text to the answer.
     */
    interface TextAnswer {
        void onAnswer(String text);
    }

    /**
     * Cancel closes the dialog without calling the answer. OK passes the text as typed, including
     * an empty string, so each caller checks it.
     */
    void askText(String title, int editTextId, int inputType, final TextAnswer answer) {
        final EditText editText = new EditText(this);
        editText.setId(editTextId);
        editText.setInputType(inputType);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(editText);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                answer.onAnswer(editText.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Gives a numeric keyboard and masks the typed digits.
     */
    static final int PIN_INPUT = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

    public void showHiddenPin() {
        askText("Enter PIN", R.id.et_pin, PIN_INPUT, new TextAnswer() {
            @Override
            public void onAnswer(String pin) {
                // Compared as plain strings with the stored hid_pin. When none is stored, the
                // default string in this call is used. A wrong PIN leaves the page invisible and
                // locked.
                if (pin.equals(sharedPreferences_hidden.getString("hid_pin", "0000"))) {
                    hiddenUnlocked = true;
                    setHiddenVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(Activity_Home.this, "Wrong PIN", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void showHiddenChangePin() {
        askText("New PIN", R.id.et_newPin, PIN_INPUT, new TextAnswer() {
            @Override
            public void onAnswer(String pin) {
                // An empty entry keeps the old PIN. Saving also turns the lock back on, and
                // invalidateOptionsMenu rebuilds the menu so it can show the new state.
                if (!pin.equals("")) {
                    SharedPreferences.Editor editor = sharedPreferences_hidden.edit();
                    editor.putString("hid_pin", pin);
                    editor.putBoolean(Fragment_Hidden.KEY_HIDDEN_ENABLE, true);
                    editor.commit();
                    invalidateOptionsMenu();
                }
            }
        });
    }

    public void showHiddenMessage() {
        Toast.makeText(this, "Hidden videos are now on the Hidden page", Toast.LENGTH_SHORT).show();
    }

    /*
    Options menu shown on every page
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_about) {
            startActivity(new Intent(this, Activity_About.class));
            return true;
        } else if (id == R.id.action_link) {
            showLinkDialog();
            return true;
        }
        // Other items go to the superclass, so the menu items added by the current page still
        // reach that page.
        return super.onOptionsItemSelected(item);
    }

    public void showLinkDialog() {
        askText("Network stream", R.id.et_link, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, new TextAnswer() {
            @Override
            public void onAnswer(String link) {
                // Surrounding spaces are trimmed. A blank link starts nothing.
                link = link.trim();
                if (!link.equals("")) {
                    Intent intent = new Intent(Activity_Home.this, Activity_LinkPlayer.class);
                    intent.putExtra("videoURL", link);
                    startActivity(intent);
                }
            }
        });
    }

    public void theme() {

        // The dark theme is used when the theme key has never been saved.
        if (sharedPreferences.getBoolean("theme", true))
            this.setTheme(R.style.ActionBarThemedDark);
        else
            this.setTheme(R.style.ActionBarThemedLight);
    }
}

/*
 * Shows a fixed list of six about rows in a RecyclerView. The first row shows the installed
 * version name read from the package manager. Each row's numeric id is what AboutAdapter uses to
 * pick its tap action. The theme is read from the same preference store as the home screen and
 * applied before the layout is inflated, and the Up arrow simply goes back.
 */
package com.fenrovio.videoplayer.about;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrovio.videoplayer.R;

import java.util.ArrayList;

/**
 * Lists the about rows. The row ids match the tap actions in AboutAdapter.
 */
public class Activity_About extends AppCompatActivity {

    RecyclerView recyclerView_about;
    ArrayList<AboutModel> aboutModelList = new ArrayList<>();
    AboutAdapter aboutAdapter;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("sortingPrefs", Context.MODE_PRIVATE);
        // Must come before setContentView so the inflated views use the chosen theme.
        theme();
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Stays empty if the package lookup fails, so the Version row then reads just "v".
        String versionName = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The first argument is the row id that AboutAdapter maps to a tap action, so ids 1 to 6
        // must stay as they are. The Version row differs from the others only in its third
        // argument.
        aboutModelList.add(new AboutModel(1, R.drawable.ic_about_item, 0, "Version", "v" + versionName));
        aboutModelList.add(new AboutModel(2, R.drawable.ic_about_item, 1, "Rate", "Rate this app on the Play Store"));
        aboutModelList.add(new AboutModel(3, R.drawable.ic_about_item, 1, "Feedback", "Send your problems and suggestions"));
        aboutModelList.add(new AboutModel(4, R.drawable.ic_about_item, 1, "More apps", "Other apps from the developer"));
        aboutModelList.add(new AboutModel(5, R.drawable.ic_about_item, 1, "Developer", "Find the developer online"));
        aboutModelList.add(new AboutModel(6, R.drawable.ic_about_item, 1, "Share", "Recommend this app to a friend"));

        recyclerView_about = findViewById(R.id.recyclerView_about);
        recyclerView_about.setLayoutManager(new LinearLayoutManager(this));
        aboutAdapter = new AboutAdapter(aboutModelList, this, recyclerView_about);
        recyclerView_about.setAdapter(aboutAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow in the action bar behaves like the back button instead of starting a new
        // parent screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void theme() {

        if (sharedPreferences.getBoolean("theme", true))
            this.setTheme(R.style.ActionBarThemedDark);
        else
            this.setTheme(R.style.ActionBarThemedLight);
    }
}

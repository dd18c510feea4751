/*
 * Shows five cards, each opening an address taken from Links. Four of the cards first look for
 * their service's installed app and otherwise fall back to a plain ACTION_VIEW of the same
 * address. The profile card always uses the plain view. All listeners are set once in onCreate and
 * read the Links instance created there.
 */
package com.fenrovio.videoplayer.about;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.fenrovio.videoplayer.R;

public class Activity_Karun extends AppCompatActivity {

    CardView cardView_fb, cardView_tw, cardView_ig, cardView_yt, cardView_ie;
    Links links;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_karun);

        cardView_fb = findViewById(R.id.cardView_fb);
        cardView_tw = findViewById(R.id.cardView_tw);
        cardView_ig = findViewById(R.id.cardView_ig);
        cardView_yt = findViewById(R.id.cardView_yt);
        cardView_ie = findViewById(R.id.cardView_ie);

        links = new Links();



        cardView_fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fb holds the web address of the Facebook page
                Uri uri = Uri.parse(links.fb);
                try
                {
                    // getApplicationInfo throws NameNotFoundException when the app is absent,
                    // which leaves the web address in place; an installed but disabled app also
                    // keeps the web address.
                    ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                    if(applicationInfo.enabled){
                        uri = Uri.parse("fb://facewebmodal/f?href=" + links.fb); // for inApp facebook link
                    }
                }
                catch (PackageManager.NameNotFoundException ignore) { }

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        cardView_yt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Setting the package makes the intent resolve only to that app. When it is
                    // missing, startActivity throws ActivityNotFoundException and the catch
                    // reopens the link with no target package.
                    intent.setPackage("com.google.android.youtube");
                    intent.setData(Uri.parse(links.yt));
                    startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(links.yt));
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        });

        cardView_tw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;
                try {

                    // Serves only as an install check: both branches open the same address and
                    // differ only in flags, NEW_TASK when the app is found and SINGLE_TOP
                    // otherwise. Any exception, not only a missing package, takes the second
                    // branch.
                    getPackageManager().getPackageInfo("com.twitter.android", 0);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(links.tw));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                } catch (Exception e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(links.tw));
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                startActivity(intent);
            }
        });

        cardView_ig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    Uri uri = Uri.parse(links.ig);
                    Intent instagram = new Intent(Intent.ACTION_VIEW,uri);
                    // Works like the video card: the intent targets the app package and falls back
                    // to an untargeted view when no such activity exists.
                    instagram.setPackage("com.instagram.android");
                    startActivity(instagram);
                } catch (ActivityNotFoundException activityNotFoundEx) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(links.ig));
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        });

        cardView_ie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(links.profile));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

    }
}

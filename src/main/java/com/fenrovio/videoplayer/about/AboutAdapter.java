/*
 * Binds a list of AboutModel rows into the about screen's RecyclerView and turns a tap on a row
 * into an action chosen by the row's id. The actions are opening the store, sharing a text,
 * composing a feedback mail or showing Activity_Karun. onCreateViewHolder inflates each row, and
 * onBindViewHolder fills its texts and icon and installs a click listener that captures that row's
 * model. getItemCount reports the size of the list passed to the constructor.
 */
package com.fenrovio.videoplayer.about;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrovio.videoplayer.R;

import java.util.List;

public class AboutAdapter extends RecyclerView.Adapter<AboutAdapter.MyViewHolder> {

    /**
     * Used only by the feedback action to read this app's package info; the other actions start
     * activities from the tapped view's context.
     */
    private Context context;
    RecyclerView recyclerView;
    public List<AboutModel> aboutModelList;

    /**
     * Looks up the row's views once per inflated row, so rebinding a recycled row does not search
     * the view tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{

        TextView title, subtitle;
        ImageView imageView;
        RelativeLayout relativeLayout;


        public MyViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_aboutTitle);
            subtitle = itemView.findViewById(R.id.tv_aboutSubTitle);
            imageView = itemView.findViewById(R.id.imgView_aboutRow);
            relativeLayout = itemView.findViewById(R.id.row_about);

        }
    }

    public AboutAdapter(List<AboutModel> aboutModels, Context context, RecyclerView recyclerView) {
        this.context = context;
        aboutModelList = aboutModels;
        this.recyclerView = recyclerView;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_about, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The click listener below captures this model, so each bind replaces the listener and a
        // recycled row never runs the action of the row it showed before.
        final AboutModel aboutModel = aboutModelList.get(position);

        holder.title.setText(aboutModel.getTitle());
        holder.subtitle.setText(aboutModel.getSubtitle());
        holder.imageView.setImageResource(aboutModel.getIcon());


        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ids other than 2, 3, 4, 5 and 6 match no branch, so tapping such a row does
                // nothing.
                if(aboutModel.getId() == 4){
                    try {
                        // The market scheme needs an installed store app; when none handles it
                        // startActivity throws ActivityNotFoundException and the same search opens
                        // as a web address instead.
                        v.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=pub:%20Sample%20Studio")));
                    } catch (ActivityNotFoundException anfe) {
                        v.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/developer?id=Sample%20Studio")));
                    }
                }
                else if(aboutModel.getId() == 2){
                    Uri uri = Uri.parse("market://details?id=com.fenrovio.videoplayer");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY drops the store page from the back stack once it is left, and
                    // NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its own rather than on
                    // top of this app.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    try {
                        v.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        v.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.fenrovio.videoplayer")));
                    }
                }

                else if(aboutModel.getId() == 6){

                    // Plain-text ACTION_SEND is wrapped in a chooser, so the user picks the
                    // sharing app on each tap.
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "The Android app, Halo Player, has been recommended for you.");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "I have been using Video Player and I think you might like it. Check it out on your Android phone:\n\nhttp://play.google.com/store/apps/details?id=com.fenrovio.videoplayer\n\nSent from my Android.");
                    v.getContext().startActivity(Intent.createChooser(sharingIntent, ""));
                }

                else if(aboutModel.getId() == 3){


                    // Reads this app's version for the mail subject; for example, a versionName of
                    // 1.2 makes the subject end in v1.2.
                    PackageManager manager = context.getPackageManager();
                    PackageInfo info = null;
                    try {
                        info = manager.getPackageInfo(
                                context.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    String subject = "[Halo Player] v"+ info.versionName;
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    String sign = "Your requests/problems/suggestions...";
                    i.putExtra(Intent.EXTRA_TEXT, sign);
                    // The message/rfc822 type narrows the chooser to apps that declare they handle
                    // mail messages, and EXTRA_EMAIL pre-fills the recipient.
                    i.setType("message/rfc822");

                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    v.getContext().startActivity(Intent.createChooser(i, "Send email..."));

                }
                else if(aboutModel.getId() == 5){

                    Intent intent = new Intent(v.getContext(), Activity_Karun.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    v.getContext().startActivity(intent);
                }
            }
        });


        // Runs after setOnClickListener because that call marks the view clickable; setting it
        // here lets a model with clickable 0 turn taps off while the listener stays attached.
        if(aboutModel.getClickable() == 0)
            holder.relativeLayout.setClickable(false);
        else
            holder.relativeLayout.setClickable(true);
    }

    @Override
    public int getItemCount() {
        return aboutModelList.size();
    }
}

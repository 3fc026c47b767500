/*
 * Shows the launch layout, copies four string extras from its starting intent onto a new intent
 * for claPreload, starts that activity and finishes itself.
 */
package com.lorvivik.itessera.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorvivik.itessera.R;

public class claLaunch extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch);
        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();
        Uri appLinkData = appLinkIntent.getData();
        //inoltro gli extra ricevuti a claPreload
        Intent iInfo = getIntent();
        Intent i= new Intent(this, claPreload.class);
        // Extras are copied only when the starting intent carries any; keys that are absent come
        // through as null.
        if (iInfo.getExtras() != null)
        {
            String title = iInfo.getStringExtra("title");
            String body = iInfo.getStringExtra("body");
            String idDestinazione = iInfo.getStringExtra("idDestinazione");
            String azione = iInfo.getStringExtra("azione");
            i.putExtra("title",title);
            i.putExtra("body",body);
            i.putExtra("idDestinazione",idDestinazione);
            i.putExtra("azione",azione);
        }
        startActivity(i);
        // Finishing removes this screen from the back stack, so pressing back from claPreload does
        // not return here.
        finish();
    }
}

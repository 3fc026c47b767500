/*
 * Holds the app-wide settings row and the settings to fetch it. The constructor builds the
 * endpoint from the idApp value that claDatiApp reads from string resources. It names six of this
 * class's own String fields in tagImages. It gives every field an empty, zero, "False" or
 * date-text default, so a fresh object has no null String field.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import java.util.ArrayList;

public class claApp {
    public String endPoint;
    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;
    public int id ;

    public String label ;
    public String menu ;
    public String footer ;
    public String cardFront;
    public String cardRear;
    public String splash ;
    public int flagSplash ;
    public String header ;

    public String background ;
    public String backgroundImage ;
    public int marginTop ;
    public int galleryHeight ;
    public int bannerHeight ;
    public int marginBottom ;

    public String mail ;
    public String iban ;
    public String sms ;

    public String linkAppleStore ;
    public String linkGooglePlay ;
    public String linkStore ;

    public String iosMinVersion ;
    public String androidMinVersion ;

    public int idDocumenti ;
    public int idOfferte;
    public int idInfoCard ;
    public int flagGridInfoCard ;
    public int idCard ;
    public int flagGridCard ;
    public int idDestinazioneRichiediCard ;
    public String azioneRichiediCard ;
    public int flagGrideRichiediCard ;
    public String labelCredito ;

    public String movimenti ;

    public String firstInsert ;
    public String lastUpdate ;
    public String actived ;
    public String deleted ;

    public claApp(Context context) {
        this.endPoint= "http://api.loyaltyhub.example/app.svc/rest/app_list4/" + new claDatiApp(context).idApp + "/";
        this.tagDocument = "app";
        this.tagRecord = "datiApp";
        this.tagImages = new ArrayList<String>();
        // Each entry equals the name of a String field of this class (menu, footer, cardFront,
        // cardRear, splash, backgroundImage), so renaming one of those fields without changing its
        // entry here breaks that match.
        this.tagImages.add("menu");
        this.tagImages.add("footer");
        this.tagImages.add("cardFront");
        this.tagImages.add("cardRear");
        this.tagImages.add("splash");
        this.tagImages.add("backgroundImage");
        this.tableName = "app";

        this.id = 0;

        this.label  = "" ;
        this.menu  = "";
        this.footer  = "" ;
        this.cardFront= "" ;
        this.cardRear= "" ;
        this.splash  = "" ;
        // flagSplash is an int, unlike the "False"/"True" text flags elsewhere, so it starts at 0.
        this.flagSplash  = 0 ;
        this.header  = "" ;

        this.background  = "" ;
        this.backgroundImage  = "" ;
        this.marginTop  = 0 ;
        this.galleryHeight  = 0 ;
        this.bannerHeight  = 0 ;
        this.marginBottom  = 0 ;

        this.mail  = "" ;
        this.iban  = "" ;
        this.sms  = "" ;

        this.linkAppleStore  = "" ;
        this.linkGooglePlay  = "" ;
        this.linkStore  = "" ;

        this.iosMinVersion  = "" ;
        this.androidMinVersion  = "" ;

        this.idDocumenti  = 0 ;
        this.idOfferte= 0 ;
        this.idInfoCard  = 0 ;
        this.flagGridInfoCard  = 0 ;
        this.idCard  = 0 ;
        this.flagGridCard  = 0 ;
        this.idDestinazioneRichiediCard  = 0 ;
        this.azioneRichiediCard  = "" ;
        this.flagGrideRichiediCard  = 0 ;
        this.labelCredito  = "" ;

        // movimenti is text, not a boolean: its default is the word "False", so it can only be
        // compared as a string.
        this.movimenti = "False";
        // Dates are kept as slash-separated text: firstInsert defaults to the year 2000 and
        // lastUpdate to 2200.
        this.firstInsert = "01/01/2000" ;

        this.lastUpdate = "01/01/2200";
        this.actived = "False";
        this.deleted = "False";
    }

}

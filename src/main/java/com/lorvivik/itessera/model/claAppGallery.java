/*
 * Holds one appGallery entry, with an ordering key and an immagine field, plus the settings to
 * fetch the list for the idApp value read through claDatiApp.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import java.util.ArrayList;

public class claAppGallery {
    public String endPoint;
    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;
    public int id ;

    public int idDestinazione ;
    public String azione ;
    public int flagGrid ;
    public int chiaveOrdinamento ;
    public String label ;
    public String immagine ;

    public String firstInsert ;
    public String lastUpdate ;
    public String actived ;
    public String deleted ;

    public claAppGallery(Context context) {
        this.endPoint= "http://api.loyaltyhub.example/app.svc/rest/appGallery_list3/" + new claDatiApp(context).idApp + "/";
        this.tagDocument = "appGallery";
        this.tagRecord = "gallery";
        this.tagImages = new ArrayList<String>();
        // The single tagImages entry equals the name of the String field immagine.
        this.tagImages.add("immagine");
        this.tableName = "appGallery";

        this.id = 0;

        this.idDestinazione  = 0 ;
        this.azione  = "";
        // Unlike claAppConsolle, flagGrid is an int here, so it defaults to 0 rather than the text
        // "False".
        this.flagGrid  = 0 ;
        this.chiaveOrdinamento  = 0 ;
        this.label= "" ;
        this.immagine  = "" ;

        this.firstInsert  = "01/01/2000" ;
        this.lastUpdate = "01/01/2200";
        this.actived = "False";
        this.deleted = "False";
    }

}

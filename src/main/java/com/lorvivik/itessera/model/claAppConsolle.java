/*
 * Holds one consolle entry, with grid position and span fields, and the settings to fetch entries:
 * the endpoint ends in idApp from claDatiApp, and icona and background are named in tagImages.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import java.util.ArrayList;

public class claAppConsolle {
    public String endPoint;
    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;
    public int id ;

    public int idDestinazione ;
    public String azione ;
    public String flagGrid ;
    public int chiaveOrdinamento ;
    public int rowIndex ;
    public int colIndex ;
    public int rowSpan ;
    public int colSpan ;

    public String label ;
    public String labelColor ;
    public String icona ;
    public String background ;

    public String home ;
    public String menu ;

    public String firstInsert ;
    public String lastUpdate ;
    public String actived ;
    public String deleted ;

    public claAppConsolle(Context context) {
        this.endPoint= "http://api.loyaltyhub.example/app.svc/rest/appConsolle_list3/" + new claDatiApp(context).idApp + "/";
        this.tagDocument = "appConsolle";
        this.tagRecord = "consolle";
        this.tagImages = new ArrayList<String>();
        this.tagImages.add("icona");
        this.tagImages.add("background");
        this.tableName = "appConsolle";

        this.id = 0;

        this.idDestinazione  = 0 ;
        this.azione  = "";
        // flagGrid is text here ("False"), while claAppGallery and claAppNotifiche declare a field
        // of the same name as an int.
        this.flagGrid  = "False" ;
        this.chiaveOrdinamento  = 0 ;
        // Position and span all start at 0; a span of 0 is stored as is, and no minimum of 1 is
        // applied here.
        this.rowIndex = 0;
        this.colIndex = 0;
        this.rowSpan = 0;
        this.colSpan = 0;

        this.label  = "" ;
        this.labelColor  = "" ;
        this.icona  = "" ;
        this.background  = "" ;

        this.home  = "False" ;
        this.menu= "False" ;

        this.firstInsert  = "01/01/2000" ;
        this.lastUpdate = "01/01/2200";
        this.actived = "False";
        this.deleted = "False";
    }

}

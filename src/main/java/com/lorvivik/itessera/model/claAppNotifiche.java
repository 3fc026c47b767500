/*
 * Holds one notifiche row and the settings to fetch rows for one identificativoTessera: the
 * constructor puts both idApp and that argument into the endpoint.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import java.util.ArrayList;

public class claAppNotifiche {
    public String endPoint;
    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;
    public int id ;

    public int idAccount ;
    public int idCategoria ;
    public String identificativoTessera ;

    public String label ;
    public String descrizione ;

    public int idDestinazione ;
    public String azione ;
    public int flagGrid ;
    public String read ;
    public String visibileDal ;
    public String visibileAl ;

    public String firstInsert ;
    public String lastUpdate ;
    public String actived ;
    public String deleted ;

    public claAppNotifiche(Context context, String identificativoTessera) {
        // identificativoTessera is appended unchanged, with no URL encoding, and a null argument
        // becomes the text "null" in the path; the trailing "/0/1/" segments are fixed.
        this.endPoint= "http://api.loyaltyhub.example/app.svc/rest/appNotifiche_list2/" + new claDatiApp(context).idApp + "/" +identificativoTessera +"/0/1/";
        this.tagDocument = "appNotifiche";
        this.tagRecord = "notifiche";
        this.tagImages = new ArrayList<String>();
        this.tableName = "appNotifiche";

        this.id = 0;

        this.idAccount = 0;
        this.idCategoria= 0 ;
        // This field is not set from the constructor argument: it starts empty, and the argument
        // only shapes endPoint.
        this.identificativoTessera= "";

        this.label = "" ;
        this.descrizione  = "" ;

        this.idDestinazione  = 0 ;
        this.azione  = "";
        this.flagGrid  = 0 ;
        // read uses the text "NO", not "False" like the other flags.
        this.read = "NO";
        this.visibileDal = "01/01/2000";
        this.visibileAl = "01/01/2200";

        this.firstInsert = "01/01/2000";
        this.lastUpdate = "01/01/2200";
        this.actived = "False";
        this.deleted = "False";
    }

}

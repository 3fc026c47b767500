/*
 * Holds one aziendeSediEmail row carrying idAziendaSede, with the endpoint built from idAzienda in
 * claDatiApp; no field is named in tagImages, so that list stays empty.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import java.util.ArrayList;

public class claAziendeSediEmail{
    public String endPoint;
    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;
    public int id ;

    public int idAziendaSede ;
    public String label ;
    public String email ;
    public String alias ;
    public String firma ;

    public String firstInsert ;
    public String lastUpdate ;
    public String actived ;
    public String deleted ;

    public claAziendeSediEmail(Context context) {
        // The endpoint takes idAzienda, the same resource value claAziendeSedi uses, even though
        // each row carries its own idAziendaSede.
        this.endPoint= "http://api.loyaltyhub.example/app.svc/rest/aziendeSediEmail_list/" + new claDatiApp(context).idAzienda + "/";
        this.tagDocument = "aziendeSediEmail";
        this.tagRecord = "aziendaSedeEmail";
        this.tagImages = new ArrayList<String>();
        this.tableName = "aziendeSediEmail";

        this.id = 0;

        this.idAziendaSede = 0;
        this.label = "" ;
        this.email = "" ;
        this.alias = "" ;
        this.firma = "" ;

        // Dates are text with the same 2000/2200 defaults the other models use.
        this.firstInsert = "01/01/2000";
        this.lastUpdate = "01/01/2200";

        this.actived = "False";
        this.deleted = "False";
    }

}

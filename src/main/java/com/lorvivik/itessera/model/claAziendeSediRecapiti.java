/*
 * Holds one aziendeSediRecapiti row carrying idAziendaSede and a text predefinito flag, plus the
 * settings to fetch rows for idAzienda from claDatiApp; tagImages stays empty.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import java.util.ArrayList;

public class claAziendeSediRecapiti{
    public String endPoint;
    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;
    public int id ;

    public int idAziendaSede ;
    public String label ;
    public String recapito ;
    public String predefinito ;

    public String firstInsert ;
    public String lastUpdate ;
    public String actived ;
    public String deleted ;

    public claAziendeSediRecapiti(Context context) {
        this.endPoint= "http://api.loyaltyhub.example/app.svc/rest/aziendeSediRecapiti_list/" + new claDatiApp(context).idAzienda + "/";
        this.tagDocument = "aziendeSediRecapiti";
        this.tagRecord = "aziendaSedeRecapito";
        this.tagImages = new ArrayList<String>();
        this.tableName = "aziendeSediRecapiti";

        this.id = 0;

        this.idAziendaSede= 0;
        this.label= "";
        this.recapito= "";
        // predefinito is the word "False" stored as a String, like actived and deleted, not a
        // boolean.
        this.predefinito= "False";

        // Dates are text with the shared 2000/2200 defaults.
        this.firstInsert = "01/01/2000";
        this.lastUpdate = "01/01/2200";

        this.actived = "False";
        this.deleted = "False";
    }

}

/*
 * Holds one aziendeSediGallery row carrying idAziendaSede and an idDestinazione/azione pair, plus
 * the settings to fetch rows for the idAzienda value from claDatiApp.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import java.util.ArrayList;

public class claAziendeSediGallery {
    public String endPoint;
    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;
    public int id ;

    public int idAziendaSede ;
    public int idDestinazione ;
    public String azione ;

    public String label ;
    public String immagine ;

    public String firstInsert ;
    public String lastUpdate ;
    public String actived ;
    public String deleted ;

    public claAziendeSediGallery(Context context) {
        this.endPoint= "http://api.loyaltyhub.example/app.svc/rest/aziendeSediGallery_list/" + new claDatiApp(context).idAzienda + "/";
        this.tagDocument = "aziendeSediGallery";
        this.tagRecord = "aziendaSedeGallery";
        this.tagImages = new ArrayList<String>();
        // immagine is the only tagImages entry, the same single name claAppGallery uses.
        this.tagImages.add("immagine");
        this.tableName = "aziendeSediGallery";

        this.id = 0;

        this.idAziendaSede = 0;
        // idDestinazione and azione start at 0 and empty, the same defaults claAppGallery gives
        // its fields of those names.
        this.idDestinazione= 0;
        this.azione= "";

        this.label = "" ;
        this.immagine = "" ;

        this.firstInsert = "01/01/2000";
        this.lastUpdate = "01/01/2200";

        this.actived = "False";
        this.deleted = "False";
    }

}

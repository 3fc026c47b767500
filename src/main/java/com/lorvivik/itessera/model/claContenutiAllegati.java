/*
 * Holds one contenutiAllegati row carrying idContenuto, with the endpoint on the contenuti service
 * built from idProgetto and the identificativoTessera argument; only media is named in tagImages.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import java.util.ArrayList;

public class claContenutiAllegati {
    public String endPoint;
    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;
    public int id ;

    public int idContenuto ;

    public String layout ;

    public String label ;
    public String sottotitolo ;
    public String descrizione ;

    public String media ;

    public String idFiles ;

    public String allegato ;

    public String website ;

    public String visibileDal ;
    public String visibileAl ;

    public String firstInsert ;
    public String lastUpdate ;
    public String actived ;
    public String deleted ;

    public claContenutiAllegati(Context context, String identificativoTessera) {
        // identificativoTessera is used only in the URL, is appended as given, and is not stored
        // in any field.
        this.endPoint= "http://api.loyaltyhub.example/contenuti.svc/rest/contenutiAllegati_list3/" + new claDatiApp(context).idProgetto + "/" + identificativoTessera +"/";
        this.tagDocument = "contenutiAllegati";
        this.tagRecord = "contenutoAllegato";
        this.tagImages = new ArrayList<String>();
        this.tagImages.add("media");
        this.tableName = "contenutiAllegati";

        this.id = 0;

        this.idContenuto = 0;

        this.layout = "" ;

        this.label = "" ;
        this.sottotitolo = "" ;
        this.descrizione  = "" ;

        this.media = "" ;

        // idFiles is a String whose default is the text "0", unlike the empty defaults of layout,
        // label, media, allegato and website.
        this.idFiles = "0" ;

        this.allegato = "" ;

        this.website = "" ;

        // Visibility dates default to 2000 and 2200 as text, like claContenuti.
        this.visibileDal = "01/01/2000";
        this.visibileAl = "01/01/2200";

        this.firstInsert = "01/01/2000";
        this.lastUpdate = "01/01/2200";
        this.actived = "False";
        this.deleted = "False";
    }

}

/*
 * Holds one categorie row with an idParent field, plus the settings to fetch rows for the
 * idProgetto value read through claDatiApp; tagImages stays empty.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import java.util.ArrayList;

public class claCategorie {
    public String endPoint;
    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;
    public int id ;

    public int idParent ;
    public String label ;

    public String firstInsert ;
    public String lastUpdate ;
    public String actived ;
    public String deleted ;

    public claCategorie(Context context) {
        this.endPoint= "http://api.loyaltyhub.example/app.svc/rest/categorie_list/" + new claDatiApp(context).idProgetto + "/";
        this.tagDocument = "categorie";
        this.tagRecord = "categoria";
        this.tagImages = new ArrayList<String>();
        this.tableName = "categorie";

        this.id = 0;

        // idParent and id both start at 0, so a fresh row holds no parent id other than 0.
        this.idParent = 0;
        this.label = "";

        this.firstInsert = "01/01/2000" ;
        this.lastUpdate = "01/01/2200";
        this.actived = "False";
        this.deleted = "False";
    }

}

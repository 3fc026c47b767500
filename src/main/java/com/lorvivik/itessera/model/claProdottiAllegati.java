/*
 * Holds one prodottiAllegati row carrying idProdotto, with the endpoint built from idProgetto in
 * claDatiApp; tagImages stays empty, so allegato is not named in it.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import java.util.ArrayList;

public class claProdottiAllegati {
    public String endPoint;
    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;
    public int id ;

    public int idProdotto;
    public String label ;
    public String allegato ;

    public String firstInsert ;
    public String lastUpdate ;
    public String actived ;
    public String deleted ;

    public claProdottiAllegati(Context context) {
        // The endpoint holds only the project id, so it is the same for every instance made with
        // the same resources.
        this.endPoint= "http://api.loyaltyhub.example/app.svc/rest/prodottiAllegati_list/" + new claDatiApp(context).idProgetto + "/" ;
        this.tagDocument = "prodottiAllegati";
        this.tagRecord = "prodottoAllegato";
        this.tagImages = new ArrayList<String>();
        this.tableName = "prodottiAllegati";

        this.id = 0 ;

        this.idProdotto = 0  ;
        this.label  = "" ;
        this.allegato = "" ;

        this.firstInsert = "01/01/2000";
        this.lastUpdate = "01/01/2200";
        this.actived = "False";
        this.deleted = "False";
    }

}

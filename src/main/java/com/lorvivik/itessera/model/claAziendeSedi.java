/*
 * Holds one aziendeSedi row and the settings to fetch those rows. The endpoint ends in idAzienda
 * from claDatiApp rather than the project or app id used by other models. copertina and logo are
 * named in tagImages.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import java.util.ArrayList;

public class claAziendeSedi {
    public String endPoint;
    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;
    public int id ;

    public int idAccount ;
    public int chiaveOrdinamento ;
    public String label ;

    public String copertina ;
    public String logo ;
    public String ragioneSociale ;

    public String indirizzo;
    public String cap ;
    public String citta ;
    public String partitaIva ;

    public String orariEsercizio ;
    public String linkMaps ;
    /**
     * latitudine and longitudine are Strings that default to empty, so any numeric use needs
     * parsing, and Double.parseDouble throws NumberFormatException on the empty default.
     */
    public String latitudine ;
    public String longitudine ;

    public String sms ;

    public String website ;
    public String targetWebsite ;
    public String facebook ;
    public String targetFacebook ;
    public String youtube ;
    public String targetYoutube ;
    public String iban ;

    public String note ;

    public String firstInsert ;
    public String lastUpdate ;
    public String actived ;
    public String deleted ;

    public claAziendeSedi(Context context) {
        // A new claDatiApp is built on every construction, so each instance reads the resource
        // strings again.
        this.endPoint= "http://api.loyaltyhub.example/app.svc/rest/aziendeSedi_list3/" + new claDatiApp(context).idAzienda + "/";
        this.tagDocument = "aziendeSedi";
        this.tagRecord = "aziendaSede";
        this.tagImages = new ArrayList<String>();
        this.tagImages.add("copertina");
        this.tagImages.add("logo");
        this.tableName = "aziendeSedi";

        this.id = 0;

        this.idAccount = 0;
        this.chiaveOrdinamento = 0 ;
        this.label = "" ;

        this.copertina  = "" ;
        this.logo = "" ;
        this.ragioneSociale = "" ;

        this.indirizzo = "" ;
        this.cap = "" ;
        this.citta = "" ;
        this.partitaIva = "" ;

        this.orariEsercizio  = "" ;
        this.linkMaps  = "" ;
        this.latitudine  = "" ;
        this.longitudine = "" ;

        this.sms = "" ;

        this.website  = "" ;
        this.targetWebsite  = "" ;
        this.facebook  = "" ;
        this.targetFacebook  = "" ;
        this.youtube  = "" ;
        this.targetYoutube  = "" ;
        this.iban  = "" ;

        this.note = "" ;

        // firstInsert and lastUpdate are text dates, 2000 and 2200 by default; as Strings,
        // comparing them with compareTo orders them by characters, not by calendar.
        this.firstInsert = "01/01/2000";
        this.lastUpdate = "01/01/2200";

        this.actived = "False";
        this.deleted = "False";
    }

}

/*
 * Holds one prodotti row and the settings to fetch rows for idProgetto from claDatiApp. Besides
 * text fields such as codice and prezzo, it has two date ranges, utilizzo and visibile, and the
 * same four numbered label, idDestinazione, azione and flagGrid slots as claContenuti. Only
 * miniatura is in tagImages, though immagine and video are String fields too.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import java.util.ArrayList;

public class claProdotti {
    public String endPoint;
    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;
    public int id ;

    public int idCategoria;
    public int idAccount;
    public int idParent;
    public int idTesseraCategoria ;
    public String flagRiservato ;

    public int chiaveOrdinamento;

    public String label;
    public String sottotitolo;
    public String descrizione;
    public String codice;
    public String dettagli;
    public String indicazionePrezzo;
    public String prezzo;
    public String miniatura;
    public String immagine;
    public String video;
    public String utilizzoDal ;
    public String utilizzoAl ;
    public String visibileDal;
    public String visibileAl;

    public String openAllegati;

    public String consolleDefault;
    public String label1;
    public int idDestinazione1;
    public String azione1;
    public String flagGrid1;
    public String label2;
    public int idDestinazione2;
    public String azione2;
    public String flagGrid2;
    public String label3;
    public int idDestinazione3;
    public String azione3;
    public String flagGrid3;
    public String label4;
    public int idDestinazione4;
    public String azione4;
    public String flagGrid4;

    public String firstInsert;
    public String lastUpdate;
    public String actived;
    public String deleted;

    public claProdotti(Context context) {
        // Unlike claContenuti, the endpoint has no identificativoTessera part, yet rows still
        // carry idTesseraCategoria and flagRiservato.
        this.endPoint= "http://api.loyaltyhub.example/app.svc/rest/prodotti_list3/" + new claDatiApp(context).idProgetto + "/" ;
        this.tagDocument = "prodotti";
        this.tagRecord = "prodotto";
        this.tagImages = new ArrayList<String>();
        this.tagImages.add("miniatura");
        this.tableName = "prodotti";

        this.id = 0 ;

        this.idCategoria= 0 ;
        this.idAccount = 0 ;
        this.idParent = 0 ;
        // idTesseraCategoria is an int defaulting to 0, and flagRiservato is the text "False".
        this.idTesseraCategoria = 0 ;
        this.flagRiservato = "False" ;

        this.chiaveOrdinamento = 0 ;

        this.label = "" ;
        this.sottotitolo = "" ;
        this.descrizione = "";
        this.codice = "" ;
        this.dettagli = "" ;
        this.indicazionePrezzo = "" ;
        // prezzo is a String defaulting to empty, so reading it as a number needs parsing, which
        // throws NumberFormatException on the empty default.
        this.prezzo = "" ;
        this.miniatura = "" ;
        this.immagine = "" ;
        this.video = "" ;

        // Both date pairs default to the same text range, 2000 to 2200, and each value is set
        // independently.
        this.utilizzoDal  = "01/01/2000" ;
        this.utilizzoAl = "01/01/2200";

        this.visibileDal = "01/01/2000" ;
        this.visibileAl = "01/01/2200";

        this.openAllegati = "False" ;

        // consolleDefault starts as "True" while every numbered slot starts empty, 0 or "False",
        // matching claContenuti.
        this.consolleDefault = "True" ;

        this.label1= "" ;
        this.idDestinazione1= 0 ;
        this.azione1= "" ;
        this.flagGrid1= "False" ;
        this.label2= "" ;
        this.idDestinazione2= 0 ;
        this.azione2= "" ;
        this.flagGrid2= "False" ;
        this.label3= "" ;
        this.idDestinazione3= 0 ;
        this.azione3= "" ;
        this.flagGrid3= "False" ;
        this.label4= "" ;
        this.idDestinazione4= 0 ;
        this.azione4= "" ;
        this.flagGrid4= "False" ;

        this.firstInsert = "01/01/2000";
        this.lastUpdate = "01/01/2200";
        this.actived = "False";
        this.deleted = "False";
    }

}

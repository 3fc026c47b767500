/*
 * Holds one contenuti row and the settings to fetch rows for one identificativoTessera: the
 * endpoint uses the contenuti service path rather than the app one, with idProgetto and that
 * argument. Beside its text fields it carries consolleDefault and four numbered slots, each made
 * of a label, idDestinazione, azione and flagGrid. media and gallery are named in tagImages.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import java.util.ArrayList;

public class claContenuti {
    public String endPoint;
    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;
    public int id;

    public int idAccount;
    public int idCategoria;
    public String identificativoTessera ;
    public int idTesseraCategoria ;
    public String flagRiservato ;

    public int chiaveOrdinamento ;

    public String layout ;
    public String label ;
    public String sottotitolo ;
    public String descrizione ;

    public String website ;
    public String targetWebsite ;

    public String media;
    public String gallery;

    public  String openAllegati ;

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

    public String visibileDal;
    public String visibileAl;

    public String firstInsert ;
    public String lastUpdate ;
    public String actived ;
    public String deleted ;

    public claContenuti(Context context, String identificativoTessera) {
        // Both values go into the URL as plain text; a null identificativoTessera becomes "null"
        // in the path, and the field of the same name is not set from it.
        this.endPoint= "http://api.loyaltyhub.example/contenuti.svc/rest/contenuti_list4/" + new claDatiApp(context).idProgetto + "/" + identificativoTessera +"/";
        this.tagDocument = "contenuti";
        this.tagRecord = "contenuto";
        this.tagImages = new ArrayList<String>();
        this.tagImages.add("media");
        this.tagImages.add("gallery");
        this.tableName = "contenuti";

        this.id = 0 ;

        this.idAccount = 0;
        this.idCategoria = 0 ;
        this.identificativoTessera = "";
        this.idTesseraCategoria = 0 ;
        // flagRiservato is text, "False" by default.
        this.flagRiservato= "False" ;

        this.chiaveOrdinamento  = 0 ;

        this.layout = "";
        this.label = "" ;
        this.sottotitolo = "" ;
        this.descrizione = "" ;

        this.website  = "" ;
        // targetWebsite starts as the text "False" here, while claAziendeSedi gives its target
        // fields an empty string.
        this.targetWebsite = "False" ;

        this.media= "" ;
        this.gallery= "" ;

        this.openAllegati = "False";
        // consolleDefault is the only flag that starts as "True"; the four slots below all start
        // empty, 0 and "False".
        this.consolleDefault = "True";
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

        // visibileDal and visibileAl are text dates spanning 2000 to 2200 by default.
        this.visibileDal = "01/01/2000";
        this.visibileAl = "01/01/2200";

        this.firstInsert = "01/01/2000";
        this.lastUpdate = "01/01/2200";
        this.actived = "False";
        this.deleted = "False";
    }

}

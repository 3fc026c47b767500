/*
 * Describes a card's movement list: the per-card list URL, the reply's XML tags, the sqlite table
 * and default values for one movement row.
 */
package com.lorvivik.itessera.model;

import java.util.ArrayList;

public class claTesseraMovimenti {

    public String endPoint;

    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;

    public int id;
    public int idTessera;
    public String label;
    public String valore;
    public String direzione;

    public String firstInsert;
    public String lastUpdate;
    public String actived;
    public String deleted;

    /**
     * The argument only fills the URL path, e.g. "42" gives .../tessereMovimenti_list2/42/; the
     * idTessera field still starts at 0.
     */
    public claTesseraMovimenti(String idTessera) {

        //Path dati di recupero da servizio
        this.endPoint = "http://service.backend.example/tessere.svc/rest/tessereMovimenti_list2/"+idTessera+"/";

        this.tagDocument = "tessereMovimenti";
        this.tagRecord = "tesseraMovimenti";
        this.tagImages = new ArrayList<String>();


        //Inizializza entità sqlite
        this.tableName = "tessereMovimenti";

        this.id = 0;
        this.idTessera = 0;
        this.label = "";
        this.valore = "";
        // direzione, actived and deleted are text flags that start as the string "False".
        this.direzione = "False";
        this.firstInsert = "01/01/2000";

        this.lastUpdate = "01/01/2200";
        this.actived = "False";
        this.deleted = "False";

    }




}

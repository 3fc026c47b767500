/*
 * Holds one card's default field values together with the service endpoints, XML tag names and
 * sqlite table name that claCardHandler.doLogin reads to post the check request, parse the reply
 * and store the returned records.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import java.util.ArrayList;

public class claTessera {

    /**
     * Target of the login check POST in claCardHandler.doRequest; endPointUpdate holds the same
     * path that claCardProfiloHandler posts profile updates to.
     */
    public String endPointCheck;

    public String endPointUpdate;

    /**
     * Handed to claXmlParser as the enclosing document tag and the per-record tag of the server
     * reply.
     */
    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;

    public int idTessera;
    public int idAccount;
    public int idCategoria;
    public String account;
    public String codice;
    public String pin;
    public String credito;
    public String nome;
    public String cognome;
    public String sesso;
    public String dataNascita;
    public String codiceFiscale;
    public String indirizzo;
    public String cap;
    public String citta;
    public String recapito;
    public String email;
    /**
     * Flags are the strings "True" or "False", not booleans; claCardHandler sets login to "True"
     * only when the reply's actived equals "True".
     */
    public String actived;
    public String login;

    public claTessera(Context context) {

        //Carica il path iniziale del servizio
        claDatiApp datiApp = new claDatiApp(context);

        //Path dati di recupero da servizio
        this.endPointCheck = "http://service.backend.example/tessere.svc/rest/tessere_check3";
        this.endPointUpdate = "http://service.backend.example/tessere.svc/rest/tessere_update2";
        this.tagDocument = "tessere";
        this.tagRecord = "tessera";
        this.tagImages = new ArrayList<String>();
        
        //Inizializza entità sqlite
        this.tableName = "tessere";
        
        
        this.idTessera = 0;
        this.idAccount = 0;
        this.idCategoria = 0;
        this.account = "";
        this.codice = "";
        this.pin = "";
        this.credito = "";
        this.nome = "";
        this.cognome = "";
        this.sesso = "0";
        this.dataNascita = "";
        this.codiceFiscale = "";
        this.indirizzo = "";
        this.cap = "";
        this.citta = "";
        this.recapito = "";
        this.email = "";
        this.actived = "False";
        this.login = "False";

    }


}

/*
 * Holds one account row and the settings to fetch account rows: the constructor builds the list
 * URL from the idProgetto value in claDatiApp and gives every field a default.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import java.util.ArrayList;

public class claAccount {
    public String endPoint;
    public String tagDocument;
    public String tagRecord;
    public ArrayList<String> tagImages;

    public String tableName;
    public int id ;

    public String label ;
    public String email ;

    public String lastUpdate;
    public String actived ;
    public String deleted ;

    public claAccount(Context context) {
        // A null context fails here with a NullPointerException, because claDatiApp reads string
        // resources through it.
        this.endPoint= "http://api.loyaltyhub.example/app.svc/rest/account_list/" + new claDatiApp(context).idProgetto + "/";
        this.tagDocument = "appAccount";
        this.tagRecord = "account";
        this.tagImages = new ArrayList<String>();
        this.tableName = "account";

        this.id = 0;

        this.label  = "" ;
        this.email  = "" ;
        this.lastUpdate = "01/01/2200";
        this.actived = "False";
        this.deleted = "False";
    }

}

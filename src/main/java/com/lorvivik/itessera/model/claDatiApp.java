/*
 * Reads six ids, idProgetto through idAccountGlobale, from the app's string resources when built;
 * every other model here creates one to get the id for its endpoint URL.
 */
package com.lorvivik.itessera.model;

import android.content.Context;

import com.lorvivik.itessera.R;

public class claDatiApp {

    public String idProgetto ;
    public String idApp  ;
    public String idAzienda  ;
    public String idProject  ;
    public String idAccountParent  ;
    public String idAccountGlobale  ;

    public claDatiApp(Context context) {
        // Values stay as Strings; none is parsed to a number here.
        this.idProgetto = context.getString(R.string.idProgetto);
        this.idApp = context.getString(R.string.idApp);
        this.idAzienda = context.getString(R.string.idAzienda);
        this.idProject = context.getString(R.string.idProject);
        this.idAccountParent = context.getString(R.string.idAccountParent);
        this.idAccountGlobale = context.getString(R.string.idAccountGlobale);
    }

}

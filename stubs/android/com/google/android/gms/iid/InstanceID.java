// Stand-in for Google's InstanceID, for this host without Play services.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    SharedPreferences dati;

    InstanceID(Context context) {
        dati = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Makes and keeps a random UUID per entity and scope; Google's asks its servers for one.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        String chiave = authorizedEntity + "_" + scope;
        String token = dati.getString(chiave, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            dati.edit().putString(chiave, token).commit();
        }
        return token;
    }
}

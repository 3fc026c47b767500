package com.lorvivik.itessera.network;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.view.claLaunch;
import com.lorvivik.itessera.view.claScheletro;

/**
 * Handles incoming push intents. It forwards each one to the main activity when that is running,
 * and also posts a system notification when it is not visible.
 */
public class claPushReceiver extends BroadcastReceiver {


    /**
     * Only one notification is shown at a time: cancelAll clears the others, and the fixed id 1
     * replaces the previous one.
     */
    private void showNotificationCenter(Context context, String title, String body, String idDestinazione, String azione) {

        //Oggetto per la visualizzazione della notifica
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Rimuove tutte le notifiche
        mNotifyMgr.cancelAll();

        // Suono predefinito di notifica
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        //Costruisce la notifica visibile all'utente
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setSound(defaultSoundUri)
                .setAutoCancel(true);

        //Prepara l'azione al "click" sulla push
        Intent resultIntent = null;
        //Se l'app è aperta
        if (claScheletro.isRunning == true) {
            // The tap opens claScheletro while it is running, or claLaunch otherwise.
            resultIntent = new Intent(context, claScheletro.class);
        }
        //Se l'app è chiusa
        else {
            resultIntent = new Intent(context, claLaunch.class);
        }
        //Aggiunge i dati Push
        resultIntent.putExtra("title", title);
        resultIntent.putExtra("body", body);
        resultIntent.putExtra("idDestinazione", idDestinazione);
        resultIntent.putExtra("azione", azione);
        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and its
        // extras are replaced by those of the latest push.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // mNotificationId is a unique integer your app uses to identify the
        // notification. For example, to cancel the notification, you can pass its ID
        // number to NotificationManager.cancel().
        mNotifyMgr.notify(1, mBuilder.build());
    }


    /**
     * Intents without extras are ignored. When the app is running but not visible, the push
     * reaches both the activity and the notification center.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //Verifiche contenuti
        if (intent.getExtras() != null) {
            //Carica le voci di payload
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            String idDestinazione = intent.getStringExtra("idDestinazione");
            String azione = intent.getStringExtra("azione");

            //Se l'app è aperta
            if (claScheletro.isRunning == true) {
                //Senza una destinazione numerica il dialogo non ha Dettagli
                int destinazione = 0;
                try {
                    // A null or non-numeric idDestinazione throws NumberFormatException and leaves
                    // 0.
                    destinazione = Integer.parseInt(idDestinazione);
                } catch (NumberFormatException e) {
                }
                //La comunica all'attività principale
                claScheletro.staticAccess.showNotifica(title, body, destinazione, azione);
            }

            //Se l'app non è visualizzata, notifica nel centro di notifica
            if (claScheletro.isVisible == false) {
                //Notifica utente
                showNotificationCenter(context, title, body, idDestinazione, azione);
            }

        }

    }

}

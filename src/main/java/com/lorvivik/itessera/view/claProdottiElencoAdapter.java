package com.lorvivik.itessera.view;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claApp;
import com.lorvivik.itessera.network.claFilesystem;
import com.lorvivik.itessera.service.caching;

import java.util.List;

/**
 * Adapter for the product list rows; each item is a ContentValues that must carry miniatura,
 * key, label, sottotitolo, descrizione, indicazionePrezzo and prezzo, since each is read
 * with toString() and a missing key throws.
 */
public class claProdottiElencoAdapter extends ArrayAdapter<ContentValues> {

    public claProdottiElencoAdapter(Context context, int resource, List<ContentValues> objects) {
        super(context, resource, objects);
    }

    /* CARICO L'UNICO LOGO PRESENTE */
    private String loadLogo() {
        String logo;

        claProvider provider = new claProvider(getContext());
        claApp app = new claApp(getContext());
        provider.open();

        // Recupero l'icona base (logo) presente nel menu
        Cursor cursor = provider.search(app.tableName, new String[]{"id"}, "deleted='False'");

        // Starting from an empty string means an empty cursor still returns a non-null name.
        logo = "";
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Every row overwrites logo, so when several non-deleted rows exist the last one
            // returned by the cursor wins; with no rows the result stays an empty string.
            logo = app.tableName +"_menu_" + cursor.getString(cursor.getColumnIndex("id"));
            cursor.moveToNext();
        }
        cursor.close();
        provider.close();

        return logo;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.prodotti_elenco_row, parent, false);

            holder = new ViewHolder();
            holder.imgIcona = (ImageView) convertView.findViewById(R.id.imgIcona);
            holder.lblLabel = (TextView) convertView.findViewById(R.id.lblLabel);
            holder.lblData = (TextView) convertView.findViewById(R.id.lblData);
            holder.lblDescrizione = (TextView) convertView.findViewById(R.id.lblDescrizione);
            holder.lltPrezzo = (LinearLayout) convertView.findViewById(R.id.lltPrezzo);
            holder.lblIndicazionePrezzo = (TextView) convertView.findViewById(R.id.lblIndicazionePrezzo);
            holder.lblPrezzo = (TextView) convertView.findViewById(R.id.lblPrezzo);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContentValues contentValues = getItem(position);

        // Inizializzo l'oggetto per la gestione del file system
        claFilesystem filesystem = new claFilesystem();

        // Carico l'immagine facendo vedere dall'inizio un'immagine di default, intanto che si carica quella delle miniature
        String link = contentValues.get("miniatura").toString(); // URL
        String key = contentValues.get("key").toString();
        Bitmap bitmap = caching.getInstance(getContext()).getElement(link, key); // Cerco il file nella cache

        if (bitmap == null) {
            // Fallback to the menu logo when the thumbnail is not cached yet; this opens the
            // database on every such row.
            bitmap = filesystem.readBitmap(getContext(), this.loadLogo());
        }

        holder.imgIcona.setImageBitmap(bitmap);

        // Di default visualizzo tutti i label
        holder.lblLabel.setVisibility(View.VISIBLE);
        holder.lblData.setVisibility(View.VISIBLE);
        holder.lblDescrizione.setVisibility(View.VISIBLE);
        holder.lblIndicazionePrezzo.setVisibility(View.VISIBLE);
        holder.lblPrezzo.setVisibility(View.VISIBLE);
        holder.lltPrezzo.setVisibility(View.VISIBLE);

        holder.lblLabel.setText(contentValues.get("label").toString());
        holder.lblData.setText(contentValues.get("sottotitolo").toString());
        holder.lblDescrizione.setText(contentValues.get("descrizione").toString());
        holder.lblIndicazionePrezzo.setText(contentValues.get("indicazionePrezzo").toString());
        holder.lblPrezzo.setText(contentValues.get("prezzo").toString());

        // Se il sottotitolo è vuoto, allora lo nascondo
        if (contentValues.get("sottotitolo").toString().equals("")) {
            holder.lblData.setVisibility(View.GONE);
        }

        // Se la descrizione è vuota, allora lo nascondo
        if (contentValues.get("descrizione").toString().equals("")) {
            holder.lblDescrizione.setVisibility(View.GONE);
        }

        // Se l'indicazione prezzo è vuota, allora la nascondo
        if (contentValues.get("indicazionePrezzo").toString().equals("")) {
            holder.lblIndicazionePrezzo.setVisibility(View.GONE);
        }

        // Se il prezzo è zero, allora non visualizzo il blocco prezzo
        if (contentValues.get("prezzo").toString().equals("€ 0,00")) {
            holder.lltPrezzo.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the row's child views in the tag so findViewById runs only when a row is first
     * inflated.
     */
    private class ViewHolder {
        public ImageView imgIcona;
        public TextView lblLabel;
        public TextView lblData;
        public TextView lblDescrizione;
        public TextView lblIndicazionePrezzo;
        public TextView lblPrezzo;
        public LinearLayout lltPrezzo;
    }
}

/*
 * Binds a list of content records to list rows, each showing a label and an icon looked up in the
 * shared image cache. The list view calls getView for each visible position, and a row is inflated
 * only when no recycled view is offered. The ViewHolder stored as the row's tag saves later
 * findViewById calls. Each item must carry media, key and label values; media and key together
 * identify the cached image.
 */
package com.lorvivik.itessera.view;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.service.caching;

import java.util.List;

// Gestione della struttura elenco personalizzato
public class claContenutiElencoAdapter extends ArrayAdapter<ContentValues> {

    /**
     * Holds the two child views of one row, so a recycled row can be rebound without searching its
     * layout again.
     */
    private class ViewHolder {
        public TextView lblLabel;
        public ImageView imgIcona;
    }

    //**************************************
    public claContenutiElencoAdapter(Context context, int textViewResourceId, List<ContentValues> items) {
        super(context, textViewResourceId, items);
    }

    //**************************************
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        Bitmap myBitmap;

        // A null convertView means no row is available for reuse, so a new one is inflated with
        // the parent given for layout parameters but not attached, leaving attachment to the list.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.contenuti_elenco_row, parent, false);
            holder = new ViewHolder();

            holder.lblLabel = (TextView) convertView.findViewById(R.id.lblLabel);
            holder.imgIcona = (ImageView) convertView.findViewById(R.id.imgIcona);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContentValues items = getItem(position);

        // Creo l'oggetto filesystem
        // Imposto i parametri dell'immagine
        String fileName=items.get("media").toString();
        String imageName=items.get("key").toString();

        // Recupero l'immagine dalla cache del telefono
        caching cacher = caching.getInstance(getContext());
        myBitmap=cacher.getElement(fileName,imageName);

        // A null bitmap means the image is not cached yet, so the placeholder is used and the
        // image a recycled view may still hold is cleared.
        if (myBitmap==null)
        {
            holder.imgIcona.setBackgroundResource(R.drawable.nophoto);
            holder.imgIcona.setImageBitmap(null);
        }
        else {
            // Imposto l'immagine
            holder.imgIcona.setImageBitmap(myBitmap);
        }

        // The label is set on every call, for new and recycled rows alike, so a reused row never
        // keeps the previous item's text.
        holder.lblLabel.setText(items.get("label").toString());

        return convertView;
    }

}

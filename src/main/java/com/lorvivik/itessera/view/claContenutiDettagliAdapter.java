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

public class claContenutiDettagliAdapter extends ArrayAdapter<ContentValues> {

    public claContenutiDettagliAdapter(Context context, int layoutResourceId,
                                       List<ContentValues> obj) {
        super(context, layoutResourceId, obj);
    }

    // Holds views of the list row
    private class ViewHolder {
        public TextView lblLabel;
        public ImageView imgIcona;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //Scrivo come ogni riga Ã¨ formata
        ViewHolder holder = null;
        // Rows are recycled: the holder is built once per inflated view and reused through the
        // tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.contenuti_dettagli_row, parent, false);

            // get the view
            holder = new ViewHolder();
            holder.lblLabel = (TextView) convertView.findViewById(R.id.lblLabel);
            holder.imgIcona = (ImageView) convertView.findViewById(R.id.imgIcona);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //Setto i valori dei singoli controlli
        //In questo caso recupero la bitmap dalla cache
        final ContentValues object = getItem(position);

        // id, link, key and label must all be present in each item, otherwise toString throws on
        // null.
        String id = object.get("id").toString();
        String link = object.get("link").toString();
        String key = object.get("key").toString();

        //Cerco l'immagine in caching
        Bitmap bitmap = caching.getInstance(getContext()).getElement(link, key);

        // Without a cached bitmap a placeholder background is set, and an image left on a recycled
        // row is cleared so the placeholder shows.
        if(bitmap==null){
            holder.imgIcona.setBackgroundResource(R.drawable.nophoto);
            holder.imgIcona.setImageBitmap(null);
        }else {
            holder.imgIcona.setImageBitmap(bitmap);
        }

        //Setto i valori dei singoli controlli
        holder.lblLabel.setText(object.get("label").toString());

        //Ritorno la row
        return convertView;
    }

}

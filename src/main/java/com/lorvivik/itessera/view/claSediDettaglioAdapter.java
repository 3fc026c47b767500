/*
 * Renders each ContentValues row built by claSediDettaglio.loadRecapiti as a label plus an icon
 * picked by its "tipo" key: "recapito" rows get R.drawable.recapito and all others
 * R.drawable.email. Rows are inflated from sedi_dettaglio_row once and then reused through a
 * ViewHolder kept in the view's tag.
 */
package com.lorvivik.itessera.view;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivik.itessera.R;

import java.util.List;

public class claSediDettaglioAdapter extends ArrayAdapter<ContentValues> {
    /**
     * The layout id goes to ArrayAdapter, but getView inflates sedi_dettaglio_row itself and never
     * calls the superclass version.
     */
    public claSediDettaglioAdapter(Context context, int textViewResourceId, List<ContentValues> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater;

        // A recycled convertView already carries its ViewHolder in the tag, so findViewById runs
        // only for newly inflated rows.
        if (convertView == null) {
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.sedi_dettaglio_row, parent, false);

            holder = new ViewHolder();
            holder.lblLabel     = (TextView)convertView.findViewById(R.id.lblLabel);
            holder.imgIcona     = (ImageView)convertView.findViewById(R.id.imgIcona);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final ContentValues items = getItem(position);

        holder.lblLabel.setText(items.get("label").toString());
        if(items.get("tipo").toString().equals("recapito")){
            // The background is set on every bind, so a reused row always shows the icon for its
            // current item.
            holder.imgIcona.setBackgroundResource(R.drawable.recapito);
        }else {
            holder.imgIcona.setBackgroundResource(R.drawable.email);
        }

        return convertView;
    }
    private class ViewHolder {
        public TextView lblLabel;
        public ImageView imgIcona;
    }
}

/*
 * Binds each ContentValues row of the list to a sedi_elenco_row view, using the row's label, a
 * combined address line and its orariEsercizio text.
 */
package com.lorvivik.itessera.view;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvivik.itessera.R;

import java.util.List;

public class claSediElencoAdapter extends ArrayAdapter<ContentValues> {

    public claSediElencoAdapter(Context context, int textViewResourceId, List<ContentValues> objects) {
        super(context, textViewResourceId, objects);
    }

    /**
     * Inflates a row only when no recycled view is given and keeps its three TextViews in a
     * ViewHolder tag, so findViewById runs once per inflated row. Every key read here must hold a
     * non-null value, or toString throws. The address line joins indirizzo, cap and citta as "A -
     * B - C".
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.sedi_elenco_row, parent, false);

            holder = new ViewHolder();

            holder.lblLabel = (TextView) convertView.findViewById(R.id.lblLabel);
            holder.lblIndirizzo = (TextView) convertView.findViewById(R.id.lblIndirizzo);
            holder.lblOrariEsercizio = (TextView) convertView.findViewById(R.id.lblOrariEsercizio);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContentValues item = getItem(position);

        holder.lblLabel.setText(item.get("label").toString());
        holder.lblIndirizzo.setText(item.get("indirizzo").toString() + " - " + item.get("cap").toString() + " - " + item.get("citta").toString());
        holder.lblOrariEsercizio.setText(item.get("orariEsercizio").toString());

        return convertView;
    }

    //region Inner class
    private class ViewHolder {
        public TextView lblIndirizzo;
        public TextView lblLabel;
        public TextView lblOrariEsercizio;
    }
    //endregion

}

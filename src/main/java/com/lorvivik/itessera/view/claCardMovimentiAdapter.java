/*
 * Renders each movement row built by claCardMovimenti into card_movimenti_row, reusing recycled
 * row views through a ViewHolder kept in their tag.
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

public class claCardMovimentiAdapter extends ArrayAdapter<ContentValues> {
    public claCardMovimentiAdapter(Context context, int resourceId,  List<ContentValues> items) {
        super(context, resourceId, items);
    }

    private class ViewHolder {
        public TextView lblLabel;
        public TextView lblValore;
        public TextView lblData;
        public ImageView imgIcona;
    }

    /**
     * Each item must hold "label", "lastUpdate", "valore" and "direzione", since each is read with
     * toString. Only a new row is inflated and looked up; a recycled one reuses its holder.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ContentValues rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.card_movimenti_row, parent, false);
            holder = new ViewHolder();
            holder.lblLabel = (TextView) convertView.findViewById(R.id.lblLabel);
            holder.lblData = (TextView) convertView.findViewById(R.id.lblData);
            holder.lblValore = (TextView) convertView.findViewById(R.id.lblValore);
            holder.imgIcona = (ImageView)convertView.findViewById(R.id.imgIcona);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.lblLabel.setText(rowItem.get("label").toString());
        holder.lblData.setText(rowItem.get("lastUpdate").toString());
        // The amount is shown as stored, followed by a space and the euro sign.
        holder.lblValore.setText(rowItem.get("valore").toString()+" €");
        // A direzione of "True" shows the down arrow; any other value shows the up arrow.
        if (rowItem.get("direzione").toString().equals("True")){
            holder.imgIcona.setBackgroundResource(R.drawable.freccia_giu);
        }
        else{
            holder.imgIcona.setBackgroundResource(R.drawable.freccia_su);
        }
        return convertView;
    }
}

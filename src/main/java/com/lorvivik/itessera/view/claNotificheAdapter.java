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

/**
 * Shows one notification per row. Each item must hold "label", "lastUpdate" and "read" keys, or
 * getView throws on toString.
 */
public class claNotificheAdapter extends ArrayAdapter<ContentValues>
{
    public claNotificheAdapter(Context context, int textViewResourceId, List<ContentValues> objects)
    {
        super(context, textViewResourceId, objects);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //Reuse the recycled row if there is one
        View row = convertView;
        ViewHolder holder;

        /*******************************************************************************************************************************************
         * If the row is null we inflate it and cache its views in a holder; otherwise we take the holder from the row tag, so that
         * findViewById() is not called again for every recycled row.
         *******************************************************************************************************************************************/
        if(row == null){

            // Inflate the layout of every row
            LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is always notifiche_row whatever resource id was passed to the
            // constructor, so the ids looked up below must exist in that layout.
            row = inflater.inflate(R.layout.notifiche_row, parent, false);

            //The holder caches a reference to the views defined in the layout
            holder = new ViewHolder();

            holder.lblLabel = (TextView) row.findViewById(R.id.lblLabel);
            holder.lblData = (TextView) row.findViewById(R.id.lblData);
            holder.imgIcona = (ImageView) row.findViewById(R.id.imgIcona);

            // Set the holder as a tag on the view
            row.setTag(holder);
        }
        else
        {
            // A recycled row always carries the holder set when it was inflated here.
            holder = (ViewHolder) row.getTag();
        }


        /*******************************************************************************************************************************************
         Fill the row with the data of the notification at this position
         *******************************************************************************************************************************************/
        ContentValues notifica = getItem(position);

        holder.lblLabel.setText(notifica.get("label").toString());
        holder.lblData.setText(notifica.get("lastUpdate").toString());

        //The icon is shown only for notifications not yet read
        if (notifica.get("read").toString().equals("SI"))
            holder.imgIcona.setVisibility(View.INVISIBLE);
        else
            holder.imgIcona.setVisibility(View.VISIBLE);

        //Finally return the view
        return row;
    }

    private class ViewHolder {
        public TextView lblLabel;
        public TextView lblData;
        public ImageView imgIcona;
    }

}

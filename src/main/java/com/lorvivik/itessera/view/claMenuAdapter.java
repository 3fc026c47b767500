/*
 * Renders each menu entry as a row with its label and an icon image loaded from local files,
 * recycling row views through a ViewHolder kept in the view tag.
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
import com.lorvivik.itessera.network.claFilesystem;

import java.util.List;

public class claMenuAdapter extends ArrayAdapter<ContentValues> {
    public claMenuAdapter(Context context, int resource, List<ContentValues> lista){
        super(context, resource, lista);
    }

    private class ViewHolder{
        public TextView lblLabel;
        public ImageView imgIcona;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;
        // A fresh row is inflated only when no recycled view is given; recycled rows reuse the
        // holder stored in their tag and skip findViewById.
        if (convertView == null){
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.menu_row, parent, false);

            holder = new ViewHolder();
            holder.lblLabel = (TextView) convertView.findViewById(R.id.lblLabel);
            holder.imgIcona = (ImageView) convertView.findViewById(R.id.imgIcona);
            convertView.setTag(holder);
        }else holder = (ViewHolder) convertView.getTag();

        ContentValues dati = getItem(position);
        claFilesystem myFile = new claFilesystem();
        String imgName;

        holder.lblLabel.setText(dati.get("label").toString());
        // The icon file name is the entry's table name, then "_icona_", then its id, so table t
        // and id 5 give t_icona_5; the bitmap is read again each time the row is shown.
        imgName = dati.get("tableName").toString() + "_icona_" + dati.get("id").toString();
        holder.imgIcona.setImageBitmap(myFile.readBitmap(getContext(), imgName));

        return convertView;
    }
}

/*
 * Array adapter that shows each ContentValues row's label in a prodotti_allegati_row view. It
 * reuses recycled rows through a holder stored in the view's tag, so each row is inflated and
 * looked up only once.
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

public class claProdottiAllegatiAdapter extends ArrayAdapter<ContentValues> {
    public claProdottiAllegatiAdapter(Context context, int textViewResourceId, List<ContentValues> objects) {
        super(context, textViewResourceId, objects);
    }

    /**
     * Caches the label view so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public TextView   lblLabel;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder vHolder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.prodotti_allegati_row, parent, false);

            vHolder = new ViewHolder();

            vHolder.lblLabel   = (TextView) convertView.findViewById(R.id.lblLabel);

            convertView.setTag(vHolder);
        }
        else {
            vHolder = (ViewHolder)convertView.getTag();
        }

        ContentValues dato = getItem(position);

        // Each item is expected to carry a label key; its value is shown through toString, so
        // numbers display as text.
        vHolder.lblLabel.setText(dato.get("label").toString());

        return convertView;
    }
}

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

/**
 * Adapter che gestisce la visualizzazione custom di una riga all'interno della lista dei contatti.
 *
 */
public class claCallAdapter extends ArrayAdapter<ContentValues> {

	/**
	 * Costruttore
	 * 
	 * @param context
	 * @param layoutResourceId
	 * @param objects
	 */
    public claCallAdapter(Context context, int layoutResourceId, List<ContentValues> objects) {
		super(context, layoutResourceId, objects);
    }

	
	/**
	 * Popola una riga completa all'interno del fragment
	 * 
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		ViewHolder holder;
		ContentValues riga;

		if (convertView == null) {

			LayoutInflater inflater;
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.call_row, parent, false);
			holder = new ViewHolder();

			holder.lblLabel = (TextView) view.findViewById(R.id.lblLabel);
            holder.lblRecapito = (TextView) view.findViewById(R.id.lblRecapito);
			view.setTag(holder);

		} else {

			view = convertView;
			holder = (ViewHolder) view.getTag();
		}


		// instance objects
		riga = this.getItem(position);

        holder.lblLabel.setText(riga.get("labelRecapito").toString());
        // Only phone entries show the number. The SMS row shows just its label.
        if (riga.get("isDirectCall").toString().equals("True")){

            holder.lblRecapito.setText(riga.get("recapito").toString());

        } else {

            // A recycled row may still hold the number of the item it showed before.
            holder.lblRecapito.setText("");

        }

		return view;

	};

    /**
     *
     * Recupera i controlli presenti all'interno della riga.
     * 
     *
     */
	private class ViewHolder {

        public TextView lblLabel;
        public TextView lblRecapito;

    }

}

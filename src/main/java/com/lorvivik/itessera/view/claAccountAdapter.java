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
 * Adapter che gestisce la visualizzazione custom dell'elemento dropdown all'interno del fragment.
 *
 */
public class claAccountAdapter extends ArrayAdapter<ContentValues> {

	/**
	 * Costruttore
	 * 
	 * @param context
	 * @param layoutResourceId
	 * @param objects
	 */
    public claAccountAdapter(Context context, int layoutResourceId, List<ContentValues> objects) {
		super(context, layoutResourceId, objects);
    }
	
	/**  
	 * Popola il valore del dropdown
	 * 
	 */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {		
		// The base view for the dropdown is reused and only its text is replaced. This assumes the
		// layout root is a TextView.
		TextView v = (TextView) super.getView(position, convertView, parent);
		// Every item must have a "label" key, otherwise toString on null throws.
		v.setText(this.getItem(position).get("label").toString());
        return v;
    }

	
	/**
	 * Popola un riga completa all'interno del fragment
	 * 
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		ViewHolder holder;
		ContentValues riga;

		// Rows are recycled through the ViewHolder stored in the tag, so findViewById runs only
		// once per inflated row.
		if (convertView == null) {

			LayoutInflater inflater;
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.account_spinner, parent, false);
			holder = new ViewHolder();

			holder.lblLabel = (TextView) view.findViewById(R.id.lblLabel);
			view.setTag(holder);

		} else {

			view = convertView;
			holder = (ViewHolder) view.getTag();
		}


		// instance objects
		riga = this.getItem(position);

		// The displayed text comes only from "label".
		holder.lblLabel.setText(riga.get("label").toString());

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

    }

}

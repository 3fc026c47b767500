/*
 * Binds category rows, each a ContentValues with a "label" key, to a spinner. The closed spinner
 * view is inflated from prodotti_elenco_spinner and reused through a ViewHolder tag. Drop-down
 * rows come from the base ArrayAdapter.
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

public class claProdottiCategorieAdapter extends ArrayAdapter<ContentValues> {
  private static class ViewHolder {
    public TextView lblLabel;
  }

  public claProdottiCategorieAdapter(Context context, int resourceId, List<ContentValues> items) {
    super(context, resourceId, items);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;

    // A recycled view already carries its holder in the tag, so the TextView is looked up only
    // when a row is first inflated.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.prodotti_elenco_spinner, parent, false);

      viewHolder = new ViewHolder();
      viewHolder.lblLabel = (TextView)convertView.findViewById(R.id.lblLabel);

      convertView.setTag(viewHolder);
    } else
      viewHolder = (ViewHolder) convertView.getTag();

    ContentValues item = getItem(position);

    viewHolder.lblLabel.setText(item.get("label").toString());

    return convertView;
  }
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    // super.getView inflates the layout passed to the constructor, not the drop-down resource, and
    // requires its root to be a TextView. The label then overwrites the toString text it wrote.
    TextView lblLabel = (TextView) super.getView(position, convertView, parent);

    ContentValues item = getItem(position);
    lblLabel.setText(item.get("label").toString());

    return lblLabel;
  }
}

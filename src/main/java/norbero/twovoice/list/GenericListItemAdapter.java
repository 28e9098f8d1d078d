/*
 * An ArrayAdapter that delegates each row's view to the GenericListItem at that position. It
 * passes along the recycled view and one shared inflater.
 */
package norbero.twovoice.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class GenericListItemAdapter extends ArrayAdapter<GenericListItem> {

	LayoutInflater vi=null;
	
	public GenericListItemAdapter(Context con, int textViewResourceId) {
		super(con, textViewResourceId);

		// The inflater is fetched once here and reused for every row.
		vi = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GenericListItem nl = getItem(position);
		// convertView may have been built by another item or subclass. Each item's getView decides
		// whether to reuse it or inflate its own layout.
		return nl.getView(convertView, vi);
	}

}

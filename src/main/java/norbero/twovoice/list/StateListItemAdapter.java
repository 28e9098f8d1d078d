/*
 * Fills a flat Android list with StateListItem rows, reusing the group row layout of the
 * expandable adapter; each row's icon, label and background come from the item's current enabled
 * or disabled state.
 */
package norbero.twovoice.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import norbero.twovoice.R;

public class StateListItemAdapter extends ArrayAdapter<StateListItem>
{
	protected String lastString=new String();
	LayoutInflater vi=null;
	protected boolean mHideCounter;
	
	protected Context context;
	private ArrayList<StateListItem> items;
	
	public StateListItemAdapter(Context con, int textViewResourceId, ArrayList<StateListItem> items) 
	{
		super(con,textViewResourceId, items);
		context=con;
		this.items = items;
		mHideCounter=false;
		vi= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The counter flag sets mHideCounter; the other constructor leaves it false.
	 */
	public StateListItemAdapter(Context con, int textViewResourceId,ArrayList<StateListItem> items, boolean counter) 
	{
		super(con,textViewResourceId, items);
		context=con;
		this.items = items;
		mHideCounter=counter;
		vi= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// Reads from its own reference to the list also given to ArrayAdapter, so both see the
		// same items.
		StateListItem o = items.get(position);
		
		View v = convertView;
		if (v == null) 
		{
		    v = vi.inflate(R.layout.grouplistrow, null);
		}
		
		int idImage= R.id.GroupListRow$ImageViewIcon;
		int idTextViewLabel=  R.id.GroupListRow$TextViewLabel;
		
		if (o != null) 
		{
			RelativeLayout rl=(RelativeLayout) v.findViewById(R.id.GroupListRow);
			rl.setBackgroundResource(o.getBackgroundId());
			
			ImageView iv =  (ImageView)v.findViewById(idImage);
			TextView tv =(TextView) v.findViewById(idTextViewLabel);
		
			iv.setImageResource(o.getIconId());
			
			// A text id of -1, as set by the CharSequence constructor of StateListItem, selects
			// the literal text.
			if (-1 != o.getTextId())
				tv.setText(o.getTextId());
			else
				tv.setText(o.getText());
			
			// Only hides the counter view; when mHideCounter is false the view keeps whatever the
			// layout or a recycled row left there.
			if(mHideCounter){
				TextView counter = (TextView) v.findViewById(R.id.GroupListRow$textViewNumber);
				counter.setVisibility(View.GONE);
			}
			
		}
		return v;
	}


}

/*
 * Feeds an Android ExpandableListView from a list of ListItem groups, each carrying its own
 * children. getGroupCount and getChildrenCount tell the list how many rows exist, and getGroup and
 * getChild look rows up by position for the two view methods. Those methods inflate the group or
 * child row layout only when no view is passed back, then refill it from the item. AddItem appends
 * groups and their children to the same list the caller passed in.
 */
package norbero.twovoice.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import norbero.twovoice.R;

public class NorberoExpandableListAdapter extends BaseExpandableListAdapter
{

	private ArrayList<ListItem> items;
	protected String lastString=new String();
	LayoutInflater vi=null;
	
	protected Context context;

	/**
	 * Keeps the caller's list by reference, so later changes to it show in the adapter; the
	 * inflater is fetched once here and shared by both view methods.
	 */
	public NorberoExpandableListAdapter(Context con, int textViewResourceId, ArrayList<ListItem> items) 
	{
		context=con;
		this.items = items;
		vi= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public NorberoExpandableListAdapter(Context con, int textViewResourceId,ArrayList<ListItem> items, int counter) 
	{
		context=con;
		this.items = items;
		vi= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	}

	/**
	 * contains relies on ListItem's equals, which is not overridden, so a head is added only if
	 * this same object is absent; its children are appended even when it was already present, so
	 * repeating a call adds them again.
	 */
	public void AddItem(ListItem head, ArrayList<ListItem> childrens)
	{
		
		if (null!=head)
		{
			if (items.contains(head)==false)
				items.add(head);
			
			if (null!=childrens)
			{
				for (ListItem child : childrens)
				{
					head.addChild(child);
				}
			}
		}
		
		
	}
	
	
	
	@Override
	public Object getChild(int groupPosition, int childPosition) 
	{
		Object item=null;
		ListItem actual=null;
		
		
		
		// An out-of-range groupPosition or childPosition throws IndexOutOfBoundsException; only a
		// null group entry yields null.
		actual = items.get(groupPosition);

		
		if (null != actual)
			item = actual.getItems().get(childPosition);

		return item;
	}

	/**
	 * Ids are just positions, which is why hasStableIds reports false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) 
	{
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) 
	{
		ListItem child=(ListItem) getChild(groupPosition, childPosition);
	
		// A null view means there is nothing to recycle, so a new row is inflated; otherwise the
		// old row is refilled in place.
		if (view == null) 
		{
		    view = vi.inflate(R.layout.childlistrow, null);
		}
		
		int idImage= R.id.ChildListRow$ImageViewIcon;
		int idTextViewLabel=  R.id.ChildListRow$TextViewLabel;
		
		if (child != null) 
		{

			RelativeLayout rl=(RelativeLayout) view.findViewById(R.id.ChildListRow);
			rl.setBackgroundResource(child.getBackGroundColor());
		
			ImageView iv =  (ImageView)view.findViewById(idImage);
			TextView tv =(TextView) view.findViewById(idTextViewLabel);
		
			iv.setImageResource(child.mIconId);
			

			if (-1 != child.mMainTextId)
				tv.setText(child.mMainTextId);
			else
				tv.setText(child.mMainText);

			
		}
		
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) 
	{
		ListItem item = items.get(groupPosition);
		ArrayList<ListItem> chList = (ArrayList<ListItem>) item.getItems();
		return chList.size();
	}

	@Override
	public Object getGroup(int groupPosition) 
	{
		return items.get(groupPosition);
	}

	@Override
	public int getGroupCount() 
	{
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition) 
	{
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) 
	{
		
		ListItem group=(ListItem) getGroup(groupPosition);
		
		View v = convertView;
		if (v == null) 
		{
		    v = vi.inflate(R.layout.grouplistrow, null);
		}
		
		int idImage= R.id.GroupListRow$ImageViewIcon;
		int idTextViewLabel=  R.id.GroupListRow$TextViewLabel;
		
		
		if (group != null) 
		{
			RelativeLayout rl=(RelativeLayout) v.findViewById(R.id.GroupListRow);
			rl.setBackgroundResource(group.getBackGroundColor());
		
			ImageView iv =  (ImageView)v.findViewById(idImage);
			TextView tv =(TextView) v.findViewById(idTextViewLabel);
			iv.setImageResource(group.mIconId);
			
			if(-1 != group.mMainTextId)
				tv.setText(group.mMainTextId);
			else
				tv.setText(group.mMainText);
			
			TextView tcounter=(TextView) v.findViewById(R.id.GroupListRow$textViewNumber);
			// The counter shows only when positive, e.g. 3 shows "3" while 0 or -2 hides it; both
			// branches set visibility because a recycled row may still carry the other state.
			if(group.getCounter()<=0)
				tcounter.setVisibility(View.GONE);
			else
			{
				tcounter.setText(Integer.toString(group.getCounter()));
				tcounter.setVisibility(View.VISIBLE);
			}
		}
		
	
		return v;

	}



	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
	    return true;
	}

}

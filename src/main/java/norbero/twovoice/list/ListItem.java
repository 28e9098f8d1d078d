/*
 * Holds one row of a two-level list: an icon resource, a label given either as a string resource
 * id or as literal text, a counter, a background resource and an owned list of child rows that
 * adapters show as the second level.
 */
package norbero.twovoice.list;


import java.util.ArrayList;

public class ListItem 
{
	public int mIconId;
	public int mMainTextId;
	public CharSequence mMainText;
	protected int mCounter;
	private int mBackgroundColor=android.R.color.black;
	private ArrayList<ListItem> mItems;

	
	/**
	 * A text id of -1 means "not set", so adapters show mMainText instead.
	 */
	public ListItem()
	{
		mIconId=-1;
		mMainTextId=-1;
		mMainText=null;
		mCounter=0;
		mItems=new ArrayList<ListItem>();
	}
	public ListItem(int icon,int text)
	{
		mIconId=icon;
		mMainTextId=text;
		mMainText=null;
		mCounter=0;
		mItems=new ArrayList<ListItem>();
	}
	public ListItem(int icon,int text,int backgroundColor)
	{
		mIconId=icon;
		mMainTextId=text;
		mMainText=null;
		mBackgroundColor=backgroundColor;
		mCounter=0;
		mItems=new ArrayList<ListItem>();
	}
	public ListItem(int icon, CharSequence mainText) 
	{
		mIconId=icon;
		mMainTextId=-1;
		mMainText=mainText;
		mCounter=0;
		mItems=new ArrayList<ListItem>();
	}
	
	public void setCounter(int count)
	{
		mCounter=count;
	}
	
	public int getCounter()
	{
		return mCounter;
	}
	
	public void setBackGroundColor(int colorId)
	{
		mBackgroundColor=colorId;
	}
	public int getBackGroundColor()
	{
		return mBackgroundColor;
	}
	/**
	 * Null children are skipped, so the child list never holds null.
	 */
	public void addChild(ListItem child) 
	{
		if (null!=child)
			mItems.add(child); 
		
	}
	
	
	/**
	 * A position outside 0..size-1 returns false instead of throwing, because the exception is
	 * caught here.
	 */
	public boolean removeChild(int position) 
	{     
		try
		{
			if(null==mItems)
				return true;
			else
				return null==mItems.remove(position) ? false : true;
		} 
		catch(IndexOutOfBoundsException ex)
		{
			return false;
		}
	}
	
	public ArrayList<ListItem> getItems() 
	{
		return mItems;
	}
	
	public void clearChildren()
	{
		if (null != mItems)
			mItems.clear();
	}
}

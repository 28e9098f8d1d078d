/*
 * Holds two versions of one list row, enabled and disabled, each with its own icon, label and
 * background; the getters return whichever matches mEnabled, so setEnabled switches all of them at
 * once.
 */
package norbero.twovoice.list;

public class StateListItem 
{
	public int mEnabledIconId;
	public int mDisabledIconId;
	public int mEnabledMainTextId;
	public int mDisabledMainTextId;
	public CharSequence mEnabledMainText;
	public CharSequence mDisabledMainText;
	boolean mEnabled;
	
	/**
	 * Both backgrounds stay black until setBackgroundResId is called.
	 */
	protected int mEnabledBackgroundResId = android.R.color.black;
	protected int mDisabledBackgroundResId = android.R.color.black;
	
	/**
	 * Literal texts stay null here, so the resource ids supply the labels.
	 */
	public StateListItem(int enIcon,int disIcon,int enText,int disText,boolean state)
	{
		mEnabledIconId=enIcon;
		mDisabledIconId=disIcon;
		
		mEnabledMainTextId=enText;
		mDisabledMainTextId=disText;
		
		mEnabledMainText=null;
		mDisabledMainText=null;
			
		mEnabled=state;
	}
	/**
	 * Text ids are set to -1 so that StateListItemAdapter shows the CharSequence labels.
	 */
	public StateListItem(int enIcon,int disIcon,CharSequence enText,CharSequence disText,boolean state)
	{
		mEnabledIconId=enIcon;
		mDisabledIconId=disIcon;
		
		mEnabledMainTextId=-1;
		mDisabledMainTextId=-1;
		
		mEnabledMainText=enText;
		mDisabledMainText=disText;
		
		mEnabled=state;
	}
	public void setEnabled(boolean enabled)
	{
		mEnabled=enabled;

	}
	public boolean isEnabled()
	{
		return mEnabled;
	}
	public void setBackgroundResId(int enId, int disId)
	{
		mEnabledBackgroundResId=enId;
		mDisabledBackgroundResId=disId;
	}
	public int getIconId()
	{
		return true==mEnabled?mEnabledIconId:mDisabledIconId;
	}
	public int getTextId()
	{
		return true==mEnabled?mEnabledMainTextId:mDisabledMainTextId;
	}
	
	public CharSequence getText()
	{
		return true==mEnabled?mEnabledMainText:mDisabledMainText;
	}
	
	public int getBackgroundId()
	{
		return true==mEnabled?mEnabledBackgroundResId:mDisabledBackgroundResId;
	}
}

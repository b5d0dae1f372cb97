/*
 * A compound view that inflates R.layout.user_list and shows an array of DataProtocol.UserItem in
 * its ListView. Callers hand the array to setData, which refreshes the adapter, and attach click
 * and long-click listeners that go straight to the inner list. The adapter inflates a row layout
 * only when there is no view to recycle, caches its four child views in an ItemViewCache tag, and
 * fills name, shortened device id and icons from the item at that position.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class UserList extends LinearLayout{
	public static final String BROADCAST_USER_LIST_CHANGE = "com.bridezo.healthmonitor_md004.USER_LIST_CHANGE";
	
	private ListView mUserList;
    private UserListAdapter mUserListAdapter;
    
    private Context mContext;
    
    public UserList(Context context, AttributeSet attrs) {
    	super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.user_list, this);
    	mUserList = (ListView) findViewById(R.id.user_list);
    	mUserList.setCacheColorHint(0);
        mUserListAdapter = new UserListAdapter();
        mUserList.setAdapter(mUserListAdapter);
    }
    
    /**
     * Held by reference, not copied, so changes to the caller's array show after the next
     * notifyDataSetChanged; null makes the list empty through getCount.
     */
    DataProtocol.UserItem mItems[]; 
    public void setData(DataProtocol.UserItem[] items)
    {
    	mItems = items;
    	mUserListAdapter.notifyDataSetChanged();
    }
    
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
    {
    	mUserList.setOnItemClickListener(onItemClickListener);
    }
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener)
    {
    	mUserList.setOnItemLongClickListener(onItemLongClickListener);
    }
    
    private class UserListAdapter extends BaseAdapter
    {

    	@Override
		public int getCount() {
			return (mItems==null)?0:mItems.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // Rows are inflated only when there is none to recycle; the tag then carries the
	        // cached children, so recycled rows skip findViewById.
	        if(convertView == null)
	        {
	        	convertView = LayoutInflater.from(mContext).inflate(R.layout.user_list_item, null);
	        	ItemViewCache viewCache = new ItemViewCache();
	            viewCache.mTextViewName = (TextView) convertView.findViewById(R.id.user_list_user_name);
	            viewCache.mTextViewId = (TextView) convertView.findViewById(R.id.user_list_user_device_id);
	            viewCache.mHeadIcon = (ImageView) convertView.findViewById(R.id.user_list_head_icon);
	            viewCache.mLockIcon = (ImageView) convertView.findViewById(R.id.user_list_lock_icon);
	            convertView.setTag(viewCache);
	        }
	        
        	ItemViewCache cache = (ItemViewCache) convertView.getTag();
	        
	        // 处理ID过长的情况
        	String id = mItems[position].deviceid;
        	if (id.length() > 4)
        		id = id.substring(0, 4) + " *** " + id.substring(id.length()-4);
        	
        	cache.mTextViewName.setText(mItems[position].name);
        	cache.mTextViewId.setText("[ID : " + id + "]");
	        
	        // The lock icon always gets the unlocked image; a password that is not blank after
	        // trimming changes the head icon instead.
	        cache.mLockIcon.setImageResource(R.drawable.no_lock_icon);
	        if((mItems[position].password!=null)
	        	&& !mItems[position].password.trim().equals(""))
	        {
	        	cache.mHeadIcon.setImageResource(R.drawable.user_lock_icon);
	        }
	        else
	        {
	        	cache.mHeadIcon.setImageResource(R.drawable.user_icon);
	        }
	        
			return convertView;
		}
    }

	private static class ItemViewCache {
		public TextView mTextViewName;
		public TextView mTextViewId;
		public ImageView mHeadIcon;
		public ImageView mLockIcon;
	}
}

/*
 * Drives the settings page of the More section. Four ButtonListItem views act as a one-of-four
 * menu: pressing one marks it, and releasing it replaces the content of mContainer with the
 * matching sub-page. Each sub-page is a TabInterface built fresh against a freshly inflated
 * layout, kept in mCurrentTab and activated, and the previous one is disActivated first. activate
 * shows the page and opens the first sub-page; disActivate hides the page and closes whichever
 * sub-page is current.
 */
package com.bridezo.healthmonitor_md004;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class TabMoreSet implements TabInterface{
	
	private static final String TAG = "TabMoreSet";
	private MainActivity mMainActivity;
	private Handler mHandler;
	private ButtonListItem mButtonSetBlueTooth;
	private ButtonListItem mButtonSetWifi;
	private ButtonListItem mButtonSetAlarm;
	private ButtonListItem mButtonDownload;
	private ButtonListItem[] mButtonList;
	private LinearLayout mContainer; 
	
	private TabMoreSetBt mTabMoreSetBt;
	private TabInterface mCurrentTab;

    /**
     * Returns false so the touch is not consumed and the view's own handling still runs.
     * ACTION_DOWN marks the touched button, and ACTION_UP opens the sub-page for whichever button
     * is marked.
     */
    private View.OnTouchListener mTouchEvent = new View.OnTouchListener() {
    	private int action;

        @Override
		public boolean onTouch(View v, MotionEvent event) {
			action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                	selectButton(v);
                    break;
                case MotionEvent.ACTION_UP:
                	showTab(getSelectedButtonIndex());
                    break;
			 }	
            return false;
		}
    };
    
    /**
     * Clears every button, then marks the one whose id matches v. Ids equal array indexes because
     * the constructor set them, so touching mButtonSetWifi (id 1) selects index 1. A view that
     * matches none falls back to index 0.
     */
    private void selectButton(View v){
		int selectButtonIndex = 0;
		if(selectButtonIndex >= mButtonList.length)	{
			selectButtonIndex = 0;  
		}
		for(int i=0; i<mButtonList.length;i++){		
			mButtonList[i].setSelected(false);
			if( v.getId() == mButtonList[i].getId()){
				selectButtonIndex = i;			
			}
		}
		mButtonList[selectButtonIndex].setSelected(true);		
	}

	/**
	 * Returns the first marked button's index, or 0 when none is marked, so the first sub-page
	 * opens by default.
	 */
	private int getSelectedButtonIndex(){
		for (int i = 0; i < mButtonList.length; i++){
			if (mButtonList[i].mSelected){
				return i;
			}
		}		
		return 0;
	}
	
    /**
     * Old views are removed and the old sub-page disActivated before the new layout is inflated
     * into mContainer. The inflate must come before the sub-page constructor, which finds its
     * views through the activity. An item outside 0 to 3 leaves the container empty and
     * mCurrentTab null.
     */
    protected void showTab(int item) {    	    	    		    		    	
		mContainer.removeAllViews();
		disActivateSubTab();
		switch(item)
		{
		case 0:
			LinearLayout.inflate(mMainActivity, R.layout.more_tab_set_bluetooth, mContainer);
			mCurrentTab = new TabMoreSetBt(mMainActivity,mHandler);
			mCurrentTab.activate();			
			break;
		case 1:
			LinearLayout.inflate(mMainActivity, R.layout.more_tab_set_wifi, mContainer);
			mCurrentTab = new TabMoreSetWifi(mMainActivity, mHandler);
			mCurrentTab.activate();
			break;
		case 2:	
			LinearLayout.inflate(mMainActivity, R.layout.more_tab_set_alarm, mContainer);
			mCurrentTab = new TabMoreSetAlarm(mMainActivity,mHandler);
			mCurrentTab.activate();			
			break;
		case 3:	
			LinearLayout.inflate(mMainActivity, R.layout.more_tab_download, mContainer);
			mCurrentTab = new TabMoreDownload(mMainActivity,mHandler);
			mCurrentTab.activate();			
			break;		
		default:
			break;
		}
		
	}
    
    /**
     * Nulls mCurrentTab after disActivating it, so a second call does nothing and a sub-page's
     * receiver is not unregistered twice.
     */
    private void disActivateSubTab()
    {
    	if (mCurrentTab != null)
    	{
    		mCurrentTab.disActivate();
    	}
    	mCurrentTab = null;
    }
		
	public TabMoreSet(MainActivity mainActivity, Handler mHandler){
		this.mMainActivity = mainActivity;
		this.mHandler = mHandler;
		mButtonSetBlueTooth = (ButtonListItem) mMainActivity.findViewById(R.id.more_set_bluetooth);
		mButtonSetWifi = (ButtonListItem) mMainActivity.findViewById(R.id.more_set_wifi);
		mButtonSetAlarm = (ButtonListItem) mMainActivity.findViewById(R.id.more_set_alarm);
		mButtonDownload = (ButtonListItem) mMainActivity.findViewById(R.id.more_set_download);
		mContainer = (LinearLayout) mainActivity.findViewById(R.id.more_set_container);
		
		mButtonList = new ButtonListItem[]{
				mButtonSetBlueTooth,
				mButtonSetWifi,
				mButtonSetAlarm,
				mButtonDownload
				};
		
		// Ids are overwritten with 0 to 3, which selectButton relies on to map a touched view back
		// to its index.
		for (int i = 0; i < mButtonList.length; i++){
			mButtonList[i].setId(i);
			mButtonList[i].setSelected(false);
			mButtonList[i].setClickable(true);
			mButtonList[i].setOnTouchListener(mTouchEvent);
		}
	}
	
	@Override
	public void activate() {
		Debug.d(TAG, "activate");
		mMainActivity.findViewById(R.id.layout_more_set).setVisibility(View.VISIBLE);
		selectButton(mButtonList[0]);
		showTab(0);				
	}
	
	@Override
	public void disActivate() {
		Debug.i(TAG, "disActivate");
		mMainActivity.findViewById(R.id.layout_more_set).setVisibility(View.INVISIBLE);
		disActivateSubTab();
	}

	/**
	 * Returns 3, while the Bluetooth and alarm sub-pages return 0.
	 */
	@Override
	public int getCurrentTabId() {
		return 3;
	}

}

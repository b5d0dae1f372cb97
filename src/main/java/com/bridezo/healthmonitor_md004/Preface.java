/*
 * Splash screen that loads global settings, chooses orientation and language, shows the pre_face
 * layout, then after about a second starts LoginActivity and finishes. init runs before
 * super.onCreate so GlobalInfo and the locale are set before the layout is inflated. A background
 * thread sleeps for the delay and posts SHOW_LOGIN to a static Handler, which acts on the static
 * mContext. onDestroy clears mContext only when it still points to this instance.
 */
package com.bridezo.healthmonitor_md004;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Locale;

public class Preface extends Activity {
	protected static final int SHOW_LOGIN = 0;
	protected static final long PRE_FACE_SHOW_TIME = 1000;// 1 s
	private static final String TAG = "Preface";
	private static Preface mContext = null;
	/**
	 * Index into GlobalInfo.mLocales written before settings are restored in init.
	 */
	private static final int FIXED_LANGUAGE = 1;

	private GlobalInfo mGlobalInfo = null;

	/**
	 * mContext refers to the most recently created Preface until it is destroyed. Message 0
	 * (SHOW_LOGIN) is ignored when it is null.
	 */
	private static final Handler mPreHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_LOGIN:
				if (mContext != null) {
					Intent intent = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(intent);
					mContext.finish();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come first: orientation and the layout below read the display flag and locale that
		// init sets.
		init();

		super.onCreate(savedInstanceState);
		setRequestedOrientation(GlobalInfo.getDefaultInstance().mDisplayInLandscape ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.pre_face);
		mContext = this;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// The delay runs on a separate thread so the splash can draw; the handler, not
					// this thread, starts the next screen.
					Thread.sleep(PRE_FACE_SHOW_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mPreHandler.sendEmptyMessage(SHOW_LOGIN);
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash screen left before the delay ends opens no login screen and is not kept.
		if (mContext == this)
			mContext = null;
	}

	private void init() {
		mGlobalInfo = GlobalInfo.getDefaultInstance();
		mGlobalInfo.get(getApplicationContext(), mGlobalInfo);
		
		Debug.i(TAG, "getAspectRatio() = " + getAspectRatio());

		// The ratio is long side over short side, so it does not depend on how the device is held.
		// A 1024x768 screen gives 1.33 and is shown in landscape; 1280x800 gives 1.6 and is shown
		// in portrait.
		if (getAspectRatio() < 1.5) {
			GlobalInfo.mDisplayInLandscape = true;
		} else {
			GlobalInfo.mDisplayInLandscape = false;
		}
		
		//Setting language
		GlobalInfo.mLanguageSelect = FIXED_LANGUAGE;
		mGlobalInfo.restore(getApplicationContext());

		// An index outside mLocales is reset to 0 and the settings are restored again before the
		// locale array is indexed.
		if (GlobalInfo.mLanguageSelect < 0 ||
				GlobalInfo.mLanguageSelect >= GlobalInfo.mLocales.length) {
			GlobalInfo.mLanguageSelect = 0;
			mGlobalInfo.restore(getApplicationContext());
		}

		Locale l = GlobalInfo.mLocales[GlobalInfo.mLanguageSelect];
		// Setting both the default locale and the resource configuration makes strings loaded from
		// here on use the chosen language.
		Locale.setDefault(l);
		Configuration config = new Configuration();
		config.locale = l;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	private float getAspectRatio() {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);

		float width = metrics.widthPixels;
		float height = metrics.heightPixels;

		// Always 1 or more, since the larger side is divided by the smaller.
		return width > height ? width/height : height/width;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The chosen locale replaces the system one before super applies the change.
		newConfig.locale = GlobalInfo.mLocales[GlobalInfo.getDefaultInstance().mLanguageSelect];
		super.onConfigurationChanged(newConfig);

		setRequestedOrientation(GlobalInfo.getDefaultInstance().mDisplayInLandscape ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}

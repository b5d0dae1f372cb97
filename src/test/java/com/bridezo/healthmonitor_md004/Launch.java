/*
 * Runs under native graphics mode, so drawing the decor view into a Bitmap gives real pixels for
 * the PNG. The app's first screen must start the next activity within the polling window, or the
 * login screen is built without its Intent.
 */
package com.bridezo.healthmonitor_md004;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on its host, Robolectric: builds Preface, lets the looper run until LoginActivity
 * is on screen, prints the texts on it and saves a screenshot to target/login.png.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		ActivityController<Preface> preface = Robolectric.buildActivity(Preface.class).setup();
		Intent next = null;
		// Up to 100 polls of 50 ms give Preface about 5 s to start the next activity; if it never
		// does, next is still null when the loop ends.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(preface.get()).getNextStartedActivity();
		}
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		View root = login.getWindow().getDecorView();
		System.out.println("On screen: " + login.getClass().getSimpleName());
		printTexts(root);

		// The decor view has its size from the layout setup() ran; a width or height of 0 would
		// make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and FileOutputStream fails if
		// target/ does not exist there.
		File png = new File("target/login.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Hidden subtrees are skipped whole, INVISIBLE and GONE alike, so only text a user could
		// see is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out so that only labels with content show.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

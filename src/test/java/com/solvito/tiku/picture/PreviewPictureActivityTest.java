/*
 * Tests the picture preview screen under Robolectric. Each test starts the activity with a
 * "previewURL" extra and waits until tv_current_matrix shows the rectangle the picture occupies.
 * It then dispatches synthetic taps to iv_photo and checks the rectangle, the toasts, whether the
 * screen is finishing, and its exit animations. showPicture writes a 200x100 PNG into a temporary
 * folder and opens it. shown() parses the rectangle text back into numbers.
 */
package com.solvito.tiku.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.jinrong.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The shadow of the main looper: idle() runs tasks already queued, and idleFor() also moves
	 * the fake clock forward.
	 */
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	private PreviewPictureActivity activity;
	private View photo;
	private TextView matrix;

	/**
	 * Builds the activity and runs it through setup(), which covers create, start and resume. It
	 * then waits for the picture to appear.
	 */
	private ActivityController<PreviewPictureActivity> open(String url) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewPictureActivity.class);
		ActivityController<PreviewPictureActivity> controller = Robolectric
				.buildActivity(PreviewPictureActivity.class, intent.putExtra("previewURL", url)).setup();
		activity = controller.get();
		photo = activity.findViewById(R.id.iv_photo);
		matrix = activity.findViewById(R.id.tv_current_matrix);
		// Polls at most 500 times with 10 ms sleeps, about 5 s of real time, until the rectangle
		// text is non-empty. It returns even if the text never appears, and the failed-load test
		// relies on that.
		for (int i = 0; i < 500 && matrix.getText().length() == 0; i++) {
			looper.idle();
			Thread.sleep(10);
		}
		return controller;
	}

	/** Opens a 200x100 picture; returns the rectangle shown for it. */
	private RectF showPicture() throws Exception {
		File picture = tmp.newFile("p.png");
		// An all-black 200x100 image, so the expected 2:1 shape of the shown rectangle is known in
		// advance.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", picture);
		open("file://" + picture.getPath());
		return shown();
	}

	private RectF shown() {
		// Drops every character except digits, '.', ',' and '-', then splits on commas. For
		// example, "RectF(0.0, 190.0, 480.0, 430.0)" becomes left 0, top 190, right 480, bottom
		// 430. The '-' is kept because the left and top edges go negative after zooming.
		String[] v = matrix.getText().toString().replaceAll("[^0-9.,-]", "").split(",");
		return new RectF(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]));
	}

	/**
	 * Sends one tap, DOWN and then UP 10 ms later, at the same point.
	 */
	private void tap(float x, float y, long time) {
		photo.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
		// Advancing past the double-tap timeout, plus a 50 ms margin, lets the gesture detector
		// confirm a single tap instead of waiting for a second one.
		looper.idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}

	@Test
	public void loadedPictureShowsItsRectangleAndFollowsZoom() throws Exception {
		RectF rect = showPicture();
		// fitted to the width and centred, its 2:1 shape kept
		assertEquals(photo.getWidth(), rect.width(), 0.5f);
		assertEquals(rect.width() / 2, rect.height(), 0.5f);
		// Vertical centring: the rectangle's middle lies at half the view's height.
		assertEquals(photo.getHeight() / 2f, rect.centerY(), 0.5f);

		// The first DOWN/UP pair and the tap 100 ms later both fall within the double-tap timeout,
		// so together they count as one double tap.
		long time = SystemClock.uptimeMillis();
		photo.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
		tap(rect.centerX(), rect.centerY(), time + 100); // a double tap zooms in
		// Gives the zoom animation a second of fake time to finish before the rectangle is read
		// again.
		looper.idleFor(Duration.ofSeconds(1));
		assertTrue(shown().width() > rect.width() * 1.5f);
	}

	@Test
	public void tapOnPictureToastsItsPercentAndCancelsTheToastBefore() throws Exception {
		RectF rect = showPicture();
		// A quarter of the width in from the left edge, at mid height, so the expected position is
		// X 25.00 % and Y 50.00 %.
		tap(rect.left + rect.width() / 4, rect.centerY(), SystemClock.uptimeMillis());
		assertEquals("Photo Tap! X: 25.00 % Y:50.00 %", ShadowToast.getTextOfLatestToast());
		Toast first = ShadowToast.getLatestToast();
		// A second tap on the picture must cancel the toast still showing and replace it with a
		// new one, without closing the screen.
		tap(rect.centerX(), rect.centerY(), SystemClock.uptimeMillis());
		assertTrue(shadowOf(first).isCancelled());
		assertNotSame(first, ShadowToast.getLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void tapBesidePictureClosesTheScreen() throws Exception {
		showPicture();
		// The point (5, 5) lies outside the fitted rectangle, which is centred vertically and only
		// half as tall as it is wide.
		tap(5, 5, SystemClock.uptimeMillis());
		assertTrue(activity.isFinishing());
		// The screen closes with these enter and exit animations, set as the pending transition.
		assertEquals(R.anim.animation, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.animation_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void pictureThatFailsToLoadLeavesTheScreenOpenAndItClosesWithoutError() throws Exception {
		// Loading a missing file: open() waits its full ~5 s because the rectangle text never
		// appears.
		ActivityController<PreviewPictureActivity> controller = open("file://" + tmp.getRoot() + "/missing.png");
		assertFalse(activity.isFinishing());
		assertEquals("", matrix.getText().toString());
		// Running the controller through pause, stop and destroy must not throw, even though no
		// picture was ever shown.
		controller.pause().stop().destroy();
	}
}

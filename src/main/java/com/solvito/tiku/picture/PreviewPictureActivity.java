/*
 * Shows one picture in full screen. Its address comes from the launching intent's extras under
 * "previewURL" and is loaded through the application's shared image loader. A PhotoViewAttacher is
 * bound to the image view only when that load completes, and its three listeners are registered at
 * the same moment, so zooming, taps and the matrix readout do nothing until the bitmap is in
 * place.
 */
package com.solvito.tiku.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.jinrong.R;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.util.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full-screen preview of one image; pinch/zoom handling is attached only after the image finishes
 * loading; a tap on the picture shows where, a tap beside it closes the screen.
 */
public class PreviewPictureActivity extends Activity {
	private PhotoViewAttacher mAttacher;

	private ImageView mImageView;
	private TextView mCurrMatrixTv;
	private Toast mCurrentToast;
	final static String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";
	private TextView mBack;

	/**
	 * The title feature is requested before super.onCreate and setContentView because a window
	 * feature can no longer be requested once content has been added.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置背景
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_picture);
		findViews();
		// 初始化数据
		initData();
	}

	private void findViews() {
		mImageView = findViewById(R.id.iv_photo);
		mCurrMatrixTv = findViewById(R.id.tv_current_matrix);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {

		Bundle bundle = getIntent().getExtras();
		String picUrl = bundle.getString("previewURL");
		// 加载现实图片
		ExamApplication.imageLoader.displayImage(picUrl, mImageView,
				Utils.options, new ImageLoadingListener() {

					public void onLoadingStarted(String imageUri, View view) {
					}

					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// The attacher is built here rather than in onCreate so it wraps a view
						// that already holds the loaded bitmap; if loading fails or is cancelled,
						// mAttacher stays null.
						mAttacher = new PhotoViewAttacher(mImageView);

						mAttacher.setOnViewTapListener(new ViewTapListener());
						mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
						mAttacher.setOnPhotoTapListener(new PhotoTapListener());
					}

					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The attacher is null when the image never finished loading, and then there is nothing to
		// clean up.
		if (mAttacher != null)
			mAttacher.cleanup();
	}

	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
			// Shows the displayed picture's current bounds, which change on every zoom or pan.
			mCurrMatrixTv.setText(rect.toString());
		}

	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			// Tap coordinates arrive as fractions of the picture, so a tap at 0.25 and 0.5 shows
			// "X: 25.00 % Y:50.00 %".
			float xPercentage = x * 100f;
			float yPercentage = y * 100f;

			// Cancelling the previous toast stops fast repeated taps from stacking up a queue of
			// messages.
			if (mCurrentToast != null) {
				mCurrentToast.cancel();
			}
			mCurrentToast = Toast.makeText(PreviewPictureActivity.this,
					String.format(PHOTO_TAP_TOAST_STRING, xPercentage, yPercentage), Toast.LENGTH_SHORT);
			mCurrentToast.show();

		}
	}

	private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {

		@Override
		public void onViewTap(View view, float x, float y) {
			PreviewPictureActivity.this.finish();
			// This is called right after finish so the screen closes with these animations instead
			// of the default transition.
			PreviewPictureActivity.this.overridePendingTransition(
					R.anim.animation, R.anim.animation_right_out);
		}
	}
}

/*
 * Runs a one-shot photo capture: onCreate loads the layout and initViews wires the button, whose
 * click starts the system camera with a fixed output file in external storage. When the camera
 * returns OK, onActivityResult asks the media scanner to index that file, decodes it downsampled
 * by a factor based on 1024 pixels, turns it upright from its EXIF tag, shows it and finishes the
 * activity. The file stays on disk under the same name that picture_data later reads and deletes.
 */
package com.iflytek.bio_feature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class camera_pic extends Activity {
	
	private Bitmap mImage = null;
	/**
	 * Set on each button click and read in onActivityResult; it stays null if no capture was
	 * started here, in which case the result handler returns early.
	 */
	private File mPictureFile;
	private Button button;
	
	private void initViews()
	{
		button = (Button) findViewById(MResource.getIdByName(getApplication(), "id", "btn_photo"));
		if(button == null)
			Log.e("iflytek","can not find button id, error.");

		button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				mPictureFile = new File(Environment.getExternalStorageDirectory(),
			              "picture123456789.jpg");

				Intent intent = new Intent();
				intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
				intent.putExtra("autofocus", true); // 自动对焦
	            // 指定开启系统相机的Action
	            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
	            // The camera app writes the full-size JPEG to this file URI, so the result
	            // intent's data is never read.
	            intent.putExtra(MediaStore.EXTRA_OUTPUT,
	                    Uri.fromFile(mPictureFile));

	            intent.putExtra("orientation", 0);
	            startActivityForResult(intent, 1);
			}

		});
	}


	/**
	 * Maps the EXIF orientation tag to a clockwise angle of 0, 90, 180 or 270; any other tag
	 * value, mirrored ones included, and any read failure give 0.
	 */
	public static int readPictureDegree(String path){  
		int degree=0;  
		try {  
			ExifInterface exifInterface=new ExifInterface(path);  
			int orientation=exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);  
			switch (orientation) {  
			case ExifInterface.ORIENTATION_ROTATE_90:  
				degree=90;  
				break;  
			case ExifInterface.ORIENTATION_ROTATE_180:  
				degree=180;  
				break;  
			case ExifInterface.ORIENTATION_ROTATE_270:  
				degree=270;  
				break;  
			}  
		} catch (IOException e) {  
			e.printStackTrace();  
		}  
		return degree;  
	}  

	private void updateGallery(String filename)  
	{  
		MediaScannerConnection.scanFile(this,  
				new String[] { filename }, null,  
				new MediaScannerConnection.OnScanCompletedListener() {  
			public void onScanCompleted(String path, Uri uri) {  
			}  
		});  
	}  

	/**
	 * Returns a new bitmap drawn through a rotation matrix with filtering; for 90 or 270 the sides
	 * swap, e.g. 1000x750 becomes 750x1000.
	 */
	public static Bitmap rotateImage(int angle, Bitmap bitmap){
		Bitmap returnBm = null;
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return returnBm;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(getApplication(), "layout", "bio_photo"));
		initViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.v(String.valueOf(mPictureFile),"5");
		if (resultCode != RESULT_OK) return;
		
		Log.v(String.valueOf(mPictureFile),"5");

		String path = null;
		if (requestCode == 1) {
			if (mPictureFile == null) return;
			path = mPictureFile.getAbsolutePath();
			updateGallery(path);
		}

		BitmapFactory.Options options= new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight. The longer side over 1024 is rounded
		// up, so a 4000x3000 photo gives ceil(3.9) = 4; Math.max keeps the factor at least 1 for
		// small images or a failed bounds read.
		options.inJustDecodeBounds = true;
		mImage = BitmapFactory.decodeFile(path, options);
		options.inSampleSize = Math.max(1, (int) Math.ceil(Math.max((double)options.outWidth / 1024f, (double)options.outHeight / 1024f)));
		options.inJustDecodeBounds = false;
		mImage = BitmapFactory.decodeFile(path, options);
		
		int degree = readPictureDegree(path);
		if(degree != 0)
		{
			mImage = rotateImage(degree,mImage);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		mImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		ImageView view = (ImageView) findViewById(MResource.getIdByName(getApplication(), "id", "btn_img"));
		view.setImageBitmap(mImage);

		finish();
	}
}

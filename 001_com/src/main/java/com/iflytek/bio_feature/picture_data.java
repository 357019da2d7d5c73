/*
 * Turns the photo left by camera_pic into upload-ready JPEG bytes: get_picture_data decodes the
 * fixed external-storage file downsampled, rotates it per its EXIF tag, re-encodes it to about 300
 * KB and deletes the file, returning null when no file exists.
 */
package com.iflytek.bio_feature;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class picture_data {

	private Bitmap mImage = null;
	/**
	 * Holds the bytes from the most recent successful call.
	 */
	private byte[] mImageData = null;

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

	public static Bitmap rotateImage(int angle, Bitmap bitmap){
		Bitmap returnBm = null;
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return returnBm;
	}

	public byte[] get_picture_data() 
	{
		File pictureFile = new File(Environment.getExternalStorageDirectory(),
				"picture123456789.jpg");
		String path = pictureFile.getAbsolutePath();
		Log.i("iflytek",path);
		if (pictureFile.exists()) {
			BitmapFactory.Options options= new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			mImage = BitmapFactory.decodeFile(path, options);
			// Same bounds-only pass and rounding as in camera_pic: a 4000x3000 image decodes with
			// sample size 4.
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
			int quality = 90; 
			// Size is compared in whole kilobytes, so the loop stops once the output is under 301
			// KB; the first retry uses quality 90 and each later one drops 10, e.g. 450 KB at 100
			// then 280 KB at 90 ends after one retry.
			while ( baos.toByteArray().length / 1024>300) {  
				baos.reset();
				mImage.compress(Bitmap.CompressFormat.JPEG, quality, baos);  
				quality -= 10;  
			}

			mImageData = baos.toByteArray();

			// Because the file is removed, a second call without a new capture returns null.
			if (pictureFile.isFile()) {  
				pictureFile.delete();  
			}

			return mImageData;
		}
		return null;
	}
}

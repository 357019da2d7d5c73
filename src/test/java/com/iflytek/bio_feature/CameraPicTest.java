/*
 * Drives the camera_pic screen under Robolectric. Its Photo button asks for a camera picture, and
 * the returned file must be shown scaled and turned before the screen finishes. A result that
 * reaches a recreated screen must be ignored. Views are looked up by resource name through
 * getIdentifier.
 */
package com.iflytek.bio_feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CameraPicTest {

	@Test
	public void showsTheCameraPictureScaledAndTurnedThenFinishes() throws Exception {
		camera_pic screen = Robolectric.buildActivity(camera_pic.class).setup().get();
		Button photo = screen.findViewById(screen.getResources().getIdentifier("btn_photo", "id", screen.getPackageName()));
		assertEquals("Photo", photo.getText().toString());

		photo.performClick();
		// No camera app runs, so the test takes the started intent and plays the camera's part
		// itself.
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		// The camera app writes a 2048x1024 JPEG taken with the phone turned (EXIF: rotate 90).
		File picture = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The test creates the output folder itself, as a camera app would.
		picture.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(2048, 1024, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		ExifInterface exif = new ExifInterface(picture.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());

		ImageView shown = screen.findViewById(screen.getResources().getIdentifier("btn_img", "id", screen.getPackageName()));
		Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// The 2048x1024 picture halved is 1024x512, and the quarter turn from the EXIF tag makes
		// it 512 wide by 1024 high.
		assertEquals(512, bitmap.getWidth());
		assertEquals(1024, bitmap.getHeight());
		// Showing the picture also finishes the screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aPictureResultAfterTheScreenWasRecreatedIsIgnored() {
		ActivityController<camera_pic> controller = Robolectric.buildActivity(camera_pic.class).setup();
		controller.get().findViewById(controller.get().getResources().getIdentifier("btn_photo", "id", controller.get().getPackageName())).performClick();
		// recreate builds a new instance, while the camera was started by the old one.
		camera_pic screen = controller.recreate().get();
		// The result is delivered by a direct call with an empty intent; the new screen neither
		// finishes nor fails.
		screen.onActivityResult(1, Activity.RESULT_OK, new Intent());
		assertFalse(screen.isFinishing());
	}
}

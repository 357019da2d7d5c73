/*
 * Checks that picture_data reads a large, EXIF-rotated JPEG from external storage and returns it
 * turned, scaled and compressed to at most 300 KB. It also checks that the file is then deleted,
 * so a second call gives null.
 */
package com.iflytek.bio_feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureDataTest {
    @Test
    public void aLargeRotatedPhotoComesBackScaledTurnedAndSmall() throws Exception {
        // The file's name and folder must match what get_picture_data reads.
        File file = new File(Environment.getExternalStorageDirectory(), "picture123456789.jpg");
        file.getParentFile().mkdirs();
        Bitmap photo = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        // Seeded random colours on every other pixel make the JPEG hard to compress, so the file
        // starts above 300 KB and the size-reducing path runs.
        for (int y = 0; y < 2000; y += 2) {
            for (int x = 0; x < 3000; x += 2) {
                photo.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        assertTrue(file.length() > 300 * 1024);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        byte[] data = new picture_data().get_picture_data();

        assertNotNull(data);
        // This is integer division, so up to 1023 bytes past 300 KB still pass.
        assertTrue(data.length / 1024 <= 300);
        Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length);
        // 3000x2000 turned is 2000x3000; scaled to 1000 high, its width is 2000/3, which truncates
        // to 666.
        assertEquals(666, result.getWidth());
        assertEquals(1000, result.getHeight());
        assertFalse(file.exists());
        assertNull(new picture_data().get_picture_data());
    }
}

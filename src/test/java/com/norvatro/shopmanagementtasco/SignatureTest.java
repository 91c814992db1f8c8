/*
 * Exercises SignatureActivity with Robolectric's native graphics mode, so drawing produces real
 * pixels that can be counted. A stroke is drawn on the capture view and saved; the row in
 * dbo.BOT_Mobile_Signature is MIME Base64 decoded to a JPEG bitmap and its dark pixels counted. A
 * second signature, cleared before saving, must leave a blank image in that same row.
 */
package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {

    private static SignatureActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignatureActivity.class).putExtra("RepairOrderID", "1");
        return Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
    }

    /** A finger stroke through the points (x, y pairs). */
    static void stroke(View view, float... xy) {
        // Points come as x, y pairs: the first pair gets ACTION_DOWN, the last ACTION_UP, the rest
        // ACTION_MOVE; ten values give DOWN, three MOVEs and UP, while a single pair gives only
        // DOWN.
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The event time is the array index in milliseconds, which keeps times increasing;
            // each event is recycled once dispatched.
            MotionEvent event = MotionEvent.obtain(0, i, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The signature saved for order 1, once it is there. */
    private static Bitmap saved() {
        // Waits for exactly one row for order 1, so a later save must replace it rather than add a
        // second.
        Shop.waitFor("the saved signature", () -> Shop.value("SELECT COUNT(*) FROM dbo.BOT_Mobile_Signature WHERE RepairOrderID = 1").equals("1"));
        byte[] jpeg = Base64.getMimeDecoder().decode(Shop.value("SELECT ImageData FROM dbo.BOT_Mobile_Signature"));
        // 0xFF 0xD8 open every JPEG stream, so the image was stored as JPEG before being Base64
        // encoded.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static int darkPixels(Bitmap image) {
        int dark = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // Only the red channel is tested, below 100 of 255.
                dark += Color.red(image.getPixel(x, y)) < 100 ? 1 : 0;
            }
        }
        return dark;
    }

    @Test
    public void signatureIsSavedToTheOrderAndCloseClearsTheNext() {
        Shop.order();
        SignatureActivity first = open();
        stroke(first.findViewById(R.id.SigCaptureDrawView), 20, 40, 60, 80, 100, 40, 140, 80, 180, 40);
        first.findViewById(R.id.SigSaveImageButton).performClick();
        assertEquals("Signature Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(first.isFinishing());
        assertTrue(darkPixels(saved()) > 100);

        // a second signature, cleared before it is saved, takes the place of the first
        SignatureActivity second = open();
        stroke(second.findViewById(R.id.SigCaptureDrawView), 20, 40, 180, 40);
        second.findViewById(R.id.SigCloseImageButton).performClick();
        second.findViewById(R.id.SigSaveImageButton).performClick();
        // Waits rather than asserting, since the earlier dark image stays readable until the blank
        // save replaces it.
        Shop.waitFor("the blank signature", () -> darkPixels(saved()) == 0);
    }
}

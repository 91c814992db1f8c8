/*
 * Robolectric tests of ImageExpandActivity, the full-screen picture screen with a drawing layer
 * over the picture. open() stores a white 200x200 JPEG under the key old-key, starts the screen
 * for it and waits until the bitmap and the drawing layer are laid out. save() taps the save menu
 * item, waits for the screen to finish and returns the one key left in the image map. The tests
 * cover sharing a picture and saving a drawing in place of the old one, how saving behaves before
 * the picture loads or when the upload fails, and drawing after a cancelled touch.
 */
package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import standins.StandIns;

/**
 * Native graphics mode makes bitmaps really draw, compress and decode, so the pixel colours read
 * back in the first test are real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewTest {

    /** The image screen over a white 200x200 picture stored under 'old-key', once it shows it. */
    private static ImageExpandActivity open(ImageExpandActivity.ImageType type, String id) {
        // The picture is compressed to JPEG at quality 90 and put in the image map under old-key,
        // which every test uses as the picture to open.
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        StandIns.images.put("old-key", jpeg.toByteArray());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageExpandActivity.class)
                .putExtra("ImageUnique", "old-key").putExtra("ID", id).putExtra("ImageType", type);
        ImageExpandActivity activity = Robolectric.buildActivity(ImageExpandActivity.class, intent).setup().get();
        ImageView image = activity.findViewById(R.id.ImageExpandImageView);
        // Waits for a 200-pixel-wide bitmap and a drawing layer with non-zero width, so strokes
        // sent afterwards land on a sized view.
        Shop.waitFor("the picture", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 200 && surface(activity).getWidth() > 0);
        return activity;
    }

    /** The drawing layer laid over the picture. */
    private static View surface(ImageExpandActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.ParentLayout);
        // The drawing layer is taken as the last child of ParentLayout, which is the one drawn on
        // top of the picture.
        return layout.getChildAt(layout.getChildCount() - 1);
    }

    /** Saves; the new key, once the screen has closed and the old picture is gone. */
    private static String save(ImageExpandActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        Shop.waitFor("the saved picture", activity::isFinishing);
        // Exactly one picture must remain: the entry for old-key is gone and only the new key is
        // left for iterator().next() to return.
        assertEquals(1, StandIns.images.size());
        return StandIns.images.keySet().iterator().next();
    }

    @Test
    public void picturesAreSharedAndDrawingsSavedInPlaceOfTheOld() {
        Shop.order();
        // Links line item 2 to old-key, so the save has a row to point at the new key.
        Shop.sql("INSERT INTO dbo.BOT_Mobile_LineItemImage (LineItemID, ImageUnique) VALUES (2, 'old-key')");
        ImageExpandActivity activity = open(ImageExpandActivity.ImageType.LineItem, "2");

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The started intent wraps the real one in EXTRA_INTENT; that inner intent must be a JPEG
        // ACTION_SEND carrying a stream.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/jpeg", send.getAction() + " " + send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        SignatureTest.stroke(surface(activity), 20, 20, 100, 100, 200, 200, 300, 300);

        String key = save(activity);
        // The row must now hold the new key and stay the only row, so the save changed the link
        // rather than adding a second one.
        Shop.waitFor("the new link", () -> Shop.sql("SELECT ImageUnique FROM dbo.BOT_Mobile_LineItemImage WHERE LineItemID = 2 AND ImageUnique = ?", key).size() == 1);
        assertEquals("1", Shop.value("SELECT COUNT(*) FROM dbo.BOT_Mobile_LineItemImage"));
        Bitmap saved = BitmapFactory.decodeByteArray(StandIns.images.get(key), 0, StandIns.images.get(key).length);
        // Counts strongly red pixels (red above 180, green below 100) on what was a white picture;
        // more than 50 shows the stroke was saved into the image.
        int red = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                red += Color.red(saved.getPixel(x, y)) > 180 && Color.green(saved.getPixel(x, y)) < 100 ? 1 : 0;
            }
        }
        assertTrue("red pixels of the stroke: " + red, red > 50);
    }

    @Test
    public void failedSavesAreReportedAndSavingWaitsForThePicture() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageExpandActivity.class)
                .putExtra("ImageUnique", "missing").putExtra("ID", "2").putExtra("ImageType", ImageExpandActivity.ImageType.LineItem);
        // Opened with a key that is not in the image map, so the picture never loads and a save at
        // this point must not close the screen.
        ImageExpandActivity early = Robolectric.buildActivity(ImageExpandActivity.class, intent).setup().get();
        shadowOf(early).clickMenuItem(R.id.action_save);
        assertFalse(early.isFinishing());

        Shop.order();
        Shop.sql("INSERT INTO dbo.BOT_Mobile_LineItemImage (LineItemID, ImageUnique) VALUES (2, 'old-key')");
        ImageExpandActivity activity = open(ImageExpandActivity.ImageType.LineItem, "2");
        // the new key cannot be stored on the row
        Shop.sql("ALTER TABLE dbo.BOT_Mobile_LineItemImage ADD CHECK (ImageUnique IS NULL OR ImageUnique = 'old-key')");
        // Saving must end in the upload-failure toast, not in the screen finishing.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        Shop.waitFor("the upload failure", () -> "The image could not be uploaded.".equals(ShadowToast.getTextOfLatestToast()));

        ImageExpandActivity second = open(ImageExpandActivity.ImageType.LineItem, "2");
        // With Port set to "1", the test only requires the saving dialog to close afterwards, not
        // the save to succeed.
        second.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().putString("Port", "1").commit();
        shadowOf(second).clickMenuItem(R.id.action_save);
        Shop.waitFor("the saving dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCancelledGestureKeepsTheDrawingInStep() {
        View surface = surface(open(ImageExpandActivity.ImageType.LineItem, "2"));
        // Down, cancel, down, up, down: the last down starts a third stroke after a cancelled
        // first one and a finished second one.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN}) {
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, 50, 0));
        }
        // a frame drawn during the third stroke
        surface.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
    }
}

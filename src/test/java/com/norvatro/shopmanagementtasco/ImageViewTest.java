package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewTest {

    /** The image screen over a white 200x200 picture stored under 'old-key', once it shows it. */
    private static ImageExpandActivity open(ImageExpandActivity.ImageType type, String id) {
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        StandIns.images.put("old-key", jpeg.toByteArray());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageExpandActivity.class)
                .putExtra("ImageUnique", "old-key").putExtra("ID", id).putExtra("ImageType", type);
        ImageExpandActivity activity = Robolectric.buildActivity(ImageExpandActivity.class, intent).setup().get();
        ImageView image = activity.findViewById(R.id.ImageExpandImageView);
        Shop.waitFor("the picture", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 200 && surface(activity).getWidth() > 0);
        return activity;
    }

    /** The drawing layer laid over the picture. */
    private static View surface(ImageExpandActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.ParentLayout);
        return layout.getChildAt(layout.getChildCount() - 1);
    }

    /** Saves; the new key, once the screen has closed and the old picture is gone. */
    private static String save(ImageExpandActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        Shop.waitFor("the saved picture", activity::isFinishing);
        assertEquals(1, StandIns.images.size());
        return StandIns.images.keySet().iterator().next();
    }

    @Test
    public void picturesAreSharedAndDrawingsSavedInPlaceOfTheOld() {
        Shop.order();
        Shop.sql("INSERT INTO dbo.BOT_Mobile_LineItemImage (LineItemID, ImageUnique) VALUES (2, 'old-key')");
        ImageExpandActivity activity = open(ImageExpandActivity.ImageType.LineItem, "2");

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/jpeg", send.getAction() + " " + send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        SignatureTest.stroke(surface(activity), 20, 20, 100, 100, 200, 200, 300, 300);

        String key = save(activity);
        Shop.waitFor("the new link", () -> Shop.sql("SELECT ImageUnique FROM dbo.BOT_Mobile_LineItemImage WHERE LineItemID = 2 AND ImageUnique = ?", key).size() == 1);
        assertEquals("1", Shop.value("SELECT COUNT(*) FROM dbo.BOT_Mobile_LineItemImage"));
        Bitmap saved = BitmapFactory.decodeByteArray(StandIns.images.get(key), 0, StandIns.images.get(key).length);
        int red = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                red += Color.red(saved.getPixel(x, y)) > 180 && Color.green(saved.getPixel(x, y)) < 100 ? 1 : 0;
            }
        }
        assertTrue("red pixels of the stroke: " + red, red > 50);
    }
}

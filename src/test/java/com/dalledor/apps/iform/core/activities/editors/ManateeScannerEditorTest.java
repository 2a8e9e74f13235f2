/*
 * Checks that ManateeScannerEditor.decode reads text back from a bitmap, running under
 * Robolectric's native graphics mode. A QR code is rendered with ZXing into black and white pixels
 * and must give back the string it encodes. An all-white image must give null.
 */
package com.dalledor.apps.iform.core.activities.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManateeScannerEditorTest {

    /**
     * Renders the text as a QR code requested at 300 by 300. The bitmap takes the matrix's own
     * width and height rather than assuming 300.
     */
    private static Bitmap qrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // Set modules become black and all others white, so the decoder gets a
                // full-contrast image.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    @Test
    public void pictureOfACodeGivesItsText() throws Exception {
        assertEquals("ASSET-0042", ManateeScannerEditor.decode(qrCode("ASSET-0042")));
    }

    @Test
    public void pictureWithoutACodeGivesNothing() {
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts fully transparent. Filling it with white gives a plain
        // image with nothing in it to decode.
        blank.eraseColor(Color.WHITE);
        assertNull(ManateeScannerEditor.decode(blank));
    }
}

/*
 * Wraps an Android Bitmap together with a map of selected EXIF tags, so an image keeps its
 * metadata as it moves between files, byte arrays and JPEG output. One constructor takes a ready
 * bitmap and ExifInterface, and another decodes encoded bytes. The bitmap can also be decoded
 * lazily from the photo path on first request. toJPEGByteArray re-encodes the bitmap, writes the
 * stored tags back into it through a temporary file, and then recycles the bitmap, so a later
 * getImageBitmap call decodes from the path again.
 */
package com.dalledor.apps.iform.core.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

public class ZCBitmap
{

    private Bitmap          mImageBitmap        = null;
    private ExifInterface   mImageMetadata      = null;
    /**
     * Maps tag names to values for the tags listed in initialMetaData, holding only tags that had
     * a non-null value; setMetadata replaces the whole map.
     */
    private HashMap<String, String> metaData    = new HashMap<String, String>();

    /** Path of the photo file the bitmap is decoded from. */
    private String          mPhotoPath;
    private String          mPhotoURL;

    public ZCBitmap()
    {

    }

    /**
     * Copies the known tags out of imageMetadata but does not keep the ExifInterface itself, so
     * mImageMetadata stays null here.
     */
    public ZCBitmap(Bitmap imageBitmap, ExifInterface imageMetadata, String photoPath)
    {
        this.mImageBitmap = imageBitmap;
        initialMetaData(imageMetadata);
        this.mPhotoPath = photoPath;
    }

    // Creates the bitmap and its EXIF metadata from encoded image bytes
    public ZCBitmap(byte[] byteArray)
    {
        try
        {
            // ExifInterface is built from a file path here, so the bytes go to a uniquely named
            // temp file first.
            File temporaryFile = File.createTempFile(UUID.randomUUID().toString(), null);
            FileOutputStream temporaryFileOutputStream = new FileOutputStream(temporaryFile);
            temporaryFileOutputStream.write(byteArray);
            temporaryFileOutputStream.flush();
            temporaryFileOutputStream.close();
            mImageMetadata = new ExifInterface(temporaryFile.getAbsolutePath());
            initialMetaData(mImageMetadata);

            // Decodes from the in-memory bytes, not the temp file; decodeStream returns null on
            // undecodable data without throwing.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArray);
            mImageBitmap = BitmapFactory.decodeStream(inputStream);

            inputStream.close();
            boolean imageDeleteSuccessful = temporaryFile.delete();
            ZLog.i("ZCBitmap", "Temporary file deletion status: " + imageDeleteSuccessful);
        }
        catch (IOException e)
        {
            // On an I/O failure, fields keep whatever was set before the failing step.
            ZLog.w("ZCBitmap", "Cannot convert image to byte array: " + e.getMessage());
        }
    }

    private void initialMetaData(ExifInterface metaData){
        // Same list as in toJPEGByteArray; a tag missing from either list does not survive a
        // bytes-to-JPEG round trip.
        String[] tags = {
                "FNumber", "DateTime", "ExposureTime", "Flash",
                "FocalLength", "GPSAltitude", "GPSAltitudeRef",
                "GPSDateStamp", "GPSLatitude",
                "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef",
                "GPSProcessingMethod", "GPSTimeStamp",
                "ImageLength", "ImageWidth", "ISOSpeedRatings",
                "Make", "Model", "Orientation", "WhiteBalance"
        };

        // A null source leaves the map empty, so the bitmap-based constructor accepts null
        // metadata.
        if (metaData != null)
        {
            for (String tag : tags)
            {
                String value = metaData.getAttribute(tag);
                // Absent tags are skipped, so a photo without GPS data yields no GPS keys at all.
                if (value != null)
                {
                    this.metaData.put(tag, value);
                    ZLog.d("ZCBitmap", "ZCBitmap initialize image meta data tags = " + tag + " data = " + value);
                }
            }
        }
    }

    /**
     * Decodes from mPhotoPath only while no bitmap is held, so repeated calls reuse the first
     * decode.
     */
    public void createImageBitmap()
    {
        if (mImageBitmap == null)
        {
            mImageBitmap = BitmapFactory.decodeFile(mPhotoPath);
        }
    }

    public Bitmap getImageBitmap()
    {
        // create bitmap only when getImageBitmap() is called and the bitmap is not yet created
        if (mImageBitmap == null)
        {
            createImageBitmap();
        }
        return mImageBitmap;
    }

    /**
     * Returns the live map, so a caller's edits change what toJPEGByteArray writes.
     */
    public HashMap<String, String> getMetaData()
    {
        return this.metaData;
    }

    public String getPhotoPath()
    {
        return mPhotoPath;
    }

    public String getPhotoURL()
    {
        return mPhotoURL;
    }


    /**
     * Frees the pixel memory and clears the reference so the lazy decode can run again.
     */
    public void recycle()
    {
        if (mImageBitmap != null)
        {
            mImageBitmap.recycle();
            mImageBitmap = null;
        }
    }

    public void setMetadata(HashMap<String, String> metaData)
    {
        this.metaData = metaData;
    }

    public void setPhotoPath(String photoPath)
    {
        this.mPhotoPath = photoPath;
    }

    public void setPhotoURL(String photoURL)
    {
        this.mPhotoURL = photoURL;
    }

    /**
     * Returns the JPEG bytes at quality 80 with the stored tags embedded, or null if there is no
     * bitmap or any I/O step fails.
     */
    public byte[] toJPEGByteArray()
    {
        ZLog.d("ZCBitmap", "ZCBitmap to JPEG byte array");
        // Create temporary file from the bitmap
        File imageFile;
        byte[] imageByteArray = null;

        try
        {
            createImageBitmap();
            // Reached when no bitmap was held and the photo path decoded to nothing; the catch
            // below turns this into a null result.
            if (mImageBitmap == null) throw new IOException("No bitmap to encode");
            imageFile = File.createTempFile(UUID.randomUUID().toString(), null);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // compress writes no EXIF data, which is why the tags are re-applied from the map
            // afterwards.
            mImageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            byte[] bitmapdata = bos.toByteArray();
            bos.close();
            FileOutputStream fos = new FileOutputStream(imageFile);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();

            ExifInterface exifInterface = new ExifInterface(imageFile.getAbsolutePath());
            String[] tags = {
                    "FNumber", "DateTime", "ExposureTime", "Flash",
                    "FocalLength", "GPSAltitude", "GPSAltitudeRef",
                    "GPSDateStamp", "GPSLatitude",
                    "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef",
                    "GPSProcessingMethod", "GPSTimeStamp",
                    "ImageLength", "ImageWidth", "ISOSpeedRatings",
                    "Make", "Model", "Orientation", "WhiteBalance"
            };

            for (String tag : tags)
            {
                if (metaData != null && metaData.containsKey(tag))
                {
                    exifInterface.setAttribute(tag, metaData.get(tag));
                    ZLog.d("ZCBitmap", "ZCBitmap save data meta data to JPEG image = " + tag + " + " + metaData.get(tag));
                }
            }
            // Rewrites the temp file in place with the attributes set above, before it is read
            // back.
            exifInterface.saveAttributes();

            // Create byte array from the temporary file
            FileInputStream imageFileInputStream = new FileInputStream(imageFile);
            imageByteArray = Util.readByteArrayFromInputStream(imageFileInputStream);
            imageFileInputStream.close();
            boolean imageDeleteSuccessful = imageFile.delete();
            ZLog.i("ZCBitmap", "Temporary file deletion status toJPEGByteArray : " + imageDeleteSuccessful);
        } catch (IOException e)
        {
            ZLog.w("ZCBitmap", "Cannot convert image to byte array: " + e.getMessage());
        }

        // Runs after both success and an I/O failure, so a Bitmap obtained earlier from
        // getImageBitmap is recycled too and can no longer be drawn.
        recycle();
        return imageByteArray;
    }

}

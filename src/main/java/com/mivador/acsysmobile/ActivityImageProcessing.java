/*
 * Captures a "before" and an "after" photo through the system camera, then shrinks, rotates and
 * time-stamps each one and stores it back over its capture file as a low-quality JPEG. Both slots
 * share parallel arrays indexed by BEFORE and AFTER. The field currImageIndex picks the slot that
 * the capture, load and record-writing methods act on, so it must be set before each call. After a
 * new capture, a JSON record holding the photo as Base64 is written to a file for that slot, and
 * the group id is added to a stored list. Leaving the screen recycles the bitmaps and finishes.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivador.acsysmobile.image.ImageBase64Util;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityImageProcessing extends AActivityBase {

    /**
     * Indexed by BEFORE and AFTER to give the record's actiontype text.
     */
    public static final String[] actiontype = {"BEFORE", "AFTER"};

    /**
     * Working bitmaps for a new capture; after processing, bm1 holds the finished photo that img
     * also points to.
     */
    Bitmap bm1;
    Bitmap bm2;

    View btOk = null;

    TextView[] txtView = new TextView[2];

    ImageView[] imageView = new ImageView[2];

    /**
     * Bitmaps shown in the two views; the imgRef entries are only ever recycled in this class.
     */
    Bitmap[] img = new Bitmap[2];
    Bitmap[] imgRef = new Bitmap[2];
    /**
     * Base64 of each slot's processed photo, copied into that slot's JSON record.
     */
    String[] base64Image = new String[2];

    CheckBox chkSkip = null;

    StorageUtil mStorageManager = null;
    /**
     * Slot that loadCapturedImage, onCaptureClicked and onActivityResult act on; it stays -1 until
     * init sets it.
     */
    int currImageIndex = -1;
    File[] currentFile = new File[2];
    JSONObject jsonFile = null;
    public static final int BEFORE = 0;
    public static final int AFTER = 1;
    public static final int COUNT = 2;

    /**
     * Creates the storage helper stamped with the current group id before init runs, because init
     * loads any photo already saved under that group's files.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_imageprocessing);
        setTitle(getString(R.string.title_before_after));

        mStorageManager = new StorageUtil(".mivador");
        mStorageManager.setTimeStamp(getAppData("key@groupid"));
        mStorageManager.init();

        chkSkip = (CheckBox) findViewById(R.id.chkSkip);
        chkSkip.setVisibility(View.GONE);
        btOk = findViewById(R.id.rm_tv_ok);
        txtView[BEFORE] = (TextView) findViewById(R.id.txtBeforeDetail);
        txtView[AFTER] = (TextView) findViewById(R.id.txtAfterDetail);
        imageView[BEFORE] = (ImageView) findViewById(R.id.imgBefore);
        imageView[AFTER] = (ImageView) findViewById(R.id.imgAfter);
        imageView[BEFORE].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onImageCapture(BEFORE);
            }
        });

        imageView[AFTER].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onImageCapture(AFTER);
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClicked();
            }
        });

        init();
    }

    /**
     * Appends groupID to the JSON array stored under "key@groupid@list" unless the stored text
     * already contains it as a substring; a parse failure leaves the list unchanged.
     */
    void addGroupIdToList(String groupID) {
        if (groupID != null) {
            JSONArray groupArray = null;
            String arrValue = getAppData("key@groupid@list", "[]");
            try {
                if (!arrValue.contains(groupID)) {
                    groupArray = new JSONArray(arrValue);
                    groupArray.put(groupID);
                    setAppData("key@groupid@list", groupArray.toString());
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the photos already on disk for both slots; passing 1 decodes each file as stored,
     * without rescaling or writing a record.
     */
    void init() {
        addGroupIdToList(getAppData("key@groupid"));
        currImageIndex = BEFORE;
        loadCapturedImage(1);
        currImageIndex = AFTER;
        loadCapturedImage(1);
        // The stored flag defaults to true, so the box starts unchecked.
        chkSkip.setChecked(!getAppBoolData("key@image@show", true));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Back goes through the same cleanup as the OK button, so the bitmaps are recycled either way.
     */
    @Override
    public void onBackPressed() {
        onOkClicked();
    }

    void onOkClicked() {
        // The views let go of the bitmaps before they are recycled.
        imageView[BEFORE].setImageDrawable(null);
        imageView[AFTER].setImageDrawable(null);
        if (img != null) {
            clearImage(img[BEFORE]);
            clearImage(img[AFTER]);
        }

        if (imgRef != null) {
            clearImage(imgRef[BEFORE]);
            clearImage(imgRef[AFTER]);
        }
        // Saves the inverse of the box, so an unchecked box keeps key@image@show true.
        setAppBoolData("key@image@show", !chkSkip.isChecked());
        finish();
    }

    /**
     * Remembers the tapped slot because onActivityResult gets no slot from the camera and relies
     * on this field to process the right file.
     */
    void onImageCapture(int index) {
        currImageIndex = index;
        onCaptureClicked();
    }

    public void onCaptureClicked() {
        if (mStorageManager != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            // Each slot has its own file from the storage helper; an old photo there is deleted,
            // then the code waits one second before starting the camera.
            currentFile[currImageIndex] = mStorageManager.createImageFile(currImageIndex);
            if (currentFile[currImageIndex].exists()) {
                currentFile[currImageIndex].delete();
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
            // The camera writes its full-size photo into this file; request code 100 is matched in
            // onActivityResult.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentFile[currImageIndex]));
            startActivityForResult(intent, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // A cancelled or failed capture leaves the slot's current photo in place.
            loadCapturedImage(0);
        }
    }

    /**
     * imgType 0 processes a fresh capture; any other value decodes the stored file as it is.
     */
    void loadCapturedImage(int imgType) {
        txtView[currImageIndex].setText("");
        if (mStorageManager != null) {
            currentFile[currImageIndex] = mStorageManager.createImageFile(currImageIndex);
            Logger.writeToSDFile(currentFile[currImageIndex].getAbsolutePath());
        }
        // With no file on disk, the slot keeps only its cleared size text.
        if (currentFile[currImageIndex] != null && !currentFile[currImageIndex].exists()) {
            return;
        }
        // The slot's earlier bitmaps are recycled before new ones replace them.
        clearImage(img[currImageIndex]);
        clearImage(imgRef[currImageIndex]);
        if (imgType == 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
            options.inPurgeable = true;
            options.inInputShareable = true;
            bm1 = BitmapFactory.decodeFile(currentFile[currImageIndex].getAbsolutePath(), options);
            float angle = getDirection(currentFile[currImageIndex].getAbsolutePath());
            // Tries divisors from 7 down to 3, each applied to the original size, and keeps the
            // first that leaves both sides at least 300. A 4000 x 3000 photo stops at 7 with 571 x
            // 428. A 1600 x 1200 photo fails at 7, 6 and 5 and stops at 4 with 400 x 300. An 800 x
            // 600 photo fails every divisor down to 3 (266 x 200) and keeps its own size.
            int inSampleSize = 7;
            int width = bm1.getWidth();
            int height = bm1.getHeight();
            for (int i = inSampleSize; i > 2; i--) {
                width = width / i;
                height = height / i;
                if (height >= 300 && width >= 300) {
                    break;
                } else {
                    width = bm1.getWidth();
                    height = bm1.getHeight();
                }
            }
            bm2 = Bitmap.createScaledBitmap(bm1, width, height, true);
            // At the photo's own size the scaled bitmap is bm1 itself.
            if (bm2 != bm1) {
                clearImage(bm1);
            }
            // rotateBitmap recycles its source, so bm2 is already released by the time clearImage
            // is called on it.
            bm1 = rotateBitmap(bm2, angle);
            clearImage(bm2);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String currentDateTimeString = sdf.format(new Date());
            // The capture time is drawn into the bottom of the image before it is encoded and
            // saved, so both the Base64 copy and the file carry it.
            ActivityImageProcessing.watermark(this.getResources().getDisplayMetrics(), bm1, currentDateTimeString, 255);
            base64Image[currImageIndex] = ImageBase64Util.convert(bm1);
            // Overwrites the camera's file with the processed photo, which init later loads as it
            // is.
            saveBitmap(currentFile[currImageIndex].getAbsolutePath(), bm1);
            sleep(1000);
            img[currImageIndex] = bm1;
        } else {
            img[currImageIndex] = BitmapFactory.decodeFile(currentFile[currImageIndex].getAbsolutePath());
        }
        // Shows the pixel size and the file size in whole kilobytes, e.g. "400 x 300,25 Kb" for a
        // 26000-byte file.
        txtView[currImageIndex].setText(img[currImageIndex].getWidth() + " x " + img[currImageIndex].getHeight()
                + "," + (currentFile[currImageIndex].length() / 1024) + " Kb");
        setImageView(imageView[currImageIndex], img[currImageIndex]);
        // Only a new capture writes its record; a stored one keeps its photo and time.
        if (imgType == 0) {
            generateJson(currImageIndex);
        }
    }

    /**
     * Writes bmp as a JPEG at quality 15, replacing whatever the file held; any I/O error is
     * dropped.
     */
    void saveBitmap(String path, Bitmap bmp) {
        if (bmp == null || path == null) {
            return;
        }
        try {
            File file = new File(path);
            FileOutputStream fOut = new FileOutputStream(file);
            if (bmp != null) {
                if (bmp.compress(Bitmap.CompressFormat.JPEG, 15, fOut)) {
                    Logger.writeToSDFile("Compressed successfully");
                }
            }
            fOut.flush();
            fOut.close();
        } catch (Exception e) {

        }
    }

    /**
     * Reads the EXIF orientation and returns it in degrees; if the file cannot be read, the result
     * stays -1.
     */
    public int getDirection(String path) {
        int result = -1;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Anything other than 180 or 270 is treated as 90.
            result = 90;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = 270;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Sizes the view to the bitmap's pixel dimensions before showing it.
     */
    void setImageView(ImageView imgV, Bitmap bm) {
        if (imgV == null || bm == null) {
            return;
        }
        float width = bm.getWidth();
        float height = bm.getHeight();
        ViewGroup.LayoutParams layoutParams = imgV.getLayoutParams();
        layoutParams.width = (int) (width);
        layoutParams.height = (int) (height);
        imgV.setLayoutParams(layoutParams);
        imgV.setImageBitmap(bm);
        imgV.invalidate();
    }

    /**
     * Returns a new bitmap turned by angle degrees and recycles the source, so callers must not
     * use the source afterwards.
     */
    public Bitmap rotateBitmap(Bitmap source, float angle) {
        int width = source.getWidth();
        int height = source.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, width,
                height, matrix, true);
        if (source != null) {
            source.recycle();
        }

        return rotatedBitmap;
    }

    /**
     * Writes source as a JPEG at the given quality and returns it, or returns null if the file
     * cannot be opened.
     */
    public Bitmap compressBitmap(File file, Bitmap source, int quality) {
        if (source != null) {

            try {
                FileOutputStream fOut = new FileOutputStream(file);
                source.compress(Bitmap.CompressFormat.JPEG, quality, fOut);

            } catch (Exception e) {
                return null;
            }
        }
        return source;
    }

    public static void clearImage(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Draws string in white at the lower left of bmp, on a faint dark band that runs to the bottom
     * edge. The text size is 3% of the bitmap's height but at least 20 px. A 300-high photo gives
     * 9, raised to 20, so the baseline sits at 300 - 30 + 10 = 280. The bitmap must be mutable,
     * since the canvas draws into it.
     */
    public static void watermark(DisplayMetrics dm, Bitmap bmp, String string, int alpha) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int fontSize = (int) (bmp.getHeight() * 0.03f);
        if (fontSize < 20) {
            fontSize = 20;
        }
        Point location = new Point();
        location.x = 5;
        location.y = bmp.getHeight() - (int) (fontSize * 1.5f);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(bmp, 0, 0, null);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#FFFFFF"));
        paint.setAlpha(alpha);
        paint.setTextSize(fontSize);
        paint.setStrokeWidth(5);
        paint.setAntiAlias(true);

        float[] textWidth = new float[string.length()];
        paint.getTextWidths(string, textWidth);
        for (float width : textWidth) {
        }

        Paint textPaint = new Paint(paint);

        textPaint.setColor(Color.parseColor("#20000000"));

        canvas.drawRect(0, location.y - (fontSize + dm.density * 3), bmp.getWidth(), bmp.getHeight(), textPaint);
        paint.setShadowLayer(1f, 5f, 5f, Color.BLACK);
        canvas.drawText(string, location.x, location.y + (fontSize / 2), paint);

    }

    /**
     * Builds the record for slot index from stored app data, the current time and the slot's
     * Base64 photo; if any put fails, an empty object is written instead. BEFORE goes to the
     * storage helper's B file and AFTER to its A file.
     */
    public void generateJson(int index) {
        if (index == -1) {
            return;
        }
        try {

            jsonFile = new JSONObject();
            jsonFile.put("userid", getAppData("com.mivador.IMEI"));
            jsonFile.put("siteid", getAppData("com.mivador.SiteId"));
            jsonFile.put("assetid", "");
            jsonFile.put("actiontype", actiontype[index]);
            jsonFile.put("operationtype", getAppData("com.mivador.LOperation"));
            jsonFile.put("groupid", getAppData("key@groupid"));
            jsonFile.put("capture_datetime", getSimpleDateFormat());
            jsonFile.put("photostring", base64Image[index]);
        } catch (Exception e) {
            jsonFile = new JSONObject();
        }
        if (mStorageManager != null) {
            if (index == BEFORE) {
                mStorageManager.writeFile(mStorageManager.currentJsonTextB, jsonFile.toString());
            } else {
                mStorageManager.writeFile(mStorageManager.currentJsonTextA, jsonFile.toString());
            }
            addGroupID();
        }
    }

    /**
     * Does the same list update as addGroupIdToList and logs the list before and after; membership
     * is again a substring test on the stored text.
     */
    public void addGroupID() {
        String currGroupID = getAppData("key@groupid");
        if (currGroupID == null) {
            return;
        }
        String arrValue = getAppData("key@groupid@list", "[]");
        Logger.writeToSDFile("GROUP_ID:::" + currGroupID);
        Logger.writeToSDFile(arrValue);
        if (!arrValue.contains(currGroupID)) {
            JSONArray groupArray = null;
            try {
                groupArray = new JSONArray(arrValue);
                groupArray.put(currGroupID);
            } catch (Exception e) {
            }
            setAppData("key@groupid@list", groupArray.toString());
            Logger.writeToSDFile(groupArray.toString());
        }
    }

}

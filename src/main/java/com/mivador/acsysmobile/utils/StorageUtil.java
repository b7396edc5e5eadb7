/*
 * Builds and manages file paths inside one directory on external storage, creating that directory
 * when the object is constructed. A caller first supplies a timestamp and then calls init, which
 * derives two photo paths and two JSON text paths from it. The index-based getters hand out File
 * objects for those paths. The read, write and delete helpers work on any path string and report
 * failures only through their return values or a printed stack trace.
 */
package com.mivador.acsysmobile.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

public class StorageUtil {
    String parentPath = null;
    String parentDir = null;
    public String currentPhotoPathA = null;
    public String currentPhotoPathB = null;
    public String currentJsonTextB = null;
    public String currentJsonTextA = null;
    public String currentTimeStamp = null;


    public StorageUtil(String parentDir) {
        this.parentDir = parentDir;
        // With parentDir "acsys" this gives the storage root, a separator, then "acsys". mkdir
        // creates only that last level, its result is ignored, and any exception is swallowed, so
        // construction never fails.
        parentPath = Environment.getExternalStorageDirectory() + File.separator + parentDir;
        try {
            File storageDir = new File(parentPath);
            if (storageDir != null) {
                if (!storageDir.exists()) {
                    storageDir.mkdir();
                }
            }
        } catch (Exception e) {
        }
    }

    public void setTimeStamp(String currentTimeStamp) {
        this.currentTimeStamp = currentTimeStamp;
    }

    /**
     * Must run after setTimeStamp, since concatenating a null timestamp inserts the text "null".
     * With timestamp "123" the names are "123_A.jpg", "123_B.jpg", "123A_JSON.txt" and
     * "123B_JSON.txt". Only the photo names have an underscore before the letter.
     */
    public void init(){
        currentPhotoPathA = parentPath + File.separator + currentTimeStamp + "_A" + ".jpg";
        currentPhotoPathB = parentPath + File.separator + currentTimeStamp + "_B" + ".jpg";
        currentJsonTextA = parentPath + File.separator + currentTimeStamp + "A_JSON" + ".txt";
        currentJsonTextB = parentPath + File.separator + currentTimeStamp + "B_JSON" + ".txt";
        Logger.writeToSDFile( currentPhotoPathA);
        Logger.writeToSDFile( currentPhotoPathB);
        Logger.writeToSDFile( currentJsonTextA);
        Logger.writeToSDFile( currentJsonTextB);

    }

    /**
     * Index 0 selects the B path and every other value, including negatives, selects A. No file is
     * created on disk. Before init the path is null, and new File(null) throws
     * NullPointerException.
     */
    public File createImageFile(int index) {
        if (index == 0) {
            return new File(currentPhotoPathB);
        } else {
            return new File(currentPhotoPathA);
        }
    }

    public File createJsonFile(int index) {
        if (index == 0) {
            return new File(currentJsonTextB);
        } else {
            return new File(currentJsonTextA);
        }
    }


    /**
     * Opening with append false truncates any existing file, so the file ends up holding exactly
     * textline in the platform default charset. A null argument skips the write entirely.
     */
    public void writeFile(String filePath, String textline) {
        if (filePath != null && textline != null) {
            try (FileOutputStream fOut = new FileOutputStream(filePath, false);
                 OutputStreamWriter osw = new OutputStreamWriter(fOut)) {
                osw.append(textline);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends '\n' after every line read, so any non-empty result ends with a newline and "\r\n"
     * endings become "\n". A null path, missing file or read error yields whatever was collected
     * so far, possibly "".
     */
    public String readFile(String filePath) {
        StringBuilder text = new StringBuilder();
        if (filePath != null) {
            try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
            } catch (Exception e) {
            }
        }
        return text.toString();
    }

    /**
     * Returns true only when the file existed and File.delete succeeded. It returns false for a
     * null path, a missing file or a failed delete.
     */
    public boolean deleteFile(String filePath) {
        boolean ret = false;
        if (filePath != null) {
            File f = new File(filePath);
            try {
                if (f.exists()) {
                    ret = f.delete();
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

}

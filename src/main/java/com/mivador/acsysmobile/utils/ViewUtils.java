/*
 * Static helpers for views: resource lookup by name, setting text and images on views found by id,
 * and splitting a list into fixed-size rows. They also manage a processing dialog whose most
 * recent instance and full history are kept in shared static fields, optionally with a timer that
 * dismisses them all. Toasts are logged and the last one is remembered so it can be cancelled.
 */
package com.mivador.acsysmobile.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivador.acsysmobile.GlobalContext;
import com.mivador.acsysmobile.R;

import java.util.ArrayList;
import java.util.List;

public class ViewUtils {

    /**
     * Static, so one toast and one dialog timer are shared across all callers in the process.
     */
    static Toast mToast;
    static CountDownTimer mDialogTimer;

    /**
     * Resolves the id through the application's own resources. getIdentifier returns 0 for an
     * unknown name, and any exception also gives 0, so callers can treat 0 as not found.
     */
    public static int getResId(String name, String defType) {
        try {
            String packageName = GlobalContext.getInstance().getPackageName();
            Resources resources = GlobalContext.getInstance().getPackageManager().getResourcesForApplication(packageName);

            return resources.getIdentifier(name, defType, packageName);
        } catch (Exception exception) {
            return 0;
        }
    }

    public static int getStringResId(String name) {
        return getResId(name, "string");
    }

    public static int getDrawableResId(String name) {
        return getResId(name, "drawable");
    }

    /**
     * The Activity overloads do nothing when the activity is null. The View-based text overload
     * instead skips null or empty text, leaving the previous text in place.
     */
    public static void setTextViewValue(Activity activity, int textViewId, String text) {
        if (activity != null) {
            ((TextView) activity.findViewById(textViewId)).setText(text);
        }
    }

    public static void setTextViewValue(View rootView, int textViewId, String text) {
        if (!TextUtils.isEmpty(text)) {
            ((TextView) rootView.findViewById(textViewId)).setText(text);
        }
    }

    public static void setTextViewValue(Activity activity, View rootView, int textViewId, int stringId) {
        if (activity != null) {
            ((TextView) rootView.findViewById(textViewId)).setText(activity.getString(stringId));
        }
    }

    public static void setImgResource(Activity activity, int imageViewId, int resId) {
        if (activity != null) {
            ((ImageView) activity.findViewById(imageViewId)).setImageResource(resId);
        }
    }

    public static void setImgResource(Activity activity, int imageViewId, Bitmap bm) {
        if (activity != null) {
            ((ImageView) activity.findViewById(imageViewId)).setImageBitmap(bm);
        }
    }

    public static void setImgResource(View rootView, int imageViewId, int resId) {
        ((ImageView) rootView.findViewById(imageViewId)).setImageResource(resId);
    }

    public static void setImgResource(View rootView, int imageViewId, Bitmap bm) {
        ((ImageView) rootView.findViewById(imageViewId)).setImageBitmap(bm);
    }

    /**
     * The row count is the ceiling of size / arraySize: 7 items with arraySize 3 give 2 + 1 = 3
     * rows, the last being [g, null, null]. An arraySize of 0 throws ArithmeticException. Rows are
     * really Object[], so assigning one to a concrete array type such as String[] throws
     * ClassCastException.
     */
    public static <T> ArrayList<T[]> transToArray(int arraySize, List<T> list) {
        ArrayList<T[]> result = new ArrayList<T[]>();
        int row = 0;
        row = list.size() / arraySize + (list.size() % arraySize == 0 ? 0 : 1);
        for (int index = 0; index < row; index++) {
            T[] array = (T[]) new Object[arraySize];
            for (int j = 0; j < arraySize; j++) {
                int location = index * arraySize + j;
                if (location < list.size())
                    array[j] = list.get(location);
            }
            result.add(array);
        }
        return result;
    }

    // show the progress dialog box
    public static ArrayList<ProgressDialog> progressDialogList = null;
    /**
     * The most recently created dialog, which the update methods target. progressDialogList holds
     * every dialog created since the last dismissDialog.
     */
    public static ProgressDialog progressDialog = null;

    /**
     * Cancelling the previous timer leaves only the newest timeout live. Using the duration as the
     * tick interval makes onFinish fire once after millisInFuture, and it dismisses every listed
     * dialog, not just this one.
     */
    public static ProgressDialog createProcessingDialog(final Context context, String msg, int millisInFuture) {
        if (mDialogTimer != null) {
            mDialogTimer.cancel();
        }

        mDialogTimer = new CountDownTimer(millisInFuture, millisInFuture) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                dismissDialog();
            }
        }.start();
        return createProcessingDialog(context, msg);
    }

    /**
     * A showing current dialog is dismissed first. The new one ignores back presses and outside
     * touches. Its width is set after show to 95% of the screen, so 1080 px gives 1026. A null msg
     * keeps the layout's default text and background.
     */
    public static ProgressDialog createProcessingDialog(final Context context, String msg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_layout);
        WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        progressDialog.getWindow().setLayout(Math.round(dm.widthPixels * 0.95f), WindowManager.LayoutParams.WRAP_CONTENT);
        progressDialog.getWindow().setAttributes(params);

        if (msg != null) {
            TextView tv = progressDialog.findViewById(R.id.progressMsg);
            tv.setText(msg);
            LinearLayout ll = progressDialog.findViewById(R.id.progressBg);
            ll.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // Created lazily. Every new dialog is added, and a dialog dismissed on replacement stays
        // in the list until dismissDialog clears it.
        if (progressDialogList == null) {
            progressDialogList = new ArrayList<ProgressDialog>();
        }

        if (progressDialogList != null) {
            progressDialogList.add(progressDialog);
        }
        return progressDialog;
    }

    /**
     * Both overloads change only the latest dialog and do nothing when none exists. The int
     * version takes a string resource id.
     */
    public static void updateProcessingDialog(String text) {
        if (progressDialog != null && text != null) {
            TextView tv = progressDialog.findViewById(R.id.progressMsg);
            tv.setText(text);
        }
    }

    public static void updateProcessingDialog(int textId) {
        if (progressDialog != null) {
            TextView tv = progressDialog.findViewById(R.id.progressMsg);
            tv.setText(textId);
        }
    }

    /**
     * Dismisses every dialog created since the last call, not just the current one, and stops the
     * timeout of a timed dialog so that it cannot dismiss a later one.
     */
    public static void dismissDialog() {
        if (mDialogTimer != null) {
            mDialogTimer.cancel();
        }
        if (progressDialogList != null) {
            for (int idx = 0; idx < progressDialogList.size(); idx++) {
                ProgressDialog prgD = progressDialogList.get(idx);
                if (prgD != null) {
                    prgD.dismiss();
                }
            }
            progressDialogList.clear();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // With the reference cleared, update calls are no-ops until the next dialog is created.
        progressDialog = null;
    }

    /**
     * Each toast is also logged, and the latest one is kept so dismissToastMessage can cancel it.
     */
    public static void showToastMessage(Context context, String msg) {
        Logger.writeToSDFile( "TOAST: "+msg);
        mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Same as the short toast but with LENGTH_LONG. Either one replaces mToast, so
     * dismissToastMessage can cancel only the last toast shown.
     */
    public static void showLongToastMessage(Context context, String msg) {
        Logger.writeToSDFile( "TOAST: "+msg);
        mToast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        mToast.show();
    }

    public static void dismissToastMessage() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

}

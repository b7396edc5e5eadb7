/*
 * Camera screen that only runs the base activity's creation.
 */
package com.mivador.acsysmobile;

import android.os.Bundle;

public class ActivityCamera extends AActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

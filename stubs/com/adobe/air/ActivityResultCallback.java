/*
 * Stand-in for the AIR runtime's ActivityResultCallback: told of each result that reaches the
 * app's activity.
 */
package com.adobe.air;

import android.content.Intent;

public interface ActivityResultCallback {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}

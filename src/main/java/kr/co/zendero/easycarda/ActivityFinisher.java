/*
 * A Runnable that, when run, closes the held activity and every activity below it in the same task
 * through finishAffinity.
 */
package kr.co.zendero.easycarda;

import android.app.Activity;

class ActivityFinisher implements Runnable {

    final Activity activity;
    final CallPopup callPopup;

    ActivityFinisher(CallPopup popup, final Activity activity) {
        this.callPopup = popup;
        this.activity = activity;
    }

    public void run() {
        activity.finishAffinity();
    }
}

/*
 * Activity that closes itself at once in onCreate, showing no layout.
 */
package kr.co.zendero.easycarda;

import android.app.Activity;
import android.os.Bundle;

public class UsbAttach extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}

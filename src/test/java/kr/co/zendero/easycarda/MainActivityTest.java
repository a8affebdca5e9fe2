/*
 * Starts the main screen under Robolectric, gives the USB side 3000 ms of idle time so the reader
 * can answer, then checks the version line and the reader's hardware id shown on screen.
 */
package kr.co.zendero.easycarda;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

	@Test
	public void startsAndShowsItsVersionLineAndTheReadersId() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		usb.idle(3000);
		assertEquals("VER : 1.0.5.7  | Direct", text(main, R.id.tv_main_ver));
		assertEquals("H/W 식별번호 : ##READER-0001", text(main, R.id.tv_main_hwauth));
	}
}

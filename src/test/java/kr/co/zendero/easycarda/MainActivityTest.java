package kr.co.zendero.easycarda;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CardReader;
import standin.UsbReader;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private UsbReader usb;

	@Before
	public void attachReader() {
		usb = UsbReader.attach(RuntimeEnvironment.getApplication(), new CardReader());
	}

	@After
	public void detachReader() {
		usb.detach();
	}

	@Test
	public void startsAndShowsItsVersionLineAndTheReadersId() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		usb.idle(3000);
		assertEquals("VER : 1.0.5.7  | Direct", text(main, R.id.tv_main_ver));
		assertEquals("H/W 식별번호 : ##READER-0001", text(main, R.id.tv_main_hwauth));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

/*
 * The start command: MainActivity in Robolectric with the card reader stand-in attached on USB (the
 * default transport), printing what the main screen shows. Run it with
 *   mvn -q test -Dtest=standin.StartMain -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import android.app.Activity;
import android.widget.TextView;

import kr.co.zendero.easycarda.MainActivity;
import kr.co.zendero.easycarda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartMain {

	@Test
	public void start() {
		UsbReader usb = UsbReader.attach(RuntimeEnvironment.getApplication(), new CardReader());
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		usb.idle(3000);
		System.out.println("==== main screen ====");
		for (int id : new int[] { R.id.tv_main_ver, R.id.tv_main_option, R.id.tv_main_swauth, R.id.tv_main_hwauth,
				R.id.tv_main_intig1, R.id.tv_main_intig2, R.id.tv_main_intig3 }) {
			System.out.println(((TextView) main.findViewById(id)).getText());
		}
		usb.detach();
	}
}

package kr.co.zendero.common;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RecycleUtils {

	/**
	 * Releases the drawables and listeners of a view tree, so that a finished screen lets go of its
	 * images at once.
	 */
	public static void recursiveRecycle(View root) {
		if (root == null)
			return;
		root.setBackground(null);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
			if (!(root instanceof android.widget.AdapterView)) {
				group.removeAllViews();
			}
		}
		if (root instanceof ImageView) {
			Drawable d = ((ImageView) root).getDrawable();
			((ImageView) root).setImageDrawable(null);
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
				d.setCallback(null);
			}
		}
	}
}

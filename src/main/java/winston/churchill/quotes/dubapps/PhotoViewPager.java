/*
 * A ViewPager that treats an IllegalArgumentException from its own touch handling as an event it
 * neither intercepts nor consumes. It also exposes a public activeChild field.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The photo pager of layout photo_main.
 */
public class PhotoViewPager extends ViewPager {
	/**
	 * The page view that currently owns horizontal drags; null means normal paging.
	 */
	public View activeChild;

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// ViewPager can lose track of a pointer during multi-touch.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}

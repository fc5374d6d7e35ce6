/*
 * Resolves theme attributes, colors and manifest themes from a Context, returning 0, a fallback or
 * null when a lookup fails instead of throwing. getActivityTheme and getThemeAttributeInt pair up,
 * and the latter accepts the null the former can return. Every TypedArray is recycled in a finally
 * block after its last read.
 */
package winston.churchill.quotes.dubapps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme and device lookups.
 */
public final class ThemeUtils {
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue tv = new TypedValue();
		// With resolveRefs true, references are followed to their target; a plain value such as a
		// literal color leaves resourceId 0, as does an attribute that does not resolve.
		if (context.getTheme().resolveAttribute(attr, tv, true)) {
			return tv.resourceId;
		}
		return 0;
	}

	public static Context wrapWithTheme(Context context, int themeResId) {
		// A theme id of 0 means no theme, so the caller's context is returned unwrapped.
		if (themeResId == 0) {
			return context;
		}
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getPrimaryTextColor(Context themed) {
		return getTextColor(themed, android.R.attr.textColorPrimary, 0);
	}

	public static int getSecondaryTextColor(Context themed, int fallback) {
		return getTextColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int getTextColor(Context themed, int attr, int fallback) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
		try {
			// An absent attribute gives a null list and therefore the fallback; otherwise only the
			// color of the list's default state is returned.
			if (a.getColorStateList(0) == null) {
				return fallback;
			}
			return a.getColorStateList(0).getDefaultColor();
		} finally {
			a.recycle();
		}
	}

	public static int getColorFromAttr(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	public static Resources.Theme getActivityTheme(Activity activity, String className) {
		try {
			int themeRes = activity.getPackageManager()
					.getActivityInfo(new ComponentName(activity, className), 0).getThemeResource();
			Resources.Theme theme = activity.getResources().newTheme();
			theme.applyStyle(themeRes, true);
			return theme;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getThemeAttributeInt(Resources.Theme theme, int attr) {
		TypedValue tv = new TypedValue();
		if (theme == null || !theme.resolveAttribute(attr, tv, true)) {
			return 0;
		}
		// A reference yields its resource id, and anything else yields its raw data, such as an
		// integer or color value.
		return tv.resourceId != 0 ? tv.resourceId : tv.data;
	}

	public static boolean isTablet(Context context) {
		// smallestScreenWidthDp does not depend on orientation, so a device counts as a tablet in
		// both portrait and landscape once its short side reaches 600 dp.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static int getPreferredGridWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
	}
}

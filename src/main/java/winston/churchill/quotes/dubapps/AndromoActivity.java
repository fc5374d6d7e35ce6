/*
 * Shared base for toolbar screens. onCreate applies detail theme overrides, lets the subclass set
 * its layout, inflates an app bar into the stub, installs the toolbar as the action bar and
 * colours the status bar, in that order. Subclasses supply the layout and the analytics names, and
 * may override the hooks that decide detail mode, Up navigation, the toolbar and window colouring.
 * onStart and onStop open and close the analytics screen. onPostCreate reports no swatch (-1, -1)
 * so subclasses keep the theme colours, and menu icons are tinted with the toolbar theme's text
 * colour.
 */
package winston.churchill.quotes.dubapps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewStub;

/**
 * Base of every toolbar screen: theme overlay, layout hook, app bar and toolbar, Up navigation,
 * the analytics screen, the menu icon tint and the swatch callback.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Null until onCreate finds it, and stays null when the toolbar is disabled or the layout has
	 * no R.id.toolbar.
	 */
	protected Toolbar toolbar;

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Empty by default, meaning the screen names no parent screens.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The style that onCreate lays over the theme when isDetailActivity is true; subclasses may
	 * return another one.
	 */
	protected int getDetailOverridesResId() {
		return R.style.DetailOverrides_UnpinnedNoImage;
	}

	/**
	 * Colours of the toolbar once known, ARGB; -1 means "none, use the theme".
	 */
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
	}

	/** Hook for a late ad start; not called in this build. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (isDetailActivity()) {
			// The overlay must be applied before super.onCreate and setContentView, so views
			// inflated afterwards already see its attributes; passing true lets its values replace
			// those already in the theme.
			getTheme().applyStyle(getDetailOverridesResId(), true);
		}
		super.onCreate(savedInstanceState);

		// The lookups below run after this, so the stub and the toolbar must come from the
		// subclass's layout; either may be absent.
		setContentView();

		ViewStub appBarStub = (ViewStub) findViewById(R.id.app_bar_stub);
		if (appBarStub != null) {
			// A result of 0 means the theme names no app bar layout, and the standard app bar
			// without an image is used instead.
			int layout = ThemeUtils.getAttributeResourceId(this, R.attr.app_bar_layout);
			appBarStub.setLayoutResource(layout != 0 ? layout : R.layout.standard_app_bar_no_image);
			appBarStub.inflate();
		}

		if (isToolbarEnabled()) {
			// The toolbar is looked up only after the stub has been inflated, because the app bar
			// layout may be what contains it.
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				// The Up arrow shows for detail screens and for screens whose parent is reachable;
				// other screens get none.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			}
		}

		// setStatusBarColor exists only from API 21 on. A subclass that returns true from
		// getHandleCustomWindowColor keeps the window colour untouched here.
		if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimaryDark));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startScreen(this, getActivityTitleForAnalytics());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.stopScreen(this);
		AdLoader.stop(this);
	}

	protected void setToolbarTitle(int stringRes) {
		// When no support action bar was set, for example because the toolbar is disabled or
		// missing, the Activity's own title is used.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(stringRes);
		} else {
			setTitle(stringRes);
		}
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		if (tintIcons) {
			// The colour is read from a context wrapped in the toolbar theme, so the icons match
			// the toolbar's text rather than the window's text.
			int color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this,
					ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme)));
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				Drawable icon = item.getIcon();
				if (icon != null) {
					// wrap and mutate give the drawable a state of its own, so the tint does not
					// spread to other users of the same icon resource.
					icon = DrawableCompat.wrap(icon).mutate();
					DrawableCompat.setTint(icon, color);
					item.setIcon(icon);
				}
			}
		}
		// Always true, so the menu is shown even when tinting is skipped.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Below the root, finishing returns to the screen underneath. At the task root there
			// is nothing underneath, so the app's launch Activity is started with CLEAR_TOP before
			// this one finishes.
			if (!isTaskRoot()) {
				finish();
			} else {
				Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Decides whether a screen's parent can be reached, which shows the Up arrow. "material" is
	 * the app's only UI family.
	 */
	public static class ParentChecker {
		public ParentChecker() {
		}

		/**
		 * Reachable only for a non-null Activity in the "material" family; any other family,
		 * including null, gives false.
		 */
		public boolean isReachable(Activity activity, String uiFamily) {
			return activity != null && "material".equals(uiFamily);
		}
	}
}

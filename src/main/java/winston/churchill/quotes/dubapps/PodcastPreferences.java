/*
 * Settings screen that shows PodcastPreferencesFragment under a toolbar with an up button and
 * reports screen start and stop to Analytics. A static helper reads the default play mode that the
 * fragment's list preference stores.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar = null;

    /**
     * Returns STREAM when nothing is stored. The stored string must be a PlayMode constant name,
     * or valueOf throws. The key matches the list preference the fragment looks up.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode mode = PlayMode.STREAM;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String name = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            mode = PlayMode.valueOf(name);
        }

        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.init(this);

        setContentView(R.layout.podcast_preferences_layout);
        // On recreation the fragment manager restores the old fragment, and replace swaps it for
        // the new one instead of stacking a second.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // The toolbar is optional: without it, whatever action bar the theme supplies is
        // configured instead.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes this screen, and the item is still passed on to super.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.startScreen(this, "Podcast Settings");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStart, so the screen is reported only while it is visible.
        AdLoader.stop(this);
        Analytics.stopScreen(this);
    }
}

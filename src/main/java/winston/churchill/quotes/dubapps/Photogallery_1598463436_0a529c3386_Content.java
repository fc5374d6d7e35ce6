/*
 * Shows a swipeable gallery of photos bundled as app assets, with each page's file name, title and
 * caption read by index from string-array resources, and lets the user toggle captions, share a
 * photo or set it as wallpaper. Sharing copies the asset into private app storage and sends it
 * through a file-provider URI. Wallpaper requests first pass a storage-permission check. They then
 * either export a copy into a public Pictures album and offer it through an "attach data" chooser,
 * or stream the asset straight into WallpaperManager. The captionsShown flag is shared by the
 * menu, the page-change callbacks and every page fragment, and it survives recreation through the
 * saved-state bundle. The wallpaperJustSet flag links the wallpaper code to a broadcast receiver
 * that is registered in onCreate and unregistered in onDestroy.
 */
package winston.churchill.quotes.dubapps;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Photogallery_1598463436_0a529c3386_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Both pager fields are assigned in onCreate, and every menu, permission and page callback
     * assumes onCreate has already run.
     */
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    int pendingIndex = -1;
    /**
     * Set to 2 by checkStoragePermission and used for the request made from the rationale dialog,
     * so that both request paths match the code 2 checked in onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean openAtExtraIndex = true;
    /**
     * Computed once at construction; it gates the wallpaper menu entries, the context-menu entry
     * and both wallpaper methods.
     */
    private boolean wallpaperAvailable = !EmailIntents.isWallpaperDisabled();
    private boolean shareAvailable = true;
    private boolean captionsAvailable = true;

    private static String buildUniqueFileUri(String dirPath, String name, String extension) {
        int nameCounter = 0;
        String finalFilename = name + extension;
        File f = new File(dirPath, finalFilename);
        while (f.exists()) {
            finalFilename = name + ++nameCounter + extension;
            f = new File(dirPath, finalFilename);
        }
        return "file://" + dirPath + File.separator + finalFilename;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the one used by checkStoragePermission. Only the first result is read because
        // exactly one permission is requested. A denial does nothing further.
        if (requestCode == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applyAsWallpaper(pager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Has three outcomes. If the permission is already granted, the wallpaper is applied at once.
     * If a rationale should be shown, a dialog is shown and the request is made only on OK.
     * Otherwise the permission is requested directly. The asynchronous paths continue in
     * onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showRationaleDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The same listener is attached to both dialog buttons, so the
                                // button id decides: cancel simply closes the dialog without
                                // requesting.
                                if (id == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Photogallery_1598463436_0a529c3386_Content.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            // The permission is already held, so no callback will come; the current page is
            // applied here instead.
            applyAsWallpaper(pager.getCurrentItem());
        }
    }

    private Uri exportPhotoToGallery(int photoPosition, boolean prepareForWallpaper) {
        String assetPath = getPhotoAssetPath(photoPosition);
        if (assetPath != "") {
            Uri photoUri = Uri.parse(assetPath);
            if (photoUri != null) {
                String filename = photoUri.getLastPathSegment();
                // The extension includes the dot, so "sunset.png" yields ".png"; the name and
                // extension are later joined directly.
                String extension = filename.substring(filename.lastIndexOf("."));
                if (prepareForWallpaper) {
                    if (filename != null && !"".equals(filename)) {
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    } else {
                        filename = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (filename == null || "".equals(filename)) {
                    filename = "image";
                    extension = ".jpg";
                }
                File albumFolder;
                // From API 8 the public Pictures directory is asked for; older builds build the
                // same Pictures path under external storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    albumFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Winston Churchill Quotes");
                } else {
                    albumFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Winston Churchill Quotes");
                }
                // The album folder is created on the first export, and later exports reuse it.
                if (!albumFolder.exists()) {
                    albumFolder.mkdirs();
                }
                String albumFolderUri = albumFolder.getAbsolutePath();
                if (albumFolderUri != null) {
                    albumFolderUri = Photogallery_1598463436_0a529c3386_Content.buildUniqueFileUri(albumFolderUri, filename, extension);
                }
                Uri albumFileUri = null;
                File albumFile = null;
                if (albumFolderUri != null) {
                    albumFileUri = Uri.parse(albumFolderUri);
                    if (albumFileUri != null) {
                        albumFile = new File(albumFileUri.getPath());
                    }
                }
                if (albumFile != null) {
                    try {
                        // A failed copy is only printed here, and the URI is still returned below,
                        // so callers receive a path even when no bytes were written.
                        copyAssetToFile(this.getResources().getAssets().openFd(assetPath), albumFile);
                        // The scan broadcast lets the media database index the new file;
                        // findMediaStoreUri depends on such an entry and inserts one itself when
                        // the entry is absent.
                        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, albumFileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return albumFileUri;
            }
        }
        return null;
    }

    /**
     * Positions outside 0..count-1 are ignored, so callers may pass a neighbour index freely.
     * instantiateItem returns the adapter's existing fragment for that position or creates one.
     * force is passed straight to the fragment's showCaption.
     */
    private void setFragmentCaption(int position, boolean shown, boolean force) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment pvf = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (pvf != null) {
                pvf.showCaption(shown, force);
            }
        }
    }

    /**
     * Streams the asset into outFile through an 8 KB buffer, and closes both streams in finally
     * whether or not the copy succeeded. An IOException from the copy or from closing is printed
     * and then rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File outFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outFile));
            int bytesRead;
            byte[] buffer = new byte[8192];
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * One listener serves both buttons, so the listener must check the button id itself; see the
     * rationale callback in checkStoragePermission.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .create()
                .show();
    }

    @Override
    public void onPageSelected(int position) {
        pager.activeChild = null;
        // Each newly selected page is brought into line with the shared captionsShown flag without
        // forcing, which covers pages created before the last toggle.
        setFragmentCaption(position, captionsShown, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1598463436_0a529c3386_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps the two unpinned detail styles for their pinned counterparts; any other style id
        // is returned unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private String getPhotoAssetPath(int position) {
        final String assetRootFolder = "Photogallery_1598463436_0a529c3386/";
        final String assetGalleryFolder = assetRootFolder + "gallery_0/";

        String[] fileNames = getResources().getStringArray(R.array.Photogallery_1598463436_0a529c3386_photo_files);

        String result = "";

        if (position >= 0 && position < fileNames.length && !"".equals(fileNames[position])) {
            result = assetGalleryFolder + fileNames[position];
        }
        return result;
    }

    /**
     * API 9 and later, or devices where WallpaperFallback.prefersChooser is true, go through the "set
     * picture as" chooser. Otherwise the asset stream is set directly as the wallpaper. Nothing
     * happens when the wallpaper feature is off.
     */
    private void applyAsWallpaper(final int position) {
        if (wallpaperAvailable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperFallback.prefersChooser()) {
                applyAsPicture(position);
            } else {
                String assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    InputStream assetStream = null;
                    try {
                        // The flag is raised before setStream so that the ACTION_WALLPAPER_CHANGED
                        // broadcast triggered by this call finds it set and shows the success
                        // toast.
                        wallpaperJustSet = true;
                        assetStream = getResources().getAssets().open(assetPath);
                        WallpaperManager manager = WallpaperManager.getInstance(Photogallery_1598463436_0a529c3386_Content.this);
                        manager.setStream(assetStream);
                        // Analytics are recorded only after setStream has returned without an
                        // exception.
                        Analytics.trackEvent(getActivityTypeForAnalytics(),
                                "Set as wallpaper",
                                assetPath);
                        Analytics.logEvent(getActivityTypeForAnalytics(),
                                "Set as wallpaper",
                                null);
                    } catch (IOException err) {
                        // Lowered on failure so that a later wallpaper change made elsewhere does
                        // not produce a false success toast.
                        wallpaperJustSet = false;
                        Toast.makeText(Photogallery_1598463436_0a529c3386_Content.this,
                                R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    } finally {
                        // Errors while closing the asset stream are ignored, because the wallpaper
                        // outcome has already been decided by then.
                        try {
                            if (assetStream != null) {
                                assetStream.close();
                            }
                        } catch (IOException err) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Exports a copy named "wallpaper" (prepareForWallpaper is true inside this branch), looks up
     * its media content URI and offers it through an ACTION_ATTACH_DATA chooser. If no activity
     * can handle the chooser, WallpaperFallback is started when it is available; otherwise the
     * asset is streamed into WallpaperManager the same way applyAsWallpaper does it.
     */
    private void applyAsPicture(final int position) {
        if (wallpaperAvailable) {
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                Uri savedPicture = exportPhotoToGallery(position, wallpaperAvailable);
                // Look up the MediaStore entry of the saved copy and hand that to the chooser
                Uri mediaStoreUri = findMediaStoreUri(this, new File(savedPicture.getPath()));
                // When no media URI can be found or created, nothing happens and no message is
                // shown.
                if (mediaStoreUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaStoreUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The receiving app is given access to the content URI, not to the file path;
                    // the "mimeType" extra above duplicates the intent type for receivers that
                    // read it.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Analytics are logged before the chooser starts, so they are recorded even if
                    // the start fails below.
                    Analytics.trackEvent(getActivityTypeForAnalytics(),
                            "Set picture as",
                            assetPath);
                    Analytics.logEvent(getActivityTypeForAnalytics(),
                            "Set picture as",
                            null);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        if (WallpaperFallback.isAvailable()) {
                            WallpaperFallback.start(Photogallery_1598463436_0a529c3386_Content.this);
                        } else {
                            try {
                                if (assetPath != "") {
                                    InputStream assetStream = null;
                                    try {
                                        // Same flag protocol as applyAsWallpaper: raised before
                                        // setStream and lowered on failure, so the receiver toasts
                                        // only after a successful set.
                                        wallpaperJustSet = true;
                                        assetStream = getResources().getAssets().open(assetPath);
                                        WallpaperManager manager = WallpaperManager.getInstance(Photogallery_1598463436_0a529c3386_Content.this);
                                        manager.setStream(assetStream);
                                        Analytics.trackEvent(getActivityTypeForAnalytics(),
                                                "Set as wallpaper",
                                                assetPath);
                                        Analytics.logEvent(getActivityTypeForAnalytics(),
                                                "Set as wallpaper",
                                                null);
                                    } catch (IOException err) {
                                        wallpaperJustSet = false;
                                        Toast.makeText(Photogallery_1598463436_0a529c3386_Content.this,
                                                R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                                .show();
                                    } finally {
                                        try {
                                            if (assetStream != null) {
                                                assetStream.close();
                                            }
                                        } catch (IOException err) {
                                        }
                                    }
                                }
                            } catch (NullPointerException err) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the image row whose DATA column equals the file's absolute path and returns the
     * images content URI with that row's _ID appended. When there is no row but the file exists,
     * it inserts a row holding only the path and returns whatever insert returns. When the file is
     * also missing, it returns null. The cursor is closed on both branches.
     */
    private static Uri findMediaStoreUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cur = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cur != null && cur.moveToFirst()) {
            // For example, _ID 42 yields the external images content URI followed by "/42".
            int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
            cur.close();
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            return Uri.withAppendedPath(baseUri, String.valueOf(id));
        } else {
            if (cur != null) {
                cur.close();
            }
            if (file.exists()) {
                //create new entry
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else {
                //no entry in DB
                return null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items are told apart by group id, matching onCreateContextMenu: group 1 is
        // wallpaper and group 3 is share. Group 2 is consumed without any action.
        int curPosition = pager.getCurrentItem();
        if (curPosition != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperAvailable) {
                        // Goes through the permission check rather than straight to
                        // applyAsWallpaper, because exporting writes to external storage.
                        checkStoragePermission();
                    }
                    return true;
                case 3:
                    if (shareAvailable) {
                        Intent shareIntent = buildShareChooser(curPosition);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case 2:
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Assigned in onCreate and passed to every page fragment that getItem builds.
     */
    private ImageLoader imageLoader = null;

    /**
     * Starts at captionsAvailable; onCreate and onRestoreInstanceState overwrite it from the saved
     * bundle, where a missing key means true.
     */
    private boolean captionsShown = this.captionsAvailable;
    private static final String BUNDLE_CAPTION_STATE = "CaptionState";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Photogallery_1598463436_0a529c3386_activity_title);
        // A restored activity takes the saved caption state, defaulting to shown; a fresh start
        // takes captionsAvailable.
        this.captionsShown = (savedInstanceState != null) ? savedInstanceState.getBoolean(BUNDLE_CAPTION_STATE, true) : this.captionsAvailable;

        this.imageLoader = ImageLoader.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with the unregisterReceiver call in onDestroy; the receiver only reacts
        // when wallpaperJustSet is raised.
        registerReceiver(wallpaperReceiver, filter);

        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to whole pixels for the gap between pages, for example 32 px at density
        // 2.0, with fractions truncated by the cast.
        int marginPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics());
        pager.setPageMargin(marginPixel);

        pager.setAdapter(this.pagerAdapter);
        pager.setOnPageChangeListener(this);

        // -1 means that no index extra was given, and the pager then stays on its first page; a
        // given index is applied without a scroll animation.
        int pos = -1;
        if (this.openAtExtraIndex) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                pos = extras.getInt("index_position", -1);
            }
            if (pos != -1) {
                pager.setCurrentItem(pos, false);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded here and again in onDelayedAdLoad, into the same layout.
        AdLoader.loadBanner(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperAvailable) {
            // Group ids 1 and 3 are what onContextItemSelected switches on; item ids are all 0, so
            // the group is the only distinguishing key.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareAvailable) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is trimmed to the enabled features, and the share item is then added
        // in code, always shown as an action with a share icon.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!this.captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperAvailable) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareAvailable) {
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(Photogallery_1598463436_0a529c3386_Content.this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate; without it the activity would leak the
        // receiver.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                // The options-menu wallpaper item takes the same permission path as the context
                // menu.
                checkStoragePermission();
                return true;
            case R.id.share:
                Intent shareChooser = buildShareChooser(this.pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            case R.id.captions:
                // The current page is updated with force=true, while other live fragments get an
                // unforced update. Fragments that do not exist yet read captionsShown when getItem
                // creates them. Entries whose weak reference has been cleared by destroyItem or by
                // garbage collection yield null and are skipped.
                this.captionsShown = !this.captionsShown;
                int pos = this.pager.getCurrentItem();
                setFragmentCaption(pos, captionsShown, true);
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment existingFragment = null;
                    WeakReference<Fragment> wr = pagerAdapter.pageFragments.get(i);
                    if (wr != null) {
                        existingFragment = wr.get();
                    }
                    PhotoViewerFragment pageFragment = (PhotoViewerFragment) existingFragment;
                    if (i != pos && pageFragment != null) {
                        pageFragment.showCaption(this.captionsShown, false);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the caption flag before super runs, using the same key and default as
            // onCreate.
            this.captionsShown = savedInstanceState.getBoolean(BUNDLE_CAPTION_STATE, true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stored after super so that it sits in the same bundle that onCreate and
            // onRestoreInstanceState read.
            outState.putBoolean(BUNDLE_CAPTION_STATE, this.captionsShown);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Copies the asset into the app's private files directory under a name made of the current
     * time in milliseconds plus the asset's extension, for example "12345.jpg". It then shares
     * that file through a FileProvider URI whose authority is the package name plus ".provider".
     * The method returns null when sharing is off, when the position has no asset, or when any
     * exception occurs.
     */
    private Intent buildShareIntent(int position) {
        if (shareAvailable) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                String fileName = assetPath.substring(assetPath.lastIndexOf("."));
                fileName = String.valueOf(System.currentTimeMillis()) + fileName;
                File file = new File(getFilesDir(), fileName);

                InputStream in = null;
                FileOutputStream fos = null;
                try {
                    in = getAssets().open(assetPath);
                    byte[] buffer = new byte[1024];
                    int read;

                    fos = new FileOutputStream(file);

                    // Copies in 1 KB chunks until read reports no more bytes.
                    while ((read = in.read(buffer, 0, 1024)) > 0) {
                        fos.write(buffer, 0, read);
                    }

                    // Both streams are closed before the URI is built, so the file is complete by
                    // the time it is shared.
                    fos.close();
                    in.close();

                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider", file);
                    // A read grant lets the target app open the provider URI without any storage
                    // permission.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    return shareIntent;
                } catch (Exception e) {
                    // On failure the streams are closed quietly and no partial intent is returned.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException closeError) {
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled share_using; a null result means there is nothing
     * to share, and both callers then skip startActivity.
     */
    private Intent buildShareChooser(int position) {
        if (shareAvailable) {
            Intent shareIntent = buildShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe, both the page at position and its right-hand neighbour are visible, so
        // both are synced. On the last page position+1 equals the count and is dropped by the
        // bounds check.
        setFragmentCaption(position, captionsShown, false);
        setFragmentCaption(position + 1, captionsShown, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Raised just before this activity sets a wallpaper; it is lowered either by the receiver
     * after the success toast or by the failure handler.
     */
    private boolean wallpaperJustSet = false;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        /**
         * Wallpaper changes not started by this activity leave the flag low and are ignored. The
         * flag is cleared after one toast, so a second broadcast gives no repeat.
         */
        public final void onReceive(Context context, Intent i) {
            if (wallpaperJustSet) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperJustSet = false;
            }
        }
    }

    /**
     * Keeps a weak reference to each live page fragment, keyed by position, so the caption toggle
     * can reach off-screen fragments without keeping them alive.
     */
    final public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> pageFragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int pos, Object o) {
            super.destroyItem(viewGroup, pos, o);
            WeakReference<Fragment> wrf = pageFragments.get(pos);
            if (wrf != null) {
                wrf.clear();
            }
        }

        @Override
        public int getCount() {
            // Re-reads the photo-files array on every call, so the page count always equals the
            // number of file entries.
            Resources res = getResources();
            String[] photoFiles = res.getStringArray(R.array.Photogallery_1598463436_0a529c3386_photo_files);
            return photoFiles.length;
        }

        @Override
        public Fragment getItem(int i) {
            // The files, titles and captions arrays are read at the same index, so they must have
            // matching order and at least as many entries as the files array. Each new fragment
            // starts in the current captionsShown state.
            Resources res = getResources();

            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Photogallery_1598463436_0a529c3386_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Photogallery_1598463436_0a529c3386_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Photogallery_1598463436_0a529c3386_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    final String assetRootFolder = "Photogallery_1598463436_0a529c3386/";
                    final String assetGalleryFolder = assetRootFolder + "gallery_0/";

                    return PhotoViewerFragment.newInstance(assetGalleryFolder + photoFiles[i],
                            photoTitles[i],
                            photoCaptions[i],
                            Photogallery_1598463436_0a529c3386_Content.this.captionsShown,
                            imageLoader);
                }
            }
            // Reached only when the resources or one of the arrays are null.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int pos) {
            // super returns the fragment already held for this position or builds a new one
            // through getItem. Any older reference for the position is cleared and replaced, so
            // the map always refers to the latest fragment.
            Object currentObject = super.instantiateItem(viewGroup, pos);
            if (currentObject != null) {
                PhotoViewerFragment currentFragment = (PhotoViewerFragment) currentObject;
                WeakReference<Fragment> wrf = pageFragments.get(pos);
                if (wrf != null) {
                    wrf.clear();
                }
                pageFragments.put(pos, new WeakReference<Fragment>(currentFragment));
            }
            return currentObject;
        }
    }
}

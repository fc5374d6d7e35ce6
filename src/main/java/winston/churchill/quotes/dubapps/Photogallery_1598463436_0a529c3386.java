/*
 * Shows the photos bundled as assets under Photogallery_1598463436_0a529c3386/gallery_0 in a
 * RecyclerView, one entry per name in a string-array resource. Tapping a cell opens a detail
 * activity with the cell's index, and a long press builds a context menu whose group id selects an
 * action and whose item id carries the cell position. The wallpaper action first checks the
 * external-storage write permission (request code 2) and then either copies the asset to the
 * public Pictures folder for a system "set picture as" chooser, or streams it straight into
 * WallpaperManager. The wallpaperPending flag links a wallpaper attempt to WallpaperReceiver,
 * which is registered in onCreate and unregistered in onDestroy. The share action sends the asset
 * through a content URI built from its path.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the photos of the gallery as a grid of thumbnails. A long press on a
 * thumbnail offers setting the photo as wallpaper or sharing it.
 */
public class Photogallery_1598463436_0a529c3386 extends AndromoActivity 
                                         implements ItemClickListener
{
	/**
	 * Whether wallpaper support is enabled.
	 */
	private static boolean wallpaperEnabled = !EmailIntents.isWallpaperDisabled();
	
	/**
	 * Whether share content support is enabled.
	 */
	private static boolean shareEnabled = true;
	
	/**
	 * Used to determine whether parent activities are reachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * -1 means the theme is not resolved yet, and onCreate then fills it from AppHelper.
	 */
	int themeId = -1;
	
	/**
	 * The permission callback receives only a request code, so the chosen code and photo position
	 * are kept here. They are read again by the rationale dialog and by
	 * onRequestPermissionsResult.
	 */
	int pendingRequestCode;
	private int pendingPhotoPosition;
	private int savedPosition = -1;
	/**
	 * Set just before an image is handed to WallpaperManager and cleared on failure or by
	 * WallpaperReceiver, so the success toast appears only for changes started here.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

	/**
	 * Both are computed in onCreate from the display size. columnWidth also becomes the square
	 * thumbnail size.
	 */
	private int columnWidth = 0;
	private int spanCount = 0;

	protected RecyclerView recyclerView;
	protected PhotoIndexAdapter adapter;
	protected RecyclerView.LayoutManager layoutManager;

	/**
	 * 0 selects a vertical list and 1 a grid of spanCount columns with spacing; any other value
	 * falls back to the list.
	 */
	private int layoutMode = 1;

	private Uri savePhoto(int index, boolean targetForWallpaper) {
		String photoPath = getPhotoPath(index);
		Uri fileUri = null;
		File file = null;
		
		if (photoPath != "") {
			fileUri = Uri.parse(photoPath);
			
			if (fileUri != null) {
				String filename = fileUri.getLastPathSegment();
				// The extension keeps its dot, so "quote1.jpg" gives ".jpg".
				int extensionStartIndex = filename.lastIndexOf(".");
				String defaultBaseFilename = null;
				String baseFilename = null;
				String extension = null;
				
				extension = filename.substring(extensionStartIndex);
				
				// For wallpaper the base name is replaced, so "quote1.jpg" is saved as
				// wallpaper.jpg, or as wallpaper1.jpg, wallpaper2.jpg and so on if that name
				// exists.
				if (targetForWallpaper) {
					defaultBaseFilename = "wallpaper";
					
					if ((filename != null) && (!filename.equals(""))) {
						extension = filename.substring(filename.lastIndexOf("."));
						baseFilename = defaultBaseFilename;
					}
					else {
						// Use default values if necessary.
						baseFilename = defaultBaseFilename;
						extension = ".jpg";
					}
				}
				else {
					defaultBaseFilename = "image";
					
					if ((filename != null) && (!filename.equals(""))) {
						baseFilename = filename;
					}
					else {
						// Use default values if necessary.
						baseFilename = defaultBaseFilename;
						extension = ".jpg";
					}
				}
				
				File imageSaveDirectory;
				
				// API 8 and later ask the platform for the public Pictures folder. Older builds
				// assemble the same path under the external storage root by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					imageSaveDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Winston Churchill Quotes");
				}
				else {
					imageSaveDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Winston Churchill Quotes");
				}
				
				if (!imageSaveDirectory.exists()) {
					imageSaveDirectory.mkdirs();
				}
				
				String directoryPath = imageSaveDirectory.getAbsolutePath();
				String uniqueFileUri = null;
				
				if (directoryPath != null) {
					uniqueFileUri = getUniqueFileUri(directoryPath, baseFilename, extension);
				}
				
				if (uniqueFileUri != null) {
					fileUri = Uri.parse(uniqueFileUri);
					
					if (fileUri != null) {
						file = new File(fileUri.getPath());
					}
				}
				else {
					fileUri = null;
				}
				
				if (file != null) {
					try {
						AssetManager assets = this.getResources().getAssets();
						// openFd works only for assets stored uncompressed in the APK. Otherwise
						// it throws an IOException, which is caught below.
						AssetFileDescriptor afd = assets.openFd(photoPath);
						
						copyAsset(afd, file);
				
						// Ask the media scanner to index the new file.
						Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
						sendBroadcast(scanIntent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return(fileUri);
	}

	/**
	 * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
	 * returns its content URI. If there is no row and the file exists, it inserts a row with only
	 * DATA set and returns the new URI. It returns null when the file does not exist.
	 */
	private static Uri findOrInsertMediaUri(Context context, File imageFile) {
	    String path = imageFile.getAbsolutePath();
	    Cursor imageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{path}, null);
	
		if (imageCursor != null && imageCursor.moveToFirst()) {
			// A row with _ID 42 yields EXTERNAL_CONTENT_URI/42. The cursor is closed before
			// returning on both branches.
			int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
			imageCursor.close();
	
	        return(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)));
	    }
	    else {
	        if (imageCursor != null) {
	            imageCursor.close();
	        }
	        if (imageFile.exists()) {
	            ContentValues values = new ContentValues();
	            values.put(MediaStore.Images.Media.DATA, path);
	
	            return(context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
	        }
	        else {
	            return(null);
	        }
	    }
	}

	/**
	 * Returns a "file://" URI for a file in the given directory whose name
	 * is not taken yet, appending a counter to the base name if needed.
	 */
	private static String getUniqueFileUri(String directoryPath, String baseFilename, String extension) {
		String filename = baseFilename + extension;
		File file = new File(directoryPath, filename);
		// The counter starts at 0 and the first candidate carries no number. If wallpaper.jpg and
		// wallpaper1.jpg both exist, the loop stops at wallpaper2.jpg.
		int counter = 0;
		
		while (file.exists()) {
			counter++;
			filename = baseFilename + counter + extension;
			file = new File(directoryPath, filename);
		}
		
		return("file://" + directoryPath + File.separator + filename);
	}

	/**
	 * Supplies one square thumbnail cell per entry of the photo index array and loads each bitmap
	 * through the shared ImageLoader.
	 */
	public static class PhotoIndexAdapter extends RecyclerView.Adapter<PhotoIndexAdapter.ThumbnailHolder> {
		private final LayoutInflater inflater;
		private ImageLoader imageLoader = null;
		private ItemClickListener clickListener;

		Resources resources;
		/**
		 * Adapter positions later go to getPhotoPath, which indexes the separate photo_files
		 * array, so both arrays must list the photos in the same order.
		 */
		int photoIndexArrayId = R.array.Photogallery_1598463436_0a529c3386_photo_index_files;
		String photoFiles[];
		private int thumbnailSize; // Square thumbnail dimension helper field

		public PhotoIndexAdapter(Context context, int desiredSize, ItemClickListener listener) {
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(photoIndexArrayId);
			thumbnailSize = desiredSize;
			clickListener = listener;
		}

		@Override
		public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return(new ThumbnailHolder(view, thumbnailSize, clickListener));
		}

		@Override
		public void onBindViewHolder(ThumbnailHolder holder, int position) {
			if ((holder != null) && (holder.thumbnail != null)) {
				String photoName = photoFiles[position];
				String photoPath = "Photogallery_1598463436_0a529c3386/gallery_0/" + photoName;
				ImageLoadCallback callback = new ImageLoadCallback(holder.thumbnail, photoPath);
				
				// The tag records which asset path this recycled view is waiting for.
				holder.thumbnail.setTag(photoPath);

				BitmapDrawable bitmap = imageLoader.loadBitmap(photoPath, callback);
				
				// A non-null result is shown at once and the tag is cleared. On null the view
				// keeps the tag set above and its earlier drawable.
				if (bitmap != null) {
					holder.thumbnail.setImageDrawable(bitmap);
					holder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public int getItemCount() {
			return(photoFiles.length);
		}

		/**
		 * Forwards taps to the listener as adapter positions and sizes the thumbnail as a
		 * desiredSize square. The context menu is attached only when wallpaper or share is
		 * enabled.
		 */
		public static class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;
			private ItemClickListener clickListener;

			public ThumbnailHolder(View view, int desiredSize, ItemClickListener listener) {
				super(view);
				
				clickListener = listener;
				view.setOnClickListener(this);

				if ((wallpaperEnabled) || (shareEnabled)) {
					view.setOnCreateContextMenuListener(this);
				}
				
				thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
				
				if (thumbnail != null) {
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(desiredSize, desiredSize);
					
					thumbnail.setLayoutParams(layoutParams);
				}
			}

			@Override
			public void onClick(View view) {
				if (clickListener != null) {
					// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder's
					// position is not yet known.
					int position = getAdapterPosition();
					clickListener.onItemClick(position);
				}
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// The position becomes the menu item id; an id of -1 is handed to the superclass
				// by onContextItemSelected.
				int position = getAdapterPosition();
				
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				
				if (wallpaperEnabled) {
					// Group 1 means wallpaper and group 3 means share, matching the cases in
					// onContextItemSelected.
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				
				if (shareEnabled) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
	}

	/**
	 * Copies the descriptor's bytes to target in 8 KB chunks. It closes both streams in finally
	 * and rethrows any IOException after printing it, so the caller's catch still runs.
	 */
	private static void copyAsset(AssetFileDescriptor afd, File target) throws IOException {
		InputStream is = null;
		OutputStream os = null;

		try {
			byte[] buffer = new byte[8192];
			is = new BufferedInputStream(afd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(target));
			int len;

			while((len = is.read(buffer)) != -1){
				os.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	// Asset path of the photo at the given index, or an empty string.
	private String getPhotoPath(int index) {
		String photoPath = null;
		String[] photoPaths = this.getResources().getStringArray(R.array.Photogallery_1598463436_0a529c3386_photo_files);
		
		// For "a.jpg" the result is "Photogallery_1598463436_0a529c3386/gallery_0/a.jpg". An empty
		// array entry gives "".
		if (!"".equals(photoPaths[index])) {
			photoPath = "Photogallery_1598463436_0a529c3386" + "/" + "gallery_0" + "/" + photoPaths[index];
		}
		else {
			photoPath = "";
		}
		
		return(photoPath);
	}

	/**
	 * On API 9 and later, or when WallpaperFallback prefers a chooser, it defers to setPictureAs.
	 * Otherwise it streams the asset straight into WallpaperManager.
	 */
	private void setAsWallpaper(int index) {
		if (wallpaperEnabled) {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (WallpaperFallback.prefersChooser())) {
				setPictureAs(index);
				
				return;
			}
			else {
				String photoPath = this.getPhotoPath(index);
				
				if (photoPath != "") {
					InputStream is = null;
					
					try {
						// The flag is raised before setStream, so a WALLPAPER_CHANGED broadcast
						// that follows finds it set.
						wallpaperPending = true;

						AssetManager assets = this.getResources().getAssets();
						is = assets.open(photoPath);

						WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
						wallpaperManager.setStream(is);

						Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
						Analytics.logEvent("Photo", "Set as wallpaper", null);
					} catch (IOException e) {
						wallpaperPending = false;

						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();

						return;
					}
					finally {
						try {
							if (is != null) {
								is.close();
							}
						} catch (IOException e) {}
					}
				}
			}
		}
	}

	/**
	 * Saves the photo to shared storage, resolves its MediaStore URI and offers an
	 * ACTION_ATTACH_DATA chooser so another app can apply it. If no activity can handle that
	 * chooser, it tries WallpaperFallback and then direct streaming.
	 */
	private void setPictureAs(int index) {
		if (wallpaperEnabled) {
			String photoPath = getPhotoPath(index);
			
			if (photoPath != "") {
				// wallpaperEnabled is true on this branch, so the saved copy is named wallpaper
				// plus the asset's extension.
				Uri fileUri = savePhoto(index, wallpaperEnabled);
				
				File file = new File(fileUri.getPath());
				Uri mediaUri = Photogallery_1598463436_0a529c3386.findOrInsertMediaUri(this, file);

				if (mediaUri != null) {
					Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					
					wallpaperIntent.setDataAndType(mediaUri, "image/*");
					wallpaperIntent.putExtra("mimeType", "image/*");
					// The grant flags let the chosen app open the content URI without storage
					// permission of its own.
					wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					Intent chooserWallpaperIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
					chooserWallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					Analytics.trackEvent("Photo", "Set picture as", photoPath);
					Analytics.logEvent("Photo", "Set picture as", null);
					
					try {
						// The analytics events above are sent before this call, so they are
						// recorded even if no activity is found.
						startActivity(chooserWallpaperIntent);
					} catch (ActivityNotFoundException e) {
						if (WallpaperFallback.isAvailable()) {
							WallpaperFallback.start(this);	
						}
						else {
							try {
								if (photoPath != "") {
									InputStream is = null;
									
									// Same direct-stream path as in setAsWallpaper, with the same
									// handling of wallpaperPending.
									try {
										wallpaperPending = true;

										AssetManager assets = this.getResources().getAssets();
										is = assets.open(photoPath);

										WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
										wallpaperManager.setStream(is);

										Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
										Analytics.logEvent("Photo", "Set as wallpaper", null);
									} catch (IOException e1) {
										wallpaperPending = false;

										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();

										return;
									}
									finally {
										try {
											if (is != null) {
												is.close();
											}
										} catch (IOException e1) {}
									}
								}
							}
							catch (NullPointerException e1) {}
						}
					}
				}
			}
		}
	}

	/**
	 * Callback method from {@link ItemClickListener}
	 * indicating that the item at the given position was selected.
	 */
	@Override
	public void onItemClick(int index) {
		// The detail activity is looked up by class name at runtime; if it is absent, the tap does
		// nothing. CLEAR_TOP and the index_position extra go to ActivityLauncher.
		try {
			Class<?> theClass = Class.forName("winston.churchill.quotes.dubapps.Photogallery_1598463436_0a529c3386_Content");
			Intent contentIntent = new Intent(Photogallery_1598463436_0a529c3386.this, theClass);
			contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			contentIntent.putExtra("index_position", index);

			ActivityLauncher.launch(Photogallery_1598463436_0a529c3386.this, contentIntent);
		} catch (ClassNotFoundException e) {
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		// Item ids are adapter positions set in onCreateContextMenu, not resource ids.
		int position = item.getItemId();
		
		if (position == -1) {
			return(super.onContextItemSelected(item));
		}
		else {
			switch (groupId) {
				case 1:
				{
					if (wallpaperEnabled) {
						// Code 2 is the value onRequestPermissionsResult checks before resuming
						// setAsWallpaper.
						final int requestCode = 2;
						
						pendingRequestCode = requestCode;
						pendingPhotoPosition = position;
						
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							// When a rationale is due, the request is made only from the dialog's
							// OK button. Cancel leaves the wallpaper unset.
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								String message = getString(R.string.file_save_permission_request);
								DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == android.app.Dialog.BUTTON_POSITIVE) {
											ActivityCompat.requestPermissions(Photogallery_1598463436_0a529c3386.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										}
									}
								};
				
								new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
							}
							else {
								ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
							}
						}
						else {
							setAsWallpaper(position);
						}
					}
					return(true);
				}
				// ThumbnailHolder adds no items in group 2. Such an item is consumed without any
				// action.
				case 2:
				{
					return(true);
				}
				case 3:
				{
					if (shareEnabled) {
						Intent shareIntent = null;
						
						if (shareEnabled) {
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("image/jpeg");
							String photoPath = getPhotoPath(position);
							if (photoPath != "") {
								shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://winston.churchill.quotes.dubapps.provider.FileAssetProvider/" + photoPath));
							
								shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
							}
							else {
								shareIntent = null;
							}
						}
						else {
							shareIntent = null;
						}
							
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}

					return(true);
				}
			}
		}
		
		return(super.onContextItemSelected(item));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return(this.getString(R.string.Photogallery_1598463436_0a529c3386_activity_title));
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return("Photo Index");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return(false);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return(this.getResources().getStringArray(R.array.activity_000_classes));
	}
	
	@Override
	protected boolean isParentReachable() {
		return(parentChecker.isReachable(this, "material"));
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return(true);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return(false);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return(super.onCreateOptionsMenu(menu));
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Registered for the whole activity lifetime and paired with the unregisterReceiver call
        // in onDestroy.
        IntentFilter wallpaperReceiverIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperReceiverIntentFilter);

        if (themeId == -1) {
        	themeId = AppHelper.getThemeIndex(this);
        }

        setToolbarTitle(R.string.Photogallery_1598463436_0a529c3386_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		if (recyclerView != null) {
			WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			
			// On a 1080x1920 display the first width is min(360, 640) = 360, giving 3 columns of
			// 360. At 1920x1080 it is min(640, 360) = 360, and 1920/360 = 5.33 rounds up to 6
			// columns, each 1920/6 = 320 wide. Dividing the width by the span makes the columns
			// fill the screen width up to integer rounding.
			columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			spanCount = display.getWidth() / columnWidth;
			
			if (spanCount < (double)display.getWidth() / columnWidth) spanCount++;

			columnWidth = display.getWidth() / spanCount;
			recyclerView.setHasFixedSize(true);

			switch (layoutMode) {
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new GridLayoutManager(this, spanCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}

			recyclerView.setLayoutManager(layoutManager);

			adapter = new PhotoIndexAdapter(this, columnWidth, this);
			
			if (layoutMode == 1) {
				// Spacing is added only in grid mode, since the list layout uses no decoration.
				recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));
			}
			
			recyclerView.setAdapter(adapter);
		}

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		// onDelayedAdLoad repeats this banner load into the same layout.
		AdLoader.loadBanner(this, contentAdLayout);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(wallpaperReceiver);
	}

    @Override
	public void onStop() {
		super.onStop();
    }

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdLoader.loadBanner(this, contentAdLayout);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return(super.onOptionsItemSelected(item));
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 2:
			{
				// An interrupted request delivers empty arrays, which the length check covers. A
				// denial does nothing.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsWallpaper(pendingPhotoPosition);
				}
				
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Receives every wallpaper change on the device while registered. Only one that follows an
	 * attempt from this screen shows the toast, and clearing the flag limits it to one toast per
	 * attempt.
	 */
	final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
}

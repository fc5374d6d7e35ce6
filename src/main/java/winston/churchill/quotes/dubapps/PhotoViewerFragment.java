/*
 * Shows one photo with its title and caption. onCreateView asks the ImageLoader for the asset and
 * uses the ImageView's tag so that a late background result reaches only a view still waiting for
 * that path. The captions-shown flag lives in the fragment's arguments, so it outlasts the view.
 * showCaption updates the flag at any time but touches the panel only while the view exists.
 */
package winston.churchill.quotes.dubapps;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo viewer: the photo, with its title and caption over the bottom edge.
 */
public class PhotoViewerFragment extends Fragment {
	private static final String ARG_ASSET_PATH = "assetPath";
	private static final String ARG_TITLE = "title";
	private static final String ARG_CAPTION = "caption";
	private static final String ARG_CAPTIONS_SHOWN = "captionsShown";

	private ImageLoader loader;
	private View captionPanel;

	public PhotoViewerFragment() {
	}

	/**
	 * The loader is not part of the arguments, so a fragment re-created by the framework starts
	 * without it and fetches the singleton in onCreateView.
	 */
	public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionsShown, ImageLoader loader) {
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ASSET_PATH, assetPath);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_CAPTION, caption);
		args.putBoolean(ARG_CAPTIONS_SHOWN, captionsShown);
		fragment.setArguments(args);
		fragment.loader = loader;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
		Bundle args = getArguments();
		String path = args.getString(ARG_ASSET_PATH);
		if (loader == null) {
			// Re-created by the framework after a configuration change.
			loader = ImageLoader.getInstance(getContext());
		}

		ImageView image = (ImageView) view.findViewById(R.id.photo_image);
		// Tagged before loading, so the callback can check that the view still waits for this
		// path.
		image.setTag(path);
		BitmapDrawable drawable = loader.loadBitmap(path, new ImageLoadCallback(image, path));
		if (drawable != null) {
			image.setImageDrawable(drawable);
			// A cache hit is shown at once and the tag cleared, so no later delivery applies.
			image.setTag(null);
		}
		registerForContextMenu(image);

		((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
		((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
		captionPanel = view.findViewById(R.id.photo_caption_panel);
		// Forced because the panel was just inflated while the stored value is unchanged; without
		// force the panel would keep its layout default.
		showCaption(args.getBoolean(ARG_CAPTIONS_SHOWN), true);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// From here on, showCaption only records the flag until a new view is created.
		captionPanel = null;
	}

	/**
	 * Stores whether captions are shown (in the arguments, which the framework keeps across a
	 * re-creation) and, once the view exists, shows or hides the panel when forced or when the
	 * value changed. A page with neither title nor caption keeps it hidden.
	 */
	public void showCaption(boolean shown, boolean force) {
		Bundle args = getArguments();
		// Computed before the stored flag is overwritten. Example: a stored true with shown false
		// counts as changed and hides the panel.
		boolean changed = shown != args.getBoolean(ARG_CAPTIONS_SHOWN);
		args.putBoolean(ARG_CAPTIONS_SHOWN, shown);
		if (captionPanel != null && (force || changed)) {
			boolean hasText = !TextUtils.isEmpty(args.getString(ARG_TITLE)) || !TextUtils.isEmpty(args.getString(ARG_CAPTION));
			captionPanel.setVisibility(shown && hasText ? View.VISIBLE : View.GONE);
		}
	}
}

/*
 * Deletes the given paths on AsyncTask's background thread. One combined result then goes to the
 * optional listener on the main thread. Paths are tried in order, and a failure does not stop the
 * remaining deletions.
 */
package winston.churchill.quotes.dubapps;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread and reports on the main thread.

public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultListener
	{
		void onDeleted(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener)
	{
		this.listener = listener;
	}

	// True when every path is gone afterwards; a path that was already missing counts as gone.
	@Override protected Boolean doInBackground(String... paths)
	{
		boolean success = true;

		for(String path : paths)
		{
			File f = new File(path);

			// File.delete returns false both for a missing file and for a failed deletion, and the
			// exists check tells the two apart. A non-empty directory cannot be deleted this way,
			// so it makes the result false.
			if(!f.delete() && f.exists())
			{
				success = false;
			}
		}

		return success;
	}

	@Override protected void onPostExecute(Boolean success)
	{
		if(listener != null)
		{
			listener.onDeleted(success);
		}
	}
}

package winston.churchill.quotes.dubapps;

import android.os.AsyncTask;

/**
 * Common type of the running track-info lookup; the screens hold it to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

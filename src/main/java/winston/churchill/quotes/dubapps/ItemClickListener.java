package winston.churchill.quotes.dubapps;

/**
 * A tap on a thumbnail of the photo grid.
 */
public interface ItemClickListener {
	/**
	 * @param position the adapter position of the tapped thumbnail; -1 when it was no longer bound
	 */
	void onItemClick(int position);
}

/*
 * Lets a holder of dashboard tiles be asked for the ItemBindingUtils that fills each tile's
 * binding.
 */
package winston.churchill.quotes.dubapps;

/**
 * Supplies the binder for dashboard tiles.
 */
public interface ItemBindingAware {
	ItemBindingUtils getItemBindingUtils();
}

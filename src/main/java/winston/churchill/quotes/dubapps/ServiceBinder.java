/*
 * Binder holding only a weak reference, so clients must check get() for null once the service is
 * gone.
 */
package winston.churchill.quotes.dubapps;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands the bound service instance to its clients.

public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<>(service);
	}
}

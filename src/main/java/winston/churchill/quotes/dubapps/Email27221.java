/*
 * Reads an address, subject and body from string resources through the application context and
 * hands them to EmailIntents.send. It then logs an analytics event with the address and subject,
 * plus a view named "Email".
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;
import android.content.res.Resources;

public class Email27221 {
	public void runIntent(Context context) {
		Resources appResources = context.getApplicationContext().getResources();
		String emailAddress = appResources.getString(R.string.Email27221_address);
		String emailSubject = appResources.getString(R.string.Email27221_subject);
		String emailText = appResources.getString(R.string.Email27221_text);
		EmailIntents.send(context, emailAddress, emailSubject, emailText);
		Analytics.trackEvent("Email", emailAddress, emailSubject);
		Analytics.trackView("Email");
	}
}

/*
 * Logs Tapjoy's video ready, error (with its status code) and complete callbacks at error level
 * under the libftdjni tag, and does nothing more.
 */
package project.android.ftdjni;

import android.util.Log;

import com.tapjoy.TapjoyVideoNotifier;

public class FTDTapjoyVideoNotifier implements TapjoyVideoNotifier {

	@Override
	public void videoReady() {
		Log.e("libftdjni","\nTapjoy video ready\n");
	}

	@Override
	public void videoError(int statusCode) {
		Log.e("libftdjni","\nTapjoy video error: " + Integer.toString(statusCode) + "\n");
	}

	@Override
	public void videoComplete() {
		Log.e("libftdjni","\nTapjoy video complete\n");
	}
}

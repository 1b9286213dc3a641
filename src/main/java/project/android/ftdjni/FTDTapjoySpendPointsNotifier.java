package project.android.ftdjni;

import android.util.Log;

import com.tapjoy.TapjoySpendPointsNotifier;

public class FTDTapjoySpendPointsNotifier implements TapjoySpendPointsNotifier {
	
	/**
	 * Number of points the matching spend request covered, awarded as gems once the spend
	 * is confirmed.
	 */
	int _toAward;
	
	public FTDTapjoySpendPointsNotifier(int toAward){
		_toAward = toAward;
	}
	
	@Override
	public void getSpendPointsResponse(String currencyName, int pointTotal) {
		Log.e("libftdjni","\nTapjoy confirmed spent points: " + Integer.toString(_toAward) + "\n");	
		FTDLib.addGems(_toAward);
	}

	@Override
	public void getSpendPointsResponseFailed(String error) {
		Log.e("libftdjni","\nTapjoy spend failed: " + error + "\n");
	}
}

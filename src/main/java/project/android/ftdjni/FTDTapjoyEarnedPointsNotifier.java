package project.android.ftdjni;

import android.util.Log;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;

public class FTDTapjoyEarnedPointsNotifier implements TapjoyNotifier {

	@Override
	public void getUpdatePoints(String pointName, int pointTotal) {

		Log.e("libftdjni","\nEarned ya some tap points bro " + Integer.toString(pointTotal) + "\n");

		//one point is one gem, awarded once the spend below is confirmed
		if (pointTotal > 0){
			//now spend ALL of the points we've earned
			TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal, new FTDTapjoySpendPointsNotifier(pointTotal));
		}			
	}

	@Override
	public void getUpdatePointsFailed(String error) {
		Log.e("libftdjni","\nupdatePointed Failed: " + error + "\n");
		return;		
	}
}

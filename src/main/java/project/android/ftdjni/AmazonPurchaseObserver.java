/*
 * Connects the Amazon purchasing callbacks to the activity and the engine. A successful user-id
 * lookup sets the activity's current user. A purchase response finds its product in
 * activity.requestIds, where FTDView stored it, and removes that entry. Each receipt of an updates
 * response is reported as bought.
 */
package project.android.ftdjni;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;

/**
 * Answers the Amazon purchasing callbacks with the same native result codes as the Play build:
 * 0 success, 4 failed.
 */
public class AmazonPurchaseObserver extends BasePurchasingObserver {

	FTDActivity activity;

	public AmazonPurchaseObserver(FTDActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			activity.setCurrentUser(response.getUserId());
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		// requestIds maps each request id to the product asked for, so an unknown id reports nothing.
		String productId = activity.requestIds.remove(response.getRequestId());
		if (productId != null) {
			boolean success = response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			// Any status other than SUCCESSFUL is reported as 4, not only an outright failure.
			FTDLib.reportPurchaseResult(productId, success ? 0 /*success*/ : 4 /*failed*/);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		for (Receipt receipt : response.getReceipts()) {
			// Receipts carry no request id, so they skip requestIds and every one is reported as
			// 0.
			FTDLib.reportPurchaseResult(receipt.getSku(), 0 /*success*/);
		}
	}
}

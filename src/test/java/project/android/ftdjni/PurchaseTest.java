/*
 * Drives purchases and restores through both stores. A product id handed out by the engine starts
 * a purchase in the next frame, and the test reads the reportPurchaseResult calls that come back.
 * Play purchases run against the StandInMarket that AppTest installs, whose broadcasts arrive
 * while frame() idles the main looper. Amazon purchases depend on PurchasingManager's pays flag
 * and receipts.
 */
package project.android.ftdjni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.telrobex.iap.play.BillingReceiver;
import com.telrobex.iap.play.BillingService;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurchaseTest extends AppTest {

	static void buy(FTDActivity activity, String productId) {
		ShadowFTDLib.strings.put("getProductIdToPurchase", productId);
		frame(activity);
	}

	static void restore(FTDActivity activity) {
		// Clearing first leaves only what the restore itself reports.
		calls().clear();
		ShadowFTDLib.requests.add("shouldRestorePurchases");
		frame(activity);
	}

	static List<String> reports() {
		List<String> reports = new ArrayList<>();
		for (String call : calls()) {
			if (call.startsWith("reportPurchaseResult")) {
				reports.add(call);
			}
		}
		return reports;
	}

	static String lastReport() {
		return reports().get(reports().size() - 1);
	}

	@Test
	public void anUnpaidPlayPurchaseIsReportedCancelled() {
		FTDActivity activity = start();
		buy(activity, "gems100");
		// A cancelled Play purchase is expected as 1, while AmazonPurchaseObserver reports any
		// unsuccessful Amazon purchase as 4.
		assertEquals(Arrays.asList("reportPurchaseResult gems100 1"), reports());
	}

	@Test
	public void aPaidPlayPurchaseSucceedsLogsTheSaleWhileAnOrderIsOutstandingAndIsConfirmed() {
		FTDActivity activity = start();
		market.pays = true;
		// With an order outstanding, the sale goes to Manage with the product's price, here 1.99
		// as _rev. Once it is false, the gems500 purchase must add no event URL.
		ShadowFTDLib.outstandingOrder = true;
		ShadowFTDLib.prices.put("gems100", 1.99);
		buy(activity, "gems100");
		assertEquals("reportPurchaseResult gems100 0", lastReport());
		// Exactly one notification id was confirmed back to the market for the paid order.
		assertEquals(1, market.confirmedNotifyIds.size());
		String sale = eventUrls.get(eventUrls.size() - 1);
		assertTrue(sale, sale.matches("https://t\\.manage\\.com/YOUR_MANAGE_SALE_EVENT_KEY\\?_uh=&_rev=1\\.99&-md5_hex=[0-9a-f]+"));
		ShadowFTDLib.outstandingOrder = false;
		int events = eventUrls.size();
		buy(activity, "gems500");
		assertEquals("reportPurchaseResult gems500 0", lastReport());
		assertEquals(events, eventUrls.size());
	}

	@Test
	public void purchaseDataWithAnUnknownNonceReportsNothing() {
		FTDActivity activity = start();
		// The app never issued nonce 42, so the orders in this broadcast must produce no report.
		activity.sendBroadcast(new Intent(BillingReceiver.ACTION_PURCHASE_STATE_CHANGED).putExtra(BillingService.INAPP_SIGNED_DATA,
				"{\"nonce\":42,\"orders\":[{\"productId\":\"gems100\",\"purchaseState\":0}]}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reports().isEmpty());
	}

	@Test
	public void aPlayRestoreReportsTheProductsBought() {
		FTDActivity activity = start();
		market.pays = true;
		buy(activity, "gems100");
		restore(activity);
		// The restore replays the one paid purchase the market kept, so gems100 appears exactly
		// once.
		assertEquals(Arrays.asList("reportPurchaseResult gems100 0"), reports());
	}

	@Test
	public void amazonPurchasesFailUnpaidSucceedPaidAndRestore() {
		// Set before start, because the store is chosen while the activity is being created.
		ShadowFTDLib.amazon = true;
		FTDActivity activity = start();
		buy(activity, "gems100");
		assertEquals("reportPurchaseResult gems100 4", lastReport());
		PurchasingManager.pays = true;
		buy(activity, "gems500");
		assertEquals("reportPurchaseResult gems500 0", lastReport());
		// Both responses removed their request ids, so no entry is left behind.
		assertTrue(activity.requestIds.isEmpty());
		restore(activity);
		// Only the paid gems500 is expected among the receipts the restore reports.
		assertEquals(Arrays.asList("reportPurchaseResult gems500 0"), reports());
	}
}

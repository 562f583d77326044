/*
 * Tests in-app purchases against a fake store that is installed before the game launches. Price
 * queries are sent in batches of 15 and refused while another is running. Unpaid purchases reach
 * the engine as errors, and a paid purchase stays owned until the engine accepts it on a later
 * launch. The tests also cover behaviour with no store and the mapping of billing response codes
 * to engine statuses, for both the helper-based payment system and the older market billing.
 */
package com.ralvanex.acountry.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvanex.acountry.Consts;
import com.ralvanex.acountry.GameTest;
import com.ralvanex.device.PlayStore;
import com.ralvanex.engine.Engine;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InAppPurchaseTest extends GameTest
{
	/**
	 * Fake store shared with the helpers; it stays null in tests that never install one.
	 */
	private PlayStore store;

	private InAppPurchase startWithStore() throws Exception
	{
		// The store must be installed before launch so the billing setup at start-up finds it.
		store = new PlayStore(RuntimeEnvironment.getApplication()).install();
		launch();
		return (InAppPurchase)Engine.inAppPurchase;
	}

	/** Lets the billing work finish until the buy page is open, then the buyer leaves it. */
	private void buyPage() throws Exception
	{
		// Waits up to 3 seconds for the buy page's intent-sender request, then closes that page.
		awaitUntil(() -> shadowOf(controller.get()).getLastIntentSenderRequest() != null, 3000);
		store.finishBuyPage(controller.get());
	}

	/**
	 * Builds the product list in the engine's JSON shape: an empty first entry, then count ids, so
	 * skus(20) holds 21 entries.
	 */
	private static String skus(int count)
	{
		StringBuilder list = new StringBuilder("{\"list\":[\"\"");
		for (int i = 1; i <= count; i++)
			list.append(",\"west3d.gold_").append(i).append('"');
		return list.append("]}").toString();
	}

	@Test
	public void pricesOfTheQueriedProductsReachTheEngineInBatchesOf15() throws Exception
	{
		InAppPurchase iap = startWithStore();
		assertTrue(iap.isQueryPricesSupported());
		assertEquals(0, iap.isPurchaseAvailable());

		// A second query while the first is still running is refused.
		assertTrue(iap.queryPrices(skus(20)));
		assertFalse(iap.queryPrices(skus(1)));
		awaitEngine("prices");
		// Twenty products go to the store as two detail requests, 15 then 5.
		assertEquals(Arrays.asList(15, 5), store.detailRequests);
		String prices = Engine.calls.get(Engine.calls.size() - 1);
		// The engine's prices call carries several fields per product, and these substrings must
		// appear among them.
		assertTrue(prices.contains("west3d.gold_20=$19.80"));
		assertTrue(prices.contains("west3d.gold_1=0.99"));
		assertTrue(prices.contains("west3d.gold_7=USD"));
		// A list holding only the empty entry is refused.
		assertFalse(iap.queryPrices("{\"list\":[\"\"]}"));
	}

	@Test
	public void unpaidPurchaseReachesTheEngineAsAnError() throws Exception
	{
		InAppPurchase iap = startWithStore();
		assertTrue(iap.purchase("west3d.gold_1"));
		buyPage();
		awaitEngine("purchaseError");
		// The unpaid purchase reaches the engine with an empty product field and status -20, and
		// the store owns nothing.
		assertEquals(Arrays.asList("purchaseError  -20"), engineCallsOf("purchaseError"));
		assertFalse(store.owns("west3d.gold_1"));
		assertFalse(Engine.called("purchaseComplete"));
	}

	@Test
	public void paidPurchaseIsConsumedOnlyOnceTheEngineAcceptsIt() throws Exception
	{
		InAppPurchase iap = startWithStore();
		store.paid = true;
		// "iap.accept" set to false makes the engine refuse completion, so the purchase stays
		// owned; the finally block clears the setting for the relaunch.
		Engine.settings.setProperty("iap.accept", "false");
		try {
			iap.purchase("west3d.gold_2");
			buyPage();
			awaitEngine("purchaseComplete west3d.gold_2 version=3 -> false");
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(store.owns("west3d.gold_2"));
		} finally {
			Engine.settings.remove("iap.accept");
		}

		// Destroying and relaunching replays the still-owned purchase, and once the engine accepts
		// it the store consumes it.
		controller.pause().stop().destroy();
		launch();
		awaitEngine("purchaseComplete west3d.gold_2 version=3 -> true");
		awaitUntil(() -> !store.owns("west3d.gold_2"), 1000);
		assertFalse(store.owns("west3d.gold_2"));
	}

	@Test
	public void withoutTheStoreNothingCanBeBought()
	{
		launch();
		shadowOf(Looper.getMainLooper()).idle();
		InAppPurchase iap = (InAppPurchase)Engine.inAppPurchase;
		// Without the store, purchases report -10 and price queries are unsupported, yet repeated
		// queries are still accepted.
		assertEquals(-10, iap.isPurchaseAvailable());
		assertFalse(iap.isQueryPricesSupported());
		assertEquals("GOOGLE_PLAY", iap.getPrimaryPaymentSystemAsString());
		assertTrue(iap.queryPrices(skus(1)));
		assertTrue(iap.queryPrices(skus(1)));
	}

	@Test
	public void errorCodesMapToTheEnginesStatuses()
	{
		// Built with a null context and never started, it reports -10 and refuses to purchase.
		PaymentSystemGP_R3 gp = new PaymentSystemGP_R3(null);
		assertEquals(-10, gp.isPurchaseAvailable());
		assertFalse(gp.purchase("west3d.gold_1"));
		// The helper's own cancel code maps to -20, while the store's user-cancel response maps to
		// -1.
		assertEquals(-20, gp.converGPResponceToStatus(new IabResult(IabHelper.IABHELPER_USER_CANCELLED, "")));
		assertEquals(-1, gp.converGPResponceToStatus(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, "")));
		assertEquals(0, PaymentSystemGP.getNativeBillingStatusFromResponceCode(Consts.ResponseCode.valueOf(0)));
		assertEquals(-13, PaymentSystemGP.getNativeBillingStatusFromResponceCode(Consts.ResponseCode.valueOf(2)));
		assertEquals(-14, PaymentSystemGP.getNativeBillingStatusFromResponceCode(Consts.ResponseCode.valueOf(4)));
		// An unknown response code such as 99 falls back to -1.
		assertEquals(-1, PaymentSystemGP.getNativeBillingStatusFromResponceCode(Consts.ResponseCode.valueOf(99)));
	}

	@Test
	public void oldMarketBillingReportsTheUnpaidPurchaseAsAnError() throws Exception
	{
		startWithStore();
		PaymentSystemGP market = new PaymentSystemGP(controller.get());
		// The older billing service has to be started before purchases are available.
		assertTrue(market.start());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, market.isPurchaseAvailable());

		assertTrue(market.purchase("west3d.gold_3"));
		shadowOf(Looper.getMainLooper()).idle();
		store.finishBuyPage(controller.get());
		awaitEngine("purchaseError");
		// Unlike the helper-based path, the old billing names the product in its error, with -1.
		assertEquals(Arrays.asList("purchaseError west3d.gold_3 -1"), engineCallsOf("purchaseError"));
		market.stop();
		// After stop it reports unavailable again, -10.
		assertEquals(-10, market.isPurchaseAvailable());
	}
}

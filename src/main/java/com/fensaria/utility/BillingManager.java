package com.fensaria.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

// Google Play purchases for the pay web page: purchase() opens the billing flow, a purchase Google Play reports
// as PURCHASED has its receipt posted to GameConfig.IAP_POST_URL, and the page's
// igsCallBackPurchaseStateChanged(1, id) consumes it through ConsumeItem.
public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {
	private static final String LogTag = "BillingManager";
	private static final long WAIT_SECONDS = 10;

	private final Activity m_activity;
	private final BillingClient m_client;
	private final Map<String, ProductDetails> m_details = new ConcurrentHashMap<>();
	// Purchases not yet consumed, by purchase token.
	private final Map<String, Purchase> m_purchases = new ConcurrentHashMap<>();
	private String m_userLc;

	public BillingManager(Activity activity, String userLc) {
		m_activity = activity;
		m_userLc = userLc;
		m_client = BillingClient.newBuilder(activity).setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
		m_client.startConnection(this);
	}

	@Override
	public void onBillingSetupFinished(BillingResult result) {
		LogMgr.LogDebug(LogTag, "billing setup: " + result.getResponseCode());
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
			return;
		// Purchases left from an earlier run are held (and their receipts posted) again.
		m_client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				(BillingResult r, List<Purchase> purchases) -> onPurchasesUpdated(r, purchases));
	}

	@Override
	public void onBillingServiceDisconnected() {
		LogMgr.LogDebug(LogTag, "billing disconnected");
	}

	public void SetUserLc(String lc) {
		m_userLc = lc;
	}

	// false while billing is not connected (it reconnects for the next call), when the product is unknown
	// or when the flow does not open.
	public boolean purchase(String productId) throws Exception {
		if (!m_client.isReady()) {
			m_client.startConnection(this);
			return false;
		}
		if (!m_details.containsKey(productId)) {
			final CountDownLatch latch = new CountDownLatch(1);
			QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
					.setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build();
			m_client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
					(result, detailsResult) -> {
						for (ProductDetails details : detailsResult.getProductDetailsList())
							m_details.put(details.getProductId(), details);
						latch.countDown();
					});
			// The answer arrives on the main thread: called from there, the first call only asks.
			if (Looper.myLooper() != Looper.getMainLooper())
				latch.await(WAIT_SECONDS, TimeUnit.SECONDS);
			if (!m_details.containsKey(productId))
				return false;
		}
		final BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
				BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(m_details.get(productId)).build())).build();
		FutureTask<BillingResult> launch = new FutureTask<>(() -> m_client.launchBillingFlow(m_activity, params));
		m_activity.runOnUiThread(launch);
		return launch.get(WAIT_SECONDS, TimeUnit.SECONDS).getResponseCode() == BillingClient.BillingResponseCode.OK;
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		LogMgr.LogDebug(LogTag, "onPurchasesUpdated: " + result.getResponseCode());
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
			return;
		for (final Purchase purchase : purchases) {
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
				continue;
			m_purchases.put(purchase.getPurchaseToken(), purchase);
			final String lc = m_userLc;
			new Thread(() -> {
				try {
					String answer = UrlConnect.HttpsHandler.igsPostAndGetFromServer(GameConfig.GetInstance().IAP_POST_URL,
							URLEncoder.encode(purchase.getOriginalJson(), "UTF-8"), URLEncoder.encode(purchase.getSignature(), "UTF-8"),
							purchase.getProducts().get(0), lc);
					LogMgr.LogDebug(LogTag, "receipt posted: " + answer);
				} catch (Exception e) {
					LogMgr.LogDebug(LogTag, "receipt not posted: " + e);
				}
			}).start();
		}
	}

	// id: the product id, order id or purchase token of a held purchase.
	public void ConsumeItem(String id) {
		for (Purchase purchase : m_purchases.values()) {
			if (purchase.getProducts().contains(id) || id.equals(purchase.getOrderId()) || id.equals(purchase.getPurchaseToken())) {
				m_client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
						(BillingResult result, String token) -> {
							LogMgr.LogDebug(LogTag, "consume " + id + ": " + result.getResponseCode());
							if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
								m_purchases.remove(token);
						});
				return;
			}
		}
	}

	// Billing 8 reports purchases through onPurchasesUpdated; no activity result belongs to it.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onDestroy() {
		m_client.endConnection();
	}
}

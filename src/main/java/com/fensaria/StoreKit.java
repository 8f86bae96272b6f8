/*
 * Connects Google Play Billing to the game's script layer. The public static entry points get the
 * lazily created singleton and post their work to the UI thread, and each billing operation then
 * goes through SafeRun, which queues it until the billing client is connected. Product lookups try
 * the in-app type before the subscription type and cache the result per product id. Results go
 * back to the script layer as IabBridge calls evaluated through JsCall.EvalString, except
 * successful purchases, which go to a native method on the GL thread. StartPurchase and
 * onPurchasesUpdated share two fields that describe the purchase in progress.
 */
package com.fensaria;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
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
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cocos.game.AppActivity;
import com.cocos.lib.GlobalObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreKit implements PurchasesUpdatedListener
{
	/**
	 * These are the script-side result codes. 94001 means no product or offer was found, 94002
	 * replaces USER_CANCELED, and 90000 is the restore result when both purchase queries succeed.
	 */
	private static final int BILLING_RESPONSE_RESULT_INVALID_PRODUCT_IDENTIFIER = 94001;
	private static final int BILLING_RESPONSE_RESULT_OK = 90000;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELLED = 94002;

	private interface RestoreCallback
	{
		void onRestoreResult(int result, int transCount);
	}

	/**
	 * A task that waits for the billing connection. onConnected runs when setup returns OK, and
	 * onFailure receives any other response code.
	 */
	private static class ConnectTask
	{
		public final ErrorCallback onFailure;
		public final Runnable onConnected;

		public ConnectTask(ErrorCallback onFailure, Runnable onConnected)
		{
			this.onFailure = onFailure;
			this.onConnected = onConnected;
		}
	}

	/**
	 * Holds the offer chosen by SelectOffer. offerToken stays null for one-time products.
	 */
	private static class OfferInfo
	{
		public final String currencyCode;
		public final long priceMicros;
		public final String offerToken; // 訂閱商品用到

		public OfferInfo(String currencyCode, long priceMicros, String offerToken)
		{
			this.currencyCode = currencyCode;
			this.priceMicros = priceMicros;
			this.offerToken = offerToken;
		}
	}

	private interface DetailsCallback
	{
		void onDetails(ProductDetails details);
	}

	private interface ErrorCallback
	{
		void onError(int error);
	}

	private interface PurchasesCallback
	{
		void onPurchasesResult(int responseCode, List<Purchase> purchases);
	}

	private static final String TAG = "StoreKit";
	/**
	 * The serial is split into this many halves for the account id and the profile id.
	 */
	private static final int PAYLOAD_PART_COUNT = 2;
	/**
	 * Converts price micros to units, so 1990000 becomes 1.99.
	 */
	private static final double MICROS_PER_UNIT = 1e6;

	private static StoreKit s_instance;

	private final BillingClient m_billingClient;
	/**
	 * Filled only by FetchProductDetails, and no code here removes entries.
	 */
	private final Map<String, ProductDetails> m_productDetails = new HashMap<>();
	/**
	 * Tasks waiting for the in-flight connection. A non-empty list means startConnection has
	 * already been called.
	 */
	private final List<ConnectTask> m_connectingTasks = new ArrayList<>();
	/**
	 * Set by StartPurchase and cleared once onPurchasesUpdated decides the purchase is finished.
	 * m_purchasingSerial holds the productAppKey, which is reported on failure.
	 */
	private String m_purchasingProductId;
	private String m_purchasingSerial;

	private StoreKit()
	{
		// Enabling pending purchases for one-time products lets PENDING purchases come back, and
		// CallPurchaseSuccess reports them.
		PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
		m_billingClient = BillingClient.newBuilder(GlobalObject.getContext()).enablePendingPurchases(pendingPurchasesParams).setListener(this).build();
	}

	// for restore
	private void AppendUnfinishedList(JSONArray jsOutArray, List<Purchase> purchases)
	{
		// Each purchase becomes an array of order id (or ""), first product id (or "") and
		// purchase state, for example ["", "gem_100", 2].
		for(Purchase i : purchases)
		{
			JSONArray jsItem = new JSONArray();
			jsItem.put(i.getOrderId() != null ? i.getOrderId() : "");
			jsItem.put(i.getProducts().isEmpty() ? "" : i.getProducts().get(0));
			jsItem.put(i.getPurchaseState());
			jsOutArray.put(jsItem);
		}
	}

	// for buy
	private void Buy(String productId, String productAppKey, String serial)
	{
		// Every failure reaches OnPurchaseFail with the same productAppKey and productId. That
		// includes a failed connection, a failed lookup and an unknown product.
		ErrorCallback onError = (int error) -> CallPurchaseFail(productAppKey, productId, error);
		SafeRun(onError, () -> FetchProductDetails(productId, onError, (ProductDetails details) -> StartPurchase(details, productAppKey, serial)));
	}

	// for buy
	public static boolean BuyProduct(String productId, String productAppKey, String serial)
	{
		StoreKit bridge = Shared();
		// Returning true only means the request was queued. The outcome arrives later through the
		// IabBridge calls.
		JsCall.RunOnUI(() -> bridge.Buy(productId, productAppKey, serial));
		return true;
	}

	// for queryCurrencyCode
	private void CallCurrencyCode(String currencyCode)
	{
		// An empty string tells the script side the lookup failed.
		JsCall.EvalString("IabBridge.OnCurrencyCode(" + Quote(currencyCode) + ")");
	}

	// 發送結帳時的商品資訊
	private void CallProductInfo(String serial, String productId, String currencyCode, String microPrice)
	{
		JsCall.EvalString(
			"IabBridge.NotifyProductInfo(" +
				Quote(serial) + "," +
				Quote(productId) + "," +
				Quote(currencyCode) + "," +
				Quote(microPrice) +
			")"
		);
	}

	private void CallPurchaseFail(String productAppKey, String productId, int error)
	{
		JsCall.EvalString(
			"IabBridge.OnPurchaseFail(" +
				Quote(productAppKey) + "," +
				Quote(productId) + "," +
				error +
			")"
		);
	}

	// 只回報已購買或待處理的交易
	private void CallPurchaseSuccess(Purchase purchase, boolean isRestore, boolean isSubscription)
	{
		// Purchases in any other state are not reported at all.
		switch (purchase.getPurchaseState())
		{
			case Purchase.PurchaseState.PURCHASED:
			case Purchase.PurchaseState.PENDING:
				String productId = purchase.getProducts().get(0);
				// Only the first product id is sent to the native side.
				JsCall.RunOnGL((AppActivity activity) -> nativeOnPurchaseSuccess(productId, purchase.getPurchaseToken(), isRestore, purchase.getOriginalJson(), purchase.getSignature(), isSubscription));
				break;
		}
	}

	// for restore
	private void CallRestoreFinish(int responseCode, int transCount)
	{
		JsCall.EvalString("IabBridge.OnRestoreFinish(" + responseCode + "," + transCount + ")");
	}

	// 1. 處理遊戲側遺漏但已經發票商品
	// 2. 處理訂閱型商品
	// 3. 回報可用的訂單 (遊戲側未確認)
	private void CheckUnfinishedPurchases(boolean enableQuerySubs, RestoreCallback onResult)
	{
		// Any failure is reported as the error code with zero transactions.
		ErrorCallback onError = (int error) ->
		{
			Log.w(TAG, "CheckUnfinishedPurchases fail: " + error);
			onResult.onRestoreResult(error, 0);
		};
		SafeRun(onError, () ->
		{
			QueryPurchases(BillingClient.ProductType.INAPP, (int responseCode, List<Purchase> productPurchases) ->
			{
				// The subscription query starts only after the in-app query has answered, so both
				// lists exist here. A failed query arrives as its code with an empty list.
				QueryPurchases(BillingClient.ProductType.SUBS, (int responseCode2, List<Purchase> subsPurchases) ->
				{
					// 只保留尚未確認的訂閱商品
					List<Purchase> filteredPurchases = new ArrayList<>();
					for(Purchase i : subsPurchases)
					{
						if(!i.isAcknowledged()) filteredPurchases.add(i);
					}

					// The script-side list holds every in-app purchase but only the unacknowledged
					// subscriptions.
					JSONArray jsAllList = new JSONArray();
					AppendUnfinishedList(jsAllList, productPurchases); // 可消耗性商品
					AppendUnfinishedList(jsAllList, filteredPurchases); // 訂閱商品
					JsCall.EvalString("IabBridge.NotifyUnfinishedList(" + Quote(jsAllList.toString()) + ")");

					int transactionCount = ResendPurchases(productPurchases, false);
					// With enableQuerySubs, every subscription is resent, acknowledged ones
					// included. Otherwise only the unacknowledged ones are resent.
					transactionCount += ResendPurchases(enableQuerySubs ? subsPurchases : filteredPurchases, true);

					// The first non-zero code wins, with the in-app query checked first. Codes 0
					// and 7 give 7, and 0 and 0 give 90000.
					onResult.onRestoreResult(responseCode != 0 ? responseCode : responseCode2!= 0 ? responseCode2 : BILLING_RESPONSE_RESULT_OK, transactionCount);
				});
			});
		});
	}

	public static boolean Consume(String purchaseToken, boolean isSubscription)
	{
		StoreKit bridge = Shared();
		JsCall.RunOnUI(() -> bridge.ConsumePurchase(purchaseToken, isSubscription));
		return true;
	}

	// for consume
	private void ConsumePurchase(String purchaseToken, boolean isSubscription)
	{
		ErrorCallback onError = (int error) -> Log.w(TAG, "ConsumePurchase fail: " + error);
		SafeRun(onError, () ->
		{
			// Subscriptions are acknowledged and one-time products are consumed. Both outcomes are
			// only logged.
			if(isSubscription)
			{
				m_billingClient.acknowledgePurchase(
					AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(),
					(BillingResult i) -> Log.d(TAG, "acknowledgePurchase: " + i.getResponseCode())
				);
			}
			else
			{
				m_billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), (BillingResult i, String token) -> Log.d(TAG, "consumeAsync: " + i.getResponseCode()));
			}
		});
	}

	static void notifyConnectionFinished(StoreKit bridge, int responseCode)
	{
		bridge.FinishConnecting(responseCode);
	}

	private void FetchProductDetails(String productId, ErrorCallback onError, DetailsCallback onResult)
	{
		// A cache hit calls onResult synchronously without asking the billing client.
		ProductDetails details = m_productDetails.get(productId);
		if (details != null)
		{
			onResult.onDetails(details);
			return;
		}

		DetailsCallback cachingCallback = (ProductDetails i) ->
		{
			m_productDetails.put(productId, i);
			onResult.onDetails(i);
		};

		// A null result means the product was not found as in-app, so the subscription type is
		// tried next. If both are null the error is 94001. A query error goes straight to onError
		// without trying the other type.
		QueryProductDetails(productId, BillingClient.ProductType.INAPP, onError, (ProductDetails subDetails) ->
		{
			if (subDetails != null)
			{
				cachingCallback.onDetails(subDetails);
				return;
			}

			QueryProductDetails(productId, BillingClient.ProductType.SUBS, onError, (ProductDetails subsDetails) ->
			{
				if (subsDetails != null)
				{
					cachingCallback.onDetails(subsDetails);
					return;
				}

				onError.onError(BILLING_RESPONSE_RESULT_INVALID_PRODUCT_IDENTIFIER);
			});
		});
	}

	private void FinishConnecting(int responseCode)
	{
		// The list is copied and cleared before any task runs. That way a task can call SafeRun
		// without touching the list being iterated, and such a call starts a fresh connection if
		// the client is not ready.
		List<ConnectTask> queue = new ArrayList<>(m_connectingTasks);
		m_connectingTasks.clear();

		for (ConnectTask i : queue)
		{
			// Every queued task gets the same outcome.
			if (responseCode == BillingClient.BillingResponseCode.OK)
			{
				i.onConnected.run();
			}
			else
			{
				Log.w(TAG, "Billing connection fail: " + responseCode);
				i.onFailure.onError(responseCode);
			}
		}
	}

	// for startService
	public static boolean Init(boolean enableQuerySubs)
	{
		StoreKit bridge = Shared();
		// The restore result is discarded here, so only the IabBridge list and purchase reports
		// reach the script side.
		JsCall.RunOnUI(() -> bridge.CheckUnfinishedPurchases(enableQuerySubs, (int i1, int i2) -> {}));
		return true;
	}

	// for queryCurrencyCode
	public static boolean QueryCurrency(String productId)
	{
		StoreKit bridge = Shared();
		JsCall.RunOnUI(() -> bridge.QueryCurrencyCode(productId));
		return true;
	}

	// for queryCurrencyCode
	private void QueryCurrencyCode(String productId)
	{
		ErrorCallback onError = (int error) -> CallCurrencyCode("");
		SafeRun(onError, () ->
		{
			FetchProductDetails(productId, onError, (ProductDetails details) ->
			{
				OfferInfo offer = SelectOffer(details);
				// A product without a usable offer also reports "".
				CallCurrencyCode(offer != null ? offer.currencyCode : "");
			});
		});
	}

	private void QueryProductDetails(String productId, String type, ErrorCallback onError, DetailsCallback onResult)
	{
		QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type).build();
		m_billingClient.queryProductDetailsAsync(
			QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
			(BillingResult billingResult, QueryProductDetailsResult detailsResult) ->
			{
				// A non-OK response is reported as an error. An empty result list is not an error
				// but yields null.
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
				{
					Log.w(TAG, "QueryProductDetails(" + productId + ", " + type + ") fail: " + billingResult.getDebugMessage());
					onError.onError(billingResult.getResponseCode());
					return;
				}

				// 查無商品時回傳 null
				List<ProductDetails> productDetailsList = detailsResult.getProductDetailsList();
				onResult.onDetails(productDetailsList.isEmpty() ? null : productDetailsList.get(0));
			});
	}

	private void QueryPurchases(String type, PurchasesCallback onResult)
	{
		m_billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), (BillingResult billingResult, List<Purchase> purchases) ->
		{
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
			{
				Log.w(TAG, "QueryPurchases(" + type + ") fail: " + billingResult.getDebugMessage());
				// The callback still runs on failure, so CheckUnfinishedPurchases carries on with
				// an empty list.
				onResult.onPurchasesResult(billingResult.getResponseCode(), Collections.emptyList());
				return;
			}

			onResult.onPurchasesResult(billingResult.getResponseCode(), purchases);
		});
	}

	private static String Quote(String value)
	{
		// Produces a quoted, escaped JavaScript string literal. A null value becomes an empty
		// literal, which matters when the purchasing fields have been cleared.
		return JSONObject.quote(value);
	}

	private void ReportPurchase(Purchase purchase)
	{
		// Purchases without product ids are skipped.
		if (purchase.getProducts().isEmpty()) return;

		String productId = purchase.getProducts().get(0);
		ErrorCallback onError = (int error) -> Log.w(TAG, "ReportPurchase(" + productId + ") fail: " + error);
		// The subscription flag comes from the product type of the looked-up details. isRestore is
		// false because this path follows a live purchase.
		SafeRun(onError, () -> FetchProductDetails(productId, onError, (ProductDetails details) -> CallPurchaseSuccess(purchase, false, "subs".equals(details.getProductType()))));
	}

	// for restore
	private int ResendPurchases(List<Purchase> purchases, boolean enableSubs)
	{
		// Every entry gets the same subscription flag, and each one counts toward the total even
		// if CallPurchaseSuccess ignores its state.
		for (Purchase i : purchases) CallPurchaseSuccess(i, true, enableSubs);
		return purchases.size();
	}

	public static boolean Restore()
	{
		StoreKit bridge = Shared();
		// Restore always resends all subscriptions and reports its result through OnRestoreFinish.
		JsCall.RunOnUI(() -> bridge.CheckUnfinishedPurchases(true, (int responseCode, int transCount) -> bridge.CallRestoreFinish(responseCode, transCount)));
		return true;
	}

	private void SafeRun(ErrorCallback onError, Runnable onConnected)
	{
		// A ready client runs the task at once, so nothing is queued.
		if (m_billingClient.isReady())
		{
			onConnected.run();
			return;
		}

		m_connectingTasks.add(new ConnectTask(onError, onConnected));
		// Only the first waiting task starts a connection, and later ones wait for the same
		// result.
		if (m_connectingTasks.size() > 1) return;

		m_billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingServiceDisconnected()
			{
				// A disconnect is reported as -1 and fails every waiting task. When nothing is
				// waiting it has no effect.
				notifyConnectionFinished(StoreKit.this, -1);
			}

			@Override
			public void onBillingSetupFinished(BillingResult result)
			{
				notifyConnectionFinished(StoreKit.this, result.getResponseCode());
			}
		});
	}

	// for buy & queryCurrencyCode
	private OfferInfo SelectOffer(ProductDetails details)
	{
		if (!"subs".equals(details.getProductType()))
		{
			ProductDetails.OneTimePurchaseOfferDetails oneTime = details.getOneTimePurchaseOfferDetails();
			if (oneTime == null) return null;

			// One-time products carry no offer token.
			return new OfferInfo(oneTime.getPriceCurrencyCode(), oneTime.getPriceAmountMicros(), null);
		}

		List<ProductDetails.SubscriptionOfferDetails> subDetails = details.getSubscriptionOfferDetails();
		if (subDetails == null || subDetails.isEmpty()) return null;

		// The first offer is the fallback. The first offer with a null offerId replaces it.
		ProductDetails.SubscriptionOfferDetails targetOffer = subDetails.get(0);

		for (ProductDetails.SubscriptionOfferDetails i : subDetails)
		{
			// offerId == null 為預設 offer
			if (i.getOfferId() == null)
			{
				targetOffer = i;
				break;
			}
		}

		// 價格資訊取最後一個 pricing phase
		List<ProductDetails.PricingPhase> pricingPhases = targetOffer.getPricingPhases().getPricingPhaseList();
		// The last phase holds the price charged after any introductory phases. A free trial
		// followed by 4.99 therefore reports 4.99.
		ProductDetails.PricingPhase targetPhase = pricingPhases.get(pricingPhases.size() - 1);
		return new OfferInfo(targetPhase.getPriceCurrencyCode(), targetPhase.getPriceAmountMicros(), targetOffer.getOfferToken());
	}

	private static StoreKit Shared()
	{
		// The instance is created on first use and reused afterwards.
		if (s_instance == null) s_instance = new StoreKit();
		return s_instance;
	}

	private void StartPurchase(ProductDetails details, String productAppKey, String serial)
	{
		String productId = details.getProductId();
		OfferInfo offer = SelectOffer(details);
		if (offer == null)
		{
			CallPurchaseFail(productAppKey, productId, BILLING_RESPONSE_RESULT_INVALID_PRODUCT_IDENTIFIER);
			return;
		}

		// CallProductInfo receives productAppKey as its serial. The price is a decimal string, so
		// 1990000 micros gives "1.99" and 30000000 gives "30.0".
		CallProductInfo(productAppKey, productId, offer.currencyCode, Double.toString((double) offer.priceMicros / MICROS_PER_UNIT));

		BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
		if (offer.offerToken != null) productDetailsParams.setOfferToken(offer.offerToken);

		// serial 前半作為 account id，後半作為 profile id
		int idx = serial.length() / PAYLOAD_PART_COUNT;
		// idx is half the length rounded down, so an odd-length serial gives the extra character
		// to the profile id: "abcde" becomes "ab" and "cde".
		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
			.setProductDetailsParamsList(Collections.singletonList(productDetailsParams.build()))
			.setObfuscatedAccountId(serial.substring(0, idx))
			.setObfuscatedProfileId(serial.substring(idx))
			.build();

		// onPurchasesUpdated needs these values to report a failure and to recognise when this
		// purchase is done.
		m_purchasingProductId = productId;
		m_purchasingSerial = productAppKey;
		// The result of the flow arrives in onPurchasesUpdated.
		m_billingClient.launchBillingFlow(GlobalObject.getActivity(), billingFlowParams);
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		boolean isPurchaseFinished;
		int responseCode = billingResult.getResponseCode();
		switch (responseCode)
		{
			case BillingClient.BillingResponseCode.OK: // 成功交易,購入收據存在purchases中
				// On OK every returned purchase is reported. The purchase counts as finished only
				// if one of them contains the product being bought. A null list leaves it
				// unfinished.
				isPurchaseFinished = false;
				if (purchases != null)
				{
					for (Purchase i : purchases)
					{
						ReportPurchase(i);
						isPurchaseFinished |= i.getProducts().contains(m_purchasingProductId);
					}
				}
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				// After remapping the code, the case falls through into the default failure path.
				responseCode = BILLING_RESPONSE_RESULT_USER_CANCELLED;
			default:
				Log.w(TAG, "onPurchasesUpdated fail: " + billingResult.getDebugMessage());
				CallPurchaseFail(m_purchasingSerial, m_purchasingProductId, responseCode);
				isPurchaseFinished = true;
		}

		// Unless finished, the purchasing fields are kept for a later update.
		if (isPurchaseFinished)
		{
			m_purchasingProductId = null;
			m_purchasingSerial = null;
		}
	}

	/**
	 * Implemented in native code, and CallPurchaseSuccess calls it on the GL thread.
	 */
	private static native void nativeOnPurchaseSuccess(String productId, String purchaseToken, boolean isRestore, String originalJson, String signature, boolean isSubscription);
}

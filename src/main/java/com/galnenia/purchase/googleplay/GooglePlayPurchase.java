/*
 * Wraps the Google Play Billing client for one listener: it connects, loads owned purchases and
 * product details, launches purchases, and consumes or acknowledges them. Every outcome is
 * delivered as a call on the GooglePlayPurchaseListener passed to initialize, which must run first
 * because it sets the client and listener that the other methods use. Two maps hold state between
 * calls: product details keyed by SKU, and the latest purchase keyed by its first SKU.
 * queryInventory and purchase updates fill these maps, and startPurchase, consumeProduct and
 * acknowledgePurchase read them. Every service request goes through executeServiceRequest, which
 * opens a new connection first whenever the connected flag is false.
 */
package com.galnenia.purchase.googleplay;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GooglePlayを使用した課金処理クラス
 */
public class GooglePlayPurchase implements PurchasesUpdatedListener {
    /**
     * 不明なエラー
     */
    public final static int INITIALIZATION_FAILURE_REASON_PURCHASING_UNAVAILABLE = 0;
    /**
     * 利用可能な商品無し
     */
    public final static int INITIALIZATION_FAILURE_REASON_NO_PRODUCTS_AVAILABLE = 1;
    /**
     * アプリが不明
     */
    public final static int INITIALIZATION_FAILURE_REASON_APP_NOT_KNOWN = 2;

    /**
     * 不明なエラー
     */
    public final static int CONSUME_FAILURE_REASON_UNKNOWN = 0;

    /**
     * 購入処理の失敗・キャンセル・エラー理由
     */
    /**
     * 課金処理不能エラー
     */
    public final static int PURCHASE_FAILURE_REASON_PURCHASING_UNAVAILABLE = 0;
    /**
     * 課金処理不能エラー
     */
    public final static int PURCHASE_FAILURE_REASON_BILLING_UNAVAILABLE = 0;
    /**
     * 既に購入済みエラー
     */
    public final static int PURCHASE_FAILURE_REASON_EXISTING_PURCHASE_PENDING = 1;
    /**
     * アイテム不明エラー
     */
    public final static int PURCHASE_FAILURE_REASON_ITEM_UNAVAILABLE = 2;
    /**
     * 署名検証エラー
     */
    public final static int PURCHASE_FAILURE_REASON_SIGNATURE_INVALID = 3;
    /**
     * ユーザーキャンセル
     */
    public final static int PURCHASE_FAILURE_REASON_USER_CANCELLED = 4;
    /**
     * 決済に失敗
     */
    public final static int PURCHASE_FAILURE_REASON_PAYMENT_DECLINED = 5;
    /**
     * 購入済み
     */
    public final static int PURCHASE_FAILURE_REASON_DUPLICATE_TRANSACTION = 6;
    /**
     * 不明なエラー
     */
    public final static int PURCHASE_FAILURE_REASON_UNKNOWN = 7;

    /**
     * クエリーインベントリーに失敗
     */
    /**
     * 不明なエラー
     */
    public final static int QUERY_INVENTORY_FAILURE_REASON_UNKNOWN = 0;

    /**
     * GoogleBillingClient
     */
    private BillingClient _billingClient = null;
    /**
     * サービスと接続できるか否か
     */
    private boolean _serviceConnected = false;
    /**
     * Activity
     */
    private Activity _activity = null;

    /**
     * 購入デリゲート
     */
    private GooglePlayPurchaseListener _listener = null;

    /**
     * 購入処理を行うプロダクト識別ID
     */
    private String _purchaseProductId = null;

    /**
     * SKUデータ一覧
     */
    private HashMap<String, SkuDetails> _skuMap = new HashMap<>();

    /**
     * 購入済みデータ一覧
     */
    private HashMap<String, Purchase> _purchaseMap = new HashMap<>();

    /**
     * GooglePlayにアプリを登録
     * 第２引数の通知先に登録することで、Purchase処理の通知を得ることができる
     *
     * @param activity アクティビティ
     */
    public void initialize(Activity activity, GooglePlayPurchaseListener listener) {
        // The activity is kept for launchBillingFlow, and the listener receives every result
        // below; the client itself is built from the application context.
        this._activity = activity;
        this._listener = listener;

        // enablePendingPurchases lets purchases still awaiting payment reach onPurchasesUpdated,
        // where they are reported as deferred; setListener(this) routes all purchase results to
        // that method.
        this._billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // This setup callback is the only one that reports to onSetupSucceeded or onSetupFailed;
        // reconnections made later through startServiceConnection report nothing.
        this._billingClient.startConnection(new BillingClientStateListener() {
            /**
             * 接続結果通知
             *
             * @param billingResult 接続に関わる実行結果コード
             */
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 結果確認
                int resultCode = billingResult.getResponseCode();
                // Only an OK setup marks the service connected. Any other code goes to
                // onSetupFailed unchanged, with reason 0, and the flag stays false, so the next
                // request tries to connect again.
                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    _serviceConnected = true;
                    _listener.onSetupSucceeded();
                } else {
                    _listener.onSetupFailed(GooglePlayPurchase.INITIALIZATION_FAILURE_REASON_PURCHASING_UNAVAILABLE, resultCode);
                }
            }

            /**
             * 接続が切れた時のリスナー
             */
            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared here; no reconnect starts until the next
                // executeServiceRequest.
                _serviceConnected = false;
            }
        });
    }

    /**
     * 課金処理の明示的に終了
     */
    public void terminate() {
        // endConnection is called only while the client reports itself ready.
        if (this._billingClient.isReady()) {
            this._billingClient.endConnection();
        }
    }

    /**
     * インベントリデータ要求
     * 初期化時のリスナクラスに、queryInventoryに対するコールバックの通知が来る
     *
     * @param itemSkus 課金アイテム識別IDの配列
     * @param subsSkus 課金定期アイテム識別IDの配列
     */
    public void queryInventory(final String[] itemSkus, final String[] subsSkus) {
        final GooglePlayPurchase self = this;

        // The four queries run strictly in sequence, each started from the previous one's success
        // callback: in-app purchases, subscription purchases, in-app details, then subscription
        // details. If any step gets a non-OK code, onQueryInventoryFailed fires and the remaining
        // steps and the success notice are skipped.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                self.queryPurchases(BillingClient.SkuType.INAPP, new Runnable() {
                    @Override
                    public void run() {
                        self.queryPurchases(BillingClient.SkuType.SUBS, new Runnable() {
                            @Override
                            public void run() {
                                // Both SKU arrays must be non-null, because querySkuDetails
                                // iterates them. Only the last step reads both maps, so the
                                // results do not depend on whether purchases or details arrive
                                // first.
                                self.querySkuDetails(itemSkus, BillingClient.SkuType.INAPP, new Runnable() {
                                    @Override
                                    public void run() {
                                        self.querySkuDetails(subsSkus, BillingClient.SkuType.SUBS, new Runnable() {
                                            @Override
                                            public void run() {
                                                // クエリーインベントリー終了の通知
                                                self.notifyQueryInventorySucceeded();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 購入処理開始
     *
     * @param productId 課金アイテム識別ID
     * @param developerPayload Google Playに送信するプレイヤー識別ID
     */
    public void startPurchase(final String productId, final String developerPayload) {
        // Product details come only from the cache that queryInventory fills. A product that no
        // earlier inventory query returned fails here, with -1008 as the result code, before the
        // service is contacted.
        final SkuDetails skuDetails = inventoryGetSkuDetails(productId);

        if (skuDetails == null) {
            // 未知エラーでプロダクトデータ取れない
            this._listener.onPurchaseFailed(productId, PURCHASE_FAILURE_REASON_UNKNOWN, -1008);
            return;
        }

        // 終了を返す為のproductIdを保持
        this._purchaseProductId = productId;

        final GooglePlayPurchase self = this;

        // The product id saved just above is what onPurchasesUpdated reports when a purchase
        // fails, since failed results carry no purchase list. Only one id is held, so a second
        // startPurchase before the first finishes replaces it.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();

                builder.setSkuDetails(skuDetails);
                // Google Playにプレイヤー識別ID送信
                if (developerPayload != null) {
                    builder.setObfuscatedAccountId(developerPayload);
                }

                BillingFlowParams flowParams = builder.build();
                // A successful launch only opens the purchase screen; the outcome of the purchase
                // arrives later in onPurchasesUpdated.
                BillingResult billingResult = self._billingClient.launchBillingFlow(_activity, flowParams);
                // 結果確認
                int resultCode = billingResult.getResponseCode();

                // A launch error is reported here with reason UNKNOWN (7) together with the raw
                // response code.
                if (resultCode != BillingClient.BillingResponseCode.OK) {
                    // 購入フローの起動に失敗した場合は即返す（未知エラー）
                    self._listener.onPurchaseFailed(productId, PURCHASE_FAILURE_REASON_UNKNOWN, resultCode);
                }
            }
        });
    }

    /**
     * アイテム消費処理
     *
     * @param productId 課金アイテム識別ID
     * @param transactionId トランザクションID（未使用）
     */
    public void consumeProduct(final String productId, String transactionId) {
        // The purchase must already be cached by queryInventory or onPurchasesUpdated. The lookup
        // uses the product id alone and ignores transactionId; a missing purchase fails at once
        // with -1008.
        Purchase purchase = getPurchaseBySku(productId);
        if (purchase == null) {
            // 購入済み情報が無い場合は不明エラーでの消費エラー
            _listener.onConsumePurchaseFailed(productId, CONSUME_FAILURE_REASON_UNKNOWN, -1008);
            return;
        }

        final GooglePlayPurchase self = this;
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The purchase token, not the order id, identifies the purchase to consume.
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                self._billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // 結果確認
                        int resultCode = billingResult.getResponseCode();
                        // The cached purchase is removed only after the service returns OK, so a
                        // failed consume leaves it in place for a retry. Any non-OK code goes to
                        // onConsumePurchaseFailed with reason 0.
                        if (resultCode == BillingClient.BillingResponseCode.OK) {
                            // 消費したアイテムの持ち情報を消す
                            inventoryErasePurchase(productId);
                            // This notice comes after the cache removal, so the listener already
                            // sees the product as not owned, for example in a later inventory
                            // summary.
                            _listener.onConsumePurchaseSucceeded(productId);
                        } else {
                            _listener.onConsumePurchaseFailed(productId, CONSUME_FAILURE_REASON_UNKNOWN, resultCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * 購入の承認処理
     *
     * @param productId 課金アイテム識別ID
     * @param transactionId トランザクションID（未使用）
     */
    public void acknowledgePurchase(String productId, String transactionId) {
        // A missing purchase, or one already marked acknowledged, returns silently with no
        // listener callback, unlike consumeProduct.
        final Purchase purchase = getPurchaseBySku(productId);
        if (purchase == null) {
            return;
        }
        // 承認済みの場合は何もしない
        if (purchase.isAcknowledged()) {
            return;
        }

        final GooglePlayPurchase self = this;
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams acknowledgeParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // No listener method is called for the acknowledgement outcome, whether it
                // succeeds or fails.
                self._billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // 結果は通知しない
                        billingResult.getResponseCode();
                    }
                });
            }
        });
    }

    /**--------------------------------------------------------------------------------------------
     * PurchasesUpdatedListener
     --------------------------------------------------------------------------------------------*/
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null result is dropped without any callback.
        if (billingResult == null) {
            return;
        }
        int resultCode = billingResult.getResponseCode();
        // On a non-OK code the failure is reported against the id saved by the latest
        // startPurchase, which is null if none has run on this instance. On OK with a null list,
        // nothing is reported at all.
        if (resultCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // All purchases are cached before any listener call, so a listener that calls
                    // consumeProduct or acknowledgePurchase from inside onPurchaseSucceeded finds
                    // the purchase. Each one replaces any earlier entry with the same first SKU.
                    inventoryAddPurchase(purchase);
                }

                for (Purchase purchase : purchases) {
                    // Only the first SKU is reported. Every state other than PENDING, not only
                    // PURCHASED, takes the success branch. The transaction id is the order id, or
                    // the purchase token when the order id is empty.
                    String productId = purchase.getSkus().get(0);
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        // 決済遅延中
                        _listener.onPurchaseDeferred(productId);
                    } else {
                        // 購入成功
                        _listener.onPurchaseSucceeded(productId, getOrderIdOrPurchaseToken(purchase), purchase.getOriginalJson(), purchase.getSignature());
                    }
                }
            }
        } else {
            // 購入失敗
            // 理由を変換
            int failureReason;

            // Billing codes are folded into the PURCHASE_FAILURE_REASON values, and the raw code
            // is still passed alongside. For example, USER_CANCELED becomes 4 and
            // ITEM_ALREADY_OWNED becomes 6. The service, billing and literal 12 cases all become
            // 0, the same value as PURCHASE_FAILURE_REASON_PURCHASING_UNAVAILABLE.
            switch (resultCode) {
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    // ユーザーキャンセル
                    failureReason = PURCHASE_FAILURE_REASON_USER_CANCELLED;
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case 12:
                    // 決済エラー（12はネットワークエラー）
                    failureReason = PURCHASE_FAILURE_REASON_BILLING_UNAVAILABLE;
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    // アイテムが不正
                    failureReason = PURCHASE_FAILURE_REASON_ITEM_UNAVAILABLE;
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    // 対象商品をすでに保有している
                    failureReason = PURCHASE_FAILURE_REASON_DUPLICATE_TRANSACTION;
                    break;
                // ERROR and any unlisted code, such as DEVELOPER_ERROR or ITEM_NOT_OWNED, map to
                // 7.
                case BillingClient.BillingResponseCode.ERROR:
                default:
                    // 不明なエラー
                    failureReason = PURCHASE_FAILURE_REASON_UNKNOWN;
                    break;
            }

            // キャンセル処理を返す（失敗フラグ＋失敗理由通知）
            _listener.onPurchaseFailed(_purchaseProductId, failureReason, resultCode);
        }
    }

    /**--------------------------------------------------------------------------------------------
     * Packet Process
     --------------------------------------------------------------------------------------------*/
    /**
     * purchaseから特定のsku(商品識別ID)に一致する購入済み情報を取得
     *
     * @param sku 課金アイテム識別ID
     */
    private Purchase getPurchaseBySku(String sku) {
        // The method scans a fresh copy of all cached purchases and compares each first SKU. That
        // SKU is also the map key, so at most one purchase matches and the result equals a direct
        // lookup; it returns null when nothing matches.
        for (Purchase purchase : inventoryGetAllPurchases()) {
            // 対象のアイテムか判定
            if (purchase.getSkus().get(0).equals(sku)) {
                return purchase;
            }
        }

        return null;
    }

    /**
     * purchaseからトランザクションIDを取得
     * OrderIdが空の場合はPurchaseTokenを返す
     *
     * @param purchase
     */
    private String getOrderIdOrPurchaseToken(Purchase purchase) {
        // isEmpty treats both a null and an empty order id as missing, and in either case the
        // purchase token is returned instead.
        if (TextUtils.isEmpty(purchase.getOrderId())) {
            return purchase.getPurchaseToken();
        }
        return purchase.getOrderId();
    }


    /**--------------------------------------------------------------------------------------------
     * Notify Process
     --------------------------------------------------------------------------------------------*/
    /**
     * クエリーインベントリー成功通知
     * （未購入を含むので)Skuデータの数だけ一覧化しデリゲートに返却
     */
    private void notifyQueryInventorySucceeded() {
        List<GooglePlayProductData> productDatas = new ArrayList<>();
        // One entry is built for each cached product detail. Owned products whose details were
        // never fetched are left out, while details cached by earlier queries are included.
        // HashMap iteration leaves the list order unspecified.
        for (Map.Entry<String, SkuDetails> item : this._skuMap.entrySet()) {
            String purchaseReceipt = null;
            String purchaseSignature = null;
            String transctionId = null;

            SkuDetails skuDetails = item.getValue();

            String productId = item.getKey();
            // A product counts as owned only when a cached purchase exists and is not PENDING. A
            // pending or absent purchase leaves receipt, signature and transaction id null, the
            // same as an unowned product.
            if (this.inventoryHasPurchase(productId) == true) {
                Purchase purchase = this.inventoryGetPurchase(productId);

                // 延期中の場合は有効判定しない
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                    purchaseReceipt = purchase.getOriginalJson();
                    purchaseSignature = purchase.getSignature();
                    transctionId = getOrderIdOrPurchaseToken(purchase);
                }
            }

            GooglePlayProductData productData = new GooglePlayProductData();
            productData.localizedPriceString = skuDetails.getPrice();
            productData.localizedTitle = skuDetails.getTitle();
            productData.localizedDescription = skuDetails.getDescription();
            productData.isoCurrencyCode = skuDetails.getPriceCurrencyCode();
            // Price micros are divided by 1,000,000 to give the amount in currency units; for
            // example, 990000 gives 0.99 and 1200000000 gives 1200. Dividing by a power of ten
            // always gives a terminating decimal, so this unscaled divide does not throw.
            productData.localizedPrice = new BigDecimal(skuDetails.getPriceAmountMicros()).divide(new BigDecimal(1000000));
            productData.productId = productId;
            productData.transactionId = transctionId;
            productData.receipt = purchaseReceipt;
            productData.signature = purchaseSignature;

            productDatas.add(productData);
        }

        // This notice is reached only at the end of the queryInventory chain, after all four
        // queries have succeeded.
        this._listener.onQueryInventorySucceeded(productDatas);
    }

    /**
     * サービス接続
     *
     * @param executeOnSuccess
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        final GooglePlayPurchase self = this;

        // Each call starts its own connection attempt for one deferred action, with its own state
        // callbacks separate from those set up in initialize.
        this._billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // On OK the flag is set before the action runs, so the nested requests inside it
                // run straight away. A non-OK setup runs nothing and calls no listener method, so
                // the waiting request, and any chain built on it, stops without a callback.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    self._serviceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                self._serviceConnected = false;
            }
        });
    }

    /**
     * サービスへのリクエスト実行
     * 先頭にサービス接続ができているか判定する
     *
     * @param executeOnSuccess
     */
    private void executeServiceRequest(Runnable executeOnSuccess) {
        // The decision rests only on the local flag, which the disconnect callbacks clear. Each
        // request made while disconnected starts a separate connection attempt.
        if (this._serviceConnected) {
            executeOnSuccess.run();
        } else {
            // Play Billingサービス再接続処理
            startServiceConnection(executeOnSuccess);
        }
    }

    /**
     * Feature Check
     *
     * @return
     */
    private boolean areSubscriptionsSupported() {
        int result = this._billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        return result == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Asynchronous processing
     * 購入済み情報の取得
     *
     * @param type
     * @param runnable
     */
    private void queryPurchases(final String type, final Runnable runnable) {
        final GooglePlayPurchase self = this;

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Returned purchases are added to the cache or overwrite older entries, but
                // nothing is cleared here. A purchase the service no longer returns stays cached
                // until consumeProduct removes it.
                self._billingClient.queryPurchasesAsync(type, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        int resultCode = billingResult.getResponseCode();
                        // On OK the next step runs even when the list is null or empty. On
                        // failure, onQueryInventoryFailed is called with reason 0 and the next
                        // step does not run.
                        if (resultCode == BillingClient.BillingResponseCode.OK) {
                            if (purchases != null) {
                                for (Purchase purchase : purchases) {
                                    self.inventoryAddPurchase(purchase);
                                }
                            }
                            if(runnable != null) {
                                runnable.run();
                            }
                        } else {
                            self._listener.onQueryInventoryFailed(GooglePlayPurchase.QUERY_INVENTORY_FAILURE_REASON_UNKNOWN, resultCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asynchronous processing
     * プロダクト情報の取得
     *
     * @param skuList
     * @param type
     * @param runnable
     */
    private void querySkuDetails(final String[] skuList, final String type, final Runnable runnable) {
        final GooglePlayPurchase self = this;

        // The array is copied into a list before any service call, so skuList must be non-null.
        List<String> skuListToQuery = new ArrayList<String>();
        for (String skuName : skuList) {
            skuListToQuery.add(skuName);
        }

        final List<String> skus = skuListToQuery;

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setType(type)
                        .setSkusList(skus)
                        .build();
                self._billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        int resultCode = billingResult.getResponseCode();
                        // Returned details are cached by SKU. Requested ids absent from the
                        // response simply get no entry, which later makes startPurchase fail for
                        // them with -1008.
                        if (resultCode == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    self.inventoryAddSkuDetails(skuDetails);
                                }
                            }
                            if (runnable != null) {
                                runnable.run();
                            }
                        } else {
                            self._listener.onQueryInventoryFailed(GooglePlayPurchase.QUERY_INVENTORY_FAILURE_REASON_UNKNOWN, resultCode);
                        }
                    }
                });
            }
        });
    }

    /**--------------------------------------------------------------------------------------------
     * Inventory Process
     --------------------------------------------------------------------------------------------*/
    /**
     * SkuDataの取得
     *
     * @param sku 課金アイテム識別ID
     */
    private SkuDetails inventoryGetSkuDetails(String sku) {
        // Returns null for an unknown SKU, which startPurchase treats as an unknown product.
        return this._skuMap.get(sku);
    }

    /**
     * Purchaseデータの取得
     *
     * @param sku 課金アイテム識別ID
     */
    private Purchase inventoryGetPurchase(String sku) {
        // Returns null when the SKU is absent; notifyQueryInventorySucceeded calls it only after
        // inventoryHasPurchase has confirmed the key.
        return this._purchaseMap.get(sku);
    }

    /**
     * purchaseデータの有無確認
     *
     * @param sku 課金アイテム識別ID
     */
    private boolean inventoryHasPurchase(String sku) {
        return this._purchaseMap.containsKey(sku);
    }

    /**
     * Purchaseデータの削除
     *
     * @param sku 課金アイテム識別ID
     */
    private void inventoryErasePurchase(String sku) {
        if (this._purchaseMap.containsKey(sku)) {
            this._purchaseMap.remove(sku);
        }
    }

    /**
     * Purchase一覧の取得
     *
     * @return Purchase保有のリスト
     */
    private List<Purchase> inventoryGetAllPurchases() {
        // A new list is returned, so callers iterate a snapshot rather than the live map values.
        List<Purchase> purchases = new ArrayList<>(this._purchaseMap.values());
        return purchases;
    }

    /**
     * Inventory（SkuData）に追加
     *
     * @param skuDetails
     */
    private void inventoryAddSkuDetails(SkuDetails skuDetails) {
        // Keyed by getSku(), so a later detail for the same SKU replaces the earlier one.
        this._skuMap.put(skuDetails.getSku(), skuDetails);
    }

    /**
     * Purchaseデータの追加
     *
     * @param purchase
     */
    private void inventoryAddPurchase(Purchase purchase) {
        // Keyed by the first SKU only, the same key that getPurchaseBySku and the listener
        // callbacks use; a newer purchase for that SKU replaces the older one.
        this._purchaseMap.put(purchase.getSkus().get(0), purchase);
    }
}

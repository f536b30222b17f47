package com.galnenia.purchase.googleplay;

import java.util.List;

/**
 * Google課金処理通知受け取りリスナー
 */
public interface GooglePlayPurchaseListener {
    /**
     * Google PlayStore初期化成功通知（購入準備完了）
     */
    void onSetupSucceeded();

    /**
     * Google PlayStore初期化失敗通知（購入準備失敗通知）
     */
    void onSetupFailed(int reason, int resultCode);

    /**
     * クエリーインベントリー成功
     *
     * 購入済みデータと未購入データの処理済み通知
     *
     * @param products
     */
    void onQueryInventorySucceeded(List<GooglePlayProductData> products);

    /**
     * クエリーインベントリー失敗通知
     *
     * @param reason
     * @param resultCode
     */
    void onQueryInventoryFailed(int reason, int resultCode);

    /**
     * 購入成功
     *
     * @param productId
     * @param transactionId
     * @param purchaseReceipt
     * @param purchaseSignature
     */
    void onPurchaseSucceeded(String productId, String transactionId, String purchaseReceipt, String purchaseSignature);

    /**
     * 購入保留（決済遅延中）
     *
     * @param productId
     */
    void onPurchaseDeferred(String productId);

    /**
     * 購入失敗
     *
     * @param productId
     * @param reason
     * @param resultCode
     */
    void onPurchaseFailed(String productId, int reason, int resultCode);

    /**
     * アイテム消費成功
     *
     * @param productId
     */
    void onConsumePurchaseSucceeded(String productId);

    /**
     * アイテム消費失敗
     *
     * @param productId
     * @param reason
     * @param resultCode
     */
    void onConsumePurchaseFailed(String productId, int reason, int resultCode);
}

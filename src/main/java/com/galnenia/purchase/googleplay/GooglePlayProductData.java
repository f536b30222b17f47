package com.galnenia.purchase.googleplay;

import java.math.BigDecimal;

/**
 * 課金アイテム情報
 */
public class GooglePlayProductData {
    /**
     * 地域フォーマットの文字列形式の金額
     */
    public String localizedPriceString;
    /**
     * 商品情報の名称
     */
    public String localizedTitle;
    /**
     * 商品情報の説明文
     */
    public String localizedDescription;
    /**
     * ISO形式の通貨記号
     */
    public String isoCurrencyCode;
    /**
     * 購入時の実際の金額
     */
    public BigDecimal localizedPrice;
    /**
     * 課金を行うアイテムの商品識別ID
     */
    public String productId;
    /**
     * 取引ID
     */
    public String transactionId;
    /**
     * レシート情報
     */
    public String receipt;
    /**
     * レシートの署名
     */
    public String signature;
}

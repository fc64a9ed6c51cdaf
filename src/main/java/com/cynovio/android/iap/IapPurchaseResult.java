/*
 * Pairs an IapResult with the purchase it produced. Only the two-argument constructor can attach a
 * purchase, and the other two always leave it null.
 */
package com.cynovio.android.iap;

/**
 * <p>구매 결과: 결과와, 성공한 경우 구매 정보</p>
 * One entry of the list that {@link IapService.PurchasesUpdatedListener} receives.
 */
public class IapPurchaseResult {
    private final IapResult result;
    private final IapPurchase purchase;

    public IapPurchaseResult(IapResult result, IapPurchase purchase) {
        this.result = result;
        this.purchase = purchase;
    }

    public IapPurchaseResult(IapResult result) {
        this(result, null);
    }

    public IapPurchaseResult(IapException exception) {
        // Takes the result from the exception, so a null exception throws NullPointerException.
        this(exception.getResult(), null);
    }

    public IapResult getResult() {
        return result;
    }

    /**
     * <p>구매 정보. 실패한 경우 null</p>
     *
     * @return 구매 정보
     */
    public IapPurchase getPurchase() {
        return purchase;
    }

    /**
     * getCode and isSuccess both delegate to result, so they throw NullPointerException if a null
     * result was passed in.
     */
    public int getCode() {
        return result.getCode();
    }

    public boolean isSuccess() {
        return result.isSuccess();
    }

    @Override
    public String toString() {
        return "IapPurchaseResult: {result: " + result + ", purchase: " + purchase + "}";
    }
}

package com.velledex.agent.messaging.model;

/**
 * Defines possible ways in which we would bill for products.
 */
public enum ProductBillingMethod {

    /**
     * Arguments are numeric code, whether a subscriber id applies, and selection order.
     */
    UNKNOWN(0, false, 1000),
    SPRINT_PREMIUM_SERVICE(1, true, 100),
    SPRINT_BOKU_SERVICE(2, false, 900),
    GOOGLE_PLAY_STORE(3, false, 200),
    ITUNES(4, false, 300),
    SPRINT_PREMIUM_SERVICE_IOS(5, true, 250),
    DEPRECATED(6, false, 1100),

    ;

    private final int value;
    
    private final boolean hasSubscriberId;
    
    /**
     * Order used when choosing between several available billing methods.
     */
    private final int selectionOrder;

    /**
     * The third argument, score, is stored as the selection order.
     */
    ProductBillingMethod(int value, boolean hasSubscriberId, int score) {
        this.value = value;
        this.hasSubscriberId = hasSubscriberId;
        this.selectionOrder = score;
    }
    
    public final boolean hasSubscriberId() {
        return this.hasSubscriberId;
    }
    
    public final int getSelectionOrder() {
        return this.selectionOrder;
    }
}

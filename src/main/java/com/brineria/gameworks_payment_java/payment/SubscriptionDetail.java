package com.brineria.gameworks_payment_java.payment;

/**
 * A subscription as the game receives it. State: 0 expired, 1 activated, 2 will close, 3 on hold.
 */
public class SubscriptionDetail {
    public String ProductID;
    public String SKU;
    public String OrderToken;
    public int State;
    public long ExpiryTime;
    public long PurchaseTime;
    public boolean AutoRenewing;
}

/*
 * Plain field holder: price fields are assigned directly and subscription fields through
 * setSubscriptions; PaymentNetwork reads ProductID, Price and CurrencyType from it.
 */
package com.brineria.gameworks_payment_java.payment;

/**
 * One row of the price table the game receives as JSON.
 */
public class GProductPrice {
    public String ProductID;
    public String LocalizedPrice;
    public String Price;
    public String CurrencyType;
    public String FreeTrialPeriod;
    public String IntroductoryPrice;
    public int IntroductoryPriceCycles;
    public String SubscriptionPeriod;
    public boolean IsSubscription;

    /**
     * Overwrites all five subscription fields at once and leaves ProductID and the price fields
     * untouched.
     */
    public void setSubscriptions(String freeTrialPeriod, String introductoryPrice, int introductoryPriceCycles,
                                 String subscriptionPeriod, boolean isSubscription) {
        FreeTrialPeriod = freeTrialPeriod;
        IntroductoryPrice = introductoryPrice;
        IntroductoryPriceCycles = introductoryPriceCycles;
        SubscriptionPeriod = subscriptionPeriod;
        IsSubscription = isSubscription;
    }
}

/*
 * Shared base of payment controllers. It holds the channel, the game's IPaymentCallback set by
 * Initalize, and a lazily opened OrderDBOperator, and forwards each Send method unchanged to the
 * matching callback. Initalize must run before any Send call, because until then m_Callback is
 * null and the call throws NullPointerException.
 */
package com.brineria.gameworks_payment_java.payment;

import com.brineria.gameworks_payment_java.BaseGameCenterChannel2;
import com.brineria.gameworks_payment_java.IPaymentCallback;
import com.brineria.gameworks_payment_java.database.OrderDBOperator;

/**
 * Base of a channel's payment controller: hands each result to the game's callback.
 */
public abstract class BasePaymentController {

    private final BaseGameCenterChannel2 m_GameCenter;
    private IPaymentCallback m_Callback;
    private OrderDBOperator m_DBOperater;

    public BasePaymentController(BaseGameCenterChannel2 gameCenter) {
        m_GameCenter = gameCenter;
    }

    public BaseGameCenterChannel2 getGameCenter() {
        return m_GameCenter;
    }

    public void Initalize(IPaymentCallback callback) {
        m_Callback = callback;
    }

    /**
     * The two ids arrive as channel transaction number, then cp_order, the order in which
     * ExampleGame's complete command passes them.
     */
    public abstract void NotifyMissingOrderComplete(String channelTransNo, String cpOrder);

    public OrderDBOperator getDBOperater() {
        // Created on the first call from the channel's Activity, so the order database is opened
        // only when needed; later calls return the same instance.
        if (m_DBOperater == null) {
            m_DBOperater = new OrderDBOperator(m_GameCenter.getCurrentActivity());
        }
        return m_DBOperater;
    }

    public void SendPurchaseFailed(String productId, String code) {
        m_Callback.OnPurchaseFailedCallback(productId, code);
    }

    public void SendRestore(String nonConsumables) {
        m_Callback.OnRestoreCallback(nonConsumables);
    }

    public void SendMissingOrder(String[] productIds, String[] orderTokens) {
        m_Callback.OnMissingOrderCallback(productIds, orderTokens);
    }

    public void SendRequestPurchase(String orderToken, String productId, String price, String channel) {
        m_Callback.OnRequestPurchaseCallback(orderToken, productId, price, channel);
    }

    public void SendProcessPurchase(String productId, String code, String orderToken) {
        m_Callback.OnProcessPurchaseCallback(productId, code, orderToken);
    }
}

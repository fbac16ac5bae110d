/*
 * Two columns of an order row, filled by findOrderDetailInfoByCpOrder.
 */
package com.brineria.gameworks_payment_java.database;

public class DBOrderDetailInfo {
    public String ChannelTransNo;
    public String ProductId;
}

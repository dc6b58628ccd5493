/*
 * Mutable bean of eight text fields with no checks: setters store what they get, and a field that
 * is never set stays null. The tests fill only the name, the id, the price and the server id, so
 * the role, extra and order id fields can reach doChannelPay as null. Nothing here parses the
 * price, so "6" and "6.0" are both kept as they are.
 */
package com.gartavia.utils;

/**
 * The order that the host fills and hands to doChannelPay. The price and the server id are
 * whole numbers written as text.
 */
public class JuHePayInfo {

    private String productName;
    private String productId;
    private String productPrice;
    private String juHeOrderId;
    private String serverId;
    /**
     * Free text that this class stores as given, with no format of its own.
     */
    private String extra;
    private String roleId;
    private String roleLevel;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(String productPrice) {
        this.productPrice = productPrice;
    }

    public String getJuHeOrderId() {
        return juHeOrderId;
    }

    public void setJuHeOrderId(String juHeOrderId) {
        this.juHeOrderId = juHeOrderId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }
}

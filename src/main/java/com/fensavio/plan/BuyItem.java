/*
 * Carries a product id, a product type number and a value, each written through its own setter;
 * they stay null, 0 and 0 until set.
 */
package com.fensavio.plan;

/**
 * One bought item: a plan (type 1), a genre (type 2, value its genre index) or a pack.
 */
public class BuyItem {
    private String productId;
    private int productType;
    private int value;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public void setValue(int value) {
        this.value = value;
    }
}

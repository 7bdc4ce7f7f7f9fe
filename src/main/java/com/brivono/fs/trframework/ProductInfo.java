package com.brivono.fs.trframework;

/**
 * Product table by family and model. The products are not in the files: every model counts as
 * kind 0 (clock reported from firmware 4 on) until the table knows better.
 */
public final class ProductInfo {
    public final int kind;
    public final boolean hasRtc;

    public ProductInfo(int kind, boolean hasRtc) {
        this.kind = kind;
        this.hasRtc = hasRtc;
    }

    public static ProductInfo lookup(int family, int model) {
        return new ProductInfo(0, false);
    }
}

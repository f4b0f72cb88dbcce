package com.unionpay.upomp.bypay;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

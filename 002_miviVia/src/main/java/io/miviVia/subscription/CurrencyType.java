package io.miviVia.subscription;

/**
 * A currency in which a federation accepts payment, the key of its currency-to-address map. The
 * first commit names no currency, so there are no constants yet.
 */
public enum CurrencyType {
}

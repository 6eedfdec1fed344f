package io.miviVia.subscription;

/**
 * A currency in which a federation accepts payment, the key of its currency-to-address map.
 */
public enum CurrencyType {
}

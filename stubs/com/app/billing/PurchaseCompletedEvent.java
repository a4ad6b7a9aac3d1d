/*
 * Stand-in for the outside in-app billing library (not served): posted on the bus once the
 * remove-ads item is owned.
 */
package com.app.billing;

public final class PurchaseCompletedEvent {
}

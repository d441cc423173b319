/*
 * A mutable record whose offerCode starts as "" rather than null.
 */
package com.weltaren;

/** A shop request waiting for a payment of a known amount. */
public class PendingRequest {
    public long id;
    public String receiverPhone;
    public String offerCode = "";
}

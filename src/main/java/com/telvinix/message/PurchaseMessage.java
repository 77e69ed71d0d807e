package com.telvinix.message;

/**
 * A purchase event that the store modules pass on to the marketing tools.
 */
public class PurchaseMessage {
}

package com.brivarix.dwlite;

/**
 * The answers that the store gives to billing requests.
 */
public class Consts {
    /** How the store answered a request. */
    public enum ResponseCode { RESULT_OK, RESULT_USER_CANCELED, RESULT_ERROR }

    /** What happened to an item. */
    public enum PurchaseState { PURCHASED, CANCELED, REFUNDED }
}

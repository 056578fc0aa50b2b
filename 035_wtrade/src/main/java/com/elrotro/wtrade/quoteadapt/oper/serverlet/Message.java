/*
 * Carries a code in what and a payload in obj from the worker thread to SyncHandler.
 */
package com.elrotro.wtrade.quoteadapt.oper.serverlet;

public class Message {
    public int what;
    public Object obj;

}

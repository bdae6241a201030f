// Stand-in for the payment-terminal library's TransactionOut (com.alnolix.pclservice), written from
// its caller mposLib: the C3 error of the exchange, which PclService sets.
package com.alnolix.pclservice;

public class TransactionOut {
    public enum ErrorCode { SUCCESS }

    String c3Error = "";

    public String getC3Error() { return c3Error; }
}

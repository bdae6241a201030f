// Stand-in for the payment-terminal library's TransactionIn (com.alnolix.pclservice), written from
// its caller mposLib: the fixed fields every request carries beside its TLV data.
package com.alnolix.pclservice;

public class TransactionIn {
    private String amount = "";
    private String authorizationType = "";
    private String ctrlCheque = "";
    private String currencyCode = "";
    private String operation = "";
    private String termNum = "";
    private String userData1 = "";

    public void setAmount(String amount) { this.amount = amount; }
    public void setAuthorizationType(String authorizationType) { this.authorizationType = authorizationType; }
    public void setCtrlCheque(String ctrlCheque) { this.ctrlCheque = ctrlCheque; }
    public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
    public void setOperation(String operation) { this.operation = operation; }
    public void setTermNum(String termNum) { this.termNum = termNum; }
    public void setUserData1(String userData1) { this.userData1 = userData1; }
}

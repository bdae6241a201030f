/*
 * Translates a hex-framed, '|'-separated text command into a binary request for a PclService
 * terminal, then turns the terminal's TLV reply back into a hex-framed answer. startTransaction
 * parses the command, and a do* builder packs fixed TransactionIn defaults plus a hex TLV string
 * into bytes. A DoTransactionExTask then runs the service call off the UI thread. onPostExecute
 * turns the reply into uppercase hex, parseResponse flattens its tags into a map, and
 * generatemAlreLorResponse picks the reply layout from the DD operation byte before the
 * listener is told. Sales-list commands page through records one request at a time, sharing
 * transactionnumber, responseTotals and lastRequestObject, and report only when the list ends.
 */
package alrelor.ingenico.com.mposintegrado;

import android.os.AsyncTask;

import com.alnolix.pclservice.PclService;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one PclService reference and the paging state for sales lists; callers use
 * startTransaction, setOnTransactionFinishedListener and isCompanionConnected, and every other
 * member builds request frames or decodes replies.
 */
public class mposLib {

    /**
     * Null is tolerated: doTransactionEx and isCompanionConnected both return false without
     * calling into a missing service.
     */
    protected  PclService mPclService = null;
    /**
     * Receives every reply string from onPostExecute; when it is null, replies are still built and
     * then dropped.
     */
    private onTransactionFinishedListener monTransactionFinishedListener;
    /**
     * Set only for commands 0260 and 0290, so that the paging branches of
     * generatemAlreLorResponse can send the same search again for the next record.
     */
    private messageObject lastRequestObject;

    /**
     * 1-based number of the sales record asked for next; it goes into the DE field of each
     * sales-list request, rises by one after each record and is reset to 1 when a list ends.
     */
    private int transactionnumber=1;


    /**
     * Grows across the pages of a sales list; once the list ends it holds the framed reply handed
     * to the listener.
     */
    private String responseTotals="";

    /**
     * The service is stored as given; with null, every request still runs its task and ends with
     * an empty reply to the listener.
     */
    public mposLib(PclService pclServiceObj)
    {

        mPclService= pclServiceObj;
    }

    /**
     * Returns 0 once a request has been parsed and its task started, and -1 for bad framing or an
     * unknown command; the terminal's answer arrives later through the listener, never through
     * this return value.
     */
    public int startTransaction(String requestString)
    {
        int res =0;

        messageObject messageRequest = new messageObject();



        //Parse de request string to see which task is requested
        res = parseRequestString(requestString,messageRequest);
        // parseRequestString has filled messageRequest.Command and, when the body holds '|'
        // separators, messageRequest.parameters.
        if( res==0)
        {


                //Dispatch the requested task
                switch (messageRequest.Command) {
                    // Each command code picks one request builder; every builder starts an
                    // AsyncTask and returns at once, so the return 0 that follows does not mean
                    // the terminal has answered.
                    case "0200":
                        doSale(messageRequest);
                        return 0;
                    case "0250":
                        doLastSale(messageRequest);
                        return 0;
                    case "1200":
                        doVoidTransaction(messageRequest);
                        return 0;
                    case "0500":
                        doSettlement(messageRequest);
                        return 0;
                    // Saving the request lets the paging loop repeat this exact search with a
                    // higher record number.
                    case "0260":
                        lastRequestObject = messageRequest;
                        doGetSales(messageRequest);
                        return 0;
                    case "0700":
                        doGetTotals(messageRequest);
                        return 0;
                    case "0800":
                        doWorkingKeyTransaction(messageRequest);
                        return 0;
                    case "0270":
                        doSale_NewProducts(messageRequest);
                        return 0;
                    case "0280":
                        doLastSale_NewProducts(messageRequest);
                        return 0;
                    case "0290":
                        lastRequestObject = messageRequest;
                       doGetSales_NewProducts(messageRequest);
                        return 0;

                    case "0100":
                        doPolling(messageRequest);
                        return 0;
                    // Unknown codes start nothing, and no listener call follows.
                    default:
                        return -1;

                }
            }




        // Reached only when parsing failed, so the value here is -1.
        return res;

    }

    /**
     * Builds a sale request: mess.parameters[0] is a whole amount and parameters[1] an invoice
     * text; both are packed into a hex TLV string, turned into bytes and sent through a
     * DoTransactionExTask.
     */
    private void doSale(messageObject mess)
    {


        // Every request frame starts with this FC byte, followed by a one-byte count of the bytes
        // that come after it.
        String index = "FC";
        // transOut is filled in by the service call and read again in onPostExecute.
        TransactionIn transIn = new TransactionIn();
        TransactionOut transOut = new TransactionOut();
        //Default values
        String amount="0";
        String operationId="1";
        String chequeCtrl="1";
        String currencyCode = "152";
        String operationType = "C";
        String termNum = "12345";
        String addData1="";

        // These TransactionIn values are the same fixed defaults in every builder; the data for
        // each request travels in extDataIn instead, which is why the amount here stays "0".
        transIn.setAmount(amount);
        transIn.setAuthorizationType(operationId);
        transIn.setCtrlCheque(chequeCtrl);
        transIn.setCurrencyCode(currencyCode);
        transIn.setOperation(operationType);
        transIn.setTermNum(termNum);
        transIn.setUserData1(addData1);




        //Parameter preparation
        String amnt = Long.toString(Long.parseLong(mess.parameters[0])*100);

        // The amount is scaled by 100 and padded to an even digit count so it can be read as
        // packed bytes: "1500" becomes "150000" (3 bytes), and "1" becomes "100" and then "0100"
        // (2 bytes). A non-numeric parameter makes Long.parseLong throw NumberFormatException,
        // which propagates out of startTransaction.
        if (amnt.length()%2!=0)
            amnt = "0"+amnt;
        // Byte count as two lowercase hex digits, e.g. "03" for "150000".
        String h_amnt_len = String.format("%02x",amnt.length()/2);
        // Requires at least two parameters; parameters is null when the body had no '|'.
        String invoice = mess.parameters[1];

        // Each character becomes its code in hex, so "AB12" gives "41423132", 4 bytes, and an
        // invoice length of "04".
        String h_invoice_ascii = convertStringToHex(invoice);
        if (h_invoice_ascii.length()%2!=0)
            h_invoice_ascii = "0"+h_invoice_ascii;

        String h_invoice_len = String.format("%02x",h_invoice_ascii.length()/2);
        // The overall length byte adds 14 (DC and DD with their values, DFFF31 and DFFF20 with their
        // length bytes) to the invoice and amount byte counts; for the example above,
        // 14 + 4 + 3 = 21, written as "15".
        String h_data_len = String.format("%02x",14+h_invoice_ascii.length()/2+amnt.length()/2);

        // DC and DD each carry the one-byte value 0A; the terminal's reply echoes it in DD, and
        // case "0A" of generatemAlreLorResponse decodes it. The invoice goes under DFFF31 and
        // the amount under DFFF20, each after its own length byte.
        String str = index + h_data_len+"DC010ADD010ADFFF31" + h_invoice_len + h_invoice_ascii + "DFFF20" + h_amnt_len + amnt;

        byte extDataIn[]=null;
        try {
            // ISO-8859-1 maps every hex character to one byte, so asciiBytes has one entry per hex
            // digit; the catch below is reached only if the charset is unsupported.
            byte[] asciiBytes = str.getBytes("ISO-8859-1");
            // Two hex digits make one output byte, so a 40-digit string yields 20 bytes.
            extDataIn = new byte[asciiBytes.length/2];
            //Each hex character is converted into its nibble value (0-15)
            for (int i = 0; i < asciiBytes.length; i++) {
                // Turns each hex character into its value: 'F' (70) becomes 15 and 'c' (99)
                // becomes 12; characters outside 0-9, a-f and A-F are left unchanged.
                if (asciiBytes[i] >= 'a' && asciiBytes[i] <= 'f') {
                    asciiBytes[i] -= ('a' - 10);
                } else if (asciiBytes[i] >= 'A' && asciiBytes[i] <= 'F') {
                    asciiBytes[i] -= ('A' - 10);
                } else if (asciiBytes[i] >= '0' && asciiBytes[i] <= '9') {
                    asciiBytes[i] -= '0';
                }
            }

            // Joins each pair of nibbles into a byte: for "FC", 15*16+12 = 252, formatted as "fc",
            // parsed back to 252 and cast to the byte -4. Every piece of the string was padded to
            // an even digit count, so j + 1 stays inside the array.
            int j=0;
            int cnt = 0;
            while(j < asciiBytes.length){
                //Two nibbles (4 bit values) are extracted from the two-sequences of the input string
                String str1 =  String.format("%02x",asciiBytes[j] * 16 + asciiBytes[j + 1]);
                //Their respective power of 16 is calculated to obtain the hexadecimal sum
                extDataIn[cnt]=(byte)Integer.parseInt(str1,16);
                j = j + 2;
                cnt = cnt + 1;
            }
        } catch (UnsupportedEncodingException e) {
            // On this path no task starts and the listener is never called.
            e.printStackTrace();
            return;
        }

        // Reply buffer; its 5000-byte length becomes the starting lenOut value inside
        // DoTransactionExTask.
        byte extDataOut[] = new byte[5000];
        // Application number 0 is passed by every builder.
        DoTransactionExTask doTransactionObj = new DoTransactionExTask(transIn,
                transOut,
                0,
                extDataIn,
                extDataOut);
        // execute() returns at once; the reply is decoded later in onPostExecute.
        doTransactionObj.execute();

    }
    /**
     * Same sale request as doSale, but with operation byte 28 in DC and DD, answered by case "28",
     * plus an optional sixth parameter sent under tag DFFF32.
     */
    private void doSale_NewProducts(messageObject mess)
    {


        TransactionIn transIn = new TransactionIn();
        TransactionOut transOut = new TransactionOut();
        //Default values
        String amount="0";
        String operationId="1";
        String chequeCtrl="1";
        String currencyCode = "152";
        String operationType = "C";
        String termNum = "12345";
        String addData1="";

        transIn.setAmount(amount);
        transIn.setAuthorizationType(operationId);
        transIn.setCtrlCheque(chequeCtrl);
        transIn.setCurrencyCode(currencyCode);
        transIn.setOperation(operationType);
        transIn.setTermNum(termNum);
        transIn.setUserData1(addData1);


        // These stay empty unless a sixth parameter is given, so without one the DFFF32 field is
        // absent from the frame.
        String dataStringMM = "";
        String h_mm_len = "";
        String h_mm = "";


        //Parameter preparation
        String amnt = Long.toString(Long.parseLong(mess.parameters[0])*100);

        // Same scaling and padding as doSale: "250" becomes "25000" and then "025000", 3 bytes.
        if (amnt.length()%2!=0)
            amnt = "0"+amnt;
        String h_amnt_len = String.format("%02x",amnt.length()/2);
        String invoice = mess.parameters[1];

        String h_invoice_ascii = convertStringToHex(invoice);
        if (h_invoice_ascii.length()%2!=0)
            h_invoice_ascii = "0"+h_invoice_ascii;

        String h_invoice_len = String.format("%02x",h_invoice_ascii.length()/2);
        // Base length used when no DFFF32 field is appended.
        String h_data_len = String.format("%02x",14+h_invoice_ascii.length()/2+amnt.length()/2);

        // Only an array of exactly six parameters adds the extra field; five or seven leave it
        // out.
        if (mess.parameters.length==6) {
            if (mess.parameters[5] != "") {
                h_mm = convertStringToHex(mess.parameters[5]);
                if (h_mm.length() % 2 != 0)
                    h_mm = "0" + h_mm;

                h_mm_len = String.format("%02x", h_mm.length() / 2);
                // With the extra field the base rises by its tag and length byte to 18 and the
                // field's byte count is added: a 4-byte invoice, a 3-byte amount and a
                // 5-character sixth parameter give 18 + 4 + 3 + 5 = 30, written "1e".
                h_data_len = String.format("%02x", 18 + h_invoice_ascii.length() / 2 + amnt.length() / 2 + h_mm.length() / 2);
                // The extra field follows the amount as DFFF32, then a length byte, then the hex
                // of the text.
                dataStringMM = "DFFF32" + h_mm_len + h_mm;
            }
        }

        // FC is written inline here; the layout matches doSale apart from the operation byte 28
        // and the optional tail.
        String str = "FC" + h_data_len+"DC0128DD0128DFFF31" + h_invoice_len + h_invoice_ascii + "DFFF20" + h_amnt_len + amnt+dataStringMM;

        byte extDataIn[]=null;
        try {
            // Packed exactly as in doSale: one byte for every two hex digits.
            byte[] asciiBytes = str.getBytes("ISO-8859-1");
            extDataIn = new byte[asciiBytes.length/2];
            //Each hex character is converted into its nibble value (0-15)
            for (int i = 0; i < asciiBytes.length; i++) {
                if (asciiBytes[i] >= 'a' && asciiBytes[i] <= 'f') {
                    asciiBytes[i] -= ('a' - 10);
                } else if (asciiBytes[i] >= 'A' && asciiBytes[i] <= 'F') {
                    asciiBytes[i] -= ('A' - 10);
                } else if (asciiBytes[i] >= '0' && asciiBytes[i] <= '9') {
                    asciiBytes[i] -= '0';
                }
            }

            int j=0;
            int cnt = 0;
            while(j < asciiBytes.length){
                //Two nibbles (4 bit values) are extracted from the two-sequences of the input string
                String str1 =  String.format("%02x",asciiBytes[j] * 16 + asciiBytes[j + 1]);
                //Their respective power of 16 is calculated to obtain the hexadecimal sum
                extDataIn[cnt]=(byte)Integer.parseInt(str1,16);
                j = j + 2;
                cnt = cnt + 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        byte extDataOut[] = new byte[5000];
        DoTransactionExTask doTransactionObj = new DoTransactionExTask(transIn,
                transOut,
                0,
                extDataIn,
                extDataOut);
        // Replies to this request reach the listener through the non-paged branch of
        // onPostExecute.
        doTransactionObj.execute();

    }

    /**
     * Asks the terminal for its last sale. The request takes no parameters, only operation byte 10
     * in DC and DD, and the reply is decoded by case "10".
     */
    private void doLastSale(messageObject mess)
    {
        String index = "FC";
        TransactionIn transIn = new TransactionIn();
        TransactionOut transOut = new TransactionOut();
        //Default values
        String amount="0";
        String operationId="1";
        String chequeCtrl="1";
        String currencyCode = "152";
        String operationType = "C";
        String termNum = "12345";
        String addData1="";



        transIn.setAmount(amount);
        transIn.setAuthorizationType(operationId);
        transIn.setCtrlCheque(chequeCtrl);
        transIn.setCurrencyCode(currencyCode);
        transIn.setOperation(operationType);
        transIn.setTermNum(termNum);
        // Same defaults as every other builder; only the extended data differs.
        transIn.setUserData1(addData1);

        //Parameter preparation
        String str = index + "06DC0110DD0110";

        // The frame FC06DC0110DD0110 has 16 hex digits and packs to 8 bytes; the 06 counts the six
        // bytes DC 01 10 DD 01 10 after it.
        byte extDataIn[]=null;
        try {
            byte[] asciiBytes = str.getBytes("ISO-8859-1");
            extDataIn = new byte[asciiBytes.length/2];
            //Each hex character is converted into its nibble value (0-15)
            for (int i = 0; i < asciiBytes.length; i++) {
                if (asciiBytes[i] >= 'a' && asciiBytes[i] <= 'f') {
                    asciiBytes[i] -= ('a' - 10);
                } else if (asciiBytes[i] >= 'A' && asciiBytes[i] <= 'F') {
                    asciiBytes[i] -= ('A' - 10);
                } else if (asciiBytes[i] >= '0' && asciiBytes[i] <= '9') {
                    asciiBytes[i] -= '0';
                }
            }

            int j=0;
            int cnt = 0;
            // Same pairing loop as doSale; here it runs 8 times.
            while(j < asciiBytes.length){
                //Two nibbles (4 bit values) are extracted from the two-sequences of the input string
                String str1 =  String.format("%02x",asciiBytes[j] * 16 + asciiBytes[j + 1]);
                //Their respective power of 16 is calculated to obtain the hexadecimal sum
                extDataIn[cnt]=(byte)Integer.parseInt(str1,16);
                j = j + 2;
                cnt = cnt + 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        byte extDataOut[] = new byte[5000];
        DoTransactionExTask doTransactionObj = new DoTransactionExTask(transIn,
                transOut,
                0,
                extDataIn,
                extDataOut);
        // mess is not read; the fixed frame is sent whatever the parameters hold.
        doTransactionObj.execute();

    }

    /**
     * Same fixed-frame request as doLastSale with operation byte 29; case "29" answers it with the
     * extended field set.
     */
    private void doLastSale_NewProducts(messageObject mess)
    {
        String index = "FC";
        TransactionIn transIn = new TransactionIn();
        TransactionOut transOut = new TransactionOut();
        //Default values
        String amount="0";
        String operationId="1";
        String chequeCtrl="1";
        String currencyCode = "152";
        String operationType = "C";
        String termNum = "12345";
        String addData1="";

        transIn.setAmount(amount);
        transIn.setAuthorizationType(operationId);
        transIn.setCtrlCheque(chequeCtrl);
        transIn.setCurrencyCode(currencyCode);
        transIn.setOperation(operationType);
        transIn.setTermNum(termNum);
        transIn.setUserData1(addData1);

        //Parameter preparation
        String str = index + "06DC0129DD0129";

        // Frame FC06DC0129DD0129: the 06 again covers the six bytes after it, and the whole packs
        // to 8 bytes.
        byte extDataIn[]=null;
        try {
            byte[] asciiBytes = str.getBytes("ISO-8859-1");
            extDataIn = new byte[asciiBytes.length/2];
            //Each hex character is converted into its nibble value (0-15)
            for (int i = 0; i < asciiBytes.length; i++) {
                if (asciiBytes[i] >= 'a' && asciiBytes[i] <= 'f') {
                    asciiBytes[i] -= ('a' - 10);
                } else if (asciiBytes[i] >= 'A' && asciiBytes[i] <= 'F') {
                    asciiBytes[i] -= ('A' - 10);
                } else if (asciiBytes[i] >= '0' && asciiBytes[i] <= '9') {
                    asciiBytes[i] -= '0';
                }
            }

            int j=0;
            int cnt = 0;
            // Eight passes, one per output byte.
            while(j < asciiBytes.length){
                //Two nibbles (4 bit values) are extracted from the two-sequences of the input string
                String str1 =  String.format("%02x",asciiBytes[j] * 16 + asciiBytes[j + 1]);
                //Their respective power of 16 is calculated to obtain the hexadecimal sum
                extDataIn[cnt]=(byte)Integer.parseInt(str1,16);
                j = j + 2;
                cnt = cnt + 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        byte extDataOut[] = new byte[5000];
        DoTransactionExTask doTransactionObj = new DoTransactionExTask(transIn,
                transOut,
                0,
                extDataIn,
                extDataOut);
        doTransactionObj.execute();

    }

    /**
     * Builds a void request. Its only input, parameters[0], is sent hex-encoded under tag DFFF29
     * with operation byte 0B, and case "0B" handles the reply.
     */
    private void doVoidTransaction(messageObject mess)
    {
        String index = "FC";
        TransactionIn transIn = new TransactionIn();
        TransactionOut transOut = new TransactionOut();
        //Default values
        String amount="0";
        String operationId="1";
        String chequeCtrl="1";
        String currencyCode = "152";
        String operationType = "C";
        String termNum = "12345";
        String addData1="";

        transIn.setAmount(amount);
        transIn.setAuthorizationType(operationId);
        transIn.setCtrlCheque(chequeCtrl);
        transIn.setCurrencyCode(currencyCode);
        transIn.setOperation(operationType);
        transIn.setTermNum(termNum);
        transIn.setUserData1(addData1);

        //Parameter preparation
        String idFactura_ASCII = convertStringToHex(mess.parameters[0]);

        // "123" encodes to "313233", already even; the padding only matters when a character
        // encodes to a single hex digit.
        if (idFactura_ASCII.length()%2!=0)
            idFactura_ASCII = "0"+idFactura_ASCII;

        // The length is 10 fixed bytes (DC 01 0B, DD 01 0B, DF FF 29 and the field's length byte)
        // plus the field; a 3-byte field gives 13, written "0d".
        String h_data_len = String.format("%02x",10+idFactura_ASCII.length()/2);
        // Named after the field, but holds its byte count, e.g. "03".
        String idfactura = String.format("%02x",idFactura_ASCII.length()/2);

        // Layout: FC, total length, the DC and DD operation bytes, then DFFF29 with its length and
        // value.
        String str = index+h_data_len+"DC010BDD010BDFFF29"+idfactura+idFactura_ASCII;

        byte extDataIn[]=null;
        try {
            byte[] asciiBytes = str.getBytes("ISO-8859-1");
            extDataIn = new byte[asciiBytes.length/2];
            //Each hex character is converted into its nibble value (0-15)
            for (int i = 0; i < asciiBytes.length; i++) {
                if (asciiBytes[i] >= 'a' && asciiBytes[i] <= 'f') {
                    asciiBytes[i] -= ('a' - 10);
                } else if (asciiBytes[i] >= 'A' && asciiBytes[i] <= 'F') {
                    asciiBytes[i] -= ('A' - 10);
                } else if (asciiBytes[i] >= '0' && asciiBytes[i] <= '9') {
                    asciiBytes[i] -= '0';
                }
            }

            int j=0;
            int cnt = 0;
            while(j < asciiBytes.length){
                //Two nibbles (4 bit values) are extracted from the two-sequences of the input string
                String str1 =  String.format("%02x",asciiBytes[j] * 16 + asciiBytes[j + 1]);
                //Their respective power of 16 is calculated to obtain the hexadecimal sum
                extDataIn[cnt]=(byte)Integer.parseInt(str1,16);
                j = j + 2;
                cnt = cnt + 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        byte extDataOut[] = new byte[5000];
        DoTransactionExTask doTransactionObj = new DoTransactionExTask(transIn,
                transOut,
                0,
                extDataIn,
                extDataOut);
        // The reply comes back through onPostExecute like every other request.
        doTransactionObj.execute();

    }



    /**
     * Requests one record of the sales list. parameters[0] is a search value sent under DFFF0F,
     * and the current transactionnumber is sent as a 4-byte DE field. Case "1B" calls this method
     * again for each following record.
     */
    private void doGetSales(messageObject mess)
    {
        String index = "FC";
        TransactionIn transIn = new TransactionIn();
        TransactionOut transOut = new TransactionOut();



        //Default values
        String amount="0";
        String operationId="1";
        String chequeCtrl="1";
        String currencyCode = "152";
        String operationType = "C";
        String termNum = "12345";
        String addData1="";



        transIn.setAmount(amount);
        transIn.setAuthorizationType(operationId);
        transIn.setCtrlCheque(chequeCtrl);
        transIn.setCurrencyCode(currencyCode);
        transIn.setOperation(operationType);
        transIn.setTermNum(termNum);
        transIn.setUserData1(addData1);


        // When called from the paging loop, mess is lastRequestObject, so the same search value is
        // repeated on every page.
        String search_ASCII = convertStringToHex(mess.parameters[0]);

        if (search_ASCII.length()%2!=0)
            search_ASCII = "0"+search_ASCII;

        // 16 fixed bytes: DC 01 1B, DD 01 1B, DF FF 0F, the search length byte, then DE, its
        // length 04 and four number bytes; a 6-byte search gives 22, written "16".
        String h_data_len = String.format("%02x",16+search_ASCII.length()/2);
        String h_search_len = String.format("%02x",search_ASCII.length()/2);

        // Record number as 8 hex digits: 3 gives "03", is right-aligned to "      03" and
        // zero-filled to "00000003"; 26 gives "0000001a". Any non-negative int fits in the 8
        // digits.
        String decimalStringNumber = String.format("%8s",String.format("%02x",transactionnumber)).replace(" ","0");

        // DE04 declares the four bytes of the record number that follow.
        String str = index+h_data_len+"DC011BDD011BDFFF0F"+h_search_len+search_ASCII+"DE04"+decimalStringNumber;



        byte extDataIn[]=null;
        try {
            byte[] asciiBytes = str.getBytes("ISO-8859-1");
            extDataIn = new byte[asciiBytes.length/2];
            //Each hex character is converted into its nibble value (0-15)
            for (int i = 0; i < asciiBytes.length; i++) {
                if (asciiBytes[i] >= 'a' && asciiBytes[i] <= 'f') {
                    asciiBytes[i] -= ('a' - 10);
                } else if (asciiBytes[i] >= 'A' && asciiBytes[i] <= 'F') {
                    asciiBytes[i] -= ('A' - 10);
                } else if (asciiBytes[i] >= '0' && asciiBytes[i] <= '9') {
                    asciiBytes[i] -= '0';
                }
            }

            int j=0;
            int cnt = 0;
            while(j < asciiBytes.length){
                //Two nibbles (4 bit values) are extracted from the two-sequences of the input string
                String str1 =  String.format("%02x",asciiBytes[j] * 16 + asciiBytes[j + 1]);
                //Their respective power of 16 is calculated to obtain the hexadecimal sum
                extDataIn[cnt]=(byte)Integer.parseInt(str1,16);
                j = j + 2;
                cnt = cnt + 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        byte extDataOut[] = new byte[5000];

        DoTransactionExTask doTransactionObj = new DoTransactionExTask(transIn,
                transOut,
                0,
                extDataIn,
                extDataOut);
        // Each page is its own AsyncTask, and the next page is started from the onPostExecute of
        // the previous one, so pages run one after another.
        doTransactionObj.execute();


    }


    /**
     * Same paged request as doGetSales with operation byte 2A; replies go through case "2A", which
     * calls this method back until the list ends.
     */
    private void doGetSales_NewProducts(messageObject mess)
    {
        String index = "FC";
        TransactionIn transIn = new TransactionIn();
        TransactionOut transOut = new TransactionOut();

        //Default values
        String amount="0";
        String operationId="1";
        String chequeCtrl="1";
        String currencyCode = "152";
        String operationType = "C";
        String termNum = "12345";
        String addData1="";

        transIn.setAmount(amount);
        transIn.setAuthorizationType(operationId);
        transIn.setCtrlCheque(chequeCtrl);
        transIn.setCurrencyCode(currencyCode);
        transIn.setOperation(operationType);
        transIn.setTermNum(termNum);
        transIn.setUserData1(addData1);
            

        // Shares transactionnumber and responseTotals with doGetSales, so an old-style and a
        // new-style list must not be fetched at the same time.
        String search_ASCII = convertStringToHex(mess.parameters[0]);

        if (search_ASCII.length()%2!=0)
            search_ASCII = "0"+search_ASCII;

        String h_data_len = String.format("%02x",16 + search_ASCII.length() / 2);
        String h_search_len = String.format("%02x",search_ASCII.length()/2);

        // Same zero-padded 8-digit record number as doGetSales.
        String decimalStringNumber = String.format("%8s",String.format("%02x",transactionnumber)).replace(" ","0");

        // Differs from doGetSales only in the operation byte 2A.
        String str = index+h_data_len+"DC012ADD012ADFFF0F"+h_search_len+search_ASCII+"DE04"+decimalStringNumber;

        byte extDataIn[]=null;
        try {
            byte[] asciiBytes = str.getBytes("ISO-8859-1");
            extDataIn = new byte[asciiBytes.length/2];
            //Each hex character is converted into its nibble value (0-15)
            for (int i = 0; i < asciiBytes.length; i++) {
                if (asciiBytes[i] >= 'a' && asciiBytes[i] <= 'f') {
                    asciiBytes[i] -= ('a' - 10);
                } else if (asciiBytes[i] >= 'A' && asciiBytes[i] <= 'F') {
                    asciiBytes[i] -= ('A' - 10);
                } else if (asciiBytes[i] >= '0' && asciiBytes[i] <= '9') {
                    asciiBytes[i] -= '0';
                }
            }

            int j=0;
            int cnt = 0;
            while(j < asciiBytes.length){
                //Two nibbles (4 bit values) are extracted from the two-sequences of the input string
                String str1 =  String.format("%02x",asciiBytes[j] * 16 + asciiBytes[j + 1]);
                //Their respective power of 16 is calculated to obtain the hexadecimal sum
                extDataIn[cnt]=(byte)Integer.parseInt(str1,16);
                j = j + 2;
                cnt = cnt + 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        byte extDataOut[] = new byte[5000];

        DoTransactionExTask doTransactionObj = new DoTransactionExTask(transIn,
                transOut,
                0,
                extDataIn,
                extDataOut);
        // Started again from case "2A" for each further record.
        doTransactionObj.execute();


    }



    /**
     * Sends the fixed settlement frame with operation byte 0F; parameters are not read, and case
     * "0F" handles the reply.
     */
    private void doSettlement(messageObject mess)
    {
        String index = "FC";
        TransactionIn transIn = new TransactionIn();
        TransactionOut transOut = new TransactionOut();
        //Default values
        String amount="0";
        String operationId="1";
        String chequeCtrl="1";
        String currencyCode = "152";
        String operationType = "C";
        String termNum = "12345";
        String addData1="";



        transIn.setAmount(amount);
        transIn.setAuthorizationType(operationId);
        transIn.setCtrlCheque(chequeCtrl);
        transIn.setCurrencyCode(currencyCode);
        transIn.setOperation(operationType);
        transIn.setTermNum(termNum);
        transIn.setUserData1(addData1);

        //Parameter preparation

        String str = index+"06DC010FDD010F";

        // FC06DC010FDD010F packs to 8 bytes, as in the other fixed frames.
        byte extDataIn[]=null;
        try {
            byte[] asciiBytes = str.getBytes("ISO-8859-1");
            extDataIn = new byte[asciiBytes.length/2];
            //Each hex character is converted into its nibble value (0-15)
            for (int i = 0; i < asciiBytes.length; i++) {
                if (asciiBytes[i] >= 'a' && asciiBytes[i] <= 'f') {
                    asciiBytes[i] -= ('a' - 10);
                } else if (asciiBytes[i] >= 'A' && asciiBytes[i] <= 'F') {
                    asciiBytes[i] -= ('A' - 10);
                } else if (asciiBytes[i] >= '0' && asciiBytes[i] <= '9') {
                    asciiBytes[i] -= '0';
                }
            }

            int j=0;
            int cnt = 0;
            while(j < asciiBytes.length){
                //Two nibbles (4 bit values) are extracted from the two-sequences of the input string
                String str1 =  String.format("%02x",asciiBytes[j] * 16 + asciiBytes[j + 1]);
                //Their respective power of 16 is calculated to obtain the hexadecimal sum
                extDataIn[cnt]=(byte)Integer.parseInt(str1,16);
                j = j + 2;
                cnt = cnt + 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        byte extDataOut[] = new byte[5000];
        DoTransactionExTask doTransactionObj = new DoTransactionExTask(transIn,
                transOut,
                0,
                extDataIn,
                extDataOut);
        // Settlement replies go straight to the listener.
        doTransactionObj.execute();


    }

    /**
     * Sends the fixed frame with operation byte 1A and no parameters; case "1A" handles the reply.
     */
    private void doWorkingKeyTransaction(messageObject mess)
    {
        String index = "FC";
        TransactionIn transIn = new TransactionIn();
        TransactionOut transOut = new TransactionOut();
        //Default values
        String amount="0";
        String operationId="1";
        String chequeCtrl="1";
        String currencyCode = "152";
        String operationType = "C";
        String termNum = "12345";
        String addData1="";

        transIn.setAmount(amount);
        transIn.setAuthorizationType(operationId);
        transIn.setCtrlCheque(chequeCtrl);
        transIn.setCurrencyCode(currencyCode);
        transIn.setOperation(operationType);
        transIn.setTermNum(termNum);
        transIn.setUserData1(addData1);

        //Parameter preparation
        String str = index+"06DC011ADD011A";

        // FC06DC011ADD011A packs to 8 bytes.
        byte extDataIn[]=null;
        try {
            byte[] asciiBytes = str.getBytes("ISO-8859-1");
            extDataIn = new byte[asciiBytes.length/2];
            //Each hex character is converted into its nibble value (0-15)
            for (int i = 0; i < asciiBytes.length; i++) {
                if (asciiBytes[i] >= 'a' && asciiBytes[i] <= 'f') {
                    asciiBytes[i] -= ('a' - 10);
                } else if (asciiBytes[i] >= 'A' && asciiBytes[i] <= 'F') {
                    asciiBytes[i] -= ('A' - 10);
                } else if (asciiBytes[i] >= '0' && asciiBytes[i] <= '9') {
                    asciiBytes[i] -= '0';
                }
            }

            int j=0;
            int cnt = 0;
            while(j < asciiBytes.length){
                //Two nibbles (4 bit values) are extracted from the two-sequences of the input string
                String str1 =  String.format("%02x",asciiBytes[j] * 16 + asciiBytes[j + 1]);
                //Their respective power of 16 is calculated to obtain the hexadecimal sum
                extDataIn[cnt]=(byte)Integer.parseInt(str1,16);
                j = j + 2;
                cnt = cnt + 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        byte extDataOut[] = new byte[5000];
        DoTransactionExTask doTransactionObj = new DoTransactionExTask(transIn,
                transOut,
                0,
                extDataIn,
                extDataOut);
        doTransactionObj.execute();


    }
    /**
     * Sends the fixed frame with operation byte 1C; the reply is decoded by case "1C", which reads
     * two DFFF34 children.
     */
    private void doGetTotals(messageObject mess)
    {
        String index = "FC";
        TransactionIn transIn = new TransactionIn();
        TransactionOut transOut = new TransactionOut();
        //Default values
        String amount="0";
        String operationId="1";
        String chequeCtrl="1";
        String currencyCode = "152";
        String operationType = "C";
        String termNum = "12345";
        String addData1="";

        transIn.setAmount(amount);
        transIn.setAuthorizationType(operationId);
        transIn.setCtrlCheque(chequeCtrl);
        transIn.setCurrencyCode(currencyCode);
        transIn.setOperation(operationType);
        transIn.setTermNum(termNum);
        transIn.setUserData1(addData1);

        //Parameter preparation
        String str = index+"06DC011CDD011C";

        // FC06DC011CDD011C packs to 8 bytes.
        byte extDataIn[]=null;
        try {
            byte[] asciiBytes = str.getBytes("ISO-8859-1");
            extDataIn = new byte[asciiBytes.length/2];
            //Each hex character is converted into its nibble value (0-15)
            for (int i = 0; i < asciiBytes.length; i++) {
                if (asciiBytes[i] >= 'a' && asciiBytes[i] <= 'f') {
                    asciiBytes[i] -= ('a' - 10);
                } else if (asciiBytes[i] >= 'A' && asciiBytes[i] <= 'F') {
                    asciiBytes[i] -= ('A' - 10);
                } else if (asciiBytes[i] >= '0' && asciiBytes[i] <= '9') {
                    asciiBytes[i] -= '0';
                }
            }

            int j=0;
            int cnt = 0;
            while(j < asciiBytes.length){
                //Two nibbles (4 bit values) are extracted from the two-sequences of the input string
                String str1 =  String.format("%02x",asciiBytes[j] * 16 + asciiBytes[j + 1]);
                //Their respective power of 16 is calculated to obtain the hexadecimal sum
                extDataIn[cnt]=(byte)Integer.parseInt(str1,16);
                j = j + 2;
                cnt = cnt + 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        byte extDataOut[] = new byte[5000];
        DoTransactionExTask doTransactionObj = new DoTransactionExTask(transIn,
                transOut,
                0,
                extDataIn,
                extDataOut);
        doTransactionObj.execute();


    }

    /**
     * Sends the fixed frame with operation byte 2B; case "2B" answers with a bare "06" rather than
     * a framed reply.
     */
    private void doPolling(messageObject mess)
    {
        String index = "FC";
        TransactionIn transIn = new TransactionIn();
        TransactionOut transOut = new TransactionOut();
        //Default values
        String amount="0";
        String operationId="1";
        String chequeCtrl="1";
        String currencyCode = "152";
        String operationType = "C";
        String termNum = "12345";
        String addData1="";


        transIn.setAmount(amount);
        transIn.setAuthorizationType(operationId);
        transIn.setCtrlCheque(chequeCtrl);
        transIn.setCurrencyCode(currencyCode);
        transIn.setOperation(operationType);
        transIn.setTermNum(termNum);
        transIn.setUserData1(addData1);


        //Parameter preparation
        String str = index+"06DC012BDD012B";

        // FC06DC012BDD012B packs to 8 bytes.
        byte extDataIn[]=null;
        try {
            byte[] asciiBytes = str.getBytes("ISO-8859-1");
            extDataIn = new byte[asciiBytes.length/2];
            //Each hex character is converted into its nibble value (0-15)
            for (int i = 0; i < asciiBytes.length; i++) {
                if (asciiBytes[i] >= 'a' && asciiBytes[i] <= 'f') {
                    asciiBytes[i] -= ('a' - 10);
                } else if (asciiBytes[i] >= 'A' && asciiBytes[i] <= 'F') {
                    asciiBytes[i] -= ('A' - 10);
                } else if (asciiBytes[i] >= '0' && asciiBytes[i] <= '9') {
                    asciiBytes[i] -= '0';
                }
            }

            int j=0;
            int cnt = 0;
            while(j < asciiBytes.length){
                //Two nibbles (4 bit values) are extracted from the two-sequences of the input string
                String str1 =  String.format("%02x",asciiBytes[j] * 16 + asciiBytes[j + 1]);
                //Their respective power of 16 is calculated to obtain the hexadecimal sum
                extDataIn[cnt]=(byte)Integer.parseInt(str1,16);
                j = j + 2;
                cnt = cnt + 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        byte extDataOut[] = new byte[5000];
        DoTransactionExTask doTransactionObj = new DoTransactionExTask(transIn,
                transOut,
                0,
                extDataIn,
                extDataOut);
        // Like every builder, returns before the terminal answers.
        doTransactionObj.execute();


    }

    /**
     * Replaces any earlier listener; null turns reply delivery off.
     */
    public void setOnTransactionFinishedListener(onTransactionFinishedListener mlistener) {
        this.monTransactionFinishedListener = mlistener;
    }

    /**
     * onFinish receives one of four strings: a framed hex reply; "06" for polling; an empty string
     * when the service call failed or the DD value is unhandled; or, for sales paging, the
     * accumulated list.
     */
    public interface onTransactionFinishedListener {
        public void onFinish(String return_string);
    }

    /**
     * Runs on the AsyncTask's worker thread. It returns false without calling the service when
     * none is set, and also when the service throws IllegalArgumentException, which is printed and
     * swallowed.
     */
    boolean doTransactionEx(TransactionIn transactionIn, TransactionOut transactionOut, int application, byte[] dataIn, int lenIn, byte[] dataOut, long[] lenOut)
    {
        boolean bRet = false;
        if (mPclService != null) {
            try {
                bRet = mPclService.doTransactionEx(transactionIn,transactionOut, application, dataIn, lenIn, dataOut, lenOut);
            } catch (IllegalArgumentException illegalArgs) {
                illegalArgs.printStackTrace();
            }
        }
        return bRet;
    }

    /**
     * Synchronous check: true only when serverStatus succeeds and writes 16 into the one-byte
     * state buffer.
     */
    public boolean isCompanionConnected()
    {
        boolean bRet = false;

        if (mPclService != null) {
            byte statebuffer[] = new byte[1];
            boolean statusRet = mPclService.serverStatus(statebuffer);
            //16 is the connected state
            if (statusRet && statebuffer[0] == 16) {
                bRet = true;
            }
        }

        return bRet;
    }


    /**
     * One request/response round trip: doInBackground calls the service off the UI thread, and
     * onPostExecute, which AsyncTask runs on the UI thread, turns the reply bytes into hex, parses
     * them and reports to the listener.
     */
    class DoTransactionExTask extends AsyncTask<Void, Void, Boolean>
    {
        private TransactionIn transIn;
        private TransactionOut transOut;
        private byte extDataIn[];
        private byte extDataOut[];
        /**
         * One-element array passed as lenOut, so the service call can hand a length value back
         * through it.
         */
        private long extDataOutSize[];
        /**
         * 0 for every builder in this class.
         */
        private int appNumber;

        public DoTransactionExTask(TransactionIn transIn, TransactionOut transOut,int appNumber, byte extDataIn[], byte extDataOut[])
        {
            this.transIn= transIn;
            this.transOut = transOut;
            this.extDataIn = extDataIn;
            this.extDataOut = extDataOut;
            this.appNumber = appNumber;
            this.extDataOutSize = new long[1];
            // lenOut starts at the full buffer size, 5000 for every caller.
            this.extDataOutSize[0] = extDataOut.length;
        }

        @Override
        protected Boolean doInBackground(Void... thisVoid)
        {
            // lenIn is the exact packed length, e.g. 8 for the fixed frames.
            return doTransactionEx(transIn, transOut, appNumber, extDataIn, extDataIn.length, extDataOut, extDataOutSize);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Stays empty when the call failed, so the listener then gets "".
            String receipts ="";
            if (result) {
                //The response byte array is converted into a string
                StringBuffer hex = new StringBuffer();
                String str;
                // Reads as many bytes as extDataOutSize[0] holds after the call.
                for (int i=0; i<extDataOutSize[0]; i++) {
                    // Bytes are signed: -4 gives "fffffffc", which is cut to "fc"; 5 gives "5",
                    // which is padded to "05".
                    str = Integer.toHexString(extDataOut[i]);
                    if (str.length()>2)
                        str=str.substring(str.length()-2,str.length());
                    else if (str.length()==1)
                        str='0'+str;
                    hex.append(str);
                }

                if (transOut.getC3Error().equals(TransactionOut.ErrorCode.SUCCESS.toString())) {
                }
                String strExtDataOut = hex.toString();
                // Uppercase is needed because parseResponse and the case labels compare against
                // uppercase text such as "FD", "DFFF" and "1B".
                strExtDataOut = strExtDataOut.toUpperCase();

                responseTLV responseTree = new responseTLV();
                // Fills responseTree.pclTags with tag-to-hex-value entries; DFFF34 children go
                // under "DFFF34-" keys.
                parseResponse(strExtDataOut,responseTree);


               // Sales-list replies (1B and 2A) are paged: the listener is told only once
               // generatemAlreLorResponse returns "END", and it then receives responseTotals
               // rather than the return value.
               if ("1B".equals(responseTree.pclTags.get("DD")) || "2A".equals(responseTree.pclTags.get("DD")))
               {

                   //return the mPOS response string
                   receipts =  generatemAlreLorResponse(responseTree);
                   // Intermediate pages return a partial body that is not delivered; the next page
                   // request has already been started by then.
                   if (receipts.equals("END") && monTransactionFinishedListener != null)
                   {
                       monTransactionFinishedListener.onFinish(responseTotals);
                   }

                    Thread.currentThread().interrupt();
               }
                else //other tokens
               {
                   //return the mPOS response string
                   receipts =  generatemAlreLorResponse(responseTree);

                   // Every other reply goes straight to the listener, including an empty string
                   // for an unhandled DD value.
                   if (monTransactionFinishedListener != null) {
                   monTransactionFinishedListener.onFinish(receipts);

                    }

               }
            }
            else
            {   // A failed call ends any sales list being paged, so the next one starts at record 1.
                transactionnumber = 1;
                responseTotals = "";
                if (monTransactionFinishedListener != null) {
                // Failed service calls report an empty string.
                monTransactionFinishedListener.onFinish(receipts);
            }
            }

        }


    }

    /**
     * Parsed request: Command is the text before the first '|', and parameters is the rest.
     */
    private class messageObject
    {
        public String Command = "";

        /**
         * Stays null when the body has no '|', so builders that index parameters require at least
         * one separator.
         */
        public String[] parameters;

    }

    /**
     * Accepts "02" + hex body + "03" + two trailing characters, at least 8 characters in all. The
     * body is hex-decoded to text and split on '|': "0200|1500|AB12" gives Command "0200" and
     * parameters ["1500","AB12"], while "0700" gives Command "0700" and null parameters. Returns 0
     * on success and -1 for short input or wrong markers.
     */
    private int parseRequestString(String strResponse,messageObject MessageObj)
    {
        if (strResponse.length() >= 8) {
            String STXSubstring = strResponse.substring(0, 2);
            // The ETX marker sits just before the last two characters.
            String ETXSubString = strResponse.substring(strResponse.length() - 4, strResponse.length() - 2);
            String LRC = strResponse.substring(strResponse.length() - 2, strResponse.length());
            if (STXSubstring.equals("02") && ETXSubString.equals("03")) {
                String bodyStringRaw = strResponse.substring(2, strResponse.length() - 4);
                // Decodes two hex digits per character, so the body must be hex text.
                String bodyString = convertHexToString(bodyStringRaw);
                // The regex "[|]" matches a literal '|'; trailing empty fields are dropped by
                // String.split.
                String[] arrayParams = bodyString.split("[|]");
                MessageObj.Command = arrayParams[0];
                if (arrayParams.length > 1) {
                    // A single parameter is wrapped directly; longer arrays are copied without
                    // index 0.
                    if (arrayParams.length == 2)
                        MessageObj.parameters = new String[]{arrayParams[1]};
                    else
                        MessageObj.parameters = Arrays.copyOfRange(arrayParams, 1, arrayParams.length);
                }
                return 0;
            }
            else
                return -1;
        }
        else
            return -1;
    }
    /**
     * Reads two hex digits at a time into one char, so "4142" gives "AB"; a trailing odd digit is
     * skipped because the loop stops at length-1. It also prints the decimal codes to standard
     * output.
     */
    public String convertHexToString(String hex){

        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();

        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for( int i=0; i<hex.length()-1; i+=2 ){

            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char)decimal);

            temp.append(decimal);
        }
        System.out.println("Decimal : " + temp.toString());

        return sb.toString();
    }

    /**
     * Appends each char code in lowercase hex with no padding: "AB" gives "4142", but a char below
     * 16 yields one digit and a char above 255 more than two, so callers pad odd totals with a
     * leading zero.
     */
    public String convertStringToHex(String str){

        char[] chars = str.toCharArray();

        StringBuffer hex = new StringBuffer();
        for(int i = 0; i < chars.length; i++){
            hex.append(Integer.toHexString(chars[i]));
        }

        return hex.toString();
    }
    /**
     * Turns the parsed reply into a hex-encoded answer chosen by the DD operation byte. Fields are
     * fetched with getTLVTagvalue, joined with strSeparator and framed as "02" + body + "03" +
     * LRC. The sales-list cases instead grow responseTotals, raise transactionnumber and request
     * the next record, returning "END" only when the list is complete.
     */
    private String generatemAlreLorResponse (responseTLV responseTree)
    {

        // Written between fields, kept as hex text like the rest of the body.
        String strSeparator="7C";
        // Placed before each further sales record, in front of its first field.
        String strTransactions="05";
        String fantasyName = "";
        String 	serialNumber="";
        String merchantNumber="";
        String 	mposTrack2 = "";
        String account = "";
        String 	dateTime = "";
        String 	autorizationCode = "";
        String 	amount = "";
        String 	storeIdCode = "";
        String 	networkIdCode = "";
        String 	responseCode = "";
        String 	IngenicoNumber = "";
        String 	lastDigitsVoucherNumber = "";
        String 	cA_Id = "";
        String 	diverseData = "";
        String 	diverseData2 = "";
        String 	cardHolder = "";
        String  emvAppName= "";
        String  invoice = "";
        String  status = "";
        String strFullResponseTag="";

        // Returned unchanged for a missing DD tag or an unmatched DD value, giving an empty reply.
        String strResponse=""; //response string
        String strMessagebody="";

        String LRC= "";


        // Without a DD tag no case runs and the reply stays empty.
        if (responseTree.pclTags.containsKey("DD")) {
            switch (responseTree.pclTags.get("DD")) {
                //Sale and last sale responses
                case ("0A"):
                // Sale (0A) and last-sale (10) replies share one layout and differ only in the
                // leading response code.
                case ("10"):
                    //Response code:
                    strFullResponseTag = responseTree.pclTags.get("DD").equals("0A") ? "30323130" : "30323630";
                    //Campo 0
                    merchantNumber = getTLVTagvalue("DFFF34-DF20", responseTree);
                    //Campo 1
                    fantasyName = getTLVTagvalue("DFFF34-DF28", responseTree);
                    //Campo 2
                    serialNumber = getTLVTagvalue("DFFF34-DF25", responseTree);
                    //Campo 3
                    mposTrack2 = getTLVTagvalue("DFFF31", responseTree);
                    //Campo 4
                    account = getTLVTagvalue("DFFF2D", responseTree);
                    //Campo 5
                    dateTime = getTLVTagvalue("DFFF20", responseTree);
                    //Campo 6
                    autorizationCode = getTLVTagvalue("DFFF26", responseTree);
                    //Campo 7
                    IngenicoNumber = getTLVTagvalue("DFFF34-DF23", responseTree);
                    //Campo 8
                    status = getTLVTagvalue("DF5A", responseTree);
                    //Campo 9
                    responseCode = getTLVTagvalue("DE", responseTree);
                    //Campo 10
                    networkIdCode = getTLVTagvalue("DFFF2A", responseTree);
                    //Campo 11
                    storeIdCode = getTLVTagvalue("DFFF34-DF26", responseTree);
                    //Campo 12
                    cA_Id = getTLVTagvalue("DFFF34-DF27", responseTree);
                    //Campo 13
                    lastDigitsVoucherNumber = getTLVTagvalue("DFFF34-DF24", responseTree);
                    // 9A, 9F21 and DFFF2B fill the positions between the numbered fields 13 and
                    // 17.
                    emvAppName = getTLVTagvalue("9A", responseTree);
                    invoice = getTLVTagvalue("9F21", responseTree);
                    diverseData = getTLVTagvalue("DFFF2B", responseTree);
                    //Campo 17
                    amount = getTLVTagvalue("DFFF21", responseTree);

                    // Eighteen fields in fixed order, each followed by a separator, the last one
                    // included.
                    strMessagebody = strFullResponseTag + strSeparator + merchantNumber + strSeparator + fantasyName + strSeparator + serialNumber + strSeparator + mposTrack2 + strSeparator + account + strSeparator + dateTime + strSeparator
                            + autorizationCode + strSeparator + IngenicoNumber + strSeparator + status + strSeparator + responseCode + strSeparator + networkIdCode + strSeparator + storeIdCode + strSeparator + cA_Id + strSeparator + lastDigitsVoucherNumber + strSeparator
                            + emvAppName + strSeparator + invoice + strSeparator + diverseData + strSeparator + amount + strSeparator;
                    // The LRC covers only the body, not the "02" and "03" markers around it.
                    LRC = calculateLRC(strMessagebody);
                    strResponse = "02" + strMessagebody + "03" + LRC;
                    break;
                //Sale and last sale responses for new products
                case ("28"):
                // New-product sale (28) and last-sale (29) replies: the same 18 fields, then a
                // constant "30", DFFF24 and DFFF32.
                case ("29"):
                    //Response code:
                    strFullResponseTag = responseTree.pclTags.get("DD").equals("28") ? "30323731" : "30323831";
                    merchantNumber = getTLVTagvalue("DFFF34-DF20", responseTree);
                    fantasyName = getTLVTagvalue("DFFF34-DF28", responseTree);
                    serialNumber = getTLVTagvalue("DFFF34-DF25", responseTree);
                    mposTrack2 = getTLVTagvalue("DFFF31", responseTree);
                    account = getTLVTagvalue("DFFF2D", responseTree);
                    dateTime = getTLVTagvalue("DFFF20", responseTree);
                    autorizationCode = getTLVTagvalue("DFFF26", responseTree);
                    IngenicoNumber = getTLVTagvalue("DFFF34-DF23", responseTree);
                    status = getTLVTagvalue("DF5A", responseTree);
                    responseCode = getTLVTagvalue("DE", responseTree);
                    networkIdCode = getTLVTagvalue("DFFF2A", responseTree);
                    storeIdCode = getTLVTagvalue("DFFF34-DF26", responseTree);
                    cA_Id = getTLVTagvalue("DFFF34-DF27", responseTree);
                    lastDigitsVoucherNumber = getTLVTagvalue("DFFF34-DF24", responseTree);
                    emvAppName = getTLVTagvalue("9A", responseTree);
                    invoice = getTLVTagvalue("9F21", responseTree);
                    diverseData = getTLVTagvalue("DFFF2B", responseTree);
                    amount = getTLVTagvalue("DFFF21", responseTree);
                    // DFFF24 is divided by 100 in getTLVTagvalue, like the amount.
                    diverseData2 = getTLVTagvalue("DFFF24", responseTree);
                    cardHolder = getTLVTagvalue("DFFF32", responseTree);

                    strMessagebody = strFullResponseTag + strSeparator + merchantNumber + strSeparator + fantasyName + strSeparator + serialNumber + strSeparator + mposTrack2 + strSeparator + account + strSeparator + dateTime + strSeparator
                            + autorizationCode + strSeparator + IngenicoNumber + strSeparator + status + strSeparator + responseCode + strSeparator + networkIdCode + strSeparator + storeIdCode + strSeparator + cA_Id + strSeparator + lastDigitsVoucherNumber + strSeparator
                            + emvAppName + strSeparator + invoice + strSeparator + diverseData + strSeparator + amount + strSeparator + "30" + strSeparator + diverseData2 + strSeparator + cardHolder + strSeparator;
                    LRC = calculateLRC(strMessagebody);
                    strResponse = "02" + strMessagebody + "03" + LRC;
                    break;
                //VoidTransaction response
                case ("0B"):
                    //Response code:
                    strFullResponseTag = "31323130";
                    //Campo 0
                    merchantNumber = getTLVTagvalue("DFFF34-DF20", responseTree);
                    // Void reply (0B): only five fields follow the response code.
                    fantasyName = getTLVTagvalue("DFFF34-DF28", responseTree);
                    serialNumber = getTLVTagvalue("DFFF34-DF25", responseTree);
                    // DFFF2D goes into IngenicoNumber here, whereas the sale replies put it in
                    // account.
                    IngenicoNumber = getTLVTagvalue("DFFF2D", responseTree);
                    responseCode = getTLVTagvalue("DE", responseTree);
                    // Unlike the other layouts, the body ends with the response code and no
                    // trailing separator.
                    strMessagebody = strFullResponseTag + strSeparator + merchantNumber + strSeparator + fantasyName + strSeparator + serialNumber + strSeparator + IngenicoNumber + strSeparator + responseCode;
                    LRC = calculateLRC(strMessagebody);
                    strResponse = "02" + strMessagebody + "03" + LRC;
                    break;
                //GetSales response
                case ("1B"):
                    //First response already marks the end of the list
                    if (transactionnumber == 1 && responseTree.pclTags.get("DFFF34-DF20").equals("3131")) {
                        //Response code:
                        strFullResponseTag = "30323631";
                        //Campo 0
                        merchantNumber = getTLVTagvalue("DFFF34-DF20", responseTree);
                        // The very first page already carries "3131" in DFFF34-DF20: that one
                        // record is framed at once, stored in responseTotals, and "END" is
                        // returned, so onPostExecute hands it to the listener.
                        fantasyName = getTLVTagvalue("DFFF34-DF28", responseTree);
                        serialNumber = getTLVTagvalue("DFFF34-DF25", responseTree);
                        //Campo 3
                        mposTrack2 = getTLVTagvalue("DFFF31", responseTree);
                        account = getTLVTagvalue("DFFF2D", responseTree);
                        dateTime = getTLVTagvalue("DFFF20", responseTree);
                        status = getTLVTagvalue("DF5A", responseTree);
                        responseCode = getTLVTagvalue("DE", responseTree);
                        networkIdCode = getTLVTagvalue("DFFF2A", responseTree);
                        storeIdCode = getTLVTagvalue("DFFF34-DF26", responseTree);
                        cA_Id = getTLVTagvalue("DFFF34-DF27", responseTree);
                        lastDigitsVoucherNumber = getTLVTagvalue("DFFF34-DF24", responseTree);
                        emvAppName = getTLVTagvalue("9A", responseTree);
                        invoice = getTLVTagvalue("9F21", responseTree);
                        diverseData = getTLVTagvalue("DFFF2B", responseTree);
                        amount = getTLVTagvalue("DFFF21", responseTree);
                        IngenicoNumber = getTLVTagvalue("DFFF34-DF23", responseTree);
                        autorizationCode = getTLVTagvalue("DFFF26", responseTree);

                        // The list order differs from the sale reply: the authorization code and
                        // IngenicoNumber come last.
                        strMessagebody = strFullResponseTag + strSeparator + merchantNumber + strSeparator + fantasyName + strSeparator + serialNumber + strSeparator + mposTrack2 + strSeparator + account + strSeparator + dateTime + strSeparator
                                + status + strSeparator + responseCode + strSeparator + networkIdCode + strSeparator + storeIdCode + strSeparator + cA_Id + strSeparator + lastDigitsVoucherNumber + strSeparator + emvAppName + strSeparator + invoice + strSeparator
                                + diverseData + strSeparator + amount + strSeparator + IngenicoNumber + strSeparator + autorizationCode + strSeparator;

                        LRC = calculateLRC(strMessagebody);
                        strResponse = "02" + strMessagebody + "03" + LRC;
                        //Replace responseTotals
                        responseTotals = strResponse;
                        // Resetting here makes the next sales request start at record 1.
                        transactionnumber = 1;
                        return "END";
                    }
                    //Get Sales - first transaction
                    else if (transactionnumber == 1) {
                        //Response code:
                        strFullResponseTag = "30323631";
                        //Campo 0
                        merchantNumber = getTLVTagvalue("DFFF34-DF20", responseTree);
                        // First record of a longer list: its body is kept unframed and without a
                        // trailing separator, and the text returned is not delivered, because
                        // onPostExecute forwards only on "END".
                        fantasyName = getTLVTagvalue("DFFF34-DF28", responseTree);
                        serialNumber = getTLVTagvalue("DFFF34-DF25", responseTree);
                        //Campo 3
                        mposTrack2 = getTLVTagvalue("DFFF31", responseTree);
                        account = getTLVTagvalue("DFFF2D", responseTree);
                        dateTime = getTLVTagvalue("DFFF20", responseTree);
                        status = getTLVTagvalue("DF5A", responseTree);
                        responseCode = getTLVTagvalue("DE", responseTree);
                        networkIdCode = getTLVTagvalue("DFFF2A", responseTree);
                        storeIdCode = getTLVTagvalue("DFFF34-DF26", responseTree);
                        cA_Id = getTLVTagvalue("DFFF34-DF27", responseTree);
                        lastDigitsVoucherNumber = getTLVTagvalue("DFFF34-DF24", responseTree);
                        emvAppName = getTLVTagvalue("9A", responseTree);
                        invoice = getTLVTagvalue("9F21", responseTree);
                        diverseData = getTLVTagvalue("DFFF2B", responseTree);
                        amount = getTLVTagvalue("DFFF21", responseTree);
                        IngenicoNumber = getTLVTagvalue("DFFF34-DF23", responseTree);
                        autorizationCode = getTLVTagvalue("DFFF26", responseTree);
                        strMessagebody = strFullResponseTag + strSeparator + merchantNumber + strSeparator + fantasyName + strSeparator + serialNumber + strSeparator + mposTrack2 + strSeparator + account + strSeparator + dateTime + strSeparator
                                + status + strSeparator + responseCode + strSeparator + networkIdCode + strSeparator + storeIdCode + strSeparator + cA_Id + strSeparator + lastDigitsVoucherNumber + strSeparator + emvAppName + strSeparator + invoice + strSeparator
                                + diverseData + strSeparator + amount + strSeparator + IngenicoNumber + strSeparator + autorizationCode;

                        // Kept without "02", "03" or LRC; framing happens once the list ends.
                        strResponse = strMessagebody;
                        //Store the response in responseTotals
                        responseTotals = strResponse;
                        // Record 2 is asked for next: the same search from lastRequestObject is
                        // sent again with DE 00000002.
                        transactionnumber = transactionnumber + 1;

                        //call doGetSales again
                        doGetSales(lastRequestObject);
                    }

                    else if (!responseTree.pclTags.get("DFFF34-DF20").equals("3131")) {
                        //Response code:
                        strFullResponseTag = "30323631";
                        //Campo 0
                        merchantNumber = getTLVTagvalue("DFFF34-DF20", responseTree);
                        // Middle record: its fields are appended to responseTotals after
                        // strTransactions, again without framing.
                        fantasyName = getTLVTagvalue("DFFF34-DF28", responseTree);
                        serialNumber = getTLVTagvalue("DFFF34-DF25", responseTree);
                        //Campo 3
                        mposTrack2 = getTLVTagvalue("DFFF31", responseTree);
                        account = getTLVTagvalue("DFFF2D", responseTree);
                        dateTime = getTLVTagvalue("DFFF20", responseTree);
                        status = getTLVTagvalue("DF5A", responseTree);
                        responseCode = getTLVTagvalue("DE", responseTree);
                        networkIdCode = getTLVTagvalue("DFFF2A", responseTree);
                        storeIdCode = getTLVTagvalue("DFFF34-DF26", responseTree);
                        cA_Id = getTLVTagvalue("DFFF34-DF27", responseTree);
                        lastDigitsVoucherNumber = getTLVTagvalue("DFFF34-DF24", responseTree);
                        emvAppName = getTLVTagvalue("9A", responseTree);
                        invoice = getTLVTagvalue("9F21", responseTree);
                        diverseData = getTLVTagvalue("DFFF2B", responseTree);
                        amount = getTLVTagvalue("DFFF21", responseTree);
                        IngenicoNumber = getTLVTagvalue("DFFF34-DF23", responseTree);
                        autorizationCode = getTLVTagvalue("DFFF26", responseTree);
                        //Attach all records including the actual response to the total output
                        strMessagebody = responseTotals + strTransactions + merchantNumber + strSeparator + fantasyName + strSeparator + serialNumber + strSeparator + mposTrack2 + strSeparator + account + strSeparator + dateTime + strSeparator
                                + status + strSeparator + responseCode + strSeparator + networkIdCode + strSeparator + storeIdCode + strSeparator + cA_Id + strSeparator + lastDigitsVoucherNumber + strSeparator + emvAppName + strSeparator + invoice + strSeparator
                                + diverseData + strSeparator + amount + strSeparator + IngenicoNumber + strSeparator + autorizationCode;

                        // responseTotals always holds the complete unframed list so far.
                        strResponse = strMessagebody;
                        //Store the response in responseTotals
                        responseTotals = strResponse;
                        // Rises once per record, so the terminal receives 1, 2, 3 and so on until
                        // it answers with the marker.
                        transactionnumber = transactionnumber + 1;

                        //call doGetSales again
                        doGetSales(lastRequestObject);

                    }
                    //Last response
                    else {
                        // End marker after at least one record: the marker page's own fields are
                        // not added. The accumulated records get a closing separator and are
                        // framed; with two records, the body is the first record with its response
                        // code, then strTransactions, then the second record, then strSeparator.
                        strMessagebody = responseTotals + strSeparator;
                        LRC = calculateLRC(strMessagebody);
                        strResponse = "02" + strMessagebody + "03" + LRC;
                        //Replace responseTotals
                        responseTotals = strResponse;
                        transactionnumber =1;
                        // "END" makes onPostExecute pass responseTotals, now the framed list, to
                        // the listener.
                        return "END";
                    }

                    // Reached after either requesting branch, returning the unframed partial body.
                    break;
                //GetSales_NewProducts response
                case ("2A"):
                //First response already marks the end of the list
                   if (transactionnumber == 1 && responseTree.pclTags.get("DFFF34-DF20").equals("3131")) {
                        //Response code:
                        strFullResponseTag = "30323931";
                        //Campo 0
                        merchantNumber = getTLVTagvalue("DFFF34-DF20", responseTree);
                        // Same paging as case "1B", with two more fields per record, DFFF24 and
                        // DFFF32, and its own response code.
                        fantasyName = getTLVTagvalue("DFFF34-DF28", responseTree);
                        serialNumber = getTLVTagvalue("DFFF34-DF25", responseTree);
                        //Campo 3
                        mposTrack2 = getTLVTagvalue("DFFF31", responseTree);
                        account = getTLVTagvalue("DFFF2D", responseTree);
                        dateTime = getTLVTagvalue("DFFF20", responseTree);
                        status = getTLVTagvalue("DF5A", responseTree);
                        responseCode = getTLVTagvalue("DE", responseTree);
                        networkIdCode = getTLVTagvalue("DFFF2A", responseTree);
                        storeIdCode = getTLVTagvalue("DFFF34-DF26", responseTree);
                        cA_Id = getTLVTagvalue("DFFF34-DF27", responseTree);
                        lastDigitsVoucherNumber = getTLVTagvalue("DFFF34-DF24", responseTree);
                        emvAppName = getTLVTagvalue("9A", responseTree);
                        invoice = getTLVTagvalue("9F21", responseTree);
                        diverseData = getTLVTagvalue("DFFF2B", responseTree);
                        amount = getTLVTagvalue("DFFF21", responseTree);
                        IngenicoNumber = getTLVTagvalue("DFFF34-DF23", responseTree);
                        autorizationCode = getTLVTagvalue("DFFF26", responseTree);
                       // The two extra fields are appended after the authorization code.
                       diverseData2 = getTLVTagvalue("DFFF24", responseTree);
                       cardHolder = getTLVTagvalue("DFFF32", responseTree);
                        strMessagebody = strFullResponseTag + strSeparator + merchantNumber + strSeparator + fantasyName + strSeparator + serialNumber + strSeparator + mposTrack2 + strSeparator + account + strSeparator + dateTime + strSeparator
                                + status + strSeparator + responseCode + strSeparator + networkIdCode + strSeparator + storeIdCode + strSeparator + cA_Id + strSeparator + lastDigitsVoucherNumber + strSeparator + emvAppName + strSeparator + invoice + strSeparator
                                + diverseData + strSeparator + amount + strSeparator + IngenicoNumber + strSeparator + autorizationCode + strSeparator + diverseData2 + strSeparator + cardHolder + strSeparator;

                        LRC = calculateLRC(strMessagebody);
                        strResponse = "02" + strMessagebody + "03" + LRC;
                        //Replace responseTotals
                        responseTotals = strResponse;
                        transactionnumber = 1;
                        return "END";
                    }
                    //Get Sales - first transaction
                    else if (transactionnumber == 1) {
                        //Response code:
                        strFullResponseTag = "30323931";
                        //Campo 0
                        merchantNumber = getTLVTagvalue("DFFF34-DF20", responseTree);
                        fantasyName = getTLVTagvalue("DFFF34-DF28", responseTree);
                        serialNumber = getTLVTagvalue("DFFF34-DF25", responseTree);
                        //Campo 3
                        mposTrack2 = getTLVTagvalue("DFFF31", responseTree);
                        account = getTLVTagvalue("DFFF2D", responseTree);
                        dateTime = getTLVTagvalue("DFFF20", responseTree);
                        status = getTLVTagvalue("DF5A", responseTree);
                        responseCode = getTLVTagvalue("DE", responseTree);
                        networkIdCode = getTLVTagvalue("DFFF2A", responseTree);
                        storeIdCode = getTLVTagvalue("DFFF34-DF26", responseTree);
                        cA_Id = getTLVTagvalue("DFFF34-DF27", responseTree);
                        lastDigitsVoucherNumber = getTLVTagvalue("DFFF34-DF24", responseTree);
                        emvAppName = getTLVTagvalue("9A", responseTree);
                        invoice = getTLVTagvalue("9F21", responseTree);
                        diverseData = getTLVTagvalue("DFFF2B", responseTree);
                        amount = getTLVTagvalue("DFFF21", responseTree);
                        IngenicoNumber = getTLVTagvalue("DFFF34-DF23", responseTree);
                        autorizationCode = getTLVTagvalue("DFFF26", responseTree);
                        diverseData2 = getTLVTagvalue("DFFF24", responseTree);
                        cardHolder = getTLVTagvalue("DFFF32", responseTree);
                        strMessagebody = strFullResponseTag + strSeparator + merchantNumber + strSeparator + fantasyName + strSeparator + serialNumber + strSeparator + mposTrack2 + strSeparator + account + strSeparator + dateTime + strSeparator
                                + status + strSeparator + responseCode + strSeparator + networkIdCode + strSeparator + storeIdCode + strSeparator + cA_Id + strSeparator + lastDigitsVoucherNumber + strSeparator + emvAppName + strSeparator + invoice + strSeparator
                                + diverseData + strSeparator + amount + strSeparator + IngenicoNumber + strSeparator + autorizationCode + strSeparator + diverseData2 + strSeparator + cardHolder ;

                        strResponse = strMessagebody;
                        //Store the response in responseTotals
                        responseTotals = strResponse;
                        // The next call sends DE with this raised number and the same search
                        // value.
                        transactionnumber = transactionnumber + 1;

                        //request the next record
                        doGetSales_NewProducts(lastRequestObject);
                    }

                    else  if (!responseTree.pclTags.get("DFFF34-DF20").equals("3131")) {
                        //Response code:
                        strFullResponseTag = "30323931";
                        //Campo 0
                        merchantNumber = getTLVTagvalue("DFFF34-DF20", responseTree);
                        fantasyName = getTLVTagvalue("DFFF34-DF28", responseTree);
                        serialNumber = getTLVTagvalue("DFFF34-DF25", responseTree);
                        //Campo 3
                        mposTrack2 = getTLVTagvalue("DFFF31", responseTree);
                        account = getTLVTagvalue("DFFF2D", responseTree);
                        dateTime = getTLVTagvalue("DFFF20", responseTree);
                        status = getTLVTagvalue("DF5A", responseTree);
                        responseCode = getTLVTagvalue("DE", responseTree);
                        networkIdCode = getTLVTagvalue("DFFF2A", responseTree);
                        storeIdCode = getTLVTagvalue("DFFF34-DF26", responseTree);
                        cA_Id = getTLVTagvalue("DFFF34-DF27", responseTree);
                        lastDigitsVoucherNumber = getTLVTagvalue("DFFF34-DF24", responseTree);
                        emvAppName = getTLVTagvalue("9A", responseTree);
                        invoice = getTLVTagvalue("9F21", responseTree);
                        diverseData = getTLVTagvalue("DFFF2B", responseTree);
                        amount = getTLVTagvalue("DFFF21", responseTree);
                        IngenicoNumber = getTLVTagvalue("DFFF34-DF23", responseTree);
                        autorizationCode = getTLVTagvalue("DFFF26", responseTree);
                        diverseData2 = getTLVTagvalue("DFFF24", responseTree);
                        cardHolder = getTLVTagvalue("DFFF32", responseTree);
                        //Attach all records including the actual response to the total output
                        strMessagebody = responseTotals + strTransactions + merchantNumber + strSeparator + fantasyName + strSeparator + serialNumber + strSeparator + mposTrack2 + strSeparator + account + strSeparator + dateTime + strSeparator
                                + status + strSeparator + responseCode + strSeparator + networkIdCode + strSeparator + storeIdCode + strSeparator + cA_Id + strSeparator + lastDigitsVoucherNumber + strSeparator + emvAppName + strSeparator + invoice + strSeparator
                                + diverseData + strSeparator + amount + strSeparator + IngenicoNumber + strSeparator + autorizationCode + strSeparator + diverseData2 + strSeparator + cardHolder;

                        strResponse = strMessagebody;
                        //Store the response in responseTotals
                        responseTotals = strResponse;
                        transactionnumber = transactionnumber + 1;

                        //request the next record
                        doGetSales_NewProducts(lastRequestObject);
                    }
                    //Last response
                    else {
                        // Closes the list exactly as case "1B" does: separator, then framing with
                        // LRC.
                        strMessagebody = responseTotals + strSeparator;
                        LRC = calculateLRC(strMessagebody);
                        strResponse = "02" + strMessagebody + "03" + LRC;
                        //Replace responseTotals
                        responseTotals = strResponse;
                        transactionnumber =1;
                        return "END";
                    }
                    // Reached only after a branch that requested another record.
                    break;

                //Settlement response
                case ("0F"):
                    //Response code:
                    strFullResponseTag = "30353130";
                    //Campo 0
                    merchantNumber = getTLVTagvalue("DFFF34-DF20", responseTree);
                    // Settlement (0F) and the 1A reply carry only the merchantNumber, fantasyName
                    // and serialNumber fields.
                    fantasyName = getTLVTagvalue("DFFF34-DF28", responseTree);
                    serialNumber = getTLVTagvalue("DFFF34-DF25", responseTree);
                    strMessagebody = strFullResponseTag + strSeparator + merchantNumber + strSeparator + fantasyName + strSeparator + serialNumber + strSeparator;
                    LRC = calculateLRC(strMessagebody);
                    strResponse = "02" + strMessagebody + "03" + LRC;
                    break;
                //Polling response: 06 confirmation
                case ("2B"):
                    // Polling returns the bare "06", with no framing or LRC.
                    return  "06";

                //WorkingKey response
                case ("1A"):
                    //Response code:
                    strFullResponseTag = "30383130";
                    //Campo 0
                    merchantNumber = getTLVTagvalue("DFFF34-DF20", responseTree);
                    // Same three-field layout as settlement, with its own response code.
                    fantasyName = getTLVTagvalue("DFFF34-DF28", responseTree);
                    serialNumber = getTLVTagvalue("DFFF34-DF25", responseTree);
                    strMessagebody = strFullResponseTag + strSeparator + merchantNumber + strSeparator + fantasyName + strSeparator + serialNumber + strSeparator;
                    LRC = calculateLRC(strMessagebody);
                    strResponse = "02" + strMessagebody + "03" + LRC;
                    break;
                //Get totals
                case ("1C"):
                    //Response code:
                    strFullResponseTag = "30373130";
                    //Campo 0
                    merchantNumber = getTLVTagvalue("DFFF34-DF20", responseTree);
                    // Totals read two DFFF34 children, DF8008 and DF8009, which getTLVTagvalue
                    // writes as plain integers without dividing by 100; they are held in variables
                    // that other cases use for other fields.
                    autorizationCode = getTLVTagvalue("DFFF34-DF8008", responseTree);
                    invoice = getTLVTagvalue("DFFF34-DF8009", responseTree);

                    strMessagebody = strFullResponseTag + strSeparator + merchantNumber + strSeparator + autorizationCode + strSeparator + invoice + strSeparator ;
                    LRC = calculateLRC(strMessagebody);
                    strResponse = "02" + strMessagebody + "03" + LRC;
                    break;

                //If no case is fulfilled
                default:
                    // An unmatched DD value leaves strResponse empty.
                    break;

            }
        }


        // Framed replies have the form "02" + body + "03" + two LRC digits; "06", "END" and
        // partial list bodies are the unframed exceptions.
        return strResponse;

    }

    /**
     * Consumes the length prefix at the start of parseObj.response and stores the decoded length
     * in parseObj.length. Short form: one byte up to 128 is the length itself, so "14..." gives 20
     * and a return value of 1. Long form: a first byte above 128 says how many bytes follow, so
     * "8201F4..." reads "01F4" = 500.
     */
    private int getTLVLenght(ParseElement parseObj)
    {
        int offset = 1;

        int lenInt = Integer.parseInt(parseObj.response.substring(0,2),16);
        parseObj.response = parseObj.response.substring(2,parseObj.response.length());

        // A first byte of exactly 128 is treated as a short length of 128.
        if (lenInt>128)
        {
            // Number of hex digits holding the real length: (130 - 128) * 2 = 4 for "82".
            int offsetLen = ((lenInt-128)*2);
            String totalLenHex = parseObj.response.substring(0,offsetLen);
            //Parse string to int
            int totallenInt = Integer.parseInt(totalLenHex,16);
            parseObj.length =totallenInt;
            offset = ((lenInt-128)*2);
            // Drops the length digits, so response now starts at the value.
            parseObj.response = parseObj.response.substring(offsetLen,parseObj.response.length());

        }
        else
        {
            parseObj.length = lenInt;
        }
        // Returns 1 for the short form and (first byte - 128) * 2 for the long form, e.g. 4 for
        // "82"; callers add this to their consumed-byte counters.
        return offset;
    }
    /**
     * Returns a field ready for the hex reply body. ASCII-text tags are hex-encoded again, numeric
     * tags become decimal text in hex, DF5A and unlisted tags pass through as stored, 9A is
     * reordered, and DE becomes its decimal value. A missing tag gives "30", or an empty string
     * for DFFF32.
     */
    private String getTLVTagvalue(String tag,responseTLV responseTLV) {
        String result="";
        // Every branch below reads the stored hex text from the flat tag map.
        if (responseTLV.pclTags.get(tag) != null) {


            // Stored values for these three tags are hex-encoded once more, so each stored hex
            // digit becomes two: "CR" from the DFFF2A mapping becomes "4352".
            if (tag.equals("DFFF26") || tag.equals("DFFF2A") || tag.equals("9F21")) {
                //Sent as ASCII hex
                result = convertStringToHex(responseTLV.pclTags.get(tag));
            }


            else if (tag.equals("DFFF20") || tag.equals("DFFF34-DF23")|| tag.equals("DFFF34-DF8008")|| tag.equals("DFFF34-DF8009") || tag.equals("DFFF21") || tag.equals("DFFF24")) {
                //Numeric values are sent as ASCII hex of their decimal value

                int decimalValue = 0;
                //check if String is all zeros
                if (!(responseTLV.pclTags.get(tag).matches("^[0]+$"))) {
                    // For DFFF21, "00015000" loses its leading zeros to become "15000", is divided
                    // by 100 to 150, and becomes "313530". Integer division drops remainders, so
                    // "15099" also gives 150. DF8008 and DF8009 skip the division: "00000042"
                    // gives 42, i.e. "3432".
                    String stringNLZ = removeZero(responseTLV.pclTags.get(tag));

                    //Ingenico amounts come with two last digits as decimals
                    if (tag.equals("DFFF20")|| tag.equals("DFFF34-DF23")|| tag.equals("DFFF21") || tag.equals("DFFF24"))
                        decimalValue = Integer.parseInt(stringNLZ) / 100;
                    else
                        decimalValue = Integer.parseInt(stringNLZ);

                }


                // An all-zero value leaves the count at 0, so the result is the hex of "0".
                result = convertStringToHex("" + decimalValue);
            } else if (tag.equals("DF5A")) {
                // Passed through as its raw hex.
                result = responseTLV.pclTags.get(tag);
            } else if (tag.equals("9A")) {

                //DateTime- Get day, month and year

                //Recibe DATETIME como YYMMDD---Envío DATETIME como DDMMYYYY
                String dateTemp = responseTLV.pclTags.get(tag);
                // 9A is read as YYMMDD: "112233" gives year "11", month "22" and day "33", and is
                // sent as the hex of "33222011".
                String year = dateTemp.substring(0,2);
                dateTemp=dateTemp.substring(2,dateTemp.length());
                String month = dateTemp.substring(0,2);
                dateTemp=dateTemp.substring(2,dateTemp.length());
                String day = dateTemp.substring(0,2);
                //Followed by prefix 20

                result =convertStringToHex(day+month+"20"+year);

            } else if (tag.equals("DE")) {
                //Transform responseCode to integer
                int resultDecimal = Integer.parseInt(responseTLV.pclTags.get(tag),16);
                // "0A" becomes 10 and then "3130".
                result = convertStringToHex(""+resultDecimal);
            } else {
                // Unlisted tags, including the DFFF34 children not named above, go out exactly as
                // parsed.
                result = responseTLV.pclTags.get(tag);
            }
        }
       else // parameter not present in tag response list
        {
            // This branch always has a null value, so only DFFF32 escapes the "30" default.
            if (responseTLV.pclTags.get(tag)==null)
            {
                if (tag.equals("DFFF32"))
                    return "";
            }
            // Gives a missing field one placeholder byte, so the field count stays fixed.
            result=  "30";
        }

        return result;

    }
    /**
     * XORs all bytes of the hex body: "0A0B0C" gives 0A^0B = 01, then 01^0C = 0D, returned as
     * "0D". A one-byte body skips the loop and yields "00".
     */
    private String calculateLRC(String input)
    {
        int uintVal = 0;
        byte[] arrayofhex;
        if (input !="") {
            arrayofhex = hexStringToByteArray(input);
            //LRC = xor of all bytes of the message
            for (int count = 1; count < arrayofhex.length; count++) {
                // The first step XORs bytes 0 and 1; each later step folds in one more byte.
                if (count == 1) {
                    uintVal = arrayofhex[count - 1] ^ arrayofhex[count];

                } else {
                    uintVal = uintVal ^ arrayofhex[count];
                }
            }

        }
        //Convert DEC to HEX
        String LRC =  Integer.toHexString(uintVal).toUpperCase();
        // Pads to two digits, e.g. 0x0D becomes "0D".
        if (LRC.length()==1)
            LRC = "0" + LRC;

        return LRC;

    }
    /**
     * Requires an even-length string of hex digits: "1AF0" gives {0x1A, (byte)0xF0}.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit accepts upper- and lowercase hex digits.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    /**
     * Strips leading '0' characters, so "000150" becomes "150"; the caller first excludes all-zero
     * strings, which would run the index past the end.
     */
    public static String removeZero(String str)
    {
        //str is input string
        int i;
        // The loop body is empty; it only advances i to the first non-zero character.
        for (i = 0;str.charAt(i) == '0'; i++);

        StringBuffer strBfr = new StringBuffer(str);
        strBfr.replace(0, i, "");
        return strBfr.toString();
    }
    /**
     * Flat map from a tag, or "DFFF34-" plus a child tag, to its value as uppercase hex text; DD
     * is cut to one byte, and DFFF2A may hold a label instead.
     */
    private class responseTLV
    {
        /**
         * A tag that occurs twice keeps only its last value, because put overwrites.
         */
        Map<String,String> pclTags = new HashMap<String,String>();

    }
    /**
     * Cursor shared with getTLVLenght: response is the unread remainder and length the last
     * decoded length.
     */
    private class ParseElement
    {
        public String response;
        public int length;
    }

    /**
     * Decodes the reply hex: an outer FD tag and its length wrap a sequence of TLVs that are
     * stored in tlvObject.pclTags. count tracks consumed bytes against the FD length, and the loop
     * ends once it reaches that length.
     */
    private void parseResponse (String input, responseTLV tlvObject)
    {

        ParseElement parseObj = new ParseElement();
        int count =0;

        String responseTemp;

        String tagValue=null;
        String headTag;

        int tagPosition;

        int tagLength = 0;
        int lengthTLV = 0;

        //Structure include at least Tag 'FD' Length and one TLV
        if (input.length()>2) {
            //Substract Total TLV length
            String FD = input.substring(0,2);
            // Everything after the FD tag byte, starting with its length prefix.
            parseObj.response = input.substring(2,input.length());
            parseObj.length = lengthTLV;
            // Any other leading byte leaves pclTags empty, and generatemAlreLorResponse then
            // returns an empty reply.
            if (FD.equals("FD")) {
                //Complex Tag - get total lenght
                getTLVLenght(parseObj);
                // After the length prefix, responseTemp holds only the TLV list.
                responseTemp =  parseObj.response;
                lengthTLV =  parseObj.length;



                //Read all TLV tags and write them in a tree
                while (count < lengthTLV)
                {
                    //prepare
                    tagValue = null;
                    String fullTag;
                    tagPosition =0;






                    //get Tag
                    headTag = responseTemp.substring(0,2);
                    // count rises by one per tag byte so it keeps step with lengthTLV, which
                    // counts bytes.
                    tagPosition=tagPosition+2;
                    count++;



                    //if needed, get the remaning two digits
                    if (headTag.equals("DF") || headTag.equals("9F")) {
                        // DF and 9F start two-byte tags such as 9F21, and DFFF starts three-byte
                        // tags such as DFFF31; any other first byte, e.g. DD or DE, is a one-byte
                        // tag.
                        fullTag = responseTemp.substring(0,4);
                        tagPosition=tagPosition+2;
                        count++;

                        //if needed, get the two more digits
                        if (fullTag.equals("DFFF")) {
                            // At this level only DFFF extends to three bytes.
                            fullTag = responseTemp.substring(0,6);
                            tagPosition=tagPosition+2;
                            count++;

                        }
                    }
                    //only one byte tag
                    else
                        fullTag =headTag;

                    //substract processed sequence
                    responseTemp = responseTemp.substring(tagPosition, responseTemp.length());
                    // Hands the remainder to getTLVLenght, which strips the length prefix and
                    // reports the length.
                    parseObj.response = responseTemp;
                    parseObj.length = tagLength;
                    //Get tag lenght (two digit lenght)
                    int offsetLenght = getTLVLenght(parseObj);
                    count=count+offsetLenght;
                    //substract length indicator
                    responseTemp =  parseObj.response;

                    tagLength =  parseObj.length;


                    // A zero length stores an empty string.
                    if(tagLength!=0)
                        //Extract the value string
                        tagValue= responseTemp.substring(0,tagLength*2);
                    else
                        //There are some tags without value
                        tagValue = "";

                    // The value's bytes are counted before the value digits are cut from
                    // responseTemp.
                    count = count+tagLength;
                    //substract the processed sequence from the string
                    responseTemp = responseTemp.substring(tagLength*2, responseTemp.length());


                    //One exception where from the tagValue string only the first byte is taken into account
                    if (fullTag.equals("DD"))
                    {
                        // Only the first value byte of DD is kept, so "1B00" is stored as "1B";
                        // this is the operation byte matched by generatemAlreLorResponse.
                        tagValue=tagValue.substring(0,2);
                        tlvObject.pclTags.put(fullTag,tagValue);
                       //continue with next tag
                        continue;
                    }

                    // DFFF34 is a container: its whole value is stored, then each child is stored
                    // under "DFFF34-" + child tag, e.g. "DFFF34-DF20".
                    if (fullTag.equals("DFFF34"))
                    {
                        tlvObject.pclTags.put(fullTag,tagValue);

                        int count2 =0;

                        // count2 counts bytes consumed inside the DFFF34 value, mirroring count at
                        // the outer level.
                        while (count2<tagLength)
                        {
                            String headTag2;
                            String fullTag2;
                            int tagPosition2= 0;
                            int tagLength2 = 0;

                            //process recursively
                            //get Tag
                            headTag2 = tagValue.substring(0,2);
                            tagPosition2=tagPosition2+2;
                            count2++;

                            //only if needed, get the remaning two digits
                            if (headTag2.equals("DF") || headTag2.equals("9F")) {
                                // Inside the container, DF and 9F again start two-byte tags.
                                fullTag2 = tagValue.substring(0,4);
                                tagPosition2=tagPosition2+2;
                                count2++;

                                //if needed, get the two more digits
                                if (fullTag2.equals("DFFF") || fullTag2.equals("DF80")) {
                                    // Here DF80 also starts a three-byte tag, giving keys such as
                                    // DFFF34-DF8008.
                                    fullTag2 = tagValue.substring(0,6);
                                    tagPosition2=tagPosition2+2;
                                    count2++;

                                }


                            }
                            //only one byte
                            else
                                fullTag2 =headTag2;

                            //substract processed sequence

                            tagValue = tagValue.substring(tagPosition2, tagValue.length());
                            parseObj.response = tagValue;
                            parseObj.length = tagLength2;
                            //Get tag lenght (length)
                            int offsetLenght2 = getTLVLenght(parseObj);
                            count2=count2+offsetLenght2;

                            //update retrieved values
                            tagValue =  parseObj.response;
                            tagLength2 =  parseObj.length;

                            // The child value is cut directly, with no special case for a zero
                            // length.
                            String tagValue2 = tagValue.substring(0,tagLength2*2);
                            count2 = count2+ tagLength2;
                            tagValue = tagValue.substring(tagLength2*2, tagValue.length());
                            // Children are never nested further; a child value is stored as plain
                            // hex.
                            tlvObject.pclTags.put(fullTag+"-"+fullTag2,tagValue2);
                        }

                    }
                    else {
                        // DFFF2A values 02, 03 and 04 are replaced by the labels CR, DB and NB
                        // before storing; other values stay as hex.
                        if (fullTag.equals("DFFF2A"))
                        {
                            switch(tagValue)
                            {

                                case "02":
                                    tagValue="CR";
                                    break;
                                case "03":
                                    tagValue ="DB";
                                    break;
                                case "04":
                                    tagValue ="NB";
                                    break;
                            }
                        }
                        // All other tags are stored as their hex value.
                        tlvObject.pclTags.put(fullTag, tagValue);
                    }

                }


            }

        }

    }
}

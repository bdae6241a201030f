// Stand-in for the payment-terminal library's PclService (com.alnolix.pclservice), written from its
// callers: mposLib calls doTransactionEx and serverStatus, BluetoothThread and IpThread log through
// PclLog. The terminal is a device, so the stand-in is plain: it reads the TLV request that mposLib
// packs (FC, length, the DC/DD operation byte and the data tags) and answers as the terminal would,
// with an FD TLV built from that request and from the sales it has approved since the last settlement.
package com.alnolix.pclservice;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

public class PclService {

    public static class PclLog {
        public static void d(String tag, String msg) { Log.d(tag, msg); }
        public static void e(String tag, String msg) { Log.e(tag, msg); }
        public static void w(String tag, String msg) { Log.w(tag, msg); }
    }

    /** The terminal's own data, sent in the DFFF34 container of every reply. */
    private static final String MERCHANT = "597026000001";
    private static final String SHOP_NAME = "TELDARIX";
    private static final String SERIAL = "PCL0000001";

    /** The reply tags of each approved sale, oldest first, kept until a settlement. */
    private final List<Map<String, byte[]>> sales = new ArrayList<>();
    private int voucherNumber = 0;

    /** The terminal is always reachable: state 16, connected. */
    public boolean serverStatus(byte[] state) {
        state[0] = 16;
        return true;
    }

    public synchronized boolean doTransactionEx(TransactionIn transIn, TransactionOut transOut, int application,
                                                byte[] dataIn, int lenIn, byte[] dataOut, long[] lenOut) {
        if (lenIn < 2 || (dataIn[0] & 0xFF) != 0xFC) throw new IllegalArgumentException("not an FC request");
        Map<String, byte[]> request = readTlvs(dataIn, 2, Math.min(lenIn, 2 + (dataIn[1] & 0xFF)));
        byte[] op = request.get("DD");
        if (op == null || op.length == 0) throw new IllegalArgumentException("no DD operation");
        Map<String, byte[]> reply = new LinkedHashMap<>();
        reply.put("DD", new byte[]{op[0]});
        byte code = 0;
        switch (op[0]) {
            case 0x0A: case 0x28: // sale: approved for the amount asked
                reply.putAll(approve(request, dataIn, lenIn));
                break;
            case 0x10: case 0x29: // last sale
                if (sales.isEmpty()) code = 1;
                else reply.putAll(sales.get(sales.size() - 1));
                break;
            case 0x1B: case 0x2A: { // sales list: DE holds the 1-based record asked for
                int record = toInt(request.get("DE"));
                if (record >= 1 && record <= sales.size()) reply.putAll(sales.get(record - 1));
                else reply.put("DFFF34", tlvs(terminal("11"))); // "11" in DF20 marks the end of the list
                break;
            }
            case 0x0B: // void of the sale with that invoice
                code = 1;
                for (int i = 0; i < sales.size() && code != 0; i++) {
                    if (Arrays.equals(sales.get(i).get("DFFF31"), request.get("DFFF29"))) {
                        reply.putAll(sales.remove(i));
                        code = 0;
                    }
                }
                break;
            case 0x0F: // settlement
                sales.clear();
                break;
            case 0x1C: { // totals: number of sales and their sum in whole pesos
                long cents = 0;
                for (Map<String, byte[]> sale : sales) cents += Long.parseLong(hex(sale.get("DFFF21")));
                Map<String, byte[]> totals = terminal(MERCHANT);
                totals.put("DF8008", fromHex(String.format("%08d", sales.size())));
                totals.put("DF8009", fromHex(String.format("%08d", cents / 100)));
                reply.put("DFFF34", tlvs(totals));
                break;
            }
        }
        reply.put("DE", new byte[]{code});
        if (!reply.containsKey("DFFF34")) reply.put("DFFF34", tlvs(terminal(MERCHANT)));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, "FD", tlvs(reply));
        byte[] answer = out.toByteArray();
        if (answer.length > dataOut.length) throw new IllegalArgumentException("reply larger than dataOut");
        System.arraycopy(answer, 0, dataOut, 0, answer.length);
        lenOut[0] = answer.length;
        transOut.c3Error = TransactionOut.ErrorCode.SUCCESS.toString();
        return true;
    }

    /**
     * Approves a sale for the amount in DFFF20 (digits of the cents, as sent) and invoice DFFF31; the
     * authorization code is taken from the request's bytes and the voucher number.
     */
    private Map<String, byte[]> approve(Map<String, byte[]> request, byte[] dataIn, int lenIn) {
        byte[] amount = request.get("DFFF20");
        byte[] invoice = request.get("DFFF31");
        if (amount == null || invoice == null) throw new IllegalArgumentException("sale without amount or invoice");
        voucherNumber++;
        CRC32 crc = new CRC32();
        crc.update(dataIn, 0, lenIn);
        crc.update(voucherNumber);
        String now = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
        Map<String, byte[]> container = terminal(MERCHANT);
        container.put("DF24", ascii(String.format("%06d", voucherNumber)));
        Map<String, byte[]> sale = new LinkedHashMap<>();
        sale.put("DFFF34", tlvs(container));
        sale.put("DFFF31", invoice);
        sale.put("DFFF20", amount);
        sale.put("DFFF21", amount);
        sale.put("DFFF26", fromHex(String.format("%06d", crc.getValue() % 1000000)));
        sale.put("DFFF2A", new byte[]{2}); // credit
        sale.put("9A", fromHex(now.substring(0, 6)));
        sale.put("9F21", fromHex(now.substring(6)));
        if (request.containsKey("DFFF32")) sale.put("DFFF32", request.get("DFFF32"));
        sales.add(sale);
        return sale;
    }

    /** The DFFF34 children that name the terminal; DF20 is the merchant number. */
    private static Map<String, byte[]> terminal(String merchant) {
        Map<String, byte[]> tags = new LinkedHashMap<>();
        tags.put("DF20", ascii(merchant));
        tags.put("DF28", ascii(SHOP_NAME));
        tags.put("DF25", ascii(SERIAL));
        return tags;
    }

    /** BER tags: a first byte with its low five bits set goes on while the next bytes have bit 8. */
    private static Map<String, byte[]> readTlvs(byte[] data, int from, int to) {
        Map<String, byte[]> tags = new LinkedHashMap<>();
        int i = from;
        while (i < to) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while ((data[i++] & 0x80) != 0) { }
            }
            String tag = hex(Arrays.copyOfRange(data, start, i));
            int len = data[i++] & 0xFF;
            // The terminal reads no further than the length its frame declares.
            tags.put(tag, Arrays.copyOfRange(data, i, Math.min(i + len, to)));
            i += len;
        }
        return tags;
    }

    private static byte[] tlvs(Map<String, byte[]> tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> tag : tags.entrySet()) put(out, tag.getKey(), tag.getValue());
        return out.toByteArray();
    }

    /** One TLV; lengths above 127 take the 81 or 82 long form. */
    private static void put(ByteArrayOutputStream out, String tag, byte[] value) {
        byte[] t = fromHex(tag);
        out.write(t, 0, t.length);
        if (value.length > 255) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 127) {
            out.write(0x81);
        }
        out.write(value.length & 0xFF);
        out.write(value, 0, value.length);
    }

    private static int toInt(byte[] bytes) {
        int n = 0;
        if (bytes != null) for (byte b : bytes) n = (n << 8) | (b & 0xFF);
        return n;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02X", b));
        return s.toString();
    }

    /** "150000" gives 15 00 00; an odd count of digits gets a leading 0. */
    private static byte[] fromHex(String digits) {
        if (digits.length() % 2 != 0) digits = "0" + digits;
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}

package alrelor.ingenico.com.mposintegrado;

import com.alnolix.pclservice.PclService;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * One sale (0200) and one poll (0100) through mposLib with the stand-in terminal. Each command is
 * framed the way mposLib reads it, and the listener prints each answer as it comes, a framed one
 * followed by its text. Call run on the main thread: the answers arrive through its looper.
 */
public class MposExample {

    public static void run(final PrintStream out) {
        mposLib lib = new mposLib(new PclService());
        lib.setOnTransactionFinishedListener(new mposLib.onTransactionFinishedListener() {
            @Override
            public void onFinish(String answer) {
                if (answer.startsWith("02") && answer.length() >= 8) {
                    byte[] body = mposLib.hexStringToByteArray(answer.substring(2, answer.length() - 4));
                    out.println(answer + "  " + new String(body, StandardCharsets.ISO_8859_1));
                } else {
                    out.println(answer);
                }
            }
        });
        lib.startTransaction(frame("0200|1500|F0001"));
        lib.startTransaction(frame("0100"));
    }

    /** "02", the command's characters in hex, "03", then the XOR of those characters. */
    public static String frame(String command) {
        StringBuilder hex = new StringBuilder();
        int lrc = 0;
        for (char c : command.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
            lrc ^= c;
        }
        return "02" + hex + "03" + String.format("%02X", lrc & 0xFF);
    }
}

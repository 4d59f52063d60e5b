package teltarel.turcknfc;

import android.nfc.FormatException;
import android.nfc.Tag;
import android.nfc.tech.NfcV;

import java.io.IOException;
import java.util.Arrays;

/**
 * ISO 15693 (NFC-V) commands, sent with request flags 0x02 (high data rate, unaddressed).
 */
public class NfcvFunction {

    private static final byte FLAGS = 0x02;
    private static final byte GET_SYSTEM_INFO = 0x2B;
    private static final byte READ_SINGLE_BLOCK = 0x20;
    private static final byte WRITE_SINGLE_BLOCK = 0x21;

    /**
     * Get System Information on a connection of its own. Returns the whole answer as hex, or ""
     * on an error answer or a failed exchange.
     */
    public static String getSysInfo(Tag tag) {
        NfcV nfcV = NfcV.get(tag);
        try {
            nfcV.connect();
            byte[] answer = nfcV.transceive(new byte[]{FLAGS, GET_SYSTEM_INFO});
            return isError(answer) ? "" : ByteArrayToHexString(answer);
        } catch (IOException e) {
            return "";
        } finally {
            try {
                nfcV.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read Single Block on a connected NfcV. Returns the block's data, or null on an error.
     */
    public static byte[] read(NfcV nfcV, int block) {
        try {
            byte[] answer = nfcV.transceive(new byte[]{FLAGS, READ_SINGLE_BLOCK, (byte) block});
            return isError(answer) ? null : Arrays.copyOfRange(answer, 1, answer.length);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Write Single Block on a connected NfcV.
     */
    public static void write(NfcV nfcV, byte[] data, int block, int blockSize)
            throws IOException, FormatException, InterruptedException {
        if (data.length != blockSize) {
            throw new FormatException("Block data must be " + blockSize + " bytes");
        }
        byte[] command = new byte[3 + blockSize];
        command[0] = FLAGS;
        command[1] = WRITE_SINGLE_BLOCK;
        command[2] = (byte) block;
        System.arraycopy(data, 0, command, 3, blockSize);
        byte[] answer = nfcV.transceive(command);
        if (isError(answer)) {
            throw new IOException("Write of block " + block + " refused");
        }
    }

    private static boolean isError(byte[] answer) {
        return answer.length == 0 || (answer[0] & 0x01) != 0;
    }

    public static String ByteArrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}

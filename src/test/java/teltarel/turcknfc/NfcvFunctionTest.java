/*
 * Checks NfcvFunction against an NfcVTagStub tag for error answers and wrong block lengths, and
 * checks its hex conversions both ways.
 */
package teltarel.turcknfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.nfc.FormatException;
import android.nfc.tech.NfcV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class NfcvFunctionTest {

    /**
     * Two blocks of four zero bytes, so block 2 is out of range.
     */
    private final NfcVTagStub stub = new NfcVTagStub(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, 2, 4);

    @Test
    public void errorAnswersGiveNullAndExceptions() throws Exception {
        NfcV nfcV = NfcV.get(stub.tag());
        nfcV.connect();
        // Block 2 gets an error answer, so read gives null and write throws IOException. A 3-byte
        // block fails the length check with FormatException before anything is sent.
        assertNull(NfcvFunction.read(nfcV, 2));
        assertThrows(IOException.class, () -> NfcvFunction.write(nfcV, new byte[4], 2, 4));
        assertThrows(FormatException.class, () -> NfcvFunction.write(nfcV, new byte[3], 1, 4));
        // Neither write reached the memory.
        assertArrayEquals(new byte[8], stub.memory);
    }

    @Test
    public void hexConversionsAreUpperCaseAndReversible() {
        byte[] bytes = {0x00, 0x0A, (byte) 0xFF, 0x7F};
        assertEquals("000AFF7F", NfcvFunction.ByteArrayToHexString(bytes));
        assertArrayEquals(bytes, NfcvFunction.hexStringToByteArray("000AFF7F"));
    }
}

/*
 * Device stand-in, not a real tag: an ISO 15693 (NFC-V) tag with a memory of its own, for
 * Robolectric, which has no NFC radio and no tags. It answers Get System Information (0x2B),
 * Read Single Block (0x20) and Write Single Block (0x21), and gives an error answer for a block
 * out of range, a write to its locked block or any other command. setUpPhone() gives the phone's
 * NFC hardware and sound.
 */
package teltarel.turcknfc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

public class NfcVTagStub {

    private static final byte[] BLOCK_NOT_AVAILABLE = {0x01, 0x10};
    private static final byte[] NOT_SUPPORTED = {0x01, 0x01};
    private static final byte[] BLOCK_LOCKED = {0x01, 0x12};

    public final byte[] uid;
    public final byte[] memory;
    private final int blockSize;
    /** Which optional fields the system information holds: DSFID, AFI, memory size, IC reference. */
    public int infoFlags = 0x0F;
    public int lockedBlock = -1;

    public NfcVTagStub(byte[] uid, int blocks, int blockSize) {
        this.uid = uid;
        this.memory = new byte[blocks * blockSize];
        this.blockSize = blockSize;
    }

    /**
     * NFC present and on, a sound player for any source, and the touch mode of a screen used by
     * finger; call before building MainActivity.
     */
    public static void setUpPhone() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** The intent that Android's foreground dispatch hands to the activity for this tag. */
    public Intent heldToPhone() {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag());
    }

    public Tag tag() {
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isTagUpToDate":
                            return true;
                        case "connect":
                        case "reconnect":
                            return 0;
                        case "transceive":
                            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer((byte[]) args[1]));
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        Tag tag = new Tag(uid, new int[]{TagTechnology.NFC_V}, new Bundle[]{new Bundle()}, 0, 0L, service);
        // Robolectric's connect() does not mark the tag connected, so it is marked here.
        tag.setConnectedTechnology(TagTechnology.NFC_V);
        return tag;
    }

    private byte[] answer(byte[] request) {
        int blocks = memory.length / blockSize;
        int block = request.length > 2 ? request[2] & 0xFF : -1;
        switch (request[1]) {
            case 0x2B:
                ByteArrayOutputStream info = new ByteArrayOutputStream();
                info.write(0x00);
                info.write(infoFlags);
                info.write(uid, 0, 8);
                if ((infoFlags & 0x01) != 0) info.write(0x00);
                if ((infoFlags & 0x02) != 0) info.write(0x00);
                if ((infoFlags & 0x04) != 0) {
                    info.write(blocks - 1);
                    info.write(blockSize - 1);
                }
                if ((infoFlags & 0x08) != 0) info.write(0x00);
                return info.toByteArray();
            case 0x20:
                if (block < 0 || block >= blocks) return BLOCK_NOT_AVAILABLE;
                byte[] data = new byte[1 + blockSize];
                System.arraycopy(memory, block * blockSize, data, 1, blockSize);
                return data;
            case 0x21:
                if (block < 0 || block >= blocks || request.length != 3 + blockSize) return BLOCK_NOT_AVAILABLE;
                if (block == lockedBlock) return BLOCK_LOCKED;
                System.arraycopy(request, 3, memory, block * blockSize, blockSize);
                return new byte[]{0x00};
            default:
                return NOT_SUPPORTED;
        }
    }
}

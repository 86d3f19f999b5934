/*
 * Stand-in for an NFC tag, a device these machines do not have. It answers the NFC service calls
 * (android.nfc.INfcTag) of one tag in memory: an ISO 15693 (NfcV) tag of 4-byte blocks, an NDEF
 * tag, or an NDEF-formatable tag. It holds no logic of the app.
 */
package nfc.standin;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class TagStandIn implements InvocationHandler {
    private static final byte[] UID = {(byte) 0xE0, 0x04, 0x01, 0x50, 0x12, 0x34, 0x56, 0x78};

    /** NfcV memory, block by block. */
    public final byte[][] blocks;
    /** The NDEF message written or formatted onto the tag. */
    public NdefMessage message = null;
    public final Tag tag;
    private final int technology;

    private TagStandIn(int technology, int blockCount, int maxSize, boolean writable) {
        this.technology = technology;
        blocks = new byte[blockCount][4];
        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, this);
        tag = new Tag(UID, new int[]{technology}, new Bundle[]{extras}, 1, 1, service);
        // The host's connect() does not reach the tag service, so the tag is connected here.
        tag.setConnectedTechnology(technology);
    }

    public static TagStandIn nfcV(int blockCount) {
        return new TagStandIn(TagTechnology.NFC_V, blockCount, 0, true);
    }

    public static TagStandIn ndef(int maxSize, boolean writable) {
        return new TagStandIn(TagTechnology.NDEF, 0, maxSize, writable);
    }

    public static TagStandIn formatable() {
        return new TagStandIn(TagTechnology.NDEF_FORMATABLE, 0, 0, true);
    }

    /** The NfcV memory as one array. */
    public byte[] memory() {
        byte[] all = new byte[blocks.length * 4];
        for (int i = 0; i < blocks.length; i++)
            System.arraycopy(blocks[i], 0, all, i * 4, 4);
        return all;
    }

    /** ISO 15693 requests: Get System Information, Read and Write Single Block. */
    private byte[] answer(byte[] request) {
        int pos = (request[0] & 0x20) != 0 ? 2 + UID.length : 2;
        switch (request[1]) {
            case 0x2B:
                byte[] info = new byte[12];
                info[1] = 0x04;
                System.arraycopy(UID, 0, info, 2, UID.length);
                info[10] = (byte) (blocks.length - 1);
                info[11] = 3;
                return info;
            case 0x20:
                byte[] read = new byte[5];
                // A block number past the end throws here, where a real tag answers with an error
                // response.
                System.arraycopy(blocks[request[pos] & 0xFF], 0, read, 1, 4);
                return read;
            case 0x21:
                blocks[request[pos] & 0xFF] = Arrays.copyOfRange(request, pos + 1, pos + 5);
                return new byte[]{0};
            default:
                return new byte[]{1, 0x01};
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "transceive":
                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer((byte[]) args[1]));
            case "ndefWrite":
                message = (NdefMessage) args[1];
                return 0;
            case "isNdef":
                return technology != TagTechnology.NFC_V;
            case "isTagUpToDate":
                return true;
            default:
                // Other calls do nothing and give false, 0 (success, as an error code) or null,
                // whatever the real service would do.
                Class<?> type = method.getReturnType();
                return type == boolean.class ? false : type == int.class ? 0 : null;
        }
    }
}

/*
 * Stand-in for the core app's ISO 8583 packer. The wire format is handed on to j8583: an ASCII MTI
 * and bitmap, then every field as LLLVAR text.
 */
package transport.encapsulation;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.FieldParseInfo;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;

public class Iso8583CoreEncapsulation {

    private static final int MAX_FIELD = 128;
    private static final String ENCODING = StandardCharsets.UTF_8.name();

    private static final Map<Integer, FieldParseInfo> PARSE_GUIDE = new HashMap<Integer, FieldParseInfo>();

    static {
        for (int i = 2; i <= MAX_FIELD; i++) {
            PARSE_GUIDE.put(i, FieldParseInfo.getInstance(IsoType.LLLVAR, 0, ENCODING, false));
        }
    }

    private final MessageFactory<IsoMessage> factory = new MessageFactory<IsoMessage>();

    public Iso8583CoreEncapsulation() {
        factory.setCharacterEncoding(ENCODING);
    }

    public byte[] packMsg(ISOMsg msg) throws ISOException {
        IsoMessage iso = factory.newMessage(Integer.parseInt(msg.getMTI(), 16));
        for (int i = 2; i <= MAX_FIELD; i++) {
            if (msg.hasField(i)) {
                iso.setValue(i, msg.getString(i), IsoType.LLLVAR, 0);
            }
        }
        return iso.writeData();
    }

    public ISOMsg unpackMsg(byte[] data) throws ISOException {
        try {
            String mti = new String(data, 0, 4, StandardCharsets.US_ASCII);
            factory.setParseMap(Integer.parseInt(mti, 16), PARSE_GUIDE);
            IsoMessage iso = factory.parseMessage(data, 0);
            ISOMsg msg = new ISOMsg();
            msg.setMTI(mti);
            for (int i = 2; i <= MAX_FIELD; i++) {
                if (iso.hasField(i)) {
                    msg.set(i, iso.getObjectValue(i).toString());
                }
            }
            return msg;
        } catch (Exception e) {
            throw new ISOException("Cannot unpack ISO 8583 message", e);
        }
    }
}

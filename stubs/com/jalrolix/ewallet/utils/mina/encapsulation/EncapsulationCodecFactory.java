/*
 * Stand-in for the e-wallet library's MINA codec: each message goes on the wire as a four-byte
 * length, then its ISO 8583 bytes from Iso8583CoreEncapsulation; frames decode back into ISOMsg.
 */
package com.jalrolix.ewallet.utils.mina.encapsulation;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.jpos.iso.ISOMsg;

import transport.encapsulation.Iso8583CoreEncapsulation;

public class EncapsulationCodecFactory implements ProtocolCodecFactory {

    private static final int LENGTH_BYTES = 4;

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        final Iso8583CoreEncapsulation packer = new Iso8583CoreEncapsulation();
        return new ProtocolEncoderAdapter() {
            @Override
            public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
                byte[] data = packer.packMsg((ISOMsg) message);
                IoBuffer buffer = IoBuffer.allocate(LENGTH_BYTES + data.length);
                buffer.putInt(data.length).put(data).flip();
                out.write(buffer);
            }
        };
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        final Iso8583CoreEncapsulation packer = new Iso8583CoreEncapsulation();
        return new CumulativeProtocolDecoder() {
            @Override
            protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
                if (!in.prefixedDataAvailable(LENGTH_BYTES)) {
                    return false;
                }
                byte[] data = new byte[in.getInt()];
                in.get(data);
                out.write(packer.unpackMsg(data));
                return true;
            }
        };
    }
}

/*
 * Plain stand-in for the e-wallet core app server, which is not rebuilt here. It listens on
 * 127.0.0.1 and answers each message with its own fields, the response MTI and response code
 * 00000, signed. Run: CoreAppServer <port>
 */
package com.jalrolix.ewallet.coreapp;

import com.jalrolix.ewallet.utils.ISOUtils;
import com.jalrolix.ewallet.utils.iso.msg.IsoObject;
import com.jalrolix.ewallet.utils.mina.encapsulation.EncapsulationCodecFactory;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.jpos.iso.ISOMsg;

public class CoreAppServer {

    public static NioSocketAcceptor start(int port) throws IOException {
        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        acceptor.setReuseAddress(true);
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new EncapsulationCodecFactory()));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                IsoObject reply = new IsoObject();
                reply.assignObject((ISOMsg) message);
                reply.setResponseMTI();
                reply.setResponseCode("00000");
                session.write(ISOUtils.signMessage(reply));
            }
        });
        acceptor.bind(new InetSocketAddress("127.0.0.1", port));
        return acceptor;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Core app stand-in listening on 127.0.0.1:" + args[0]);
    }
}

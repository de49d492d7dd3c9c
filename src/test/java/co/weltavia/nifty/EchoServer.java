/*
 * Runs Nifty's Netty server in-process on a port the OS picks, serving Echo.Processor with the
 * protocol factory given to the constructor. The server starts in the constructor, so address()
 * can be used at once, and close() stops it.
 */
package co.weltavia.nifty;

import com.facebook.nifty.core.NettyServerTransport;
import com.facebook.nifty.core.ThriftServerDefBuilder;

import java.io.Closeable;
import java.net.InetSocketAddress;

import org.apache.thrift.protocol.TProtocolFactory;

/**
 * Nifty's own Thrift server, started in-process on a free port, answering Echo calls.
 */
public final class EchoServer implements Closeable {

    private final NettyServerTransport transport;

    public EchoServer(TProtocolFactory protocolFactory) {
        transport = new NettyServerTransport(new ThriftServerDefBuilder()
                .listen(0)
                .withProcessor(new Echo.Processor())
                .protocol(protocolFactory)
                .build());
        transport.start();
    }

    public InetSocketAddress address() {
        // Reports the bound port on the loopback address.
        final int port = ((InetSocketAddress) transport.getServerChannel().getLocalAddress()).getPort();
        return new InetSocketAddress("127.0.0.1", port);
    }

    int channelCount() {
        // Tests compare this metric with the number of connections they expect the pools to have
        // opened.
        return transport.getMetrics().getChannelCount();
    }

    @Override
    public void close() {
        try {
            transport.stop();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}

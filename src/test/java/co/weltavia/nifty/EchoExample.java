/*
 * Runs an EchoServer and a NiftyClient in one try-with-resources block, then for each pool family
 * opens a pool, builds a proxy and prints three echoed replies. Each pool is closed before the
 * next one opens. On leaving the outer block, resources close in reverse declaration order, so the
 * NiftyClient closes before the server stops.
 */
package co.weltavia.nifty;

import com.facebook.nifty.client.NiftyClient;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;

/**
 * Calls an in-process Echo server through both pool families and prints the replies.
 */
public final class EchoExample {

    public static void main(String[] args) throws Exception {
        try (EchoServer server = new EchoServer(new TCompactProtocol.Factory());
             NiftyClient niftyClient = new NiftyClient()) {
            final InetSocketAddress address = server.address();

            try (ThriftClientConnectionPool<Echo.Iface> pool = new ThriftClientConnectionPool<>(
                    new ThriftClientConnectionPoolConfig<>(niftyClient, Echo.Client.class, Echo.Iface.class))) {
                // The Pooled factory needs a TServiceClientFactory to build Echo.Client objects;
                // the Pooling factory below takes only the interface class.
                final Echo.Iface echo = new PooledThriftClientProxyFactory<>(pool, new EchoClientFactory()).newProxy(address);
                for (int i = 1; i <= 3; i++) {
                    System.out.println("ThriftClientConnectionPool: " + echo.echo("hello " + i));
                }
            }

            try (TNiftyClientChannelTransportPool pool = new TNiftyClientChannelTransportPool(
                    new TNiftyClientChannelTransportPoolConfig(niftyClient, Echo.Client.class))) {
                // This proxy's calls borrow with a one-second timeout.
                final Echo.Iface echo = new PoolingThriftClientProxyFactory<>(pool, Echo.Iface.class)
                        .newProxy(address, Duration.ofSeconds(1));
                for (int i = 1; i <= 3; i++) {
                    System.out.println("TNiftyClientChannelTransportPool: " + echo.echo("hello " + i));
                }
            }
        }
    }

    /**
     * Builds Echo.Client from one shared protocol or from separate input and output protocols; the
     * tests reuse it.
     */
    static final class EchoClientFactory implements TServiceClientFactory<Echo.Client> {

        @Override
        public Echo.Client getClient(TProtocol protocol) {
            return new Echo.Client(protocol);
        }

        @Override
        public Echo.Client getClient(TProtocol inputProtocol, TProtocol outputProtocol) {
            return new Echo.Client(inputProtocol, outputProtocol);
        }
    }
}

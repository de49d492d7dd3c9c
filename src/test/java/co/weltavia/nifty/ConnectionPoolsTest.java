/*
 * Tests two pool families against an in-process Echo server: ThriftClientConnectionPool with
 * PooledThriftClientProxyFactory, and TNiftyClientChannelTransportPool with
 * PoolingThriftClientProxyFactory. Before each test a compact-protocol EchoServer starts. Every
 * server and pool a test creates goes through open(), and closeAll shuts them in reverse order,
 * then the shared NiftyClient. Tests borrow transports, call through echo(), which closes the
 * transport so the pool gets it back, and then read server.channelCount() to check how many
 * connections the pools actually made.
 */
package co.weltavia.nifty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import com.facebook.nifty.client.NiftyClient;
import com.facebook.nifty.client.TNiftyClientChannelTransport;
import com.google.common.net.HostAndPort;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnectionPoolsTest {

    /**
     * One client is shared by every pool in a test, so it is closed only after all the pools built
     * on it.
     */
    private final NiftyClient niftyClient = new NiftyClient();
    /**
     * Resources are kept in opening order: the server from startServer comes first, then the pools
     * a test opens.
     */
    private final List<Closeable> opened = new ArrayList<>();
    private EchoServer server;
    private InetSocketAddress address;

    @Before
    public void startServer() {
        // The server speaks the compact protocol, so the echo helper and pools left at their
        // default settings must use the compact protocol to reach it, as these tests expect.
        server = open(new EchoServer(new TCompactProtocol.Factory()));
        address = server.address();
    }

    @After
    public void closeAll() throws Exception {
        // Walking backwards closes the pools before the server they are connected to.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).close();
        }
        // Closed last, because the pools closed above were built on it.
        niftyClient.close();
    }

    /**
     * The generic return keeps the concrete type, so callers can open and use a pool in one
     * expression.
     */
    private <C extends Closeable> C open(C closeable) {
        opened.add(closeable);
        return closeable;
    }

    private ThriftClientConnectionPoolConfig<Echo.Client, Echo.Iface> connectionPoolConfig() {
        return new ThriftClientConnectionPoolConfig<>(niftyClient, Echo.Client.class, Echo.Iface.class);
    }

    private ThriftClientConnectionPool<Echo.Iface> connectionPool(ThriftClientConnectionPoolConfig<Echo.Client, Echo.Iface> config) {
        return open(new ThriftClientConnectionPool<>(config));
    }

    private TNiftyClientChannelTransportPoolConfig channelPoolConfig() {
        return new TNiftyClientChannelTransportPoolConfig(niftyClient, Echo.Client.class);
    }

    private TNiftyClientChannelTransportPool channelPool(TNiftyClientChannelTransportPoolConfig config) {
        return open(new TNiftyClientChannelTransportPool(config));
    }

    /** Makes one call through a borrowed transport and hands it back. */
    private static String echo(TTransport transport, String message) throws TException {
        // Closing in finally gives the transport back even when the call throws, so a failed call
        // does not leave it borrowed.
        try {
            // Uses the compact protocol to match the server started in startServer.
            return new Echo.Client(new TCompactProtocol(transport)).echo(message);
        } finally {
            transport.close();
        }
    }

    @Test
    public void connectionPoolLendsOneConnectionAgainAndAgain() throws Exception {
        final ThriftClientConnectionPool<Echo.Iface> pool = connectionPool(connectionPoolConfig());

        assertEquals("one", echo(pool.getTransport(address), "one"));
        assertEquals("two", echo(pool.getTransport(address, Duration.ofSeconds(1)), "two"));
        // The second borrow happens after the first transport was closed, so a count of 1 shows
        // the pool lent the same connection again instead of dialling anew.
        assertEquals(1, server.channelCount());
    }

    @Test
    public void channelTransportPoolLendsOneConnectionAgainAndAgain() throws Exception {
        final TNiftyClientChannelTransportPool pool = channelPool(channelPoolConfig());

        assertEquals("one", echo(pool.getTransport(address), "one"));
        assertEquals("two", echo(pool.getTransport(address, Duration.ofSeconds(1)), "two"));
        // Same check for the channel pool: two sequential borrows, one server-side connection.
        assertEquals(1, server.channelCount());
    }

    @Test
    public void bothPoolsLendByHostAndPortUnderTheProxiesKey() throws Exception {
        final ThriftClientConnectionPool<Echo.Iface> connectionPool = connectionPool(connectionPoolConfig());
        final TNiftyClientChannelTransportPool channelPool = channelPool(channelPoolConfig());
        // Uses the same loopback host that EchoServer.address() reports, so the string,
        // HostAndPort and InetSocketAddress forms name one endpoint.
        final HostAndPort hostAndPort = HostAndPort.fromParts("127.0.0.1", address.getPort());

        assertEquals("a", echo(connectionPool.getTransport("127.0.0.1", address.getPort()), "a"));
        assertEquals("b", echo(connectionPool.getTransport(hostAndPort), "b"));
        assertEquals("c", echo(connectionPool.getTransport(hostAndPort, Duration.ofSeconds(1)), "c"));
        assertEquals("d", echo(channelPool.getTransport("127.0.0.1", address.getPort()), "d"));
        assertEquals("e", echo(channelPool.getTransport(hostAndPort), "e"));
        assertEquals("f", echo(channelPool.getTransport(hostAndPort, Duration.ofSeconds(1)), "f"));
        assertEquals("g", echo(connectionPool.getTransport(address), "g"));
        assertEquals("h", echo(channelPool.getTransport(address), "h"));
        // Two connections, one per pool, means that within each pool all three address forms and
        // both timeout variants mapped to one pooled connection.
        assertEquals(2, server.channelCount());
    }

    @Test
    public void pooledProxyCallsOverPooledConnections() throws Exception {
        assertCallsOverOneConnection(new PooledThriftClientProxyFactory<>(
                connectionPool(connectionPoolConfig()), new EchoExample.EchoClientFactory()));
    }

    @Test
    public void poolingProxyCallsOverPooledConnections() throws Exception {
        assertCallsOverOneConnection(
                new PoolingThriftClientProxyFactory<>(channelPool(channelPoolConfig()), Echo.Iface.class));
    }

    private void assertCallsOverOneConnection(ThriftClientProxyFactory<Echo.Iface> factory) throws Exception {
        // Three calls through one proxy, then a second proxy with a timeout, must all ride a
        // single connection for the count below to stay at 1.
        final Echo.Iface echo = factory.newProxy(address);
        for (int i = 0; i < 3; i++) {
            assertEquals("call " + i, echo.echo("call " + i));
        }
        assertEquals("timed", factory.newProxy(address, Duration.ofSeconds(1)).echo("timed"));
        assertEquals(1, server.channelCount());
    }

    @Test
    public void borrowWaitsForTheEndpointLimitThenFails() throws Exception {
        // With one connection per endpoint and a 100 ms wait, a second borrow while the first is
        // held waits about 100 ms and then fails.
        final ThriftClientConnectionPool<Echo.Iface> connectionPool = connectionPool(connectionPoolConfig()
                .maxConnectionsPerEndpoint(1).maxWaitTime(100, TimeUnit.MILLISECONDS));
        final TNiftyClientChannelTransportPool channelPool = channelPool(channelPoolConfig()
                .maxConnectionsPerEndpoint(1).maxWaitTime(100, TimeUnit.MILLISECONDS));

        final TTransport held = connectionPool.getTransport(address);
        assertBorrowFails(() -> connectionPool.getTransport(address));
        // The overload with its own Duration must also give up once the single slot stays taken.
        assertBorrowFails(() -> connectionPool.getTransport(address, Duration.ofMillis(100)));
        // Closing the held transport frees the only slot, so the next borrow succeeds.
        held.close();
        assertEquals("free", echo(connectionPool.getTransport(address), "free"));

        final TTransport heldChannel = channelPool.getTransport(address);
        assertBorrowFails(() -> channelPool.getTransport(address));
        heldChannel.close();
        assertEquals("free", echo(channelPool.getTransport(address), "free"));
    }

    /**
     * A custom interface is needed because the lambdas throw checked exceptions, which Supplier
     * does not allow.
     */
    private interface Borrow {
        TTransport borrow() throws Exception;
    }

    private static void assertBorrowFails(Borrow borrow) throws Exception {
        // Only NoSuchElementException counts as the expected failure; any other exception
        // propagates and fails the test, and a successful borrow reaches fail().
        try {
            borrow.borrow();
            fail("borrowed past the endpoint limit");
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void configuredProtocolFactoryReachesConnectionsAndProxies() throws Exception {
        // A second server speaking the binary protocol; it is opened so closeAll stops it too.
        final InetSocketAddress binary = open(new EchoServer(new TBinaryProtocol.Factory())).address();
        final ThriftClientConnectionPool<Echo.Iface> connectionPool =
                connectionPool(connectionPoolConfig().protocolFactory(new TBinaryProtocol.Factory()));
        final TNiftyClientChannelTransportPool channelPool =
                channelPool(channelPoolConfig().protocolFactory(new TBinaryProtocol.Factory()));

        // This call succeeds only if the configured binary factory, not the compact one, reaches
        // the pooled connection and the proxy's client.
        assertEquals("binary", new PooledThriftClientProxyFactory<>(connectionPool, new EchoExample.EchoClientFactory())
                .newProxy(binary).echo("binary"));
        assertEquals("binary", new PoolingThriftClientProxyFactory<>(channelPool, Echo.Iface.class)
                .newProxy(binary).echo("binary"));
    }

    @Test
    public void connectingWhereNothingListensFails() throws Exception {
        final InetSocketAddress closed;
        // Binding port 0 gets a free port; closing the socket at once leaves an address where
        // nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = new InetSocketAddress("127.0.0.1", socket.getLocalPort());
        }
        final ThriftClientConnectionPool<Echo.Iface> connectionPool = connectionPool(connectionPoolConfig());
        final TNiftyClientChannelTransportPool channelPool = channelPool(channelPoolConfig());

        try {
            // A borrow from the connection pool must report the refused connect as a
            // TTransportException.
            connectionPool.getTransport(closed);
            fail("borrowed a connection to a closed port");
        } catch (TTransportException expected) {
        }
        try {
            // Through the pooling proxy the refused connect must also surface as a
            // TTransportException.
            new PoolingThriftClientProxyFactory<>(channelPool, Echo.Iface.class).newProxy(closed).echo("nobody");
            fail("called a closed port");
        } catch (TTransportException expected) {
        }
    }

    @Test
    public void rejectedConnectionIsNotLentAgain() throws Exception {
        // Records every transport the validator is shown, in order, so the borrow sequence can be
        // checked afterwards.
        final List<TNiftyClientChannelTransport> asked = new ArrayList<>();
        // accepts each new connection, rejects the first one when it is borrowed again
        final TNiftyClientTransportValidator rejectSecondLook = transport -> {
            asked.add(transport);
            // asked.size() runs 1..6 across both pools: 1%3=1 accept, 2%3=2 reject, 3%3=0 accept,
            // and the same for 4, 5 and 6, so each pool accepts its first connection, rejects it
            // when lent again, and accepts the replacement.
            return asked.size() % 3 != 2;
        };
        final ThriftClientConnectionPool<Echo.Iface> connectionPool = connectionPool(connectionPoolConfig()
                .validateOnBorrow(true).checkTransport(rejectSecondLook));
        final TNiftyClientChannelTransportPool channelPool = channelPool(channelPoolConfig()
                .validateOnBorrow(true).checkTransport(rejectSecondLook));

        assertEquals("first", echo(connectionPool.getTransport(address), "first"));
        // This borrow sees the idle connection rejected, so the pool must open and validate a new
        // one before the call.
        assertEquals("fresh", echo(connectionPool.getTransport(address), "fresh"));
        assertEquals("first", echo(channelPool.getTransport(address), "first"));
        assertEquals("fresh", echo(channelPool.getTransport(address), "fresh"));

        // Three validations per pool: new connection, re-borrow rejected, replacement.
        assertEquals(6, asked.size());
        for (int i = 0; i < 6; i += 3) {
            // The first two entries are the same connection, which was closed after the rejection,
            // and the third is a different one.
            assertSame(asked.get(i), asked.get(i + 1));
            assertFalse(asked.get(i).isOpen());
            assertNotSame(asked.get(i), asked.get(i + 2));
        }
    }

    @Test
    public void failedCallsThrowTheDeclaredExceptionAndDropTheirConnections() throws Exception {
        final ThriftClientConnectionPool<Echo.Iface> connectionPool = connectionPool(connectionPoolConfig());
        final TNiftyClientChannelTransportPool channelPool = channelPool(channelPoolConfig());
        final Echo.Iface pooled = new PooledThriftClientProxyFactory<>(connectionPool, new EchoExample.EchoClientFactory())
                .newProxy(address);
        final Echo.Iface pooling = new PoolingThriftClientProxyFactory<>(channelPool, Echo.Iface.class).newProxy(address);
        assertEquals("up", pooled.echo("up"));
        assertEquals("up", pooling.echo("up"));

        // Stopping the server breaks the connections both proxies got back into their pools.
        server.close();
        for (Echo.Iface echo : Arrays.asList(pooled, pooling)) {
            // Each call must fail with TTransportException itself, the type declared by the
            // interface, not wrapped in another exception.
            assertThrows(TTransportException.class, () -> echo.echo("down"));
        }
        // the failed connections were dropped, so borrowing connects anew and finds nobody listening
        assertThrows(TTransportException.class, () -> connectionPool.getTransport(address));
        assertThrows(TTransportException.class, () -> channelPool.getTransport(address));
    }

    @Test
    public void raisedMaxFrameSizeLetsLargerRepliesThrough() throws Exception {
        // 1536 * 1024 = 1,572,864 chars of 'x', one byte each when encoded, so the reply frame
        // exceeds 1.5 MiB.
        final char[] large = new char[1536 * 1024];
        Arrays.fill(large, 'x');
        final String message = new String(large);
        final ThriftClientConnectionPool<Echo.Iface> connectionPool =
                connectionPool(connectionPoolConfig().maxFrameSize(2 * 1024 * 1024));
        final TNiftyClientChannelTransportPool channelPool = channelPool(channelPoolConfig().maxFrameSize(2 * 1024 * 1024));

        assertEquals(message, new PooledThriftClientProxyFactory<>(connectionPool, new EchoExample.EchoClientFactory())
                .newProxy(address).echo(message));
        assertEquals(message, new PoolingThriftClientProxyFactory<>(channelPool, Echo.Iface.class)
                .newProxy(address).echo(message));
    }
}

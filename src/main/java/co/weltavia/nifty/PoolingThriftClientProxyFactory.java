/*
 * Turns calls on a Thrift service interface into calls over pooled connections. Each method call
 * on a proxy borrows a transport for the proxy's address from the shared
 * TNiftyClientChannelTransportPool, optionally waiting no longer than a given timeout. It then
 * builds a protocol and a fresh generated client on that transport, invokes the same method on the
 * client, and closes the transport, which hands the connection back to the pool. Proxies hold no
 * connection between calls, so many proxies and threads can share one pool.
 */
package co.weltavia.nifty;

import com.google.common.net.HostAndPort;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * Creates proxies for a Thrift service interface whose calls run over pooled connections.
 *
 * @param <T> The thrift service interface class.
 */
public final class PoolingThriftClientProxyFactory<T> implements ThriftClientProxyFactory<T> {

    /**
     * Shared by every proxy this factory makes. It supplies transports, the protocol factory and
     * the client constructor for each call.
     */
    private final TNiftyClientChannelTransportPool connectionPool;
    // proxy instances are created with an invocation handler
    final private Constructor<T> proxyConstructor;

    public PoolingThriftClientProxyFactory(TNiftyClientChannelTransportPool connectionPool, Class<T> serviceInterface) {
        this.connectionPool = connectionPool;
        // The proxy class is defined in this class's loader, so the service interface must be
        // visible from that loader.
        Class<T> proxyClass = (Class<T>) Proxy.getProxyClass(
                getClass().getClassLoader(), serviceInterface);
        try {
            // Generated proxy classes expose a public constructor taking an InvocationHandler.
            // Resolving it once here lets each newProxy skip the lookup.
            proxyConstructor = proxyClass.getConstructor(InvocationHandler.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public T newProxy(String host, int port) throws Exception {
        // InetSocketAddress(String, int) resolves the host name now, once per proxy. The resolved
        // address then serves as the pool key for every call through that proxy.
        return newProxy(new InetSocketAddress(host, port));
    }

    public T newProxy(HostAndPort hostAndPort) throws Exception {
        return newProxy(new InetSocketAddress(hostAndPort.getHostText(), hostAndPort.getPort()));
    }

    @Override
    public T newProxy(final InetSocketAddress address) throws Exception {
        // A null timeout makes the handler borrow with the pool's configured wait instead of a
        // per-call limit.
        return proxyConstructor.newInstance(newInvocationHandler(address, null));
    }


    public T newProxy(String host, int port, Duration timeout) throws Exception {
        return newProxy(new InetSocketAddress(host, port), timeout);
    }

    public T newProxy(HostAndPort hostAndPort, Duration timeout) throws Exception {
        return newProxy(new InetSocketAddress(hostAndPort.getHostText(), hostAndPort.getPort()), timeout);
    }

    @Override
    public T newProxy(final InetSocketAddress address, Duration timeout) throws Exception {
        return proxyConstructor.newInstance(newInvocationHandler(address, timeout));
    }

    @SuppressWarnings("unchecked")
    private T makeClient(TProtocol protocol) throws Exception {
        // Builds the client from the config's client class. It must implement T, because the
        // handler invokes methods of T on it.
        return (T) connectionPool.clientConstructor().newInstance(protocol);
    }

    private InvocationHandler newInvocationHandler(InetSocketAddress address, Duration timeout) {
        // Runs for every method Proxy routes to the handler, including hashCode, equals and
        // toString, so each of those also borrows a connection.
        return (proxy, method, args) -> {
            TTransport transport;
            if (timeout == null) {
                transport = connectionPool.getTransport(address);
            } else transport = connectionPool.getTransport(address, timeout);

            try {
                TProtocol protocol = connectionPool.protocolFactory().getProtocol(transport);
                T client = makeClient(protocol);
                // A new client is built for every call, so no client state carries over from one
                // call to the next.
                return method.invoke(client, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper, so callers see the service's own TException or
                // runtime exception.
                throw e.getCause();
            } finally {
                // Always runs once a transport is borrowed, even if building the protocol or
                // client fails. A shell whose read or flush failed drops its connection instead of
                // returning it.
                transport.close();
            }
        };
    }
}

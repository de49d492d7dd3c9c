/*
 * Builds dynamic proxies for a Thrift service interface that run each call on a connection lent by
 * a ThriftClientConnectionPool. The proxy class is created once in the constructor from the pool's
 * service interface. Every newProxy overload turns its target into an InetSocketAddress and binds
 * it, with an optional borrow timeout, into an InvocationHandler. On each call the handler borrows
 * a transport, builds a new protocol and generated client on it, invokes the method, and closes
 * the transport in a finally block; that close returns the connection to the pool or drops it.
 */
package co.weltavia.nifty;

import com.google.common.net.HostAndPort;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

public final class PooledThriftClientProxyFactory<T extends TServiceClient, U> implements ThriftClientProxyFactory<U> {
    private final ThriftClientConnectionPool<U> connectionPool;

    private final Constructor<U> proxyConstructor;
    private final TServiceClientFactory<T> clientFactory;

    @SuppressWarnings("unchecked")
    public PooledThriftClientProxyFactory(ThriftClientConnectionPool<U> connectionPool, TServiceClientFactory<T> clientFactory) {
        this.connectionPool = connectionPool;
        this.clientFactory = clientFactory;

        // Any reflective failure while looking up the proxy constructor is rethrown as an
        // unchecked IllegalStateException, so a broken setup fails when the factory is built
        // rather than on the first newProxy.
        final Class<U> proxyClass = (Class<U>)Proxy.getProxyClass(getClass().getClassLoader(), connectionPool.serviceInterface());
        try {
            this.proxyConstructor = proxyClass.getConstructor(InvocationHandler.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public U newProxy(String host, int port) throws Exception {
        return newProxy(new InetSocketAddress(host, port));
    }

    public U newProxy(HostAndPort hostAndPort) throws Exception {
        return newProxy(new InetSocketAddress(hostAndPort.getHostText(), hostAndPort.getPort()));
    }

    public U newProxy(InetSocketAddress address) throws Exception {
        // A null timeout makes the handler use the untimed borrow, which waits as long as the
        // pool's own settings allow.
        return proxyConstructor.newInstance(newInvocationHandler(address, null));
    }

    public U newProxy(String host, int port, Duration timeout) throws Exception {
        return newProxy(new InetSocketAddress(host, port), timeout);
    }

    public U newProxy(HostAndPort hostAndPort, Duration timeout) throws Exception {
        return newProxy(new InetSocketAddress(hostAndPort.getHostText(), hostAndPort.getPort()), timeout);
    }

    public U newProxy(InetSocketAddress address, Duration timeout) throws Exception {
        return proxyConstructor.newInstance(newInvocationHandler(address, timeout));
    }

    private InvocationHandler newInvocationHandler(final InetSocketAddress address, final Duration timeout) {
        return (proxy, method, args) -> {
            TTransport transport;
            // Without a timeout the borrow follows the pool config; with one, for example two
            // seconds, it waits at most 2000 ms for a free connection.
            if (timeout == null)
                transport = connectionPool.getTransport(address);
            else
                transport = connectionPool.getTransport(address, timeout);

            try {
                final TProtocol protocol = connectionPool.protocolFactory().getProtocol(transport);
                final TServiceClient client = clientFactory.getClient(protocol);

                // The method belongs to the service interface, so the generated client must
                // implement that interface, or Method.invoke throws IllegalArgumentException.
                return method.invoke(client, args);
            } catch (InvocationTargetException e) {
                // The reflective wrapper is removed so that callers see the client's own
                // exception, such as a TException.
                throw e.getCause();
            } finally {
                // This runs on success and on failure alike; the shell's close decides whether the
                // connection goes back to the pool or is invalidated.
                transport.close();
            }
        };
    }
}

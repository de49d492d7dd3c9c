package co.weltavia.nifty;

import java.net.InetSocketAddress;
import java.time.Duration;

/**
 * A factory that returns Thrift Client instances.
 *
 * @param <U> The thrift service interface class.
 */
public interface ThriftClientProxyFactory<U> {

    U newProxy(final InetSocketAddress address) throws Exception;

    /**
     * In the pooling implementation, timeout bounds the wait to borrow a connection for each call,
     * not the call itself.
     */
    U newProxy(final InetSocketAddress address, final Duration timeout) throws Exception;

}

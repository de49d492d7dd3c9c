/*
 * Keeps a keyed pool of Nifty framed client connections, one key per socket address, and lends
 * them out as plain Thrift transports. The constructor checks the config, resolves the client
 * class's TProtocol constructor, and builds a commons-pool factory. That factory connects
 * synchronously using the config's timeouts and frame size, checks connections with the optional
 * validator, and closes them when they are destroyed. getTransport borrows a connection and wraps
 * it in a TTransportShell. Closing the shell returns the connection to the pool, or destroys it if
 * a read or flush failed. A borrowed connection stays out of the pool until its shell is closed.
 */
package co.weltavia.nifty;

import com.facebook.nifty.client.FramedClientConnector;
import com.facebook.nifty.client.TNiftyClientChannelTransport;
import com.facebook.nifty.duplex.TDuplexProtocolFactory;
import com.google.common.net.HostAndPort;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TNiftyClientChannelTransportPool implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(TNiftyClientChannelTransportPool.class);

    /**
     * Each address key has its own idle and active connections. Per-key and overall limits come
     * from config.poolConfig.
     */
    private final GenericKeyedObjectPool<InetSocketAddress, TNiftyClientChannelTransport> pool;
    private final TProtocolFactory protocolFactory;
    /**
     * Resolved once here. PoolingThriftClientProxyFactory uses it to build a fresh client on every
     * call.
     */
    private final Constructor<? extends TServiceClient> clientConstructor;

    public TNiftyClientChannelTransportPool(TNiftyClientChannelTransportPoolConfig config) {
        // Fails fast with a NullPointerException if the Nifty client or the client class is
        // missing.
        config.validate();
        protocolFactory = config.protocolFactory;
        try {
            // The client class needs a public constructor taking a single TProtocol. If it has
            // none, the pool cannot be built and an IllegalStateException is thrown.
            clientConstructor = config.clientClass.getConstructor(TProtocol.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Wraps the same protocol factory for both directions, so connections and the protocols
        // from protocolFactory() share one encoding.
        final TDuplexProtocolFactory duplexProtocolFactory = TDuplexProtocolFactory.fromSingleFactory(config.protocolFactory);

        pool = new GenericKeyedObjectPool<>(
            new BaseKeyedPooledObjectFactory<InetSocketAddress, TNiftyClientChannelTransport>() {

                @Override
                public TNiftyClientChannelTransport create(InetSocketAddress key) throws Exception {
                    log.debug("Connecting to {}", key);
                    final FramedClientConnector connector =
                            new FramedClientConnector(key, duplexProtocolFactory);
                    final TNiftyClientChannelTransport transport = config.niftyClient
                            .connectSync(
                                config.clientClass,
                                connector,
                                config.connectTimeout,
                                config.receiveTimeout,
                                config.readTimeout,
                                config.sendTimeout,
                                config.maxFrameSize);
                    log.debug("Connected to {}", key);
                    return transport;

                }

                @Override
                public PooledObject<TNiftyClientChannelTransport> wrap(TNiftyClientChannelTransport value) {
                    return new DefaultPooledObject<>(value);
                }

                @Override
                public boolean validateObject(InetSocketAddress key, PooledObject<TNiftyClientChannelTransport> p) {
                    if (config.checkTransport != null) {
                        log.debug("Validating connection to {}", key);
                        return config.checkTransport.validate(p.getObject());
                    }
                    return true;
                }

                @Override
                public void destroyObject(InetSocketAddress key, PooledObject<TNiftyClientChannelTransport> p) throws Exception {
                    log.debug("Closing connection to " + key);
                    p.getObject().close();
                }
        }, config.poolConfig);
    }

    Constructor<? extends TServiceClient> clientConstructor() {
        return clientConstructor;
    }

    @Override
    public void close() {
        pool.close();
    }

    public TTransport getTransport(String host, int port) throws Exception {
        return getTransport(new InetSocketAddress(host, port));
    }

    public TTransport getTransport(HostAndPort hostAndPort) throws Exception {
        return getTransport(new InetSocketAddress(
                hostAndPort.getHostText(),
                hostAndPort.getPort()));
    }

    public TTransport getTransport(HostAndPort hostAndPort, Duration timeout) throws Exception {
        return getTransport(new InetSocketAddress(
                hostAndPort.getHostText(),
                hostAndPort.getPort()), timeout);
    }

    public TTransport getTransport(InetSocketAddress socketAddress) throws Exception {
        // Waits according to the pool's blockWhenExhausted and maxWait settings when the address
        // has no free connection.
        final TNiftyClientChannelTransport transport = pool.borrowObject(socketAddress);
        return new TTransportShell(socketAddress, transport);
    }

    public TTransport getTransport(InetSocketAddress socketAddress, Duration timeout) throws Exception {
        // The timeout in milliseconds is the longest wait for this borrow alone, in place of the
        // configured maxWait. A null timeout throws a NullPointerException here.
        final TNiftyClientChannelTransport transport = pool.borrowObject(socketAddress, timeout.toMillis());
        return new TTransportShell(socketAddress, transport);
    }

    TProtocolFactory protocolFactory() {
        return protocolFactory;
    }

    /**
     * Wraps a pooled transport and returns it to the pool when closed, or drops it if a read or flush failed.
     */
    private final class TTransportShell extends TTransport {

        private final InetSocketAddress socketAddress;
        private final TNiftyClientChannelTransport transport;
        // set while a read or flush is under way and left set when it fails, so that close() drops the transport
        private boolean failed;

        public TTransportShell(InetSocketAddress socketAddress, TNiftyClientChannelTransport transport) {
            this.socketAddress = socketAddress;
            this.transport = transport;
        }

        @Override
        public boolean isOpen() {
            return transport.isOpen();
        }

        @Override
        public void open() throws TTransportException {
            transport.open();
        }

        @Override
        public void close() {
            // A read or flush that threw leaves the connection in an unknown state, so it is
            // invalidated, which destroys it and frees its slot.
            if (failed) {
                try {
                    pool.invalidateObject(socketAddress, transport);
                } catch (Exception e) {
                    // TTransport.close declares no checked exception, so a failure to invalidate
                    // is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            } else {
                pool.returnObject(socketAddress, transport);
            }
        }

        @Override
        public int read(byte[] bytes, int offset, int size) throws TTransportException {
            log.debug("Waiting to receive up to {} bytes from {}", size, socketAddress);
            // If the read throws, the reset below is skipped and the flag stays set for close().
            failed = true;
            int bytesRead = transport.read(bytes, offset, size);
            failed = false;
            log.debug("Received {} bytes from {}", bytesRead, socketAddress);
            return bytesRead;
        }

        @Override
        public void write(byte[] bytes, int offset, int size) throws TTransportException {
            log.debug("Writing {} bytes to {}", size, socketAddress);
            // Writes do not touch the flag, so only a failed read, readAll or flush makes close()
            // drop the connection.
            transport.write(bytes, offset, size);
        }

        @Override
        public void flush() throws TTransportException {
            log.debug("Flushing write buffer to {}", socketAddress);
            // Same guard as read: a flush that throws leaves failed set.
            failed = true;
            transport.flush();
            failed = false;
        }

        @Override
        public boolean peek() {
            return transport.peek();
        }

        @Override
        public int readAll(byte[] buf, int off, int len) throws TTransportException {
            log.debug("Waiting to receive all {} bytes from {}", len, socketAddress);
            // Same guard as read, applied to readAll.
            failed = true;
            final int bytesRead = transport.readAll(buf, off, len);
            failed = false;
            return bytesRead;
        }

        @Override
        public void write(byte[] buf) throws TTransportException {
            log.debug("Writing {} bytes to {}", buf.length, socketAddress);
            transport.write(buf);
        }

        /**
         * The buffer methods pass through, so protocols that read straight from a transport's
         * buffer still work through the wrapper.
         */
        public byte[] getBuffer() {
            return transport.getBuffer();
        }

        public int getBufferPosition() {
            return transport.getBufferPosition();
        }

        public int getBytesRemainingInBuffer() {
            return transport.getBytesRemainingInBuffer();
        }

        public void consumeBuffer(int len) {
            transport.consumeBuffer(len);
        }
    }
}

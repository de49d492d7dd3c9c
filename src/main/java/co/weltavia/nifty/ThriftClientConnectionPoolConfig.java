/*
 * Mutable, fluent settings for ThriftClientConnectionPool, which reads them through
 * package-private fields. Each constructor chooses how the NiftyClient is made and ends in the one
 * that takes a client and sets the object-pool defaults. Setters either change the Nifty
 * connection settings, the protocol factory and the validator, or forward to the
 * GenericKeyedObjectPoolConfig. The pool copies the protocol factory and service interface and
 * hands over the object-pool settings when it is built. It reads the timeouts, frame size, client
 * and validator from this object each time it opens a connection.
 */
package co.weltavia.nifty;

import com.facebook.nifty.client.NettyClientConfig;
import com.facebook.nifty.client.NettyClientConfigBuilder;
import com.facebook.nifty.client.NiftyClient;
import com.google.common.base.Preconditions;

import io.airlift.units.Duration;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocolFactory;

/**
 * A configuration object for ThriftClientConnectionPool instances.
 *
 * Allows the caller to configure the Nifty client pool settings and
 * the underlying object pool settings.
 */
public final class ThriftClientConnectionPoolConfig<T extends TServiceClient, U> {
    final NiftyClient niftyClient;
    final Class<T> clientClass;
    final Class<U> serviceInterface;

    /**
     * Raw-typed object-pool settings that are passed to GenericKeyedObjectPool; the constructor
     * overwrites several of the library defaults.
     */
    GenericKeyedObjectPoolConfig poolConfig = new GenericKeyedObjectPoolConfig();

    /**
     * 1024 * 1024 = 1,048,576 bytes. This limit is passed to connectSync and to the default
     * compact protocol factory.
     */
    int maxFrameSize = 1024 * 1024;
    Duration connectTimeout = new Duration(5, TimeUnit.SECONDS);
    Duration readTimeout = new Duration(5, TimeUnit.SECONDS);
    Duration receiveTimeout = new Duration(5, TimeUnit.SECONDS);
    Duration sendTimeout = new Duration(5, TimeUnit.SECONDS);
    /**
     * Field initializers run in order, so this default factory is built with the 1 MiB limit
     * above.
     */
    TProtocolFactory protocolFactory = new TCompactProtocol.Factory(maxFrameSize);
    /**
     * Keeps the default instance so that maxFrameSize can tell whether the caller replaced the
     * factory.
     */
    private TProtocolFactory defaultProtocolFactory = protocolFactory;
    /**
     * When null, validateObject accepts every connection.
     */
    TNiftyClientTransportValidator checkTransport;

    public ThriftClientConnectionPoolConfig(Class<T> clientClass, Class<U> serviceInterface) {
        this(new NettyClientConfigBuilder().build(), clientClass, serviceInterface);
    }


    /**
     * Sets the Netty boss and worker thread counts and leaves the other Netty settings at their
     * builder defaults.
     */
    public ThriftClientConnectionPoolConfig(int bossThreads, int workerThreads, Class<T> clientClass, Class<U> serviceInterface) {
        this(new NettyClientConfigBuilder().setWorkerThreadCount(workerThreads)
                .setBossThreadCount(bossThreads)
                .build(), clientClass, serviceInterface);
    }

    public ThriftClientConnectionPoolConfig(final NettyClientConfig nettyClientConfig, Class<T> clientClass, Class<U> serviceInterface) {
        this(new NiftyClient(nettyClientConfig), clientClass, serviceInterface);
    }

    public ThriftClientConnectionPoolConfig(final NiftyClient niftyClient, Class<T> clientClass, Class<U> serviceInterface) {
        this.niftyClient = niftyClient;
        this.clientClass = clientClass;
        this.serviceInterface = serviceInterface;

        // sane pool defaults
        poolConfig.setMaxTotal(8 * 64);
        // A total of 8 * 64 = 512 connections means 64 endpoints can each reach their per-endpoint
        // limit of 8 at once. Between 2 and 6 connections stay idle per endpoint, and the minimum
        // is only topped up when eviction runs are scheduled. Exhausted borrows block, and FIFO
        // order rotates through the idle connections.
        poolConfig.setMaxTotalPerKey(8);
        poolConfig.setMaxIdlePerKey(6);
        poolConfig.setMinIdlePerKey(2);
        poolConfig.setBlockWhenExhausted(true);
        poolConfig.setLifo(false);
    }

    /**
     * Null checks only; each failure throws NullPointerException from the pool constructor.
     */
    void validate() {
        Preconditions.checkNotNull(niftyClient);
        Preconditions.checkNotNull(clientClass);
        Preconditions.checkNotNull(serviceInterface);
    }

    /** Nifty client configuration methods **/
    public ThriftClientConnectionPoolConfig<T, U> connectTimeout(int connectTimeout, TimeUnit timeUnit) {
        // Timeouts are given as a whole-number count and a unit, for example 500 MILLISECONDS, and
        // stored as airlift Durations for connectSync.
        this.connectTimeout = new Duration(connectTimeout, timeUnit);
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> receiveTimeout(int receiveTimeout, TimeUnit timeUnit) {
        this.receiveTimeout = new Duration(receiveTimeout, timeUnit);
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> readTimeout(int readTimeout, TimeUnit timeUnit) {
        this.readTimeout = new Duration(readTimeout, timeUnit);
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> sendTimeout(int sendTimeout, TimeUnit timeUnit) {
        this.sendTimeout = new Duration(sendTimeout, timeUnit);
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> maxFrameSize(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
        // The reference comparison rebuilds the factory only while it is still the default. For
        // example, maxFrameSize(2097152) on a fresh config gives a compact factory with a 2 MiB
        // limit, while a factory set through protocolFactory is left unchanged.
        if (protocolFactory == defaultProtocolFactory) {
            protocolFactory = defaultProtocolFactory = new TCompactProtocol.Factory(maxFrameSize);
        }
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> protocolFactory(TProtocolFactory protocolFactory) {
        // A custom factory set here no longer equals the default, so a later maxFrameSize call
        // does not resize it.
        this.protocolFactory = protocolFactory;
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> checkTransport(TNiftyClientTransportValidator checkTransport) {
        // Passing null turns validation off again.
        this.checkTransport = checkTransport;
        return this;
    }

    /** Object pool configuration methods **/

    public ThriftClientConnectionPoolConfig<T, U> maxTotalConnections(int maxTotalConnections) {
        // In commons-pool, a negative value removes the limit.
        poolConfig.setMaxTotal(maxTotalConnections);
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> maxConnectionsPerEndpoint(int maxConnectionsPerEndpoint) {
        poolConfig.setMaxTotalPerKey(maxConnectionsPerEndpoint);
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> maxIdlePerEndpoint(int maxIdlePerEndpoint) {
        poolConfig.setMaxIdlePerKey(maxIdlePerEndpoint);
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> minIdlePerEndpoint(int minIdlePerEndpoint) {
        poolConfig.setMinIdlePerKey(minIdlePerEndpoint);
        return this;
    }

    /**
     * Whether to block when the pool is exhausted.
     */
    public ThriftClientConnectionPoolConfig<T, U> blockWhenExhausted(boolean blockWhenExhausted) {
        poolConfig.setBlockWhenExhausted(blockWhenExhausted);
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> maxWaitTime(int maxWaitTime, TimeUnit maxWaitUnit) {
        // For example, maxWaitTime(3, SECONDS) stores 3000 ms. This applies to untimed borrows
        // while blockWhenExhausted is true.
        poolConfig.setMaxWaitMillis(maxWaitUnit.toMillis(maxWaitTime));
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> validateOnBorrow(boolean validateOnBorrow) {
        // This and the two testing options below only cause validateObject to run, which uses
        // checkTransport if one is set.
        poolConfig.setTestOnBorrow(validateOnBorrow);
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> validateOnReturn(boolean validateOnReturn) {
        poolConfig.setTestOnReturn(validateOnReturn);
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> validateWhileIdle(boolean validateWhileIdle) {
        poolConfig.setTestWhileIdle(validateWhileIdle);
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> minEvictableIdleTime(int time, TimeUnit timeUnit) {
        // Idle connections older than this may be evicted, but only when timeBetweenEvictionRuns
        // schedules eviction.
        poolConfig.setMinEvictableIdleTimeMillis(timeUnit.toMillis(time));
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> timeBetweenEvictionRuns(int time, TimeUnit timeUnit) {
        // In commons-pool, a non-positive value disables the evictor, and with it idle testing and
        // min-idle refilling.
        poolConfig.setTimeBetweenEvictionRunsMillis(timeUnit.toMillis(time));
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> numTestsPerEvictionRun(int numTestsPerEvictionRun) {
        poolConfig.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> enableJmx() {
        // Registers the pool with JMX when the pool is created.
        poolConfig.setJmxEnabled(true);
        return this;
    }

    public ThriftClientConnectionPoolConfig<T, U> lifo(boolean lifo) {
        // Overrides the FIFO default set in the constructor; true hands out the most recently
        // returned connection first.
        poolConfig.setLifo(lifo);
        return this;
    }
}

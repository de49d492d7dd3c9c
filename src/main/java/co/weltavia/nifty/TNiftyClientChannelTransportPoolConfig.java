/*
 * Holds the settings TNiftyClientChannelTransportPool is built from. The Nifty client and the
 * service client class are fixed at construction, along with defaults for timeouts, frame size,
 * protocol factory and a commons-pool keyed pool config. The constructors chain down to the one
 * taking a NiftyClient, which fills in every default, and the fluent setters return this so they
 * can be chained. The pool reads the protocol factory and client class once when it is built, but
 * it reads the timeouts, frame size and validator from this object each time it connects or
 * validates.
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

public final class TNiftyClientChannelTransportPoolConfig {

    final NiftyClient niftyClient;
    final Class<? extends TServiceClient> clientClass;
    GenericKeyedObjectPoolConfig poolConfig;
    /**
     * Defaults to 1024 * 1024 = 1048576 bytes. The value is passed to connectSync and used as the
     * limit of the default compact protocol factory.
     */
    int maxFrameSize;
    Duration connectTimeout;
    Duration readTimeout;
    Duration receiveTimeout;
    Duration sendTimeout;
    TProtocolFactory protocolFactory;
    /**
     * Kept so maxFrameSize can tell, by reference, whether the caller has replaced the built-in
     * factory.
     */
    private TProtocolFactory defaultProtocolFactory;
    TNiftyClientTransportValidator checkTransport;

    public TNiftyClientChannelTransportPoolConfig(
            Class<? extends TServiceClient> clientClass
    ) {
        // Uses a default NettyClientConfig. Each config built through this chain gets its own
        // NiftyClient.
        this(new NettyClientConfigBuilder().build(), clientClass);
    }

    public TNiftyClientChannelTransportPoolConfig(
            int bossThreads,
            int workerThreads,
            Class<? extends TServiceClient> clientClass
    ) {
        // The two thread counts are passed to NettyClientConfigBuilder as worker and boss thread
        // counts.
        this(
                new NettyClientConfigBuilder()
                    .setWorkerThreadCount(workerThreads)
                    .setBossThreadCount(bossThreads)
                    .build(), clientClass);
    }

    public TNiftyClientChannelTransportPoolConfig(
            NettyClientConfig nettyClientConfig,
            Class<? extends TServiceClient> clientClass
    ) {
        this(new NiftyClient(nettyClientConfig), clientClass);
    }

    public TNiftyClientChannelTransportPoolConfig(
            NiftyClient niftyClient,
            Class<? extends TServiceClient> clientClass
    ) {
        poolConfig = new GenericKeyedObjectPoolConfig();
        maxFrameSize = 1024 * 1024;
        connectTimeout = new Duration(5, TimeUnit.SECONDS);
        readTimeout = new Duration(5, TimeUnit.SECONDS);
        receiveTimeout = new Duration(5, TimeUnit.SECONDS);
        sendTimeout = new Duration(5, TimeUnit.SECONDS);
        // default protocol factory
        protocolFactory = defaultProtocolFactory = new TCompactProtocol.Factory(maxFrameSize);

        this.niftyClient = niftyClient;
        this.clientClass = clientClass;
        // At most 512 connections in total and 8 per address. Up to 6 idle connections are kept
        // per address, with a target of 2.
        poolConfig.setMaxTotal(512);
        poolConfig.setMaxTotalPerKey(8);
        poolConfig.setMaxIdlePerKey(6);
        poolConfig.setMinIdlePerKey(2);
        // A borrow at the per-address limit waits instead of failing.
        poolConfig.setBlockWhenExhausted(true);
        // FIFO order hands out the idle connection that was returned longest ago, so use rotates
        // across a key's connections.
        poolConfig.setLifo(false);
    }

    void validate() {
        // Only the two final fields, which have no default, are checked.
        Preconditions.checkNotNull(niftyClient);
        Preconditions.checkNotNull(clientClass);
    }

    // Fluent setters for connection tunables

    public TNiftyClientChannelTransportPoolConfig connectTimeout(int connectTimeout, TimeUnit timeUnit) {
        // Stored as an airlift Duration, the type connectSync receives.
        this.connectTimeout = new Duration(connectTimeout, timeUnit);
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig receiveTimeout(int receiveTimeout, TimeUnit timeUnit) {
        this.receiveTimeout = new Duration(receiveTimeout, timeUnit);
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig readTimeout(int readTimeout, TimeUnit timeUnit) {
        this.readTimeout = new Duration(readTimeout, timeUnit);
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig sendTimeout(int sendTimeout, TimeUnit timeUnit) {
        this.sendTimeout = new Duration(sendTimeout, timeUnit);
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig maxFrameSize(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
        // With the built-in factory, maxFrameSize(4194304) rebuilds it with a 4194304-byte limit.
        // After protocolFactory(custom), the check fails and the custom factory stays, so only the
        // connector's frame size changes.
        if (protocolFactory == defaultProtocolFactory) {
            protocolFactory = defaultProtocolFactory = new TCompactProtocol.Factory(maxFrameSize);
        }
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig protocolFactory(TProtocolFactory protocolFactory) {
        // This factory is also the one wrapped for both directions of every connection.
        this.protocolFactory = protocolFactory;
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig checkTransport(TNiftyClientTransportValidator checkTransport) {
        // Left null, every connection counts as valid whenever the pool checks it.
        this.checkTransport = checkTransport;
        return this;
    }

    // Fluent setters for GenericKeyedObjectPoolConfig tunables

    public TNiftyClientChannelTransportPoolConfig maxTotalConnections(int maxTotalConnections) {
        this.poolConfig.setMaxTotal(maxTotalConnections);
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig maxConnectionsPerEndpoint(int maxConnectionsPerEndpoint) {
        this.poolConfig.setMaxTotalPerKey(maxConnectionsPerEndpoint);
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig maxIdlePerEndpoint(int maxIdlePerEndpoint) {
        this.poolConfig.setMaxIdlePerKey(maxIdlePerEndpoint);
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig minIdlePerEndpoint(int minIdlePerEndpoint) {
        this.poolConfig.setMinIdlePerKey(minIdlePerEndpoint);
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig blockWhenExhausted(boolean blockWhenExhausted) {
        this.poolConfig.setBlockWhenExhausted(blockWhenExhausted);
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig maxWaitTime(int maxWaitTime, TimeUnit maxWaitUnit) {
        // Converted to milliseconds. This is the wait used by borrows that pass no explicit
        // timeout.
        this.poolConfig.setMaxWaitMillis(maxWaitUnit.toMillis(maxWaitTime));
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig validateOnBorrow(boolean validateOnBorrow) {
        // The checks invoke the validator set by checkTransport.
        this.poolConfig.setTestOnBorrow(validateOnBorrow);
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig validateOnReturn(boolean validateOnReturn) {
        this.poolConfig.setTestOnReturn(validateOnReturn);
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig validateWhileIdle(boolean validateWhileIdle) {
        this.poolConfig.setTestWhileIdle(validateWhileIdle);
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig minEvictableIdleTime(int time, TimeUnit timeUnit) {
        // An idle connection becomes eligible for eviction once it has been idle this long.
        this.poolConfig.setMinEvictableIdleTimeMillis(timeUnit.toMillis(time));
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig timeBetweenEvictionRuns(int time, TimeUnit timeUnit) {
        // Sets how often the pool's evictor runs, converted to milliseconds.
        this.poolConfig.setTimeBetweenEvictionRunsMillis(timeUnit.toMillis(time));
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig numTestsPerEvictionRun(int numTestsPerEvictionRun) {
        // Sets how many idle connections each eviction run examines.
        this.poolConfig.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig enableJmx() {
        // Registers the pool as a JMX MBean when it is created.
        this.poolConfig.setJmxEnabled(true);
        return this;
    }

    public TNiftyClientChannelTransportPoolConfig lifo(boolean lifo) {
        // Overrides the FIFO default set in the constructor.
        this.poolConfig.setLifo(lifo);
        return this;
    }

}

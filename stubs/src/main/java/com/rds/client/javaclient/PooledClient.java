/*
 * Stand-in for the TongRDS Java client's PooledClient, which no registry here serves. It hands on
 * to Jedis against a Redis server: one Jedis pool per node, and connections handed out from the
 * nodes in turn, since every TongRDS node serves the whole data set.
 */
package com.rds.client.javaclient;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

public class PooledClient {

    private final JedisPool[] pools;

    private final AtomicInteger next = new AtomicInteger();

    public PooledClient(boolean ssl, boolean auth, String password, InetSocketAddress[] nodes) {
        pools = new JedisPool[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            pools[i] = new JedisPool(new JedisPoolConfig(), nodes[i].getHostString(), nodes[i].getPort(),
                    Protocol.DEFAULT_TIMEOUT, auth ? password : null, ssl);
        }
    }

    /**
     * The connection borrows its Jedis at its first command, so a node that can't be reached
     * fails that command with an IOException.
     */
    public Connection getConnection() {
        return new Connection(pools[Math.floorMod(next.getAndIncrement(), pools.length)]);
    }
}

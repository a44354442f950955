/*
 * Checks KtRedisFactory.getRedisClient: which configurations it rejects, how it parses node
 * addresses, which client class each server type and node count selects, and that equal
 * configurations give back one shared instance. Every configuration comes from
 * KtRedisClientTest.properties, which fixes timeouts and attempts, so only the fields a test
 * changes differ.
 */
package com.belvodor.factory;

import com.belvodor.config.RedisProperties;
import com.belvodor.factory.jedis.JedisClusterClientImpl;
import com.belvodor.factory.jedis.JedisRedisClientImpl;
import com.belvodor.factory.tongrds.TongRedisClientImpl;
import com.belvodor.redis.KtRedisClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static com.belvodor.redis.KtRedisClientTest.CLUSTER_NODES;
import static com.belvodor.redis.KtRedisClientTest.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class KtRedisFactoryTest {

    @Test
    void wrongConfigThrows() {
        // Five cases throw: null properties, an empty node list, a null node list, the unknown
        // type 3 and a null type.
        assertThrows(RuntimeException.class, () -> KtRedisFactory.getRedisClient(null));
        // properties("0") with no node arguments gives an empty node list, not null.
        assertThrows(RuntimeException.class, () -> KtRedisFactory.getRedisClient(properties("0")));
        RedisProperties noNodes = properties("0");
        noNodes.setNodes(null);
        assertThrows(RuntimeException.class, () -> KtRedisFactory.getRedisClient(noNodes));
        assertThrows(RuntimeException.class, () -> KtRedisFactory.getRedisClient(properties("3", "127.0.0.1:6379")));
        assertThrows(RuntimeException.class, () -> KtRedisFactory.getRedisClient(properties(null, "127.0.0.1:6379")));
    }

    @Test
    void malformedHostThrows() {
        // In turn these lack a port, lack a host, lack the closing bracket, and give an IPv6
        // address with a port but no brackets. Each must throw IllegalArgumentException, and the
        // node is the failure message.
        for (String node : new String[]{"localhost", ":6379", "[::1:6379", "::1:6379"}) {
            assertThrows(IllegalArgumentException.class,
                    () -> KtRedisFactory.getRedisClient(properties("0", node)), node);
        }
    }

    @Test
    void ipv6NodeConnects() {
        // Brackets around the IPv6 address separate it from the port, so "[::1]:6379" is accepted
        // and connects.
        KtRedisClient client = KtRedisFactory.getRedisClient(properties("0", "[::1]:6379"));
        client.set("{t}ipv6", "v");
        assertEquals("v", client.get("{t}ipv6"));
        client.delete("{t}ipv6");
    }

    @Test
    void equalConfigsShareOneClient() {
        KtRedisClient client = KtRedisFactory.getRedisClient(properties("0", "127.0.0.1:6379"));
        // A second, separately built properties object with equal values gives the very same
        // instance, so configurations are matched by value.
        assertSame(client, KtRedisFactory.getRedisClient(properties("0", "127.0.0.1:6379")));
        // Changing any one of database, password, SSL, pool max-idle or client name must give a
        // new instance, so each of these fields takes part in the match.
        for (Consumer<RedisProperties> change : Arrays.<Consumer<RedisProperties>>asList(p -> p.setDatabase(1),
                p -> p.setServerAuth("secret"), p -> p.setSsl(true), p -> p.getPool().setMaxIdle(1),
                p -> p.setClientName("other"))) {
            RedisProperties other = properties("0", "127.0.0.1:6379");
            change.accept(other);
            assertNotSame(client, KtRedisFactory.getRedisClient(other));
        }
    }

    /**
     * Type 1 always gives the TongRDS client; types 0 and 2 give Jedis, a cluster for several
     * nodes.
     */
    @Test
    void serverTypeAndNodeCountChooseTheClient() {
        assertInstanceOf(JedisRedisClientImpl.class, KtRedisFactory.getRedisClient(properties("0", "127.0.0.1:6379")));
        // The node count decides, not the type alone: type 2 with one node gives the standalone
        // Jedis client, and type 0 with three nodes gives the cluster client.
        assertInstanceOf(JedisRedisClientImpl.class, KtRedisFactory.getRedisClient(properties("2", "127.0.0.1:6379")));
        assertInstanceOf(JedisClusterClientImpl.class, KtRedisFactory.getRedisClient(properties("0", CLUSTER_NODES)));
        assertInstanceOf(TongRedisClientImpl.class, KtRedisFactory.getRedisClient(properties("1", "127.0.0.1:6379")));

        // Type 1 stays TongRDS even with two nodes. Both addresses are loopback port 6379, and the
        // checks rely on both reaching the same data whichever node serves each call.
        KtRedisClient tongCluster = KtRedisFactory.getRedisClient(properties("1", "127.0.0.1:6379", "[::1]:6379"));
        assertInstanceOf(TongRedisClientImpl.class, tongCluster);
        tongCluster.set("{t}tong", "v");
        assertEquals("v", tongCluster.get("{t}tong"));
        assertEquals(Collections.singleton("{t}tong"), tongCluster.keys("{t}tong"));
        tongCluster.delete("{t}tong");
    }
}

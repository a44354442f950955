/*
 * Runs each KtRedisClient operation against three clients from KtRedisFactory: standalone (type 0
 * at 6379), cluster (type 2 at 7000 to 7002) and TongRDS (type 1, also at 6379). Parameterized
 * tests take their clients from clients(), and deleteKeys removes every {t} key after each test,
 * so each test starts with no keys under that prefix. Separate tests cover TongRDS's EX and PX
 * handling, and the defaults both client kinds return when no server answers. The static
 * properties helper is also used by the other test classes.
 */
package com.belvodor.redis;

import com.belvodor.config.RedisProperties;
import com.belvodor.factory.KtRedisFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import redis.clients.jedis.Tuple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job on the standalone (type 0), cluster (type 2) and TongRDS (type 1) clients, made by the
 * factory against the servers that .ci/run starts. Keys share the hash tag {t} for the cluster.
 */
public class KtRedisClientTest {

    /**
     * Public so that KtRedisFactoryTest builds its cluster configuration from the same addresses.
     */
    public static final String[] CLUSTER_NODES = {"127.0.0.1:7000", "127.0.0.1:7001", "127.0.0.1:7002"};

    /**
     * Built once at class load and shared by every test. The factory gives one instance per equal
     * configuration, so other calls with equal properties get these same objects.
     */
    static final KtRedisClient STANDALONE = KtRedisFactory.getRedisClient(properties("0", "127.0.0.1:6379"));
    static final KtRedisClient CLUSTER = KtRedisFactory.getRedisClient(properties("2", CLUSTER_NODES));
    static final KtRedisClient TONG_RDS = KtRedisFactory.getRedisClient(properties("1", "127.0.0.1:6379"));

    /**
     * Fixes timeout and so-timeout at 2000 and attempts at five; callers change other fields on
     * the returned object. With no nodes given, the list is empty.
     */
    public static RedisProperties properties(String serverType, String... nodes) {
        RedisProperties properties = new RedisProperties();
        properties.setServerType(serverType);
        properties.setNodes(Arrays.asList(nodes));
        properties.setTimeout(2000);
        properties.setSoTimeout(2000);
        properties.setMaxAttempts(5);
        return properties;
    }

    static Stream<Arguments> clients() {
        return Stream.of(Arguments.of("standalone", STANDALONE), Arguments.of("cluster", CLUSTER),
                Arguments.of("tongrds", TONG_RDS));
    }

    /**
     * The TongRDS client shares the standalone server, so cleaning the first two covers all three.
     */
    @AfterEach
    void deleteKeys() {
        for (KtRedisClient client : Arrays.asList(STANDALONE, CLUSTER)) {
            // Every test key starts with the hash tag {t}, so this pattern matches them all, and
            // on the cluster they all fall in one slot.
            client.keys("{t}*").forEach(client::delete);
        }
    }

    /**
     * Passes only for a key that has an expiry of at most max seconds; -1 (no expiry), -2
     * (missing) and 0 all fail.
     */
    static void assertTtl(KtRedisClient client, String key, long max) {
        long ttl = client.ttl(key);
        assertTrue(ttl > 0 && ttl <= max, key + " ttl " + ttl);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("clients")
    void stringsAndKeys(String name, KtRedisClient client) {
        client.set("{t}a", "1");
        assertEquals("1", client.get("{t}a"));
        assertTrue(client.exists("{t}a"));
        assertEquals(-1L, client.ttl("{t}a"));
        client.expire("{t}a", 100);
        assertTtl(client, "{t}a", 100);
        // 3 minutes is 180 seconds, so a TTL above 100 shows the unit was converted rather than
        // read as 3 seconds.
        client.expire("{t}a", 3, TimeUnit.MINUTES);
        assertTrue(client.ttl("{t}a") > 100);
        client.set("{t}b", "2", 50);
        assertTtl(client, "{t}b", 50);
        client.set("{t}c", "3", 2, TimeUnit.MINUTES);
        assertTrue(client.ttl("{t}c") > 100);
        // 30 days is 2,592,000 seconds, or 2,592,000,000 milliseconds, which is above
        // Integer.MAX_VALUE; the TTL must still exceed 29 days (2,505,600 seconds).
        client.set("{t}c", "3", 30, TimeUnit.DAYS);
        assertTrue(client.ttl("{t}c") > TimeUnit.DAYS.toSeconds(29));

        assertTrue(client.set("{t}d", "4", "NX", "EX", 30));
        assertTtl(client, "{t}d", 30);
        // NX on an existing key writes nothing; a null expx with time 0 asks for no expiry.
        assertFalse(client.set("{t}d", "5", "NX", null, 0));
        // XX on an existing key overwrites it; PX 20000 is 20 seconds, hence the bound of 20
        // below.
        assertTrue(client.set("{t}d", "5", "XX", "PX", 20000));
        assertEquals("5", client.get("{t}d"));
        assertTtl(client, "{t}d", 20);
        // XX on a missing key writes nothing, so {t}e stays absent; it is the null in the mget
        // reply and is missing from the seven keys listed below.
        assertFalse(client.set("{t}e", "6", "XX", null, 0));

        assertTrue(client.setNx("{t}f", "7"));
        assertFalse(client.setNx("{t}f", "8"));
        assertTrue(client.mset(new String[]{"{t}g", "9", "{t}h", "10"}));
        assertEquals(Arrays.asList("9", "10", null), client.mget(new String[]{"{t}g", "{t}h", "{t}e"}));
        assertEquals(new HashSet<>(Arrays.asList("{t}a", "{t}b", "{t}c", "{t}d", "{t}f", "{t}g", "{t}h")),
                client.keys("{t}*"));

        client.delete("{t}a");
        assertFalse(client.exists("{t}a"));
        assertNull(client.get("{t}a"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("clients")
    void hashes(String name, KtRedisClient client) {
        client.hset("{t}h", "a", "1");
        assertTrue(client.hSetNx("{t}h", "b", "2"));
        assertFalse(client.hSetNx("{t}h", "b", "3"));
        Map<String, String> map = new HashMap<>();
        map.put("c", "3");
        map.put("d", "4");
        client.hMSet("{t}h", map);
        assertEquals("2", client.hGet("{t}h", "b"));
        assertEquals("3", client.hGet("{t}h", "c"));
        assertTrue(client.hExists("{t}h", "a"));
        // A missing field counts as 0, so adding 7 gives 7.
        assertEquals(7L, client.hincrBy("{t}h", "n", 7));
        // Pairs are read by index: ({t}h, a) gives "1", ({t}h, d) gives "4", and ({t}x, a) gives
        // null because that hash does not exist.
        assertEquals(Arrays.asList("1", "4", null),
                client.multiHGet(Arrays.asList("{t}h", "{t}h", "{t}x"), Arrays.asList("a", "d", "a")));

        // Only c and d exist among the three fields, so the count is 2.
        assertEquals(2L, client.hDel("{t}h", "c", "d", "none"));
        assertFalse(client.hExists("{t}h", "c"));
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "1");
        expected.put("b", "2");
        expected.put("n", "7");
        assertEquals(expected, client.hgetAll("{t}h"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("clients")
    void lists(String name, KtRedisClient client) {
        // Each item goes to the head in turn, so "c", pushed last, comes first; the reply is the
        // list length after the push.
        assertEquals(3L, client.lPush("{t}l", "a", "b", "c"));
        assertEquals(3L, client.lLen("{t}l"));
        assertEquals(Arrays.asList("c", "b", "a"), client.lRange("{t}l", 0, -1));
        assertEquals(Arrays.asList("b"), client.lRange("{t}l", 1, 1));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("clients")
    void sets(String name, KtRedisClient client) {
        assertEquals(2L, client.sAdd("{t}s", new HashSet<>(Arrays.asList("a", "b"))));
        // Only "c" is new, because "b" is already a member.
        assertEquals(1L, client.sAdd("{t}s", new HashSet<>(Arrays.asList("b", "c"))));
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), client.smembers("{t}s"));
        assertTrue(client.sismember("{t}s", "a"));
        assertFalse(client.sismember("{t}s", "z"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("clients")
    void sortedSets(String name, KtRedisClient client) {
        assertEquals(2.5, client.zincrby("{t}z", 2.5, "a"));
        // 2.5 + 1.5 = 4.0 exactly in binary floating point, so the double comparison holds.
        assertEquals(4.0, client.zincrby("{t}z", 1.5, "a"));
        client.zincrby("{t}z", 1, "b");
        assertEquals(4.0, client.zScore("{t}z", "a"));
        assertNull(client.zScore("{t}z", "none"));
        if (client == TONG_RDS) {
            // Not supported by the TongRDS client: it answers null without asking the server.
            assertNull(client.zrangeWithScores("{t}z", 0, -1));
        } else {
            // Members come in ascending score: b (1.0), then a (4.0). The set becomes an array so
            // that its order, scores included, is compared as a list.
            assertEquals(Arrays.asList(new Tuple("b", 1.0), new Tuple("a", 4.0)),
                    Arrays.asList(client.zrangeWithScores("{t}z", 0, -1).toArray()));
        }
    }

    /**
     * The TongRDS client publishes nothing, so a Jedis client publishes what its subscriber gets.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("clients")
    void publishSubscribe(String name, KtRedisClient client) throws InterruptedException {
        String channel = "kt-channel-" + name;
        CompletableFuture<String> received = new CompletableFuture<>();
        // subscribe runs on its own daemon thread so the test can keep publishing, and so it
        // cannot keep the JVM alive.
        Thread subscriber = new Thread(() -> client.subscribe(
                (from, message) -> received.complete(from + ":" + message), new String[]{channel}));
        subscriber.setDaemon(true);
        subscriber.start();
        KtRedisClient publisher = client == TONG_RDS ? STANDALONE : client;
        // Publishes every 100 ms, up to 50 times (about 5 seconds), until the subscriber gets one
        // message. A message sent before the subscription is in place is never delivered.
        for (int i = 0; i < 50 && !received.isDone(); i++) {
            publisher.publish(channel, "hello");
            Thread.sleep(100);
        }
        // getNow(null) gives null if nothing arrived, which fails the check; the expected text
        // carries the channel passed to onMessage as well as the message.
        assertEquals(channel + ":hello", received.getNow(null));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("clients")
    void eval(String name, KtRedisClient client) {
        // The script adds ARGV[1] to KEYS[1]; incrby counts a missing key as 0, so the result is
        // 5.
        Object reply = client.eval("return redis.call('incrby', KEYS[1], ARGV[1])",
                Arrays.asList("{t}e"), Arrays.asList("5"));
        if (client == TONG_RDS) {
            // Not supported by the TongRDS client: it answers null and runs nothing.
            assertNull(reply);
            assertFalse(client.exists("{t}e"));
        } else {
            // Redis integer replies from Lua come back as Long.
            assertEquals(5L, reply);
            assertEquals("5", client.get("{t}e"));
        }
    }

    @Test
    void tongRdsSetTakesExAsSecondsAndPxAsMilliseconds() throws InterruptedException {
        assertTrue(TONG_RDS.set("{t}ex", "v", "NX", "EX", 10));
        assertTrue(TONG_RDS.exists("{t}ex"));
        assertTtl(TONG_RDS, "{t}ex", 10);
        // PX 300 is 300 milliseconds, less than a second, so ttl in whole seconds reports 0 while
        // the key still exists.
        assertTrue(TONG_RDS.set("{t}px", "v", "NX", "PX", 300));
        assertEquals(0L, TONG_RDS.ttl("{t}px"));
        // Polls every 100 ms, up to 20 times (about 2 seconds), until the 300 ms expiry removes
        // the key.
        for (int i = 0; i < 20 && TONG_RDS.exists("{t}px"); i++) {
            Thread.sleep(100);
        }
        assertFalse(TONG_RDS.exists("{t}px"));
    }

    /**
     * Both clients catch every failure: with no server at the node a call answers its default.
     */
    @Test
    void noServerGivesTheDefaults() {
        for (String serverType : new String[]{"0", "1"}) {
            // Nothing listens on loopback port 1, so every call fails; the client returns null for
            // values and ttl, false for checks, and 0 for counts.
            KtRedisClient client = KtRedisFactory.getRedisClient(properties(serverType, "127.0.0.1:1"));
            client.set("k", "v");
            assertNull(client.get("k"));
            assertNull(client.ttl("k"));
            assertFalse(client.exists("k"));
            assertFalse(client.setNx("k", "v"));
            assertFalse(client.set("k", "v", "NX", "EX", 1));
            assertNull(client.hGet("k", "f"));
            assertEquals(0L, client.hDel("k", "f"));
            assertEquals(0L, client.lPush("k", "a"));
            assertEquals(0L, client.sAdd("k", new HashSet<>(Arrays.asList("a"))));
            assertNull(client.zScore("k", "a"));
        }
    }
}

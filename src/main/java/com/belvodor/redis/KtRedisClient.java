package com.belvodor.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import redis.clients.jedis.Tuple;

/**
 * redis客户端
 *
 * The one client that the starter hands to an application, whatever server type serves it.
 */
public interface KtRedisClient {

    /**
     * Runs a Lua script with the given keys and arguments and returns its reply.
     */
    Object eval(String script, List<String> keys, List<String> args);

    /**
     * Sets the key to expire after the given seconds.
     */
    void expire(String key, int seconds);

    /**
     * Sets the key to expire after the given time; the TongRDS client counts it in whole seconds.
     */
    void expire(String key, long time, TimeUnit unit);

    /**
     * Seconds the key has left to live: -1 without expiry, -2 when it does not exist.
     */
    Long ttl(String key);

    /**
     * Whether the key exists.
     */
    boolean exists(String key);

    /**
     * Deletes the key.
     */
    void delete(String key);

    /**
     * Sets the value only when the key does not exist; true when it was set.
     */
    boolean setNx(String key, String value);

    /**
     * Sets the value with an expiry in seconds.
     */
    void set(String key, String value, long second);

    /**
     * Sets the value with an expiry in the given time unit.
     */
    void set(String key, String value, long time, TimeUnit unit);

    /**
     * Sets the value without expiry.
     */
    void set(String key, String value);

    /**
     * set key value [NX|XX] [EX seconds|PX milliseconds]; true when the value was written.
     */
    boolean set(String key, String value, String nxxx, String expx, int time);

    /**
     * The value of the key, or null.
     */
    String get(String key);

    /**
     * Sets several keys from alternating keys and values; true when they were set.
     */
    boolean mset(String[] keysvalues);

    /**
     * The values of the keys in their order, null where a key is missing.
     */
    List<String> mget(String[] keyList);

    /**
     * Sets a field of a hash.
     */
    void hset(String key, String field, String value);

    /**
     * Sets a field of a hash only when it does not exist; true when it was set.
     */
    boolean hSetNx(String key, String field, String value);

    /**
     * Sets several fields of a hash.
     */
    void hMSet(String key, Map<String, String> map);

    /**
     * The value of a field of a hash, or null.
     */
    String hGet(String key, String field);

    /**
     * Whether the hash has the field.
     */
    boolean hExists(String key, String field);

    /**
     * Deletes fields of a hash and returns how many were removed.
     */
    Long hDel(String key, String... fields);

    /**
     * The keys that match the pattern.
     */
    Set<String> keys(String pattern);

    /**
     * Adds to a field of a hash and returns its new value.
     */
    Long hincrBy(String key, String field, long value);

    /**
     * All fields and values of a hash.
     */
    Map<String, String> hgetAll(String key);

    /**
     * Pushes items to the head of a list.
     */
    Long lPush(String key, String... items);

    /**
     * Reads field i of hash i for each index i of the two lists.
     */
    List<Object> multiHGet(List<String> hashKeyList, List<String> fieldList);

    /**
     * The length of a list.
     */
    Long lLen(String key);

    /**
     * The elements of a list from start to end, both included.
     */
    List<String> lRange(String key, long start, long end);

    /**
     * Adds members to a set and returns how many were new.
     */
    Long sAdd(String key, Set<String> items);

    /**
     * The members of a set.
     */
    Set<String> smembers(String key);

    /**
     * Whether the element is a member of the set.
     */
    boolean sismember(String key, String element);

    /**
     * Adds to the score of a member of a sorted set and returns its new score.
     */
    Double zincrby(String key, double value, String member);

    /**
     * The score of a member of a sorted set, or null.
     */
    Double zScore(String key, String member);

    /**
     * Hands each message published on the channels to onMessage(channel, message).
     */
    void subscribe(BiConsumer<String, String> onMessage, String[] channels);

    /**
     * Publishes a message on the channel.
     */
    void publish(String channel, String message);

    /**
     * The members of a sorted set from start to stop, by rank, with their scores.
     */
    Set<Tuple> zrangeWithScores(String key, long start, long stop);
}

/*
 * Adapts every KtRedisClient operation onto one JedisCluster, forwarding each call to the matching
 * cluster command and reshaping values only where the interface and Jedis differ. Integer replies
 * from SETNX and HSETNX become booleans. Status replies from SET and MSET become a true/false
 * check against "OK". Time-unit durations are converted to whole seconds or milliseconds, and a
 * Set of members is copied into an array. The only state is the injected cluster, which the caller
 * creates and owns; routing, pooling and reconnection are all left to it.
 */
package com.belvodor.factory.jedis;

import com.belvodor.redis.KtRedisClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.params.SetParams;

public class JedisClusterClientImpl implements KtRedisClient {

    private static final Logger log = LoggerFactory.getLogger(JedisClusterClientImpl.class);

    /**
     * The cluster handle used by every method; set by the constructor and never replaced.
     */
    private final JedisCluster jedisCluster;

    public JedisClusterClientImpl(JedisCluster jedisCluster){
        this.jedisCluster = jedisCluster;
    }

    @Override
    public Object eval(String script, List<String> keys, List<String> args) {

        return jedisCluster.eval(script,keys,args);
    }

    @Override
    public void expire(String key, int seconds) {
        jedisCluster.expire(key,seconds);
    }

    @Override
    public void expire(String key, long time, TimeUnit unit) {
        // Converted to milliseconds for PEXPIRE, so 500 MILLISECONDS stays 500 ms rather than
        // becoming 0 seconds, which would delete the key at once.
        long milliseconds = TimeUnit.MILLISECONDS.convert(time,unit);
        jedisCluster.pexpire(key,milliseconds);
    }

    @Override
    public Long ttl(String key) {
        return jedisCluster.ttl(key);
    }

    @Override
    public boolean exists(String key) {
        return jedisCluster.exists(key);
    }

    @Override
    public void delete(String key) {
        jedisCluster.del(key);
    }

    @Override
    public boolean setNx(String key, String value) {
        Long setnx = jedisCluster.setnx(key, value);
        // A null reply is treated as not set; 1 means the key was absent and is now written, and 0
        // means it already existed.
        return null != setnx && setnx == 1;
    }

    @Override
    public void set(String key, String value,long second) {
        // The long seconds are narrowed to int for the EX option, so the key expires after that
        // many seconds.
        jedisCluster.set(key, value, new SetParams().ex((int) second));
    }

    @Override
    public void set(String key, String value, long time, TimeUnit unit) {
        // Converting to milliseconds keeps sub-second units down to one-millisecond precision; 2
        // SECONDS becomes 2000.
        long milliseconds = TimeUnit.MILLISECONDS.convert(time, unit);
        jedisCluster.set(key, value, new SetParams().px(milliseconds));
    }

    @Override
    public void set(String key, String value) {
        jedisCluster.set(key, value);
    }

    @Override
    public boolean set(String key, String value, String nxxx, String expx, int time) {
        // Each option string is matched case-insensitively. A null or unrecognised nxxx adds no
        // condition, and a null or unrecognised expx adds no expiry, so the call then behaves as a
        // plain SET.
        SetParams setParams = new SetParams();
        if ("NX".equalsIgnoreCase(nxxx)) {
            setParams.nx();
        } if ("XX".equalsIgnoreCase(nxxx)) {
            setParams.xx();
        } if ("EX".equalsIgnoreCase(expx)) {
            setParams.ex(time);
        } if ("PX".equalsIgnoreCase(expx)) {
            setParams.px(time);
        }
        // When an NX or XX condition fails the server answers with no status instead of OK, and
        // equalsIgnoreCase on null yields false rather than throwing.
        return "OK".equalsIgnoreCase(jedisCluster.set(key, value, setParams));
    }

    @Override
    public String get(String key) {
        return jedisCluster.get(key);
    }

    @Override
    public boolean mset(String[] keysvalues) {
        // keysvalues alternates key, value, key, value; the result is true only for an OK status
        // reply.
        return "OK".equals(jedisCluster.mset(keysvalues));
    }

    @Override
    public List<String> mget(String[] keyList) {
        return jedisCluster.mget(keyList);
    }

    @Override
    public void hset(String key, String field, String value) {
        jedisCluster.hset(key, field, value);
    }

    @Override
    public boolean hSetNx(String key, String field, String value) {
        Long hsetnx = jedisCluster.hsetnx(key, field, value);
        return null != hsetnx && 1 == hsetnx;
    }

    @Override
    public void hMSet(String key, Map<String, String> map) {
        jedisCluster.hmset(key, map);
    }

    @Override
    public String hGet(String key, String field) {
        return jedisCluster.hget(key, field);
    }

    @Override
    public boolean hExists(String key, String field) {
        return jedisCluster.hexists(key, field);
    }

    @Override
    public Long hDel(String key, String... fields) {
        return jedisCluster.hdel(key, fields);
    }

    @Override
    public Set<String> keys(String pattern) {
        return jedisCluster.keys(pattern);
    }

    @Override
    public Long hincrBy(String key, String field, long value) {
        return jedisCluster.hincrBy(key, field, value);
    }

    @Override
    public Map<String, String> hgetAll(String key) {
        return jedisCluster.hgetAll(key);
    }

    @Override
    public Long lPush(String key, String... items) {
        return jedisCluster.lpush(key, items);
    }

    @Override
    public List<Object> multiHGet(List<String> hashKeyList, List<String> fieldList) {
        // Issues one HGET per index, pairing hashKeyList.get(i) with fieldList.get(i), so
        // fieldList must be at least as long as hashKeyList. A missing field contributes null at
        // its position.
        List<Object> resultList = new ArrayList<>();
        int nHashKey = hashKeyList.size();
        for (int i = 0;i<nHashKey;i++){
            resultList.add(jedisCluster.hget(hashKeyList.get(i),fieldList.get(i)));
        }
        return resultList;
    }

    @Override
    public Long lLen(String key) {
        return jedisCluster.llen(key);
    }

    @Override
    public List<String> lRange(String key, long start, long end) {
        return jedisCluster.lrange(key, start, end);
    }

    @Override
    public Long sAdd(String key, Set<String> items) {
        // The set is copied into an array because the cluster's sadd takes varargs members; the
        // returned count excludes members that were already present.
        return jedisCluster.sadd(key, items.toArray(new String[0]));
    }

    @Override
    public Set<String> smembers(String key) {
        return jedisCluster.smembers(key);
    }

    @Override
    public boolean sismember(String key, String element) {
        return jedisCluster.sismember(key, element);
    }

    @Override
    public Double zincrby(String key, double value, String member) {
        return jedisCluster.zincrby(key, value, member);
    }

    @Override
    public Double zScore(String key, String member) {
        return jedisCluster.zscore(key, member);
    }

    @Override
    public void subscribe(BiConsumer<String, String> onMessage, String[] channels) {
        // The anonymous JedisPubSub overrides only onMessage, so pattern messages and subscription
        // events do not reach the callback. The subscribe call blocks the calling thread while the
        // subscription is active.
        jedisCluster.subscribe(new JedisPubSub() {
            @Override
            public void onMessage(String channel, String message) { onMessage.accept(channel, message); }
        }, channels);
    }

    @Override
    public void publish(String channel, String message) {
        jedisCluster.publish(channel,message);
    }

    @Override
    public Set<Tuple> zrangeWithScores(String key, long start, long stop) {
        return jedisCluster.zrangeWithScores(key, start, stop);
    }
}

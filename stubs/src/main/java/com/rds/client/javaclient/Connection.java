/*
 * Stand-in for the TongRDS Java client's Connection, which no registry here serves. It hands each
 * command on to one Jedis borrowed from its node's pool against a Redis server; any Jedis failure
 * reaches the caller as an IOException, and close() gives the Jedis back to its pool.
 */
package com.rds.client.javaclient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.jedis.params.SetParams;

public class Connection {

    private final JedisPool pool;

    private Jedis jedis;

    Connection(JedisPool pool) {
        this.pool = pool;
    }

    private <T> T call(Function<Jedis, T> command) throws IOException {
        try {
            if (null == jedis) {
                jedis = pool.getResource();
            }
            return command.apply(jedis);
        } catch (JedisException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void close() {
        if (null != jedis) {
            jedis.close();
            jedis = null;
        }
    }

    public void expire(String key, int seconds) throws IOException {
        call(j -> j.expire(key, seconds));
    }

    public long ttl(String key) throws IOException {
        return call(j -> j.ttl(key));
    }

    public boolean exists(String key) throws IOException {
        return call(j -> j.exists(key));
    }

    public void del(String key) throws IOException {
        call(j -> j.del(key));
    }

    public boolean setnx(String key, String value) throws IOException {
        return call(j -> j.setnx(key, value)) == 1;
    }

    public void set(String key, String value) throws IOException {
        call(j -> j.set(key, value));
    }

    /**
     * Writes the value under the NX or XX condition, expiring after the milliseconds unless they
     * are 0; true when the value was written.
     */
    public boolean set(String key, String value, boolean nx, boolean xx, long milliseconds) throws IOException {
        SetParams params = new SetParams();
        if (nx) {
            params.nx();
        }
        if (xx) {
            params.xx();
        }
        if (0 != milliseconds) {
            params.px(milliseconds);
        }
        return "OK".equals(call(j -> j.set(key, value, params)));
    }

    public String get(String key) throws IOException {
        return call(j -> j.get(key));
    }

    /**
     * Sets keys[i] to values[i] in one MSET; every element of the reply tells whether it was done.
     */
    public boolean[] mset(String[] keys, String[] values) throws IOException {
        List<String> keysvalues = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            keysvalues.add(keys[i]);
            if (i < values.length) {
                keysvalues.add(values[i]);
            }
        }
        boolean ok = "OK".equals(call(j -> j.mset(keysvalues.toArray(new String[0]))));
        boolean[] result = new boolean[keys.length];
        Arrays.fill(result, ok);
        return result;
    }

    public String[] mget(String[] keys) throws IOException {
        return call(j -> j.mget(keys)).toArray(new String[0]);
    }

    public void hset(String key, String field, String value) throws IOException {
        call(j -> j.hset(key, field, value));
    }

    public long hsetnx(String key, String field, String value) throws IOException {
        return call(j -> j.hsetnx(key, field, value));
    }

    public void hmset(String key, Map<String, String> map) throws IOException {
        call(j -> j.hmset(key, map));
    }

    public String hget(String key, String field) throws IOException {
        return call(j -> j.hget(key, field));
    }

    public boolean hexists(String key, String field) throws IOException {
        return call(j -> j.hexists(key, field));
    }

    public boolean hdel(String key, String field) throws IOException {
        return call(j -> j.hdel(key, field)) == 1;
    }

    public String[] keys(String pattern) throws IOException {
        return call(j -> j.keys(pattern)).toArray(new String[0]);
    }

    public long hincr(String key, String field, long value) throws IOException {
        return call(j -> j.hincrBy(key, field, value));
    }

    public String[] hkeys(String key) throws IOException {
        return call(j -> j.hkeys(key)).toArray(new String[0]);
    }

    public long lpush(String key, String item) throws IOException {
        return call(j -> j.lpush(key, item));
    }

    public long llen(String key) throws IOException {
        return call(j -> j.llen(key));
    }

    public String[] lrange(String key, int start, int end) throws IOException {
        return call(j -> j.lrange(key, start, end)).toArray(new String[0]);
    }

    public long sadd(String key, String item) throws IOException {
        return call(j -> j.sadd(key, item));
    }

    public String[] smembers(String key) throws IOException {
        return call(j -> j.smembers(key)).toArray(new String[0]);
    }

    public boolean sismember(String key, String element) throws IOException {
        return call(j -> j.sismember(key, element));
    }

    public double zincrby(String key, double value, String member) throws IOException {
        return call(j -> j.zincrby(key, value, member));
    }

    public Double zscore(String key, String member) throws IOException {
        return call(j -> j.zscore(key, member));
    }

    /**
     * Returns at once: a Jedis of its own, held past this connection's close, hands each message
     * published on the channel to the listener on a background thread.
     */
    public void subscribe(String channel, BiConsumer<String, String> listener) throws IOException {
        Jedis subscriber;
        try {
            subscriber = pool.getResource();
        } catch (JedisException e) {
            throw new IOException(e.getMessage(), e);
        }
        Thread thread = new Thread(() -> {
            try (Jedis held = subscriber) {
                held.subscribe(new JedisPubSub() {
                    @Override
                    public void onMessage(String channel, String message) {
                        listener.accept(channel, message);
                    }
                }, channel);
            } catch (JedisException e) {
                // The subscription ends when its connection does.
            }
        }, "tongrds-subscribe-" + channel);
        thread.setDaemon(true);
        thread.start();
    }
}

/*
 * Adapts a pooled Jedis connection to the KtRedisClient interface, turning each method into one
 * Redis command, one pipeline or one blocking subscription. Every method borrows a connection from
 * the shared JedisPool in try-with-resources, so the connection goes back to the pool whether the
 * command returns or throws. Besides the pool the class keeps no state, so calls need no
 * particular order. Any exception is caught, logged at info level with its stack trace printed,
 * and replaced by a fallback value (null, false, 0L or nothing) rather than rethrown.
 */
package com.belvodor.factory.jedis;

import com.belvodor.redis.KtRedisClient;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.params.SetParams;

public class JedisRedisClientImpl implements KtRedisClient {

    private final static Logger log = LoggerFactory.getLogger(JedisRedisClientImpl.class);

    /**
     * Source of every connection. Each method takes its own Jedis for a single operation, so no
     * connection is shared between calls.
     */
    private final JedisPool jedisPool;

    /**
     * The pool is stored as given. Because getResource runs inside each try, a failure to obtain a
     * connection is caught like any command failure.
     */
    public JedisRedisClientImpl(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }

    @Override
    public Object eval(String script, List<String> keys, List<String> args) {

        try (Jedis jedis = jedisPool.getResource()) {

            return jedis.eval(script, keys, args);
        } catch (Exception e) {
            // The same log-and-print handling repeats in every method below; only the value
            // returned after the catch differs.
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void expire(String key, int seconds) {

        try (Jedis jedis = jedisPool.getResource()) {

            jedis.expire(key, seconds);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void expire(String key, long time, TimeUnit unit) {
        try (Jedis jedis = jedisPool.getResource()) {
            // Converted to milliseconds for PEXPIRE, so 500 ms stays 500 ms rather than becoming
            // 0 seconds, which would delete the key at once.
            long milliseconds = TimeUnit.MILLISECONDS.convert(time, unit);
            jedis.pexpire(key, milliseconds);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public Long ttl(String key) {
        try (Jedis jedis = jedisPool.getResource()) {
            // Redis reports seconds left, or a negative code for a key with no expiry or a missing
            // key. Null here means only that the call failed.
            return jedis.ttl(key);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean exists(String key) {
        try (Jedis jedis = jedisPool.getResource()) {
            // False covers both a missing key and a failed call.
            return jedis.exists(key);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void delete(String key) {
        try (Jedis jedis = jedisPool.getResource()) {
            // The count of removed keys is discarded, so deleting an absent key is silent.
            jedis.del(key);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public boolean setNx(String key, String value) {
        try (Jedis jedis = jedisPool.getResource()) {
            Long setnx = jedis.setnx(key, value);
            // SETNX replies 1 when it wrote and 0 when the key already existed. The null check
            // keeps the unboxing from throwing.
            return null != setnx && 1 == setnx;
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void set(String key, String value, long second) {
        try (Jedis jedis = jedisPool.getResource()) {
            // Value and expiry go out in one SET ... EX command, so the key never exists without
            // its TTL.
            jedis.set(key, value, new SetParams().ex((int) second));
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void set(String key, String value, long time, TimeUnit unit) {
        try (Jedis jedis = jedisPool.getResource()) {
            // The millisecond count goes to PX as a long, so 30 days stays 2592000000 ms.
            long milliseconds = TimeUnit.MILLISECONDS.convert(time, unit);
            jedis.set(key, value, new SetParams().px(milliseconds));
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void set(String key, String value) {
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.set(key, value);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public boolean set(String key, String value, String nxxx, String expx, int time) {
        try (Jedis jedis = jedisPool.getResource()) {
            // Flags are matched case-insensitively, and any other value, null included, adds
            // nothing. For example, ("nx", "ex", 10) sends SET key value NX EX 10, while (null,
            // null, 10) sends a plain SET and ignores time.
            SetParams setParams = new SetParams();
            if ("NX".equalsIgnoreCase(nxxx)) {
                setParams.nx();
            }
            if ("XX".equalsIgnoreCase(nxxx)) {
                setParams.xx();
            }
            if ("EX".equalsIgnoreCase(expx)) {
                setParams.ex(time);
            }
            if ("PX".equalsIgnoreCase(expx)) {
                setParams.px(time);
            }
            String ok = jedis.set(key, value, setParams);
            // When an NX or XX condition is not met, Redis replies nil instead of OK, so the
            // result is false without any exception.
            return "OK".equalsIgnoreCase(ok);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String get(String key) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.get(key);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean mset(String[] keysvalues) {
        try (Jedis jedis = jedisPool.getResource()) {
            // keysvalues alternates key, value, key, value. An odd count makes Redis reject the
            // command, which ends in the false fallback.
            String ok = jedis.mset(keysvalues);
            return "OK".equals(ok);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public List<String> mget(String[] keyList) {

        try (Jedis jedis = jedisPool.getResource()) {

            // The reply lines up with keyList by position and holds null for each missing key. A
            // null list means the call failed.
            return jedis.mget(keyList);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void hset(String key, String field, String value) {
        try (Jedis jedis = jedisPool.getResource()) {
            // The HSET reply (whether the field was new) is dropped.
            jedis.hset(key, field, value);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public boolean hSetNx(String key, String field, String value) {
        try (Jedis jedis = jedisPool.getResource()) {
            Long hsetnx = jedis.hsetnx(key, field, value);
            // HSETNX replies 1 when the field was created and 0 when it already existed.
            return null != hsetnx && 1 == hsetnx;
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void hMSet(String key, Map<String, String> map) {
        try (Jedis jedis = jedisPool.getResource()) {
            // All entries are written in a single HMSET, so other clients see either none or all
            // of them.
            jedis.hmset(key, map);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public String hGet(String key, String field) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.hget(key, field);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean hExists(String key, String field) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.hexists(key, field);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public Long hDel(String key, String... fields) {
        try (Jedis jedis = jedisPool.getResource()) {
            // Returns the number of fields actually removed. Fields that were absent are not
            // counted, and 0L is also the failure value.
            return jedis.hdel(key, fields);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return 0L;
    }

    @Override
    public Set<String> keys(String pattern) {
        try (Jedis jedis = jedisPool.getResource()) {
            // The pattern uses Redis glob syntax, e.g. "session:*". The reply is a set, so it has
            // no particular order.
            return jedis.keys(pattern);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Long hincrBy(String key, String field, long value) {
        try (Jedis jedis = jedisPool.getResource()) {
            // A missing field counts as 0, so hincrBy(k, f, 5) on a new hash returns 5. A field
            // holding a non-integer value throws, and the method then returns 0L.
            return jedis.hincrBy(key, field, value);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return 0L;
    }

    @Override
    public Map<String, String> hgetAll(String key) {

        try (Jedis jedis = jedisPool.getResource()) {

            // A missing key yields an empty map. Null signals a failed call.
            return jedis.hgetAll(key);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Long lPush(String key, String... items) {

        try (Jedis jedis = jedisPool.getResource()) {

            // Items are pushed one after another at the head, so lPush(k, "a", "b") leaves "b"
            // before "a". The returned value is the new list length.
            return jedis.lpush(key, items);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return 0L;
    }

    @Override
    public List<Object> multiHGet(List<String> hashKeyList, List<String> fieldList) {
        try (Jedis jedis = jedisPool.getResource()) {

            // Queues one HGET per index and sends them together, so n lookups cost one round trip.
            Pipeline pipe = jedis.pipelined();

            int nHashKey = hashKeyList.size();
            // Pairs are matched by index, so fieldList must have at least as many entries as
            // hashKeyList. Otherwise get throws and the whole call returns null.
            for (int i = 0; i < nHashKey; ++i) {
                pipe.hget(hashKeyList.get(i), fieldList.get(i));
            }

            // Responses come back in the order the HGETs were queued, one per pair, with null
            // where the field is absent.
            return pipe.syncAndReturnAll();
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public Long lLen(String key) {
        try (Jedis jedis = jedisPool.getResource()) {
            // A missing key has length 0. Null appears only when the call failed.
            return jedis.llen(key);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<String> lRange(String key, long start, long end) {

        try (Jedis jedis = jedisPool.getResource()) {

            // Both bounds are inclusive, and negative indices count from the tail, so lRange(k, 0,
            // -1) returns the whole list.
            return jedis.lrange(key, start, end);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Long sAdd(String key, Set<String> items) {
        try (Jedis jedis = jedisPool.getResource()) {

            // The set is copied into an array for SADD's varargs. The result counts only members
            // that were not already present.
            return jedis.sadd(key, items.toArray(new String[0]));
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return 0L;
    }

    @Override
    public Set<String> smembers(String key) {
        try (Jedis jedis = jedisPool.getResource()) {
            // A missing key yields an empty set rather than null. Null signals a failed call.
            return jedis.smembers(key);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean sismember(String key, String element) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.sismember(key, element);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public Double zincrby(String key, double value, String member) {
        try (Jedis jedis = jedisPool.getResource()) {
            // An absent member starts from a score of 0, so zincrby(k, 1.5, m) on a new member
            // returns 1.5.
            return jedis.zincrby(key, value, member);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Double zScore(String key, String member) {
        try (Jedis jedis = jedisPool.getResource()) {
            // Null stands for an absent member as well as for a failed call.
            return jedis.zscore(key, member);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void subscribe(final BiConsumer<String, String> onMessage, final String[] channels) {
        try (Jedis jedis = jedisPool.getResource()) {
            // Jedis subscribe blocks the calling thread until the subscription ends. The pooled
            // connection stays in use for that whole time and is returned only afterwards.
            jedis.subscribe(new JedisPubSub() {
                @Override
                public void onMessage(String channel, String message) {

                    // Each message is passed to the callback on the subscribing thread, so a slow
                    // callback delays the messages that follow it.
                    onMessage.accept(channel, message);
                }
            }, channels);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public void publish(String channel, String message) {
        try (Jedis jedis = jedisPool.getResource()) {
            // The number of subscribers that received the message is discarded.
            jedis.publish(channel, message);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public Set<Tuple> zrangeWithScores(String key, long start, long stop) {
        try (Jedis jedis = jedisPool.getResource()) {
            // Members come back by ascending score between the inclusive ranks start and stop,
            // each paired with its score in a Tuple.
            return jedis.zrangeWithScores(key, start, stop);
        } catch (Exception e) {
            log.info("redis Exception, msg [{}]", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
}

/*
 * Implements the same KtRedisClient contract on Connection objects taken from a PooledClient.
 * Every method borrows one connection, runs one or more commands on it and closes it in a finally
 * block. An IOException is caught and logged at info level, and the method then falls through to a
 * default: null for objects, false for booleans, 0 for counts and a possibly partial map or count
 * where one was already being built. Where the connection offers only single-element commands,
 * lPush, hDel, sAdd, hgetAll and multiHGet loop with one command per element, so those calls are
 * not atomic. Arguments are reshaped on the way in and replies on the way out: time units become
 * milliseconds, flat key/value arrays are split, and String[] replies are wrapped as lists or
 * sets.
 */
package com.belvodor.factory.tongrds;

import com.belvodor.redis.KtRedisClient;
import com.rds.client.javaclient.Connection;
import com.rds.client.javaclient.PooledClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Tuple;

public class TongRedisClientImpl implements KtRedisClient {

    private static final Logger log = LoggerFactory.getLogger(TongRedisClientImpl.class);

    /**
     * Source of the Connection that each method borrows; no connection is held between calls.
     */
    private final PooledClient tongRdsPool;

    public TongRedisClientImpl(PooledClient tongRdsPool) {
        this.tongRdsPool = tongRdsPool;
    }

    @Override
    public Object eval(String script, List<String> keys, List<String> args) {
        // Only logs and returns null, so callers get no script result from this client.
        log.info("TONG 东方通Redis客户端暂时不支持eval,需使用jedis3.0.0");
        return null;
    }

    @Override
    public void expire(String key, int seconds) {
        Connection connection = tongRdsPool.getConnection();
        try {
            connection.expire(key, seconds);
        } catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            // Closing in finally runs after both the normal return and the logged IOException, so
            // each borrowed connection is closed once per call.
            connection.close();
        }
    }

    @Override
    public void expire(String key, long time, TimeUnit unit) {
        Connection connection = tongRdsPool.getConnection();
        try {
            // The duration is truncated to whole seconds and cast to int; for example, 90000
            // MILLISECONDS gives 90. A positive duration under one second gives 1, as 0 would
            // delete the key at once.
            long second = TimeUnit.SECONDS.convert(time,unit);
            connection.expire(key,(int) (second == 0 && time > 0 ? 1 : second));
        } catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
    }

    @Override
    public Long ttl(String key) {
        Connection connection = tongRdsPool.getConnection();
        try {
            // The return inside try still runs the finally close before the value reaches the
            // caller; the trailing null is reached only after a logged IOException.
            return connection.ttl(key);
        } catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return null;
    }

    @Override
    public boolean exists(String key) {
        Connection connection = tongRdsPool.getConnection();
        try {
            return connection.exists(key);
        } catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return false;
    }

    @Override
    public void delete(String key) {
        Connection connection = tongRdsPool.getConnection();
        try {
            connection.del(key);
        } catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
    }

    @Override
    public boolean setNx(String key, String value) {
        Connection connection = tongRdsPool.getConnection();
        try {
            // The connection's setnx yields a boolean directly, so no reply-code comparison is
            // needed here, unlike the cluster variant.
            return connection.setnx(key,value);
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return false;
    }

    @Override
    public void set(String key, String value) {
        Connection connection = tongRdsPool.getConnection();
        try {
            connection.set(key, value);
        } catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
    }

    @Override
    public void set(String key, String value,long second) {
        Connection connection = tongRdsPool.getConnection();
        try {
            // The two false arguments are the NX and XX flags, as the five-argument set below
            // passes them. The expiry goes in as milliseconds, so 30 seconds becomes 30000.
            connection.set(key, value,false,false,second*1000);
        } catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
    }

    @Override
    public void set(String key, String value, long time, TimeUnit unit) {
        // Converted before the connection is borrowed; 5 MINUTES becomes 300000.
        long milliseconds = TimeUnit.MILLISECONDS.convert(time, unit);
        Connection connection = tongRdsPool.getConnection();
        try {
            connection.set(key, value,false,false,milliseconds);
        } catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
    }

    /**
     * set key value [XX|NX] [EX seconds] [PX milliseconds]
     */
    @Override
    public boolean set(String key, String value, String nxxx, String expx, int time) {
        Connection connection = tongRdsPool.getConnection();
        try {
            // A null expx sets the time to 0, no expiry. EX turns the seconds into milliseconds;
            // any other value, such as PX, hands time to the connection as given.
            if (null == expx) time = 0;
            // nxxx is compared case-insensitively with NX and XX to produce the two flags; a null
            // or other value leaves both false.
            return connection.set(key, value, "NX".equalsIgnoreCase(nxxx),
                    "XX".equalsIgnoreCase(nxxx), "EX".equalsIgnoreCase(expx) ? time * 1000L : time);
        } catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return false;
    }

    @Override
    public String get(String key) {
        Connection connection = tongRdsPool.getConnection();
        try {
            return connection.get(key);
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return null;
    }

    @Override
    public boolean mset(String[] keysvalues) {
        Connection connection = tongRdsPool.getConnection();
        try {
            // Even indexes of the flat array become keys and odd indexes become values, so [a, 1,
            // b, 2] splits into keys [a, b] and values [1, 2]. With an odd length the keys array
            // is one longer than the values array.
            String[] keys = IntStream.range(0, keysvalues.length)
                    .filter(i -> i%2 == 0).mapToObj(i -> keysvalues[i]).toArray(String[]::new);
            String[] values = IntStream.range(0, keysvalues.length)
                    .filter(i -> i%2 != 0).mapToObj(i -> keysvalues[i]).toArray(String[]::new);
            // Only the first element of the boolean reply array decides the result.
            return connection.mset(keys, values)[0];
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return false;
    }

    @Override
    public List<String> mget(String[] keyList){
        Connection connection = tongRdsPool.getConnection();
        try {
            // Arrays.asList wraps the reply array, so the returned list is fixed-size and writes
            // through to that array.
            return Arrays.asList(connection.mget(keyList));
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return null;
    }

    @Override
    public void hset(String key, String field, String value) {
        Connection connection = tongRdsPool.getConnection();
        try {
            connection.hset(key, field, value);
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
    }

    @Override
    public boolean hSetNx(String key, String field, String value) {
        Connection connection = tongRdsPool.getConnection();
        try {
            // The connection's hsetnx yields a long; only 1, meaning the field was newly created,
            // counts as success.
            return 1 == connection.hsetnx(key, field, value);
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return false;
    }

    @Override
    public void hMSet(String key, Map<String, String> map){
        Connection connection = tongRdsPool.getConnection();
        try {
            connection.hmset(key, map);
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
    }

    @Override
    public String hGet(String key, String field) {
        Connection connection = tongRdsPool.getConnection();
        try {
            return connection.hget(key, field);
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return null;
    }

    @Override
    public boolean hExists(String key, String field) {
        Connection connection = tongRdsPool.getConnection();
        try {
            return connection.hexists(key, field);
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return false;
    }

    @Override
    public Long hDel(String key, String... fields) {
        Connection connection = tongRdsPool.getConnection();
        try {
            // The connection's hdel removes one field per call and answers a boolean, so deletions
            // are counted one at a time; for fields [a, b] where only a exists the result is 1.
            long deleted = 0;
            for (String field : fields) {
                if (connection.hdel(key, field)) deleted++;
            }
            return deleted;
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return 0l;
    }

    @Override
    public Set<String> keys(String pattern) {
        Connection connection = tongRdsPool.getConnection();
        try {
            // The key array is collected into a Set, so any duplicate names collapse into one
            // entry.
            return Arrays.stream(connection.keys(pattern)).collect(Collectors.toSet());
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return null;
    }

    @Override
    public Long hincrBy(String key, String field, long value) {
        Connection connection = tongRdsPool.getConnection();
        try {
            // Delegates to the connection's hincr with the increment. The 0 returned after an
            // IOException cannot be told apart from a field whose new value is 0.
            return connection.hincr(key, field, value);
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return 0l;
    }

    @Override
    public Map<String, String> hgetAll(String key) {
        Connection connection = tongRdsPool.getConnection();
        // Created before the try, so after an IOException the entries read so far are returned
        // instead of null.
        Map<String, String> hashMap = new HashMap<>();
        try {
            // Field names are read first and then each value is fetched with its own HGET. The
            // result is therefore not an atomic snapshot: a field removed between the two steps
            // appears with a null value.
            String[] hkeys = connection.hkeys(key);
            for (String hkey : hkeys) {
                String value = connection.hget(key, hkey);
                hashMap.put(hkey,value);
            }
            return hashMap;
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return hashMap;
    }

    @Override
    public List<Object> multiHGet(List<String> hashKeyList, List<String> fieldList) {
        Connection connection = tongRdsPool.getConnection();
        try {
            List<Object> resultList = new ArrayList<>();
            // Pairs hashKeyList.get(i) with fieldList.get(i) on the one borrowed connection, so
            // fieldList must be at least as long as hashKeyList.
            for (int i = 0; i < hashKeyList.size(); i++) {
                resultList.add(connection.hget(hashKeyList.get(i), fieldList.get(i)));
            }
            return resultList;
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return null;
    }

    @Override
    public Long lPush(String key, String... items) {
        Connection connection = tongRdsPool.getConnection();
        try {
            // Items are pushed one call at a time in array order, so the last item ends at the
            // head, the same order a multi-value LPUSH gives.
            for (String item : items) {
                connection.lpush(key, item);
            }
            // The result is the number of items pushed, not the list length that LPUSH replies
            // with. If an IOException occurs partway, 0 is returned even though earlier items are
            // already in the list.
            return Long.valueOf(items.length);
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return 0l;
    }

    @Override
    public Long lLen(String key) {
        Connection connection = tongRdsPool.getConnection();
        try {
            return connection.llen(key);
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return null;
    }

    @Override
    public List<String> lRange(String key, long start, long end) {
        Connection connection = tongRdsPool.getConnection();
        try {
            // The long bounds are narrowed to int for the connection's lrange; negative indexes
            // such as -1 for the last element pass through unchanged.
            return Arrays.asList(connection.lrange(key, (int)start, (int)end));
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return null;
    }

    @Override
    public Long sAdd(String key, Set<String> items) {
        Connection connection = tongRdsPool.getConnection();
        // Declared outside try, so after an IOException the count of members already added is
        // still returned.
        long added = 0l;
        try {
            for (String item : items) {
                // Each sadd reply is summed; members already in the set add nothing to the total.
                added += connection.sadd(key, item);
            }
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return added;
    }

    @Override
    public Set<String> smembers(String key) {
        Connection connection = tongRdsPool.getConnection();
        try {
            String[] smembers = connection.smembers(key);
            // A null or empty reply becomes an empty HashSet, so callers see null only after an
            // IOException.
            if (null != smembers && smembers.length > 0) {
                return Stream.of(smembers).collect(Collectors.toSet());
            }
            return new HashSet<>();
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return null;
    }

    @Override
    public boolean sismember(String key, String element) {
        Connection connection = tongRdsPool.getConnection();
        try {
             return connection.sismember(key, element);
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return false;
    }

    @Override
    public Double zincrby(String key, double value, String member) {
        Connection connection = tongRdsPool.getConnection();
        try {
            return connection.zincrby(key, value, member);
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return null;
    }

    @Override
    public Double zScore(String key, String member) {
        Connection connection = tongRdsPool.getConnection();
        try {
            return connection.zscore(key, member);
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
        return null;
    }

    @Override
    public void subscribe(BiConsumer<String, String> onMessage, String[] channels) {
        Connection connection = tongRdsPool.getConnection();
        try {
            for (String channel : channels) {
                // Registers the same callback once per channel on the single borrowed connection,
                // which the finally block closes after the loop.
                connection.subscribe(channel, onMessage::accept);
            }
        }catch (IOException e) {
            log.info("TONG redis Exception, msg [{}]", e.getMessage());
        }finally {
            connection.close();
        }
    }

    @Override
    public void publish(String channel, String message) {
        // Only logs; the message is not sent to the server.
        log.info("TONG 东方通Redis客户端暂时不支持发布,需使用jedis3.0.0");
    }

    @Override
    public Set<Tuple> zrangeWithScores(String key, long start, long stop) {
        // Returns null without contacting the server.
        return null;
    }
}

/*
 * Builds Redis clients from RedisProperties and caches them in a static map. getRedisClient checks
 * the properties, then hashes their toString plus the password into a SHA-256 key. It returns the
 * client cached under that key, or builds one while holding a lock on the map. Server type 1 goes
 * to a PooledClient wrapped in TongRedisClientImpl, and types 0 and 2 go to Jedis. More than one
 * node selects the cluster builder and a single node the single-host builder. Each builder turns
 * node strings into host and port through parseRedisHosts.
 */
package com.belvodor.factory;

import com.belvodor.config.RedisProperties;
import com.belvodor.factory.jedis.JedisClusterClientImpl;
import com.belvodor.factory.jedis.JedisRedisClientImpl;
import com.belvodor.factory.tongrds.TongRedisClientImpl;
import com.belvodor.redis.KtRedisClient;
import com.rds.client.javaclient.PooledClient;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis工厂
 *
 */
public class KtRedisFactory {

    private final static Logger log = LoggerFactory.getLogger(KtRedisFactory.class);

    /**
     * 本地redis客户端缓存
     */
    private static final Map<String, KtRedisClient> REDIS_CLIENT_MAP = new HashMap<>();

    /**
     * 通过配置文件获取redis客户端
     *
     * @param properties redis-config
     * @return 对应的客户端
     */
    public static KtRedisClient getRedisClient(RedisProperties properties) {
        if (null == properties) {
            throw new RuntimeException("Redis配置有误");
        }
        List<String> nodes;
        // nodes is assigned inside the condition and used again later to choose between cluster
        // and single-node clients.
        if (null == (nodes = properties.getNodes()) || properties.getNodes().isEmpty()) {
            throw new RuntimeException("Redis配置有误");
        }
        // The null test comes first so that contains is never called on null; "0", "1" and "2"
        // pass.
        if (null == properties.getServerType() || !"0,1,2".contains(properties.getServerType())) {
            throw new RuntimeException("Factory使用有误");
        }

        // Equal property strings and passwords reuse one client instead of opening another pool.
        String clientId = sha256(properties.toString() + properties.getServerAuth());
        // This lookup skips the lock when a client already exists; the lookup is repeated inside
        // the lock so two callers with the same key build only one client.
        if (REDIS_CLIENT_MAP.containsKey(clientId)) {
            return REDIS_CLIENT_MAP.get(clientId);
        }
        boolean isCluster = nodes.size() > 1;

        synchronized (REDIS_CLIENT_MAP) {
            if (REDIS_CLIENT_MAP.containsKey(clientId)) {
                return REDIS_CLIENT_MAP.get(clientId);
            }
            // 东方通RDS
            if ("1".equals(properties.getServerType())) {
                KtRedisClient client = isCluster ? buildTongRdsCluster(properties) : buildTongRdsClient(properties);
                REDIS_CLIENT_MAP.put(clientId, client);
                return client;
            } else {
                //默认redis 以及 使用默认的redis client 去对接 金蝶rds，金蝶rds兼容默认的redis client
                KtRedisClient client = isCluster ? buildJedisCluster(properties) : buildJedisClient(properties);
                REDIS_CLIENT_MAP.put(clientId, client);
                return client;
            }
        }
    }

    /**
     * 使用sha-256,获取用于本地缓存的客户端 key
     *
     * @param properties 配置转换的 String
     * @return sha-256
     */
    private static String sha256(String properties) {
        try {
            // 获取 (" SHA-256") 的MessageDigest实例
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            // 计算消息的哈希值
            byte[] digest = md.digest(properties.getBytes(StandardCharsets.UTF_8));

            // 转换结果为十六进制字符串
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF stops negative bytes from sign-extending, so byte -1 becomes
                // "ff"; 32 bytes give a 64-character key.
                sb.append(String.format("%02x", b & 0xFF));
            }

            String signature = sb.toString();
            log.debug("获取Redis客户端：SHA-256 Signature:[{}]", signature);

            return signature;

        } catch (NoSuchAlgorithmException e) {
            log.info("获取Redis客户端签名异常：{}", e.getMessage());
            e.printStackTrace();
        }
        // When SHA-256 is unavailable, the unhashed input string is used as the cache key instead.
        return properties;
    }

    /**
     * 解析redis主机和端口
     *
     * @param configString Redis服务器配置字符串，格式为`ip:port`或`hostname:port`或`[ipv6address]:port`
     * @return 返回一个字符串数组，第一个元素是主机，第二个元素是端口
     */
    private static String[] parseRedisHosts(String configString, boolean isCluster) {
        String[] node = configString.split(":");
        if (node.length == 2) {
            // An empty host or port, as in ":6379", is rejected; isCluster only changes the error
            // message.
            if (StringUtils.isEmpty(node[0]) || StringUtils.isEmpty(node[1])) {
                throw new IllegalArgumentException((isCluster ? "ip or port of redis inner node is invalid, please check your config: " : "first ip or port of redis inner node is invalid, please check your config: ") + configString);
            }
        } else {//兼容使用ipv6的方式配置的rds，格式为 [ipv6address]:port
            // Group 1 keeps the brackets, so "[::1]:6379" yields host "[::1]" and port "6379".
            String regex = "^(\\[[a-zA-Z0-9:]+\\]):(\\d+)$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(configString);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("redis ipv6 host invalid: " + configString);
            }

            // The split array has more than two slots here; only the first two are overwritten,
            // and callers read only those two.
            node[0] = matcher.group(1);
            node[1] = matcher.group(2);
        }
        return node;
    }

    private static KtRedisClient buildJedisClient(RedisProperties properties) {
        JedisPoolConfig config = new JedisPoolConfig();
        RedisProperties.Pool pool = properties.getPool();
        // A null pool falls back to the Pool defaults (64 total, 32 max idle, 16 min idle, 30000
        // ms wait); a null field leaves that JedisPoolConfig setting at its default.
        if (null == pool) {
            pool = new RedisProperties.Pool();
        }
        if (null != pool.getMaxIdle()) {
            config.setMaxIdle(pool.getMaxIdle());
        }
        if (null != pool.getMaxWait()) {
            config.setMaxWaitMillis(pool.getMaxWait());
        }
        if (null != pool.getMaxActive()) {
            config.setMaxTotal(pool.getMaxActive());
        }
        if (null != pool.getMinIdle()) {
            config.setMinIdle(pool.getMinIdle());
        }

        config.setTestOnBorrow(true); // Don't grab a broken connection from pool!

        // Only the first node is read, because this builder runs only when exactly one node is
        // configured; a non-numeric port makes Integer.parseInt throw NumberFormatException.
        String[] node = parseRedisHosts(properties.getNodes().get(0), false);

        JedisPool jedisPool = new JedisPool(config, node[0], Integer.parseInt(node[1]), properties.getTimeout(),
                properties.getServerAuth(), properties.getDatabase(), properties.isSsl());
        return new JedisRedisClientImpl(jedisPool);
    }

    private static KtRedisClient buildJedisCluster(RedisProperties properties) {
        Set<HostAndPort> jedisClusterNodes = new HashSet<>();
        for (String nodeStr : properties.getNodes()) {
            // Every configured node becomes a cluster seed address; one malformed entry stops the
            // build with IllegalArgumentException.
            String[] node = parseRedisHosts(nodeStr, true);
            jedisClusterNodes.add(new HostAndPort(node[0], Integer.parseInt(node[1])));
        }

        JedisPoolConfig config = new JedisPoolConfig();
        RedisProperties.Pool pool = properties.getPool();
        if (null == pool) {
            pool = new RedisProperties.Pool();
        }
        if (null != pool.getMaxIdle()) {
            config.setMaxIdle(pool.getMaxIdle());
        }
        if (null != pool.getMaxWait()) {
            config.setMaxWaitMillis(pool.getMaxWait());
        }
        if (null != pool.getMaxActive()) {
            config.setMaxTotal(pool.getMaxActive());
        }
        if (null != pool.getMinIdle()) {
            config.setMinIdle(pool.getMinIdle());
        }


        config.setTestOnBorrow(true);
        // Unlike the single-node path, database and ssl are not passed here; timeout is the
        // connect timeout, soTimeout the read timeout, and maxAttempts bounds the attempts per
        // command.
        JedisCluster jedisCluster = new JedisCluster(jedisClusterNodes, properties.getTimeout(),
                properties.getSoTimeout(), properties.getMaxAttempts(), properties.getServerAuth(),
                properties.getClientName(), config);
        return new JedisClusterClientImpl(jedisCluster);
    }


    private static KtRedisClient buildTongRdsClient(RedisProperties properties) {
        String password = properties.getServerAuth();
        String[] node = parseRedisHosts(properties.getNodes().get(0), false);
        // Authentication is turned on only when the password has non-whitespace text, and the one
        // address is passed as a one-element array.
        PooledClient pool = new PooledClient(properties.isSsl(), StringUtils.hasText(password), password,
                new InetSocketAddress[]{new InetSocketAddress(node[0], Integer.parseInt(node[1]))});
        return new TongRedisClientImpl(pool);
    }

    private static KtRedisClient buildTongRdsCluster(RedisProperties properties) {
        String password = properties.getServerAuth();
        // Node strings map to addresses in configuration order, and all of them go to a single
        // PooledClient.
        InetSocketAddress[] nodes = properties.getNodes().stream().map(nodeStr -> {
            String[] node = parseRedisHosts(nodeStr, true);
            return new InetSocketAddress(node[0], Integer.parseInt(node[1]));
        }).toArray(InetSocketAddress[]::new);

        PooledClient pool = new PooledClient(properties.isSsl(), StringUtils.hasText(password), password, nodes);
        return new TongRedisClientImpl(pool);
    }
}

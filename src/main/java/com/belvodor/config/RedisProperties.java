package com.belvodor.config;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * redis配置
 *
 */
@ConfigurationProperties(prefix = RedisProperties.REDIS_CONFIG_PREFIX)
@Getter
@Setter
@EqualsAndHashCode
public class RedisProperties {

    /**
     * This prefix must match the one written in the conditional expressions of
     * RedisAutoConfiguration.
     */
    public static final String REDIS_CONFIG_PREFIX = "redis-config";

    /**
     * 服务器类型：默认为0,东方通为1，金蝶为2
     */
    private String serverType;

    /**
     * 服务密码 ,无权限访问则需要配置
     */
    private String serverAuth;
    /**
     * 所使用的数据库
     */
    private int database;

    /**
     * 连接超时时间
     */
    private int timeout;

    /**
     * 读取数据的超时时间
     */
    private int soTimeout;

    /**
     * 最大尝试次数
     */
    private int maxAttempts;

    /**
     * 客户端使用的名称
     */
    private String clientName;

    /**
     * 是否开启ssl
     */
    private boolean ssl;

    /**
     * 连接池配置
     */
    private Pool pool = new Pool();

    /**
     * 节点
     */
    private List<String> nodes;


    /**
     * The password is printed only as a mask, or null when unset. The factory hashes this string
     * and the password into its client cache key, so they decide which configs share a client.
     */
    @Override
    public String toString() {
        return "RedisProperties{" +
                "client=" + serverType +
                ", password='" + (serverAuth == null ? null : "******") + '\'' +
                ", database=" + database +
                ", nodes=[" + nodes +
                "], timeout=" + timeout +
                ", soTimeout=" + soTimeout +
                ", maxAttempts=" + maxAttempts +
                ", clientName=" + clientName +
                ", ssl=" + ssl +
                ", pool=" + pool +
                '}';
    }

    /**
     * Every field defaults to a non-null value. The factory still null-checks each one and keeps
     * the Jedis default for any that is null.
     */
    @Setter
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class Pool {

        private Integer maxActive = 64; // Max allowed connections at a time
        private Integer maxIdle = 32; // Max idle connections kept in the pool
        private Integer minIdle = 16; // Min idle connections kept in the pool
        private Long maxWait = 30000L; // Max wait time in milliseconds

    }
}

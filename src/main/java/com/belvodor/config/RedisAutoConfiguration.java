/*
 * Registers one KtRedisClient bean picked by the redis-config.server-type property, with one bean
 * method for each of the values 0, 1 and 2. Every method logs the bound RedisProperties and then
 * calls KtRedisFactory.getRedisClient. The factory, not the chosen method, reads serverType again
 * and picks the client implementation, so the methods differ only in bean name and log text.
 */
package com.belvodor.config;

import com.belvodor.factory.KtRedisFactory;
import com.belvodor.redis.KtRedisClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 自动装配redis对应的客户端
 *
 */
@Configuration
@EnableConfigurationProperties(value = RedisProperties.class)
public class RedisAutoConfiguration {

    private final static Logger log = LoggerFactory.getLogger(RedisAutoConfiguration.class);

    /**
     * The placeholder is quoted so SpEL compares strings; a server-type other than 0, 1 or 2
     * matches none of the three conditions.
     */
    @Bean
    @ConditionalOnExpression(value = "'${redis-config.server-type}'.equals('0')")
    public KtRedisClient redisClient(RedisProperties properties) {
        // RedisProperties.toString prints the password only as a mask, so the whole configuration
        // can be logged.
        log.info("实例化:默认redis[{}]", properties.toString());
        return KtRedisFactory.getRedisClient(properties);
    }

    @Bean
    @ConditionalOnExpression(value = "'${redis-config.server-type}'.equals('1')")
    public KtRedisClient tongRdsClient(RedisProperties properties) {
        log.info("实例化:东方通redis[{}]", properties.toString());
        return KtRedisFactory.getRedisClient(properties);
    }

    @Bean
    @ConditionalOnExpression(value = "'${redis-config.server-type}'.equals('2')")
    public KtRedisClient apusicRdsClient(RedisProperties properties) {
        log.info("实例化:金蝶redis[{}]", properties.toString());
        return KtRedisFactory.getRedisClient(properties);
    }
}

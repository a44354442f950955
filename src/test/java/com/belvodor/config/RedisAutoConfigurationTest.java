/*
 * Starts ExampleApplication as a full Spring Boot context with redis-config options on its command
 * line and checks which KtRedisClient bean the auto-configuration provides. Server types 0, 1 and
 * 2 each give a client that writes and reads back a key, while type 3 gives no bean at all. The
 * last test runs the example's main and reads the stored value through a client built by
 * KtRedisFactory for the same server type and node.
 */
package com.belvodor.config;

import com.belvodor.example.ExampleApplication;
import com.belvodor.factory.KtRedisFactory;
import com.belvodor.redis.KtRedisClient;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import static com.belvodor.redis.KtRedisClientTest.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The auto-configuration as an application loads it, from spring.factories.
 */
class RedisAutoConfigurationTest {

    /**
     * The same three addresses as KtRedisClientTest.CLUSTER_NODES, given here as one
     * comma-separated option.
     */
    private static final String CLUSTER = "--redis-config.nodes=127.0.0.1:7000,127.0.0.1:7001,127.0.0.1:7002";

    private static ConfigurableApplicationContext run(String serverType, String nodes) {
        // The caller owns the returned context; each test closes it with try-with-resources.
        return SpringApplication.run(ExampleApplication.class, "--redis-config.server-type=" + serverType, nodes,
                "--redis-config.timeout=2000", "--redis-config.so-timeout=2000", "--redis-config.max-attempts=5");
    }

    @Test
    void eachServerTypeGivesAWorkingClient() {
        // Types 0 and 1 both use the standalone server at port 6379; type 2 uses the cluster
        // nodes.
        String[][] typesAndNodes = {{"0", "--redis-config.nodes=127.0.0.1:6379"},
                {"1", "--redis-config.nodes=127.0.0.1:6379"}, {"2", CLUSTER}};
        for (String[] typeAndNodes : typesAndNodes) {
            try (ConfigurableApplicationContext context = run(typeAndNodes[0], typeAndNodes[1])) {
                KtRedisClient client = context.getBean(KtRedisClient.class);
                client.set("{t}auto", typeAndNodes[0]);
                assertEquals(typeAndNodes[0], client.get("{t}auto"));
                client.delete("{t}auto");
            }
        }
    }

    @Test
    void anotherServerTypeGivesNoClient() {
        // The context still starts with type 3, but holds no KtRedisClient, so getBeansOfType
        // gives an empty map where getBean would throw.
        try (ConfigurableApplicationContext context = run("3", "--redis-config.nodes=127.0.0.1:6379")) {
            assertTrue(context.getBeansOfType(KtRedisClient.class).isEmpty());
        }
    }

    @Test
    void exampleApplicationStoresTheGivenValue() {
        // "{t}example" and "stored" are the two non-option arguments that main writes as key and
        // value. main closes its own context before returning, so the check reads through a client
        // from the factory instead.
        ExampleApplication.main(new String[]{"--redis-config.server-type=0", "--redis-config.nodes=127.0.0.1:6379",
                "{t}example", "stored"});
        KtRedisClient client = KtRedisFactory.getRedisClient(properties("0", "127.0.0.1:6379"));
        assertEquals("stored", client.get("{t}example"));
        client.delete("{t}example");
    }
}

package com.belvodor.example;

import com.belvodor.redis.KtRedisClient;

import java.util.List;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例应用: configured by options such as --redis-config.server-type=0
 * --redis-config.nodes=127.0.0.1:6379, it sets the key and value given as its two plain
 * arguments through the KtRedisClient bean and prints the value read back.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            List<String> keyValue = context.getBean(ApplicationArguments.class).getNonOptionArgs();
            KtRedisClient client = context.getBean(KtRedisClient.class);
            client.set(keyValue.get(0), keyValue.get(1));
            System.out.println(client.get(keyValue.get(0)));
        }
    }
}

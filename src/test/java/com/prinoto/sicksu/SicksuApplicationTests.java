/*
 * Loads the full Spring context and checks that exactly two WebClient beans exist, named after
 * their @Bean methods. Adding another WebClient bean or renaming either method fails this test.
 */
package com.prinoto.sicksu;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.web.reactive.function.client.WebClient;

@SpringBootTest
class SicksuApplicationTests {

    @Autowired
    private ApplicationContext context;

    @Test
    void contextLoads() {
        assertThat(context.getBeansOfType(WebClient.class)).containsOnlyKeys("secureWebClient", "insecureWebClient");
    }
}

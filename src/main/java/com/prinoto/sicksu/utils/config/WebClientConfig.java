/*
 * Defines two named WebClient beans from Spring Boot's shared builder. Callers pick one by bean
 * name. The second gets its own Reactor Netty connector, so its TLS settings touch only the calls
 * made through it.
 */
package com.prinoto.sicksu.utils.config;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.Http11SslContextSpec;
import reactor.netty.http.client.HttpClient;

@Configuration
public class WebClientConfig {

    @Bean
    public WebClient secureWebClient(WebClient.Builder builder) {
        // clone() keeps the shared builder unchanged, so the connector set on the other bean never
        // leaks into this one or into later users.
        return builder.clone().build();
    }

    /**
     * 서버 인증서를 검증하지 않는 WebClient (SiteCube 전용)
     */
    @Bean
    public WebClient insecureWebClient(WebClient.Builder builder) {
        // The SSL context is built for HTTP/1.1, and Netty's InsecureTrustManagerFactory takes the
        // place of certificate checks for every host this client calls.
        HttpClient httpClient = HttpClient.create().secure(ssl -> ssl.sslContext(Http11SslContextSpec.forClient()
                .configure(sslBuilder -> sslBuilder.trustManager(InsecureTrustManagerFactory.INSTANCE))));
        return builder.clone().clientConnector(new ReactorClientHttpConnector(httpClient)).build();
    }
}

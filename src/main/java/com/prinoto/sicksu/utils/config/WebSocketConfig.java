/*
 * Sets up STOMP over WebSocket. Browsers connect at one endpoint, and Spring's in-memory broker
 * relays each message sent to a /sub destination to that destination's subscribers. The tests show
 * the server pushing to /sub/tagging through SimpMessagingTemplate.
 */
package com.prinoto.sicksu.utils.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * 메인화면 태깅 알림용 STOMP 설정 (/ws 접속, /sub 구독)
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // No allowed origins are set, so Spring accepts only same-origin handshakes, and without
        // SockJS clients need native WebSocket support.
        registry.addEndpoint("/ws");
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // The simple broker keeps subscriptions in memory, so they are lost on restart and are not
        // shared between instances.
        registry.enableSimpleBroker("/sub");
    }
}

/*
 * Obtains client-credentials access tokens from the Apigee endpoint, one per TokenType, and caches
 * them. getToken looks in the Caffeine cache and, on a miss, calls fetchToken. fetchToken picks
 * the client id and secret for the type, builds a Basic authorization header and POSTs a
 * grant_type=client_credentials form through the shared WebClient. The response becomes a
 * ready-to-send authorization value made of the token type, a space and the access token, and
 * failures are rethrown as TokenRequestException.
 */
package com.prinoto.sicksu.external.apigee;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.prinoto.sicksu.external.apigee.dto.ApigeeTokenErrorResponseDto;
import com.prinoto.sicksu.external.apigee.dto.ApigeeTokenResponseDto;
import com.prinoto.sicksu.utils.enums.TokenType;
import com.prinoto.sicksu.utils.exception.TokenRequestException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
@Slf4j
public class ApigeeTokenService {
    private final WebClient secureWebClient;
    /**
     * Entries expire 120 minutes after being written, whatever expires_in the response reports.
     * The size bound equals the number of TokenType constants, so the cache has room for one token
     * per type.
     */
    private final Cache<TokenType, String> tokenCache = Caffeine.newBuilder()
            .expireAfterWrite(120, TimeUnit.MINUTES)
            .maximumSize(TokenType.values().length)
            .build();
    @Value("${apigee.url}")
    private String apigeeUrl;
    /**
     * Each TokenType has its own client id and secret pair; fetchToken selects the pair through
     * its switch.
     */
    @Value("${apigee.employee-client-id}")
    private String employeeClientId;
    @Value("${apigee.employee-client-secret}")
    private String employeeClientSecret;
    @Value("${apigee.meal-client-id}")
    private String mealClientId;
    @Value("${apigee.meal-client-secret}")
    private String mealClientSecret;
    @Value("${apigee.workday-client-id}")
    private String workdayClientId;
    @Value("${apigee.workday-client-secret}")
    private String workdayClientSecret;

    public String getToken(TokenType tokenType) {
        // Caffeine runs the loader once per missing key while concurrent callers for the same type
        // wait for it. If fetchToken throws, nothing is cached and the exception reaches the
        // caller. If it returns null, nothing is stored and null is returned.
        return tokenCache.get(tokenType, this::fetchToken);
    }

    public String fetchToken(TokenType tokenType) {
        // The switch expression has no default, so adding a TokenType constant stops compilation
        // until a case for it is added here.
        String authorizationHeader = switch (tokenType) {
            case EMPLOYEE -> buildAuthorizationHeader(employeeClientId, employeeClientSecret);
            case MEAL -> buildAuthorizationHeader(mealClientId, mealClientSecret);
            case WORKDAY -> buildAuthorizationHeader(workdayClientId, workdayClientSecret);
        };

        try {
            // onStatus logs the error body of any 4xx or 5xx answer and then fails the Mono.
            // block() waits synchronously, so the calling thread is held until Apigee answers. For
            // example, token_type "Bearer" and access_token "abc" map to "Bearer abc".
            return secureWebClient.post()
                    .uri(apigeeUrl)
                    .header(HttpHeaders.AUTHORIZATION, authorizationHeader)
                    .body(BodyInserters.fromFormData("grant_type", "client_credentials"))
                    .retrieve()
                    .onStatus(HttpStatusCode::isError, response ->
                            response.bodyToMono(ApigeeTokenErrorResponseDto.class)
                                    .doOnNext(errorBody -> log.error("Apigee Token Error Response: {}", errorBody))
                                    .then(Mono.error(new TokenRequestException("Apigee Token 발급 실패")))
                    )
                    .bodyToMono(ApigeeTokenResponseDto.class)
                    .map(dto -> dto.getTokenType() + " " + dto.getAccessToken())
                    .block();
        } catch (WebClientResponseException e) {
            // Logs the HTTP status code and raw response body before wrapping the exception.
            log.error("WebClient 응답 오류: status={}, body={}, message={}",
                    e.getStatusCode().value(), e.getResponseBodyAsString(), e.getMessage());
            throw new TokenRequestException("Apigee 요청 실패", e);
        } catch (Exception e) {
            // Any other failure, such as a connection or timeout error, is logged with its stack
            // trace and wrapped in a new TokenRequestException.
            log.error("Apigee 토큰 요청 중 예외 발생: {}", e.getMessage(), e);
            throw new TokenRequestException("Apigee 토큰 발급 중 예외 발생", e);
        }
    }


    /**
     * Builds HTTP Basic credentials: the id and secret are joined by a colon, UTF-8 encoded and
     * then Base64 encoded, so id "a" and secret "b" give "Basic YTpi".
     */
    private String buildAuthorizationHeader(String clientId, String clientSecret) {
        String credentials = clientId + ":" + clientSecret;
        String encoded = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        return "Basic " + encoded;
    }
}

/*
 * Sends blocking HTTP requests through one of two injected WebClient beans and converts the
 * response body to the requested type. post always uses secureWebClient and sends the token as
 * Authorization. get uses insecureWebClient only for RequestType.SITE_CUBE and adds headers
 * according to the type. Both methods go through executeRequest, which waits up to 3 seconds and
 * rethrows failures wrapped in RuntimeException.
 */
package com.prinoto.sicksu.utils.component;

import com.prinoto.sicksu.utils.enums.RequestType;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatusCode;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.util.UriBuilder;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

/**
 * <p>WebClient 요청 공통 처리</p>
 * @methodName post
 * @methodName get
 * */

@Slf4j
@Component
@RequiredArgsConstructor
public class WebClientComponent {

    private final WebClient secureWebClient;
    private final WebClient insecureWebClient;

    /**
     * These credentials are used only to build the Basic header for WORKDAY GET requests.
     */
    @Value("${workday.id}")
    private String workdayId;
    @Value("${workday.pw}")
    private String workdayPw;

    public <T, R> R post(String uri, String token, T requestBody, Class<R> responseType) {
        WebClient.ResponseSpec responseSpec = secureWebClient.post()
                .uri(uri)
                .header("Authorization", token)
                .bodyValue(requestBody)
                .retrieve();

        return executeRequest(responseSpec, responseType);
    }

    public <R> R get(RequestType type
            , String uri
            , String token
            , Map<String, String> queryParams
            , Class<R> responseType) {
        //웹클라이언트 분기 초기화
        WebClient webClient = RequestType.SITE_CUBE.equals(type)
                ? insecureWebClient : secureWebClient;

        // The lambda ignores the supplied builder and builds the URI from the full uri string,
        // which fromHttpUrl requires to be an absolute http or https URL; a null queryParams map
        // adds no parameters.
        WebClient.RequestHeadersSpec<?> request = webClient.get()
                .uri(builder -> {
                    UriBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(uri);
                    if (queryParams != null) {
                        queryParams.forEach(uriBuilder::queryParam);
                    }
                    return uriBuilder.build();
                });

        // 전달된 Requesttype 에 따른 헤더 분기 처리
        switch (type) {
            // WORKDAY sends two headers, the caller's token and a Basic header built from the
            // configured credentials; any type other than these two sends no extra header, and a
            // null type throws at this switch.
            case WORKDAY -> request.header("Authorization", token)
                    .header("Authorization_workday", buildAuthorizationHeader(workdayId,workdayPw));
            case SITE_CUBE -> request.header("login_token", token);
            default -> {
            }
        }
        WebClient.ResponseSpec responseSpec = request.retrieve();
        return executeRequest(responseSpec, responseType);
    }

    /**
     * Error statuses log the response body and fail with "API 요청 실패", a response slower than 3
     * seconds fails with a timeout, and an empty body makes block return null.
     */
    private <R> R executeRequest(WebClient.ResponseSpec responseSpec, Class<R> responseType) {
        try {
            return responseSpec
                    .onStatus(HttpStatusCode::isError, response ->
                            response.bodyToMono(String.class)
                                    .doOnNext(errorBody -> log.error("WebClient 오류 응답: {}", errorBody))
                                    .then(Mono.error(new RuntimeException("API 요청 실패")))
                    )
                    .bodyToMono(responseType)
                    .timeout(Duration.ofSeconds(3)) // 응답 대기 최대시간 3초
                    .block();
        } catch (WebClientResponseException e) {
            log.error("WebClient 응답 오류: status={}, body={}, message={}", e.getStatusCode().value(), e.getResponseBodyAsString(), e.getMessage());
            throw new RuntimeException("API 호출 실패", e);
        } catch (Exception e) {
            // Every other failure, including the error-status and timeout cases, is logged with
            // its stack trace and rethrown wrapped, so callers receive a RuntimeException carrying
            // the cause.
            log.error("API 호출 중 예외 발생: {} - {}", e.getClass().getSimpleName(), e.getMessage(), e);
            throw new RuntimeException("API 호출 중 예외 발생", e);
        }
    }

    /**
     * Example: id "a" and pw "b" give "a:b", whose UTF-8 bytes encode to YTpi, so the header is
     * "Basic YTpi".
     */
    private String buildAuthorizationHeader(String workdayId, String workdayPw) {
        // user:password 형태로 문자열을 만들고
        String credentials = workdayId + ":" + workdayPw;
        // UTF-8 기준으로 바이트 배열로 변환
        String encoded = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        // "Basic " + Base64 결과 → Authorization 헤더에 사용
        return "Basic " + encoded;
    }
}

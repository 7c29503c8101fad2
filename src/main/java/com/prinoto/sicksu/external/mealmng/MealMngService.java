/*
 * Wraps the remote meal, employee-info and employee-photo HTTP APIs behind synchronous methods.
 * Each call first gets a cached Apigee token of the matching TokenType. It then hands the HTTP
 * exchange to WebClientComponent with the configured base URL, plus a path for the meal calls. The
 * offline batch sends queued meal-use records one after another and puts an OFFLINE_SEND_ERROR
 * result in place of any failed send, so the returned list stays aligned with the input.
 */
package com.prinoto.sicksu.external.mealmng;

import com.prinoto.sicksu.external.apigee.ApigeeTokenService;
import com.prinoto.sicksu.meal.domain.dto.request.EmployeeInfoRequestDto;
import com.prinoto.sicksu.meal.domain.dto.request.EmployeePhotoRequestDto;
import com.prinoto.sicksu.meal.domain.dto.request.MealTimeRequestDto;
import com.prinoto.sicksu.meal.domain.dto.request.MealUseRequestDto;
import com.prinoto.sicksu.meal.domain.dto.response.EmployeeInfoResponseDto;
import com.prinoto.sicksu.meal.domain.dto.response.EmployeePhotoResponseDto;
import com.prinoto.sicksu.meal.domain.dto.response.EmployeePhotoWrapperResponseDto;
import com.prinoto.sicksu.meal.domain.dto.response.MealTimeResponseDto;
import com.prinoto.sicksu.meal.domain.dto.response.MealUseOfflineResponseDto;
import com.prinoto.sicksu.meal.domain.dto.response.MealUseResponseDto;
import com.prinoto.sicksu.utils.component.WebClientComponent;
import com.prinoto.sicksu.utils.enums.RequestType;
import com.prinoto.sicksu.utils.enums.TokenType;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
@Slf4j
public class MealMngService {
    // 오프라인 전송 실패 시 결과 메시지 (일괄처리가 미전송으로 남길 행을 가림)
    public static final String OFFLINE_SEND_ERROR = "에러 발생";

    private final ApigeeTokenService apigeeTokenService;
    private final WebClientComponent webClientComponent;

    /**
     * mealUrl gets /set-time, /use or /use-offline appended, while employeeUrl and
     * employeePhotoUrl are used exactly as configured.
     */
    @Value("${employee.url}")
    private String employeeUrl;

    @Value("${meal.url}")
    private String mealUrl;

    @Value("${photo.url}")
    private String employeePhotoUrl;

    // 유형별 Apigee 토큰 조회
    private String getToken(TokenType type) {
        // The token comes from the shared cache, so an HTTP token request happens only when the
        // entry for the type is missing or expired.
        return apigeeTokenService.getToken(type);
    }

    /**
     * Sends only the reader number to /set-time, authorized with a MEAL token.
     */
    public MealTimeResponseDto mealTime(Integer readerNo) {
        MealTimeRequestDto requestDto = MealTimeRequestDto.builder()
                .readerNo(readerNo)
                .build();

        return webClientComponent.post(mealUrl + "/set-time", getToken(TokenType.MEAL), requestDto, MealTimeResponseDto.class);
    }

    public EmployeeInfoResponseDto employeeInfo(EmployeeInfoRequestDto requestDto) {
        // Forwards the request DTO unchanged to the employee endpoint with an EMPLOYEE token.
        return webClientComponent.post(employeeUrl, getToken(TokenType.EMPLOYEE), requestDto, EmployeeInfoResponseDto.class);
    }

    public EmployeePhotoResponseDto employeePhoto(EmployeePhotoRequestDto requestDto) {
        // Map.of rejects null values, so a request without an eeid fails here with a
        // NullPointerException before any HTTP call is made.
        Map<String, String> params = Map.of(
                "eeid", requestDto.getEeid(),
                "format", "json"
        );

        // list 형태 deserialize
        EmployeePhotoWrapperResponseDto result = webClientComponent.get(
                RequestType.WORKDAY,
                employeePhotoUrl,
                getToken(TokenType.WORKDAY),
                params,
                EmployeePhotoWrapperResponseDto.class
        );

        // The photo endpoint answers with a list wrapper. Only the first entry is returned, and
        // null is returned when the response or its list is null or empty.
        if (!ObjectUtils.isEmpty(result) && !ObjectUtils.isEmpty(result.getReportEntry())) {
            return result.getReportEntry().get(0);
        }

        return null;
    }

    public MealUseResponseDto mealUse(MealUseRequestDto requestDto) {
        // Single online meal use; unlike the offline batch, errors from the call propagate to the
        // caller.
        return webClientComponent.post(mealUrl + "/use", getToken(TokenType.MEAL), requestDto, MealUseResponseDto.class);
    }

    public MealUseOfflineResponseDto mealUseOffline(List<MealUseRequestDto> requestDtoList) {
        // Each record becomes a lazy Mono through fromCallable, so nothing is sent until
        // Flux.concat subscribes. The token is looked up again for every record, which picks up a
        // refreshed token in the middle of a batch.
        List<Mono<MealUseResponseDto>> responseMonoList = requestDtoList.stream()
                .map(dto -> Mono.fromCallable(
                                        () -> webClientComponent.post(
                                                mealUrl + "/use-offline",
                                                getToken(TokenType.MEAL),
                                                dto,
                                                MealUseResponseDto.class
                                        )
                                )
                                .onErrorResume(e -> {
                                    log.error("오프라인 API 에러: {}", dto, e);
                                    // One record's failure does not stop the batch: the error is
                                    // logged and the record's slot gets a result with code 1 and
                                    // OFFLINE_SEND_ERROR.
                                    return Mono.just(new MealUseResponseDto(1, OFFLINE_SEND_ERROR, "Error"));
                                })
                )
                .toList();

        // concat subscribes to one Mono at a time and keeps input order, so records are sent
        // sequentially and result i belongs to request i. An empty input list yields an empty
        // result list.
        List<MealUseResponseDto> responseList = Flux.concat(responseMonoList)
                .collectList()
                .block();

        return MealUseOfflineResponseDto.builder()
                .resultList(responseList)
                .build();
    }
}

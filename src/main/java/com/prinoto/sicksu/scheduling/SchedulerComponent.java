/*
 * Runs the offline meal-use batch on a Spring cron schedule, hands all the work to
 * MealDeviceServiceTx.mealUseOffline, and logs the record count the service returns.
 */
package com.prinoto.sicksu.scheduling;

import com.prinoto.sicksu.meal.service.MealDeviceServiceTx;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class SchedulerComponent {

    private final MealDeviceServiceTx mealDeviceServiceTx;

    /**
     * 오프라인 식수 데이터 일괄처리
     */
    @Scheduled(cron = "0 55 23 * * 1-5")
    public void mealUseOfflineBatch() {
        // The cron expression above fires at 23:55:00, Monday to Friday only, so nothing runs on
        // Saturday or Sunday.
        log.info("==================== 오프라인 식수 데이터 일괄처리 시작 ====================");
        int resultCnt = mealDeviceServiceTx.mealUseOffline();
        log.info("오프라인 식수 데이터 일괄처리 실행 갯수: {}", resultCnt);
        log.info("==================== 오프라인 식수 데이터 일괄처리 종료 ====================");
    }

}

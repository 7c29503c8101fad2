/*
 * Exposes two GET endpoints under /secret for manual checks. One returns the Apigee authorization
 * value for a TokenType, and the other passes raw tagging data to
 * MealDeviceService.employeeTagging; both log their input first.
 */
package com.prinoto.sicksu.external.mealmng;

import com.prinoto.sicksu.external.apigee.ApigeeTokenService;
import com.prinoto.sicksu.meal.service.MealDeviceService;
import com.prinoto.sicksu.utils.enums.TokenType;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/secret")
@RequiredArgsConstructor
@Slf4j
public class TestController {
    private final ApigeeTokenService apigeeTokenService;
    private final MealDeviceService mealDeviceService;

    @GetMapping("/test-token")
    public String testToken(@RequestParam TokenType tokenType) {
        log.info("tokenType = ({})", tokenType);
        // Goes through getToken, so a cached value is returned and Apigee is called only on a
        // cache miss.
        return apigeeTokenService.getToken(tokenType);
    }

    @GetMapping("/test-tagging")
    public void taggingTest(@RequestParam String taggingData) {
        log.info("taggingData = ({})", taggingData);
        mealDeviceService.employeeTagging(taggingData);
    }
}

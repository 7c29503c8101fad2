/*
 * Serves the meal device's web view. The page routes fill a Model and render the main or
 * employee-input template, while the @ResponseBody routes write strings, JSON or a boolean
 * straight to the response. Reads and meal use go through MealDeviceService, saving the device id
 * goes through MealDeviceServiceTx, and the serial status comes from SerialRun. Each handler makes
 * exactly one delegate call.
 */
package com.prinoto.sicksu.meal.controller;

import com.prinoto.sicksu.meal.domain.dto.request.EmployeeInfoRequestDto;
import com.prinoto.sicksu.meal.domain.dto.request.MealUseRequestDto;
import com.prinoto.sicksu.meal.domain.dto.response.EmployeeInfoResponseDto;
import com.prinoto.sicksu.meal.domain.dto.response.MealUseResponseDto;
import com.prinoto.sicksu.meal.service.MealDeviceService;
import com.prinoto.sicksu.meal.service.MealDeviceServiceTx;
import com.prinoto.sicksu.serial.SerialRun;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Webview Controller
 */
@Controller
@RequiredArgsConstructor
public class MealDeviceController {

    private final MealDeviceService mealDeviceService;
    private final MealDeviceServiceTx mealDeviceServiceTx;
    private final SerialRun serialRun;

    //    메인 페이지
    @GetMapping("/")
    public String index(Model model) {
        model.addAttribute("mainInfo", mealDeviceService.mainInfo());
        return "main";
    }

    //     접속 환경 설정
    @ResponseBody
    @PostMapping("/auth-check")
    public String adminPwdCheck(@RequestParam String adminPwd) {
        return mealDeviceService.adminPwdCheck(adminPwd);
    }

    @ResponseBody
    @PostMapping("/device-save")
    public String saveDeviceId(@RequestParam Integer deviceId) {
        return mealDeviceServiceTx.saveDeviceId(deviceId);
    }

//  시간 체크 및 팝업 페이지 반환
    @ResponseBody
    @GetMapping("/time-check")
    public String mealTime() {
        // Because of @ResponseBody, the returned string is written as the body instead of being
        // resolved as a view name.
        return mealDeviceService.isMealTime();
    }

    @GetMapping("/employee-input")
    public String employeeIdInput(Model model,
                                  @RequestParam(required = false) String taggingType,
                                  @RequestParam(required = false) String taggingEeid,
                                  @RequestParam(required = false) String screenType) {
        // Optional parameters that are absent bind as null, so the template must handle null
        // taggingType and taggingEeid.
        model.addAttribute("taggingType", taggingType);
        model.addAttribute("taggingEeid", taggingEeid);
        // 화면은 employee-input 고정 (요청값으로 뷰 이름을 고르지 않음)
        return "employee-input";
    }

    @ResponseBody
    @PostMapping("/employee-info")
    public EmployeeInfoResponseDto employeeInfo(@RequestBody EmployeeInfoRequestDto requestDto) {
        return mealDeviceService.employeeInfo(requestDto);
    }


    @ResponseBody
    @PostMapping("/meal-use")
    public MealUseResponseDto mealUse(@RequestBody MealUseRequestDto requestDto) {
        return mealDeviceService.mealUse(requestDto);
  }

    @ResponseBody
    @GetMapping("/serial-status")
    public boolean getStatus() {
        // Reports the connection flag as it stands at call time, written as JSON true or false.
        return serialRun.getIsConnected();
    }
}

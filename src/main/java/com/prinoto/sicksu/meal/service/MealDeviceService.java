/*
 * Backs a meal-card reader device, using the most recently updated MealTime row as its current
 * configuration (reader number, name, meal period and counter). Screen queries read that row, and
 * employee lookups go through MealMngService with the name and ID masked afterwards. A card tag is
 * turned into an employee number by SiteCube and pushed as a URL to STOMP subscribers. Meal use
 * sends the request to MealMngService, drives the warning light, and updates the counter through
 * MealDeviceServiceTx. A failed server call is stored for offline resending.
 */
package com.prinoto.sicksu.meal.service;

import com.prinoto.sicksu.external.mealmng.MealMngService;
import com.prinoto.sicksu.external.sitecube.SiteCubeService;
import com.prinoto.sicksu.external.sitecube.dto.SiteCubeResponseDto;
import com.prinoto.sicksu.meal.domain.dto.request.EmployeeInfoRequestDto;
import com.prinoto.sicksu.meal.domain.dto.request.EmployeePhotoRequestDto;
import com.prinoto.sicksu.meal.domain.dto.request.MealUseRequestDto;
import com.prinoto.sicksu.meal.domain.dto.response.EmployeeInfoResponseDto;
import com.prinoto.sicksu.meal.domain.dto.response.EmployeePhotoResponseDto;
import com.prinoto.sicksu.meal.domain.dto.response.MealUseResponseDto;
import com.prinoto.sicksu.meal.domain.entity.MealTime;
import com.prinoto.sicksu.meal.repository.MealTimeRepository;
import com.prinoto.sicksu.serial.WarningLight;
import com.prinoto.sicksu.utils.enums.StatusType;
import com.prinoto.sicksu.utils.util.TimeUtil;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
@RequiredArgsConstructor
@Slf4j
public class MealDeviceService {
	private final MealMngService mealMngService;
	private final SiteCubeService siteCubeService;
	private final MealTimeRepository mealTimeRepository;
	private final SimpMessagingTemplate messagingTemplate;
	
	/**
	 * Injected from the admin-pwd property and compared only in adminPwdCheck.
	 */
	@Value("${admin-pwd}")
	private String adminPwd;
	/**
	 * The counter update and the offline queue write are delegated to this separate bean, whose
	 * methods carry the transactional annotations.
	 */
	private final MealDeviceServiceTx mealDeviceServiceTx;
	
	// 가장 최근에 갱신된 장비 식사시간 정보 조회 (없으면 null)
	private MealTime mealTimeInfo() {
		MealTime entity = mealTimeRepository.findTopByOrderByUpdateDtDesc();
		// For a single entity, isEmpty is true only for null, so this returns the row or null;
		// every caller treats null as "device not configured".
		return !ObjectUtils.isEmpty(entity) ? entity : null;
	}
	
	/**
	 * @return : cafeName : 장비명
	 * @return : mealType : 식사시간(명칭)
	 * @return : readerCount : 누적카운터
	 * @return : nowDate : 현재일자
	 * */
	public Map<String, Object> mainInfo() {
		Map<String, Object> result = new HashMap<>();
		
		MealTime entity = mealTimeInfo();
		
		// With no configuration the screen gets defaults: count 0, mealType "준비중", readerNo null,
		// cafeName "".
		result.put("readerCount", entity != null ? entity.getReaderCount().intValue() : 0);
		result.put("mealType", entity != null ? entity.getMealTimeName().getMealTypeName() : "준비중");
		result.put("readerNo", entity != null ? entity.getReaderNo() : null);
		result.put("cafeName", entity != null ? entity.getReaderName() : "");
		result.put("nowDate", TimeUtil.getNowDateToString());
		
		log.info("readerNo: {}", result.get("readerNo"));
		
		return result;
	}
	
	public String adminPwdCheck(String adminPwd) {
		// The argument is the receiver, so the result is the enum name "OK" on an exact match and
		// "NO" otherwise.
		return adminPwd.equals(this.adminPwd) ? StatusType.OK.name() : StatusType.NO.name();
	}

	
	// 식사시간 여부 확인
	public String isMealTime() {
		MealTime entity = mealTimeInfo();
		// "NO" covers both a missing configuration and a row whose isMealTime() is false.
		return entity != null && entity.isMealTime() ? StatusType.OK.name() : StatusType.NO.name();
	}
	
	
	// 임직원 정보 조회
	public EmployeeInfoResponseDto employeeInfo(EmployeeInfoRequestDto requestDto) {
		// Any exception here, from the remote lookup or from the masking below, yields a response
		// carrying only type and status OFFLINE.
		try {
			// 임직원 정보 조회
			EmployeeInfoResponseDto result = mealMngService.employeeInfo(requestDto);
		
			// 성명 및 사번 마스킹 //	
			if(result.getEeid() == null) {
				// A null eeid means the employee was not found, so no photo is fetched and no
				// masking is done.
				result.setStatus(StatusType.NO.name());
			}else {
				result.setStatus(StatusType.OK.name());
				
				// 사진 조회 (마스킹 전 사번)
				EmployeePhotoResponseDto photo = mealMngService.employeePhoto(new EmployeePhotoRequestDto(result.getEeid()));
				result.setEmployeePhoto(photo != null ? photo.getPhoto() : null);
				
				// Masks the last character of a two- or three-character name, e.g. "ABC" becomes
				// "AB*" and "AB" becomes "A*"; other lengths are left as they are.
				if(result.getNameKor().length() == 3) {
					result.setNameKor(result.getNameKor().substring(0, 2) + "*");
				}else if(result.getNameKor().length() == 2) {
					result.setNameKor(result.getNameKor().substring(0, 1) + "*");
				}
				
				// Keeps the first five characters, e.g. "1234567" becomes "12345**". An eeid
				// shorter than five characters makes substring throw, and the catch then returns
				// OFFLINE.
				result.setEeid(result.getEeid().substring(0, 5) + "**");
			}
			
			result.setType(requestDto.getType());
								
			return result;
			
		}catch(Exception e) {
			log.error("직원 정보 조회중 에러발생 : {}", e.getMessage());
			return EmployeeInfoResponseDto.builder()
									.type(requestDto.getType())
									.status(StatusType.OFFLINE.name())
									.build(); 
		}		
	}
	
	
	
	// 직원 태깅처리요청
	public void employeeTagging(String taggingData) {	
		
		
		// Falls back to the first seven characters of the raw tag when SiteCube gives no user ID.
		String sabun = siteCubeCallForSabun(taggingData); // 사번
		
		log.info("식수 사용처리할 사원번호: {}", sabun);
		
		// Without a configuration the device is sent to "/". Otherwise it goes to the
		// employee-input page with taggingType=T and the resolved number.
		String url = mealTimeInfo() == null ? "/" : "/employee-input?taggingType=T&taggingEeid=" + sabun;
		
		messagingTemplate.convertAndSend("/sub/tagging", url);
	
	}
	
	/**
	 * @param taggingData
	 * @return 사번(empNo)
	 */
	private String siteCubeCallForSabun(String taggingData) {
		SiteCubeResponseDto result = null;
		
		// Exceptions are only logged, so a failed call ends in the same fallback as an empty
		// answer.
		try {
			result = siteCubeService.siteCubeInfo(taggingData);
		} catch (Exception e) {
			log.error("사이트큐브 조회중 에러발생 : {}", e.getMessage());
		}
		
		if(result == null || result.getCard() == null || result.getCard().getUserId() == null) {
			log.warn("사이트큐브 사번 조회 실패 - 태깅데이터: {}", taggingData);
			// A tag shorter than seven characters makes substring throw, and nothing in this class
			// catches it.
			return taggingData.substring(0, 7);
		}
		
		log.warn("사이트큐브 사번 조회 성공");
		return result.getCard().getUserId();
	}
	
	
	// 식사사용 처리
	public MealUseResponseDto mealUse(MealUseRequestDto requestDto) {
		WarningLight warninglight = new WarningLight();
		
		// 시스템에서 등록한 readerNo
		MealTime entity = mealTimeInfo();		
		
		// 등록된 식사시간 정보가 없을 시
		if(entity == null) {
			// Status 9 means no device configuration: the server is not called and the light is
			// not set.
			return MealUseResponseDto.builder()
					.status(9)
					.build();
		}
		
		// 시스템에서 등록한 readerNo 등록
		requestDto.setReaderNo(entity.getReaderNo());		
		
		MealUseResponseDto result = null;
		try {
			log.info("식수 사용 처리할 requestDto: {}", requestDto);
			
			// 임직원 식수사용처리 요청 //
			result = mealMngService.mealUse(requestDto);
			
			// 성공 시
			if(result.getStatus() != null) {
				log.info("식수 사용 처리결과 상태: {}", result.getStatus());
				
				// The server's status code is passed straight to the light, e.g. status 0 lights
				// with (0, 1).
				warninglight.setLight(result.getStatus(), 1);
				// Throws if the configured reader row has since disappeared; the catch then
				// returns the server result without queueing.
				mealDeviceServiceTx.setReaderCount(entity.getReaderNo(), result);
				setMessageEng(result);
			}			
			
			return result;
			
		}catch(Exception e) {
			log.error("식수 사용처리중 에러발생 : {}", e.getMessage());
			// The server already answered (a later local step failed): return its result, nothing to
			// queue.
			if(result != null) {
				return result;
			}
			// Only a failed server call is queued for offline sending.
			warninglight.setLight(1, 1);
			
			// 오프라인 데이터 저장
			try {
				mealDeviceServiceTx.saveOfflineData(requestDto);
			} catch (Exception ex) {
				log.error("오프라인 데이터 저장 실패", ex);
			}
			
			// Status 1 matches the light set above; the Korean and English texts both report a
			// network error.
			return MealUseResponseDto.builder().status(1).message("통신 오류가 발생했습니다.").messageEng("Network error occurred.").build();
		}			
	}


	private void setMessageEng(MealUseResponseDto result) {
		// Status 0 (OK) and 1 results are translated; other statuses keep their existing messageEng.
		if(result.getStatus() == 0 || result.getStatus() == 1) {
			// Only an exact message match sets messageEng, and an unmatched message leaves it
			// unchanged. A null message makes the string switch throw NullPointerException, so
			// mealUse returns the result untranslated.
			switch(result.getMessage()) {
				case "ID TAGGING불가":
					result.setMessageEng("ID Tagging not available");
					break;							
				case "KEYIN불가":
					result.setMessageEng("Manual input not available");
					break;							
				case "취식불가":
					result.setMessageEng("Not available");
					break;
				case "같은끼니불가":
					result.setMessageEng("Not available at the same meal time");
					break;
				case "~분 뒤 사용가능":
					result.setMessageEng("Available after ~ minutes");
					break;
				case "등록된 ID아님":
					result.setMessageEng("Non-identifying ID");
					break;
				case "야식이용불가":
					result.setMessageEng("Not available for late-night meal");
					break;
				case "월제한초과":
					result.setMessageEng("Monthly meal usage exceeded");
					break;
				case "일사용초과":
					result.setMessageEng("Daily meal usage exceeded");
					break;
				case "일제한초과":
					result.setMessageEng("Daily meal limitation exceeded");
					break;
				case "조식이용불가":
					result.setMessageEng("Not available for breakfast");
					break;
				case "중식이용불가":
					result.setMessageEng("Not available for lunch");
					break;
				case "중복사용":
					result.setMessageEng("No duplicate use allowed");
					break;
				case "석식이용불가":
					result.setMessageEng("Not available for dinner");
					break;
				case "취식시간아님":
					result.setMessageEng("It is not meal service hours");
					break;
				// This and the previous message share one English text, as do the three
				// non-working-day messages below.
				case "취식불가시간":
					result.setMessageEng("It is not meal service hours");
					break;
				case "취식불가지역":
					result.setMessageEng("Not avaibale area to use");
					break;
				case "사용끼니초과":
					result.setMessageEng("Meal usage exceeded");
					break;
				case "MAX 일3식":
					result.setMessageEng("Maximum daily limit(3) exceeded");
					break;
				case "OK":
					result.setMessageEng("OK");
					break;
				case "PAYCO 사용 후 3시간이내 취식불가":
					result.setMessageEng("Not available within 3hours of PAYCO usage");
					break;
				case "휴무일 사용불가":
					result.setMessageEng("Not available on non-working day");
					break;
				case "휴무일 입력불가":
					result.setMessageEng("Not available on non-working day");
					break;
				case "휴무일 사용초과":
					result.setMessageEng("Not available on non-working day");
					break;
			}
		}
	}
}

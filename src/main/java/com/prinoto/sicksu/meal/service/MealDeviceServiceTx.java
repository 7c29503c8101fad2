package com.prinoto.sicksu.meal.service;

import com.prinoto.sicksu.external.mealmng.MealMngService;
import com.prinoto.sicksu.meal.domain.dto.request.MealUseRequestDto;
import com.prinoto.sicksu.meal.domain.dto.response.MealTimeResponseDto;
import com.prinoto.sicksu.meal.domain.dto.response.MealUseOfflineResponseDto;
import com.prinoto.sicksu.meal.domain.dto.response.MealUseResponseDto;
import com.prinoto.sicksu.meal.domain.entity.MealTime;
import com.prinoto.sicksu.meal.domain.entity.MealUseOffline;
import com.prinoto.sicksu.meal.repository.MealTimeRepository;
import com.prinoto.sicksu.meal.repository.MealUseOfflineRepository;
import com.prinoto.sicksu.utils.enums.StatusType;

import jakarta.transaction.Transactional;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * Transactional operations live in their own bean so calls from MealDeviceService pass through the
 * Spring transaction proxy.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class MealDeviceServiceTx {
	private final MealMngService mealMngService;
	private final MealTimeRepository mealTimeRepository;	
	private final MealUseOfflineRepository mealUseOfflineRepository;
	
	@Transactional	
	public String saveDeviceId(Integer readerNo) {		
		try {
			String status;
			
			MealTimeResponseDto dto = mealMngService.mealTime(readerNo);			
			
			// An empty response stores nothing and returns NO; any exception returns ERROR instead
			// of propagating.
			if(!ObjectUtils.isEmpty(dto)) {
				status = StatusType.OK.name();
				mealTimeRepository.save(MealTime.toEntity(dto));
			}else {
				status = StatusType.NO.name();
			}		
			
			return status;
		}catch(Exception e) {
			log.error("에러 발생");
			return StatusType.ERROR.name();
		}
	}
	
	@Transactional
	public void setReaderCount(Integer readerNo, MealUseResponseDto result) {
		// readerNo is used as the primary key; a missing row throws NoSuchElementException.
		MealTime entity = mealTimeRepository.findById(readerNo).orElseThrow();		
		// The change on the managed entity is flushed on commit, so no explicit save is needed.
		entity.setReaderCount(result);
	}
	
	@Transactional
	public void saveOfflineData(MealUseRequestDto requestDto) {
		mealUseOfflineRepository.save(requestDto.toMealUseOfflineEntity());
		
	}
	@Transactional
	public int mealUseOffline() {   // 아직 전송되지 않은(useYn N) 오프라인 데이터를 조회하여 전송하는 메서드
		// Earlier days' rows (a weekend, a day whose batch failed) are included until they are sent.
		List<MealUseOffline> offlineData = mealUseOfflineRepository.findByUseYn("N");
		
		log.info("===== 미전송 데이터 [조회] 시작 =====");
		log.info("offlineData: {}", offlineData.size());
		
		if(ObjectUtils.isEmpty(offlineData)) {
			// No unsent rows means no server call.
			return 0;
		}	
		
		
        List<MealUseRequestDto> dtoList = offlineData.stream()
                .map(MealUseOffline::toMealUseRequestDto)
                .toList();
		

		MealUseOfflineResponseDto sendResult = mealMngService.mealUseOffline(dtoList);
		
		log.info("===== 미전송 데이터 [전송] 시작 =====");
		log.info("전송 결과: {}", sendResult);
		log.info("전송 완료된 데이터: {}", sendResult.getResultList().size());
		
		// Results come in the rows' order; a row whose send failed (the OFFLINE_SEND_ERROR fallback) stays N
		// for the next batch. setUseYn is flushed on commit.
		List<MealUseResponseDto> resultList = sendResult.getResultList();
		for(int i = 0; i < offlineData.size(); i++) {
			if(!MealMngService.OFFLINE_SEND_ERROR.equals(resultList.get(i).getMessage())) {
				offlineData.get(i).setUseYn();
			}
		}
		
		// Returns the result count: one per row sent, failed sends included.
		return sendResult.getResultList().size();
	}
}

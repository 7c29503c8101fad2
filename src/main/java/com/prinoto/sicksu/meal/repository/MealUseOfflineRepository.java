/*
 * JPA repository for queued offline meal-use rows keyed by String, found either by an inclusive
 * useTime string range or by their useYn flag.
 */
package com.prinoto.sicksu.meal.repository;

import com.prinoto.sicksu.meal.domain.entity.MealUseOffline;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MealUseOfflineRepository extends JpaRepository<MealUseOffline, String> {
    List<MealUseOffline> findByUseTimeBetween(String todayStart, String todayEnd);

    List<MealUseOffline> findByUseYn(String useYn);
}

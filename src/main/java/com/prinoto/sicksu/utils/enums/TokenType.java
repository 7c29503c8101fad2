package com.prinoto.sicksu.utils.enums;

/**
 * WORKDAY here is separate from RequestType.WORKDAY despite the shared name.
 */
public enum TokenType {
    EMPLOYEE,   // 사원등록토큰
    MEAL,       // 식수등록토큰
    WORKDAY     // 출퇴근등록토큰
}

/*
 * Binds configuration keys under the "device" prefix into these mutable fields, with Lombok
 * generating accessors; any key left unset keeps the default written here.
 */
package com.prinoto.sicksu.utils.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Getter @Setter
@ConfigurationProperties(prefix = "device")
public class DeviceToggleProperties {
    private String instanceId;      // 장치 Instance Id 설정
    private long toggleDelayMs = 1500; // 비활성화/활성화 사이 대기
    private String batPath = "./app/device-toggle.bat";
}

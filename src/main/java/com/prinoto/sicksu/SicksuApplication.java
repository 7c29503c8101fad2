/*
 * Boots the Spring application with scheduled tasks, JPA auditing and the DeviceToggleProperties
 * binding switched on.
 */
package com.prinoto.sicksu;

import com.prinoto.sicksu.utils.config.DeviceToggleProperties;
import com.prinoto.sicksu.utils.config.EnvConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableJpaAuditing
@EnableConfigurationProperties(DeviceToggleProperties.class)
public class SicksuApplication {

	public static void main(String[] args) {
		// Called before SpringApplication.run, so it executes before any Spring bean or bound
		// configuration property exists.
		EnvConfig.getActiveProfile();
		SpringApplication.run(SicksuApplication.class, args);
	}

}

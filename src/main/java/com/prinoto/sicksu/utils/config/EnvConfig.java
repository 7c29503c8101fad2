/*
 * Picks the Spring active profile when the class loads by reading the "profile" key from
 * app/env.properties under the working directory. If the file can't be read, it falls back to dev
 * and shows a warning dialog.
 */
package com.prinoto.sicksu.utils.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JOptionPane;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Configuration;

@Configuration
@Slf4j
public class EnvConfig {

    static { setSpringProfileFromEnvFile(); }

    /**
     * Calling this static method runs the static initializer first, so the property is normally
     * already set when it is read.
     */
    public static String getActiveProfile() {
        return System.getProperty("spring.profiles.active", "dev");
    }

    private static void setSpringProfileFromEnvFile() {
        Path p = Paths.get(System.getProperty("user.dir"), "app", "env.properties");
        // Any IOException, a missing file included, takes the catch path; a readable file with no
        // profile key silently yields dev.
        try (BufferedReader reader = Files.newBufferedReader(p)) {
            Properties props = new Properties();
            props.load(reader);
            String active = props.getProperty("profile", "dev"); // 기본 dev
            System.setProperty("spring.profiles.active", active);
        } catch (IOException e) {
            System.setProperty("spring.profiles.active", "dev");
            log.error("env.properties 파일을 찾을 수 없어서 기본값(dev)을 사용합니다.");
            JOptionPane.showMessageDialog(null,
                    "설정 파일(env.properties)을 찾을 수 없습니다.\n기본 프로필(dev)로 실행됩니다.",
                    "환경설정 누락", JOptionPane.WARNING_MESSAGE);
        }
    }
}

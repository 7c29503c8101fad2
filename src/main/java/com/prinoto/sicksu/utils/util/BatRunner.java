/*
 * Starts a script as a child process with stderr merged into stdout. It reads the combined output
 * to the end and only then waits for the exit code, returning both in a Result.
 */
package com.prinoto.sicksu.utils.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * 장치 비활성화/활성화 BAT 실행기
 */
public class BatRunner {

    public static class Result {
        public final int exitCode;
        public final String output;

        public Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /**
     * batPath 의 스크립트를 실행하고, 장치 Instance Id 와 대기시간(ms)은 환경변수로 전달합니다.
     */
    public Result runToggleBatByEnv(String batPath, String instanceId, long toggleDelayMs)
            throws IOException, InterruptedException {
        // Merging stderr means one stream holds all output, so a full, unread stderr pipe cannot
        // stall the script.
        ProcessBuilder pb = new ProcessBuilder(batPath).redirectErrorStream(true);
        // The process environment map rejects null values with NullPointerException, so a null id
        // is passed as an empty string.
        pb.environment().put("INSTANCE_ID", instanceId == null ? "" : instanceId);
        pb.environment().put("TOGGLE_DELAY_MS", String.valueOf(toggleDelayMs));

        Process process = pb.start();
        String output;
        // The output is read to end-of-stream before waitFor, so a script that writes more than
        // the pipe buffer holds cannot block both sides.
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes(), Charset.defaultCharset());
        }
        return new Result(process.waitFor(), output);
    }
}

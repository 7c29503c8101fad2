/*
 * Keeps a card reader open over a serial port and passes each 8-byte tag, as a hex string, to
 * MealDeviceService.employeeTagging. Every 3 seconds portConnection checks the shared serialPort.
 * If the port is missing or closed, it lights a warning light for 3 seconds and calls read, which
 * finds and opens the port and starts a reader thread. A failed open triggers one background BAT
 * reset through BatRunner, followed by another read. The reader thread closes the port on a read
 * error, so the next check reconnects.
 */
package com.prinoto.sicksu.serial;

import com.fazecast.jSerialComm.SerialPort;
import com.prinoto.sicksu.meal.service.MealDeviceService;
import com.prinoto.sicksu.utils.config.DeviceToggleProperties;
import com.prinoto.sicksu.utils.util.BatRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SerialRun {

    private SerialPort serialPort;
    private final MealDeviceService mealDeviceService;
    private final DeviceToggleProperties props;
    /**
     * Volatile because getIsConnected may be called from other threads; the value reflects the
     * port only as of the last scheduled check.
     */
    private volatile boolean isConnected = false;
    /**
     * Allows at most one reset to be queued or running at a time, and is cleared only in the reset
     * task's finally block.
     */
    private final AtomicBoolean resetting = new AtomicBoolean(false);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final BatRunner batRunner = new BatRunner();

    public SerialRun(MealDeviceService mealDeviceService, DeviceToggleProperties props) {
        this.mealDeviceService = mealDeviceService;
        this.props = props;
    }

    public void trigger(String taggingData) {
        mealDeviceService.employeeTagging(taggingData);
    }

    /**
     * fixedDelay counts from the end of each run, and setLight below blocks for over 3 seconds, so
     * a missing reader is retried about every 6 seconds or longer.
     */
    @Scheduled(fixedDelay = 3000)
    public void portConnection() {
        if (serialPort != null && serialPort.isOpen()) {
            isConnected = true;
        } else {
            isConnected = false;

            WarningLight warninglight = new WarningLight();
            warninglight.setLight(1, 3);

            read();
        }

    }

    private void resetDeviceAndReconnectOnce() {
        // 이미 작업 중이면 스킵
        if (!resetting.compareAndSet(false, true)) {
            return;
        }
        // If the read() inside this task fails to open the port again, its call back here finds
        // the flag still set and returns, so one reset never chains into another.
        executor.submit(() -> {
            try {
                // 1) 포트 안전 종료
                safeClosePort();
                // 2) BAT 실행
                BatRunner.Result r = batRunner.runToggleBatByEnv(
                        props.getBatPath(),
                        props.getInstanceId(),
                        props.getToggleDelayMs()
                );
                // On failure, reconnection is skipped, but finally still clears the flag so that a
                // later failed open can start a new reset.
                if (r.exitCode != 0) {
                    log.error("BAT 실패(exitCode={}): {}", r.exitCode, r.output);
                    return;
                }
                log.info("BAT 성공: {}", r.output);

                // 3) 재연결
                read();
            } catch (Exception e) {
                log.error("BAT 실행/재연결 중 오류", e);
            } finally {
                resetting.set(false);
            }
        });
    }

    private void safeClosePort() {
        try {
            if (serialPort != null && serialPort.isOpen()) {
                serialPort.closePort();
            }
        } catch (Exception ignore) {

        } finally {
            // Nulled even when closing throws, so the reader loop and the next scheduled check
            // both treat the port as gone.
            serialPort = null;
        }
    }

    public boolean getIsConnected() {
        return isConnected;
    }

    public void read() {
        String foundPortName = null;
        SerialPort[] ports = SerialPort.getCommPorts();
        for (SerialPort port : ports) {
            // The first port whose description matches wins, and any other matching ports are
            // ignored.
            if (port.getPortDescription().contains("USB <-> Serial Converter")) {
                foundPortName = port.getSystemPortName();
                break;
            }
        }
        if (foundPortName == null) {
            log.error("연결할 수 있는 리더기를 찾지 못했습니다.");
            return;
        }
        serialPort = SerialPort.getCommPort(foundPortName);

        serialPort.setBaudRate(19200);
        serialPort.setNumDataBits(8);
        serialPort.setParity(SerialPort.NO_PARITY);
        serialPort.setNumStopBits(SerialPort.ONE_STOP_BIT);

        // 타임아웃 설정 (readBytes가 최대 100ms 간 데이터를 기다림)
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);

        if (serialPort.openPort()) {
            log.info("카드리더기 연결 성공: {}", foundPortName);

            Thread readThread = new Thread(() -> {
                // 16진수 문자열로 변환하기 위해 Stream을 사용하거나 직접 덧붙입니다.
                try (ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream()) {

                    byte[] buffer = new byte[1024];

                    while (serialPort != null && serialPort.isOpen()) {

                        // In semi-blocking mode this returns as soon as any bytes arrive, returns
                        // 0 after 100 ms of silence, and returns a negative value on error.
                        int numRead = serialPort.readBytes(buffer, buffer.length);

                        if (numRead > 0) {
                            packetBuffer.write(buffer, 0, numRead);
                        } else if (numRead == 0) {
                            // A silent 100 ms window drops any buffered partial bytes, so a tag
                            // must arrive without such a gap.
                            packetBuffer.reset();
                            continue;
                        } else {
                            // 읽기 오류(장치 분리 등): 포트를 닫아 portConnection이 다시 연결하게 함
                            safeClosePort();
                            break;
                        }

                        // Example: if 12 bytes 01 through 0C are buffered, the loop emits
                        // "0102030405060708" and leaves 09 0A 0B 0C buffered for the next read.
                        while (packetBuffer.size() >= 8) {
                            byte[] fullPacket = packetBuffer.toByteArray();

                            byte[] tagBytes = Arrays.copyOfRange(fullPacket, 0, 8);

                            StringBuilder hexStr = new StringBuilder();
                            for (byte b : tagBytes) {
                                hexStr.append(String.format("%02X", b));
                            }

                            System.out.println("수신된 태그 HEX 문자열: " + hexStr);
                            System.out.println("------------------------");

                            byte[] remaining = Arrays.copyOfRange(fullPacket, 8, fullPacket.length);
                            packetBuffer.reset();
                            packetBuffer.write(remaining, 0, remaining.length);

                            // Runs on the reader thread, so no more bytes are read until
                            // employeeTagging returns.
                            trigger(hexStr.toString());
                        }
                    }
                } catch (Exception e) {
                    log.error("통신 중 에러 발생: {}", e.getMessage());
                } finally {
                    log.error("리더기 스레드 종료");
                }
            });
            readThread.start();
        } else {
            // Opening failed even though the port was listed, so the reset runs asynchronously and
            // this call returns at once.
            resetDeviceAndReconnectOnce();
        }
    }
}

package com.prinoto.sicksu.serial;

import com.fazecast.jSerialComm.SerialPort;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WarningLight {


    private String portName = "COM3"; // 환경에 맞게 수정 (Windows: COM3, Linux: /dev/ttyUSB0 등)
    private static final int BAUD_RATE = 9600;

    // 경광등 제어 코드 (Hex 값)
    private static final byte CMD_ALL_OFF = (byte) 0x00; // 초기화
    private static final byte CMD_CH1_ON  = (byte) 0x11; // CH1 ON
    private static final byte CMD_CH2_ON  = (byte) 0x02; // CH2 ON

    /**
     * 경광등 제어 메인 함수
     * @param success 0: CH1 점등, 그 외: CH2 점등
     * @param seconds 켜져있을 시간
     */
    public void setLight(int success, int seconds) {
        log.info("setLight({}, {})", success, seconds);
        try {
            SerialPort[] ports = SerialPort.getCommPorts();
            log.info("시스템에 연결된 시리얼 포트 목록:");

            for (SerialPort connectedPort : ports) {
                log.info("- 포트 이름: {}", connectedPort.getSystemPortName());
                log.info("  설명: {}", connectedPort.getDescriptivePortName());
                log.info("  포트 ID: {}", connectedPort.getPortDescription());
                log.info("");

                if (connectedPort.getPortDescription().contains("USB-Serial Controller")) {
                    portName = connectedPort.getSystemPortName();
                }

            }

            // 포트 초기화 및 설정
            SerialPort port = SerialPort.getCommPort(portName);
            port.setBaudRate(BAUD_RATE);
            port.setNumDataBits(8);
            port.setNumStopBits(SerialPort.ONE_STOP_BIT);
            port.setParity(SerialPort.NO_PARITY);

            // 포트 열기
            if (!port.openPort()) {
                throw new RuntimeException("시리얼 포트를 열 수 없습니다: " + portName);
            }

            try {
                // 1. 일단 모든 등 끄기 (초기화)
                sendCommand(port, CMD_ALL_OFF);
                Thread.sleep(100); // 명령 전송 간 미세한 딜레이

                // 2. 성공/실패 여부에 따라 켜기
                if (success == 0) {
                    sendCommand(port, CMD_CH1_ON);
                } else {
                    sendCommand(port, CMD_CH2_ON);
                }

                // 3. seconds 만큼 유지
                Thread.sleep(seconds * 1000);

                // 4. 다시 끄기
                sendCommand(port, CMD_ALL_OFF);

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                if (port.isOpen()) {
                    port.closePort();
                }
            }
        } catch (Throwable t) {
            log.error("경광등 에러 발생: {}", t.getMessage());
        }
    }

    /**
     * 시리얼 포트로 단일 바이트 명령 전송
     */
    private void sendCommand(SerialPort port, byte cmd) {
        byte[] buffer = new byte[]{cmd};
        port.writeBytes(buffer, buffer.length);
    }


}

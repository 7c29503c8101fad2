/*
 * Tests the warning light and the card reader's recovery without hardware, by mocking
 * jSerialComm's static port lookups for the test thread. The light test checks single-byte writes
 * in order across two calls. The reader test gives SerialRun a port that never opens, then checks
 * that the toggle script got the configured instance id and delay and that read() ran again.
 */
package com.prinoto.sicksu.serial;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fazecast.jSerialComm.SerialPort;
import com.prinoto.sicksu.meal.service.MealDeviceService;
import com.prinoto.sicksu.utils.config.DeviceToggleProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.InOrder;
import org.mockito.MockedStatic;

/**
 * The serial devices' jobs with jSerialComm's SerialPort mocked (this machine has neither device).
 */
class SerialDevicesTest {

    /**
     * Builds a port mock; only the description differs between the light and the reader, and both
     * use COM9, so getCommPort("COM9") can return them.
     */
    static SerialPort port(String description) {
        SerialPort port = mock(SerialPort.class);
        when(port.getPortDescription()).thenReturn(description);
        when(port.getSystemPortName()).thenReturn("COM9");
        return port;
    }

    @Test
    void warningLightCh1ForStatus0AndCh2Otherwise() {
        SerialPort light = port("USB-Serial Controller");
        // openPort returns true so setLight can write, and the static stubs below let it find this
        // port by listing and by name.
        when(light.openPort()).thenReturn(true);
        try (MockedStatic<SerialPort> serialPort = mockStatic(SerialPort.class)) {
            serialPort.when(SerialPort::getCommPorts).thenReturn(new SerialPort[]{light});
            serialPort.when(() -> SerialPort.getCommPort("COM9")).thenReturn(light);

            // Two fresh instances, status 0 then status 1, each with 0 as the second argument.
            new WarningLight().setLight(0, 0);
            new WarningLight().setLight(1, 0);
        }
        InOrder order = inOrder(light);
        // These six single-byte writes must occur in this order across both calls; InOrder
        // tolerates other calls in between.
        for (int command : new int[]{0x00, 0x11, 0x00, 0x00, 0x02, 0x00}) {
            order.verify(light).writeBytes(argThat(bytes -> bytes.length == 1 && bytes[0] == command), anyInt());
        }
    }

    @Test
    void readerThatWontOpenIsToggledAndLookedUpAgain(@TempDir Path dir) throws Exception {
        // A shell script writes the INSTANCE_ID and TOGGLE_DELAY_MS it receives into out.txt;
        // owner execute permission lets ProcessBuilder start it, and setting POSIX permissions
        // needs a POSIX file system.
        Path out = dir.resolve("out.txt");
        Path script = dir.resolve("device-toggle.sh");
        Files.writeString(script, "#!/bin/sh\necho \"$INSTANCE_ID $TOGGLE_DELAY_MS\" > " + out + "\n");
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
        DeviceToggleProperties props = new DeviceToggleProperties();
        props.setBatPath(script.toString());
        props.setInstanceId("USB\\VID_0403");
        props.setToggleDelayMs(10);
        // A spy, so calls to read() can be counted, including those SerialRun makes itself.
        SerialRun serialRun = spy(new SerialRun(mock(MealDeviceService.class), props));

        // openPort is not stubbed, so the mock returns false and the reader never opens.
        SerialPort reader = port("USB <-> Serial Converter");
        try (MockedStatic<SerialPort> serialPort = mockStatic(SerialPort.class)) {
            serialPort.when(SerialPort::getCommPorts).thenReturn(new SerialPort[]{reader});
            serialPort.when(() -> SerialPort.getCommPort("COM9")).thenReturn(reader);
            serialRun.read();
        }

        // Two calls in all, the test's own and one more after the toggle, awaited for up to five
        // seconds in case the retry runs on another thread.
        verify(serialRun, timeout(5000).times(2)).read();
        // The script saw the configured instance id and the 10 ms delay, which shows both arrived
        // as environment variables.
        assertThat(Files.readString(out).trim()).isEqualTo("USB\\VID_0403 10");
    }
}

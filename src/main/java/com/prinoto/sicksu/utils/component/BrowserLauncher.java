package com.prinoto.sicksu.utils.component;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * <ul>
 *      <li>애플리케이션 초기화가 완료된(프론트가 준비된) 후 기본 브라우저를 자동으로 실행하기 위한 리스너</li>
 *      <li>웹 서버가 포트를 바인딩한 이후의 시점을 보장받기 때문에 "Connection refused" 문제를 예방할 수 있음</li>
 * </ul>
 *
 * @see WebServerInitializedEvent 웹 서버가 시작되고 사용 가능한 포트가 확정되었을 때 발생하는 스프링 이벤트
 *
 */
@Slf4j
@Component
public class BrowserLauncher implements ApplicationListener<WebServerInitializedEvent> {
    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        // 단일 스레드 스케줄러로 1초 뒤 비동기 실행
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(() -> {
            try {
                // 프론트 웹 서버에 할당된 포트 번호
                int port = event.getWebServer().getPort();
                // 브라우저 자동 호출시 사용 될 uri 확보
                URI uri = new URI("http://localhost:" + port);
                if (Desktop.isDesktopSupported() && !GraphicsEnvironment.isHeadless()) {
                    Desktop.getDesktop().browse(uri);
                    log.info("브라우저를 다음 주소로 실행합니다: {}", uri);
                } else {
                    log.warn("브라우저 자동열기를 지원하지 않는 환경입니다.");
                }
            } catch (Exception e) {
                log.error("브라우저 자동열기 실패", e);
            }
        }, 1, TimeUnit.SECONDS);
        // 예약된 작업은 실행한 뒤 스레드 종료
        scheduler.shutdown();

    }
}

/*
 * Drives the kiosk through MockMvc against the full Spring context, while every outside service is
 * one local HTTP server started once for the class. The app's requests are recorded in calls, and
 * each reply comes from answers, keyed by exact path. A test sets its answers, performs requests
 * or calls services directly, then checks both the app's output and what was sent out. The server,
 * the map and the list outlive each test, so reset empties them and both repositories first.
 */
package com.prinoto.sicksu;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasEntry;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.fazecast.jSerialComm.SerialPort;
import com.prinoto.sicksu.external.apigee.ApigeeTokenService;
import com.prinoto.sicksu.meal.domain.dto.request.MealUseRequestDto;
import com.prinoto.sicksu.meal.domain.entity.MealUseOffline;
import com.prinoto.sicksu.meal.repository.MealTimeRepository;
import com.prinoto.sicksu.meal.repository.MealUseOfflineRepository;
import com.prinoto.sicksu.meal.service.MealDeviceServiceTx;
import com.prinoto.sicksu.serial.SerialRun;
import com.prinoto.sicksu.utils.enums.TokenType;
import com.prinoto.sicksu.utils.exception.TokenRequestException;
import com.prinoto.sicksu.utils.util.TimeUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * The kiosk's jobs through the real application context; the outside servers are one fake HTTP server
 * whose answers each test sets.
 */
@SpringBootTest
@AutoConfigureMockMvc
class KioskJobsTest {

    /**
     * One request as the fake server received it; query is null when the URL has none, and the
     * body is decoded as UTF-8.
     */
    record Call(String path, String query, Headers headers, String body) {}

    /**
     * Maps a path to {status, body}; it is a concurrent map because the server's handler thread
     * reads it while the test thread writes.
     */
    static final Map<String, String[]> answers = new ConcurrentHashMap<>();
    /**
     * Every request in arrival order; copy-on-write lets the test stream it while the handler
     * appends.
     */
    static final List<Call> calls = new CopyOnWriteArrayList<>();
    static final HttpServer outside;

    static {
        try {
            // Port 0 lets the system pick a free port, read back in outsideServers; backlog 0
            // means the system default.
            outside = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A single context on / catches every path, so any URL the app builds under the base lands
        // here and is recorded before it is answered.
        outside.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            calls.add(new Call(path, exchange.getRequestURI().getQuery(), exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // An unset /token gets a 200 with a new UUID each time, so two equal tokens show the
            // app reused a cached one; any other unset path gets 404 with no body.
            String[] answer = answers.getOrDefault(path, path.equals("/token")
                    ? new String[]{"200", "{\"token_type\":\"Bearer\",\"access_token\":\"" + UUID.randomUUID() + "\",\"expires_in\":7199}"}
                    : new String[]{"404", ""});
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Length -1 tells the server there is no body, so an empty answer such as the 503
            // cases sends only a status; otherwise the length must match the bytes written next.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Started in the static block, so the port exists before Spring reads the dynamic
        // properties.
        outside.start();
    }

    @DynamicPropertySource
    static void outsideServers(DynamicPropertyRegistry registry) {
        // All services share this base and differ only by path prefix; the app appends sub-paths
        // such as /set-time, /use and /use-offline to the meal URL, which is why tests answer
        // /meal/use and the like.
        String base = "http://localhost:" + outside.getAddress().getPort();
        registry.add("apigee.url", () -> base + "/token");
        registry.add("employee.url", () -> base + "/employee");
        registry.add("meal.url", () -> base + "/meal");
        registry.add("photo.url", () -> base + "/photo");
        registry.add("site-cube.url", () -> base + "/card");
    }

    @Autowired
    MockMvc mockMvc;
    @Autowired
    MealTimeRepository mealTimeRepository;
    @Autowired
    MealUseOfflineRepository mealUseOfflineRepository;
    @Autowired
    MealDeviceServiceTx mealDeviceServiceTx;
    @Autowired
    ApigeeTokenService apigeeTokenService;
    @Autowired
    SerialRun serialRun;
    /**
     * A spy keeps the real template sending while tests verify what was pushed to /sub/tagging.
     */
    @MockitoSpyBean
    SimpMessagingTemplate messagingTemplate;

    @BeforeEach
    void reset() {
        // The shared context and these static collections survive between tests, so each test
        // starts with no answers, no recorded calls, no stored reader and no offline rows.
        answers.clear();
        calls.clear();
        mealTimeRepository.deleteAll();
        mealUseOfflineRepository.deleteAll();
    }

    static void answer(String path, int status, String body) {
        // Replaces the answer for one exact path; an empty body sends only the status.
        answers.put(path, new String[]{String.valueOf(status), body});
    }

    static List<Call> calls(String path) {
        // Matches the path exactly, so calls("/meal/use") never includes /meal/use-offline
        // requests.
        return calls.stream().filter(call -> call.path().equals(path)).toList();
    }

    /** Reader 1 of "본관 식당", whose lunch window covers the whole day, stored through /device-save. */
    void storeReader() throws Exception {
        // The start 000000 and end 235959 make lunch the current meal at any hour, which the time
        // check and the lunch-counter checks rely on.
        answer("/meal/set-time", 200, "{\"readerNo\":1,\"readerName\":\"본관 1층\",\"cafeName\":\"본관 식당\","
                + "\"lunBeginTime\":\"000000\",\"lunEndTime\":\"235959\"}");
        // deviceId 1 becomes readerNo 1 in the request body, and the endpoint answers OK once the
        // reader is stored.
        mockMvc.perform(post("/device-save").param("deviceId", "1")).andExpect(content().string("OK"));
    }

    // --- admin settings and screens

    @Test
    void adminPasswordThenReaderNumber() throws Exception {
        // The matching admin password gets OK and any other gets NO.
        mockMvc.perform(post("/auth-check").param("adminPwd", "1234")).andExpect(content().string("OK"));
        mockMvc.perform(post("/auth-check").param("adminPwd", "0000")).andExpect(content().string("NO"));

        storeReader();
        // Only the reader number, taken from deviceId, is sent to the meal server.
        assertThat(calls("/meal/set-time").get(0).body()).isEqualTo("{\"readerNo\":1}");
        // With the reader stored, the main view names lunch as the meal and shows the reader name
        // from the reply.
        mockMvc.perform(get("/"))
                .andExpect(view().name("main"))
                .andExpect(model().attribute("mainInfo", hasEntry("mealType", "중식")))
                .andExpect(content().string(containsString("본관 1층")));

        // An empty 200 reply yields NO and a 500 yields ERROR; the count check afterwards shows
        // that neither added a stored reader.
        answer("/meal/set-time", 200, "");
        mockMvc.perform(post("/device-save").param("deviceId", "2")).andExpect(content().string("NO"));
        answer("/meal/set-time", 500, "{}");
        mockMvc.perform(post("/device-save").param("deviceId", "3")).andExpect(content().string("ERROR"));
        assertThat(mealTimeRepository.findAll()).hasSize(1);
    }

    @Test
    void screensWithoutReader() throws Exception {
        // With no stored reader, the main view shows its not-ready text instead of meal data.
        mockMvc.perform(get("/"))
                .andExpect(view().name("main"))
                .andExpect(content().string(containsString("준비중")));
        // The tagged employee number is written into the page script as the taggingEeid variable.
        mockMvc.perform(get("/employee-input").param("taggingType", "T").param("taggingEeid", "2024001"))
                .andExpect(view().name("employee-input"))
                .andExpect(content().string(containsString("var taggingEeid = \"2024001\"")));
        // Opening from the main screen without tagging parameters renders the same view.
        mockMvc.perform(get("/employee-input").param("screenType", "main")).andExpect(view().name("employee-input"));
    }

    // --- meal-time check

    @Test
    void mealTimeCheck() throws Exception {
        // With no stored reader there is no meal window, so the answer is NO; after storeReader,
        // the all-day lunch window gives OK.
        mockMvc.perform(get("/time-check")).andExpect(content().string("NO"));
        storeReader();
        mockMvc.perform(get("/time-check")).andExpect(content().string("OK"));
    }

    // --- employee lookup

    @Test
    void employeeLookupMasksAndAddsPhoto() throws Exception {
        answer("/employee", 200, "{\"eeid\":\"1234567\",\"nameKor\":\"홍길동\"}");
        answer("/photo", 200, "{\"Report_Entry\":[{\"eeid\":\"1234567\",\"photo\":\"UEhPVE8=\"}]}");
        // Masking drops the last character of a three-character name and the last two digits of
        // the number, so 1234567 becomes 12345**. Type K is echoed back, and the photo string
        // passes through unchanged.
        employeeInfo("1234567")
                .andExpect(jsonPath("$.status").value("OK"))
                .andExpect(jsonPath("$.nameKor").value("홍길*"))
                .andExpect(jsonPath("$.eeid").value("12345**"))
                .andExpect(jsonPath("$.type").value("K"))
                .andExpect(jsonPath("$.employeePhoto").value("UEhPVE8="));
        // The photo request carries the employee number as a query parameter and a separate Basic
        // header, Base64 of user:password in UTF-8, from the configured values.
        Call photoCall = calls("/photo").get(0);
        assertThat(photoCall.query()).contains("eeid=1234567");
        assertThat(photoCall.headers().getFirst("Authorization_workday")).isEqualTo("Basic "
                + Base64.getEncoder().encodeToString("workday-user:workday-pw".getBytes(StandardCharsets.UTF_8)));

        // A two-character name keeps only its first character, and an empty photo list leaves
        // employeePhoto out of the JSON.
        answer("/employee", 200, "{\"eeid\":\"7654321\",\"nameKor\":\"이준\"}");
        answer("/photo", 200, "{\"Report_Entry\":[]}");
        employeeInfo("7654321")
                .andExpect(jsonPath("$.nameKor").value("이*"))
                .andExpect(jsonPath("$.employeePhoto").doesNotExist());
    }

    @Test
    void employeeLookupUnknownOrServerDown() throws Exception {
        // A 200 with no employee data means unknown (NO), while a failing server gives OFFLINE and
        // still echoes the type, so the two cases stay distinct.
        answer("/employee", 200, "{}");
        employeeInfo("9999999").andExpect(jsonPath("$.status").value("NO"));
        answer("/employee", 503, "");
        employeeInfo("1234567").andExpect(jsonPath("$.status").value("OFFLINE")).andExpect(jsonPath("$.type").value("K"));
    }

    /**
     * Posts the lookup as JSON with type K, the type the lookup tests expect echoed back.
     */
    ResultActions employeeInfo(String eeid) throws Exception {
        return mockMvc.perform(post("/employee-info").contentType(MediaType.APPLICATION_JSON)
                .content("{\"eeid\":\"" + eeid + "\",\"type\":\"K\"}"));
    }

    // --- meal use

    @Test
    void mealUseWithoutReaderGivesStatus9() throws Exception {
        // Status 9 is returned before any outside call: with no stored reader, the meal server is
        // never asked.
        mealUse("1234567").andExpect(jsonPath("$.status").value(9));
        assertThat(calls("/meal/use")).isEmpty();
    }

    @Test
    void mealUseServedStoresCurrentMealCount() throws Exception {
        storeReader();
        // The reply carries all four counters, but only readerCountB, the lunch counter, reaches
        // the main page as readerCount, because the stored window makes lunch current.
        answer("/meal/use", 200, "{\"status\":0,\"message\":\"OK\",\"readerCountA\":1,\"readerCountB\":5,\"readerCountC\":2,\"readerCountD\":0}");
        mealUse("1234567")
                .andExpect(jsonPath("$.status").value(0))
                .andExpect(jsonPath("$.messageEng").value("OK"));
        // The request body carries the card number and the stored reader's number.
        assertThat(calls("/meal/use").get(0).body()).contains("\"cardNo\":\"1234567\"", "\"readerNo\":1");
        mockMvc.perform(get("/")).andExpect(model().attribute("mainInfo", hasEntry("readerCount", 5)));

        answer("/meal/use", 200, "{\"status\":1,\"message\":\"중복사용\",\"readerCountB\":5}");
        // A status 1 reply that carries a message gets the English text for duplicate use in
        // messageEng.
        mealUse("1234567").andExpect(jsonPath("$.messageEng").value("No duplicate use allowed"));

        // answered without a message: the server's result stands, nothing is queued offline
        answer("/meal/use", 200, "{\"status\":1,\"readerCountB\":5}");
        mealUse("1234567").andExpect(jsonPath("$.status").value(1)).andExpect(jsonPath("$.message").doesNotExist());
        // The empty offline table shows that a use the server refused is not queued; only a failed
        // call is.
        assertThat(mealUseOfflineRepository.findAll()).isEmpty();
    }

    @Test
    void mealUseServerDownStoresOfflineRow() throws Exception {
        storeReader();
        // A 503 is treated as a network failure: the kiosk answers status 1 with the network-error
        // message and keeps the use for later.
        answer("/meal/use", 503, "");
        mealUse("1234567")
                .andExpect(jsonPath("$.status").value(1))
                .andExpect(jsonPath("$.messageEng").value("Network error occurred."));
        // Exactly one row is stored, holding the card, the stored reader number and useYn N, the
        // unsent mark the batch below picks up.
        List<MealUseOffline> rows = mealUseOfflineRepository.findAll();
        assertThat(rows).singleElement().satisfies(row -> {
            assertThat(row.getCardNo()).isEqualTo("1234567");
            assertThat(row.getReaderNo()).isEqualTo(1);
            assertThat(row.getUseYn()).isEqualTo("N");
        });
    }

    ResultActions mealUse(String cardNo) throws Exception {
        return mockMvc.perform(post("/meal-use").contentType(MediaType.APPLICATION_JSON)
                .content("{\"cardNo\":\"" + cardNo + "\",\"type\":\"K\"}"));
    }

    // --- offline batch

    @Test
    void offlineBatchSendsUnsentRowsAndMarksThem() {
        // On an empty table the batch returns 0 and makes no call.
        assertThat(mealDeviceServiceTx.mealUseOffline()).isZero();
        assertThat(calls("/meal/use-offline")).isEmpty();

        saveOffline("1111111", LocalDateTime.now());
        // This row is three days old and is still picked up below, so age alone does not exclude a
        // row.
        saveOffline("2222222", LocalDateTime.now().minusDays(3));
        answer("/meal/use-offline", 503, "");
        // The batch returns 2 even though the server refused both rows, and both stay N, so the
        // next run tries them again.
        assertThat(mealDeviceServiceTx.mealUseOffline()).isEqualTo(2);
        assertThat(mealUseOfflineRepository.findAll()).extracting(MealUseOffline::getUseYn).containsOnly("N");

        answer("/meal/use-offline", 200, "{\"status\":0,\"message\":\"OK\"}");
        // Cleared so the count below sees only this run's requests.
        calls.clear();
        assertThat(mealDeviceServiceTx.mealUseOffline()).isEqualTo(2);
        // The batch sends one request per row, two in all, then marks every row Y, so a third run
        // finds nothing to send and returns 0.
        assertThat(calls("/meal/use-offline")).hasSize(2);
        assertThat(mealUseOfflineRepository.findAll()).extracting(MealUseOffline::getUseYn).containsOnly("Y");
        assertThat(mealDeviceServiceTx.mealUseOffline()).isZero();
    }

    void saveOffline(String cardNo, LocalDateTime useTime) {
        // Stores through the service rather than the repository, with the use time formatted by
        // TimeUtil.
        mealDeviceServiceTx.saveOfflineData(MealUseRequestDto.builder().cardNo(cardNo).readerNo(1)
                .useTime(TimeUtil.getStringFromDateTime(useTime)).type("K").build());
    }

    // --- tokens

    @Test
    void tokensPerTypeCachedAndRefused() throws Exception {
        // The expected client id:secret pair for each token type, one per type, each sent as Basic
        // authorization.
        Map<TokenType, String> clients = Map.of(TokenType.EMPLOYEE, "kiosk-employee:employee-secret",
                TokenType.MEAL, "kiosk-meal:meal-secret", TokenType.WORKDAY, "kiosk-workday:workday-secret");
        for (TokenType type : TokenType.values()) {
            // The test endpoint returns the token with its Bearer prefix.
            String token = mockMvc.perform(get("/secret/test-token").param("tokenType", type.name()))
                    .andReturn().getResponse().getContentAsString();
            assertThat(token).startsWith("Bearer ");
            // Equality with getToken shows a cached value: each /token call here returns a new
            // UUID, so a second fetch would differ.
            assertThat(apigeeTokenService.getToken(type)).isEqualTo(token);

            calls.clear();
            // fetchToken makes a new request, a form post with body grant_type=client_credentials
            // and Basic authorization built from that type's id:secret.
            apigeeTokenService.fetchToken(type);
            assertThat(calls.get(0).body()).isEqualTo("grant_type=client_credentials");
            assertThat(calls.get(0).headers().getFirst("Authorization")).isEqualTo("Basic "
                    + Base64.getEncoder().encodeToString(clients.get(type).getBytes(StandardCharsets.UTF_8)));
        }

        // A 401 with an error body makes fetchToken throw TokenRequestException rather than return
        // a token.
        answer("/token", 401, "{\"error\":\"invalid_client\"}");
        assertThatThrownBy(() -> apigeeTokenService.fetchToken(TokenType.MEAL)).isInstanceOf(TokenRequestException.class);
    }

    // --- card tagging and reader status

    @Test
    void testTaggingPushesEmployeeInput() throws Exception {
        storeReader();
        // Code 0 with a card maps the tagged card number to its user_id, which is then pushed
        // inside the employee-input URL.
        answer("/card", 200, "{\"code\":0,\"card\":{\"card_no\":\"04D1AB2396F381EA\",\"user_id\":\"2024001\"}}");
        mockMvc.perform(get("/secret/test-tagging").param("taggingData", "04D1AB2396F381EA"));
        verify(messagingTemplate).convertAndSend("/sub/tagging", "/employee-input?taggingType=T&taggingEeid=2024001");
        // The lookup sends the card number as the card_no query parameter and the configured login
        // token as a header.
        assertThat(calls("/card").get(0).query()).isEqualTo("card_no=04D1AB2396F381EA");
        assertThat(calls("/card").get(0).headers().getFirst("login_token")).isEqualTo("sitecube-login-token");

        // With code 1 the push still happens, using the first seven characters of the tagging
        // data: FFEEDDCCBBAA9988 gives FFEEDDC.
        answer("/card", 200, "{\"code\":1,\"error_message\":\"없는 카드\"}");
        mockMvc.perform(get("/secret/test-tagging").param("taggingData", "FFEEDDCCBBAA9988"));
        verify(messagingTemplate).convertAndSend("/sub/tagging", "/employee-input?taggingType=T&taggingEeid=FFEEDDC");
    }

    @Test
    void readerPacketPushesEmployeeInput() throws Exception {
        storeReader();
        answer("/card", 200, "{\"code\":0,\"card\":{\"card_no\":\"0102030405060708\",\"user_id\":\"2024002\"}}");
        // The port is stubbed to open, to report its state from the open flag, and to be found
        // both by listing and by the name COM7.
        SerialPort reader = mock(SerialPort.class);
        when(reader.getPortDescription()).thenReturn("USB <-> Serial Converter");
        when(reader.getSystemPortName()).thenReturn("COM7");
        when(reader.openPort()).thenReturn(true);
        AtomicBoolean open = new AtomicBoolean(true);
        AtomicBoolean unplugged = new AtomicBoolean(false);
        when(reader.isOpen()).thenAnswer(invocation -> open.get());
        // closePort clears the flag that isOpen reports, so the reader status can change once the
        // port is closed.
        when(reader.closePort()).thenAnswer(invocation -> { open.set(false); return true; });
        // The first read fills the buffer with bytes 1 to 8 and returns 8; later reads return 0
        // until unplugged is set, then -1.
        doAnswer(invocation -> {
            System.arraycopy(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, 0, invocation.getArgument(0), 0, 8);
            return 8;
        }).doAnswer(invocation -> unplugged.get() ? -1 : 0).when(reader).readBytes(any(byte[].class), anyInt());

        // Mockito's static mock holds only on this thread and inside this block, so it affects
        // only the lookups read() makes before returning.
        try (MockedStatic<SerialPort> serialPort = mockStatic(SerialPort.class)) {
            serialPort.when(SerialPort::getCommPorts).thenReturn(new SerialPort[]{reader});
            serialPort.when(() -> SerialPort.getCommPort("COM7")).thenReturn(reader);
            serialRun.read();
        }
        // The push is awaited for up to five seconds; the 8 bytes reach the card service as 16 hex
        // digits, 0102030405060708.
        verify(messagingTemplate, timeout(5000)).convertAndSend("/sub/tagging", "/employee-input?taggingType=T&taggingEeid=2024002");
        assertThat(calls("/card").get(0).query()).isEqualTo("card_no=0102030405060708");

        // portConnection refreshes the state that /serial-status reports, which is true while the
        // port is open.
        serialRun.portConnection();
        mockMvc.perform(get("/serial-status")).andExpect(content().string("true"));
        unplugged.set(true);   // the reader answers -1: the port is closed and left to reconnection
        // After the -1 read, the port gets closed, so the next portConnection and status check
        // report false.
        verify(reader, timeout(5000)).closePort();
        serialRun.portConnection();
        mockMvc.perform(get("/serial-status")).andExpect(content().string("false"));
    }
}

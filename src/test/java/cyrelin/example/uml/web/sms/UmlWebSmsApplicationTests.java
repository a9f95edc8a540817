/*
 * Boots the whole application on a random port and drives its SMS HTTP API against fake provider
 * servers. Each test starts local HttpServers on the host and path that application.properties
 * gives for a provider prefix. The application's outbound calls then reach them, and the forms
 * they receive can be inspected. Servers are kept in providers and stopped after each test so the
 * fixed addresses can be bound again. A provider a test does not start is unreachable, which
 * drives the fallback and failure cases.
 */
package cyrelin.example.uml.web.sms;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.util.CharsetUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.dialect.Props;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The argument hello is what startPrintsArgumentsAndBaseUrl expects to see echoed in the startup
 * output.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, args = "hello")
@ExtendWith(OutputCaptureExtension.class)
class UmlWebSmsApplicationTests {

    static Props props = new Props("application.properties");

    @LocalServerPort
    int port;

    List<HttpServer> providers = new ArrayList<>();

    @AfterEach
    void stopProviders() {
        // Stopping with no delay frees each fixed provider address before the next test binds it.
        providers.forEach(server -> server.stop(0));
    }

    /**
     * 在配置的服务商地址上应答 answer，返回收到的表单：云掌通按 GBK 解码，聚合按 UTF-8
     */
    List<Map<String, String>> provider(String prefix, String answer) throws IOException {
        List<Map<String, String>> forms = new ArrayList<>();
        URI host = URI.create(props.getStr(prefix + ".host"));
        HttpServer server = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
        server.createContext(props.getStr(prefix + ".send.url"), exchange -> {
            // ISO-8859-1 maps every byte to one char unchanged, so the percent-encoded body
            // survives until decodeParamMap decodes it with the provider's charset.
            String body = new String(exchange.getRequestBody().readAllBytes(), CharsetUtil.CHARSET_ISO_8859_1);
            // The prefix sms.juHe ends with juHe and so gets UTF-8, while sms.yunzhangtong gets
            // GBK.
            forms.add(HttpUtil.decodeParamMap(body, prefix.endsWith("juHe") ? CharsetUtil.CHARSET_UTF_8 : CharsetUtil.CHARSET_GBK));
            // 不留长连接，否则云掌通停掉后的连接失败会以另一种异常出现
            exchange.getResponseHeaders().set("Connection", "close");
            // The declared length is a char count but the bytes are written in the default
            // charset, so answers must stay ASCII.
            exchange.sendResponseHeaders(200, answer.length());
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        server.start();
        providers.add(server);
        // The list is filled on the server thread before the reply goes out, so it already holds
        // the form when send returns.
        return forms;
    }

    JSONObject send(String tpl, String content) {
        HttpResponse response = HttpRequest.post("http://localhost:" + port + "/uml-web-sms/api/sms/send")
                .form("tpl", tpl, "phone", "13800000000", "content", content).execute();
        // Even failed sends must come back as HTTP 200, so failure shows only in the JSON status
        // field.
        assertThat(response.getStatus()).isEqualTo(200);
        return JSONUtil.parseObj(response.body());
    }

    @Test
    void startPrintsArgumentsAndBaseUrl(CapturedOutput output) {
        assertThat(output.getOut()).contains("已启动\n动态参数：\nhello\n", ":" + port + "/uml-web-sms");
    }

    @Test
    void getAdapterAnswersTemplates() {
        JSONObject adapter = JSONUtil.parseObj(HttpUtil.get("http://localhost:" + port + "/uml-web-sms/api/sms/getAdapter"));
        assertThat(adapter.getByPath("verify.tpl")).isEqualTo("【UML】您的验证码是#code#，#minute#分钟内有效。");
        assertThat(adapter.getByPath("verify.juHe")).isEqualTo(100001);
    }

    @Test
    void yunZhangTongTakesFilledGbkMessage() throws IOException {
        List<Map<String, String>> yun = provider("sms.yunzhangtong", "42");
        // Pairs split on ampersands: #code#=1234 and #minute#=5 fill the template, while the empty
        // pair and the keyless =9 change nothing.
        JSONObject status = send("verify", "#code#=1234&&#minute#=5&=9");
        assertThat(status.getBool("status")).isTrue();
        assertThat(yun.get(0)).containsEntry("message", "【UML】您的验证码是1234，5分钟内有效。");
        // The progress notes must mask the password as ****** and never echo the configured MD5
        // value.
        assertThat(status.getStr("messages")).contains("******").doesNotContain(props.getStr("sms.yunzhangtong.passwordMd5"));
    }

    @Test
    void unreachableYunZhangTongFallsBackToJuHe() throws IOException {
        // Only JuHe listens here; the refused connection to yunzhangtong must trigger the
        // fallback, which sends template id 100001 with the raw parameters.
        List<Map<String, String>> juHe = provider("sms.juHe", "{\"error_code\":0}");
        assertThat(send("verify", "#code#=1234").getBool("status")).isTrue();
        assertThat(juHe.get(0)).containsEntry("tpl_id", "100001").containsEntry("tpl_value", "#code#=1234");
    }

    @Test
    void juHeErrorCodeFailsSend() throws IOException {
        provider("sms.yunzhangtong", "-1");
        List<Map<String, String>> juHe = provider("sms.juHe", "{\"error_code\":10001}");
        assertThat(send("verify", "#code#=1234").getBool("status")).isFalse();
        // Exactly one JuHe request, so a JuHe error is not retried after yunzhangtong answers -1.
        assertThat(juHe).hasSize(1);
    }

    @Test
    void templateWithoutJuHeDoesNotFallBack() throws IOException {
        // The answer 0 is not treated as an accepted message, and the notice template has no JuHe
        // id, so JuHe must stay untouched.
        provider("sms.yunzhangtong", "0");
        List<Map<String, String>> juHe = provider("sms.juHe", "{\"error_code\":0}");
        assertThat(send("notice", "#name#=张三").getBool("status")).isFalse();
        assertThat(juHe).isEmpty();
    }

    @Test
    void unknownTemplateAnswersError() {
        JSONObject status = send("nope", null);
        assertThat(status.getBool("status")).isFalse();
        assertThat(status.getJSONArray("messages").getStr(0)).startsWith("tpl模板ID错误！");
        // The second note lists the known template names as quoted JSON strings.
        assertThat(status.getJSONArray("messages").getStr(1)).contains("\"verify\"", "\"notice\"");
    }
}

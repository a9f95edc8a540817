/*
 * 短信服务商替身（stand-in）：云掌通与聚合在本机无法访问，按配置中 sms.yunzhangtong.* 与 sms.juHe.* 的地址各起一个服务代替二者，
 * 校验账号与参数，打印短信并应答。用法（项目根目录）：java stubs/SmsProviderStub.java [配置文件，默认 application.properties]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

public class SmsProviderStub {

    static Properties props = new Properties();

    /**
     * 递增的短信编号
     */
    static AtomicLong messageId = new AtomicLong();

    public static void main(String[] args) throws IOException {
        String path = args.length > 0 ? args[0] : "src/main/resources/application.properties";
        try (Reader reader = Files.newBufferedReader(Path.of(path))) {
            props.load(reader);
        }
        serve("sms.yunzhangtong", SmsProviderStub::yunZhangTong);
        serve("sms.juHe", SmsProviderStub::juHe);
    }

    static void serve(String prefix, Function<Map<String, String>, String> provider) throws IOException {
        URI host = URI.create(props.getProperty(prefix + ".host"));
        String url = props.getProperty(prefix + ".send.url");
        HttpServer server = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
        server.createContext(url, exchange -> {
            byte[] answer = provider.apply(form(exchange)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println(prefix + " 替身已启动：" + host + url);
    }

    /**
     * 按请求声明的字符集（云掌通为 GBK）解析表单，未声明时用 UTF-8
     */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.toLowerCase().indexOf("charset=");
        Charset charset = at < 0 ? StandardCharsets.UTF_8 : Charset.forName(type.substring(at + 8).trim());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return form;
    }

    static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * 云掌通：成功答正数短信编号；-1 账号错误，-2 缺少手机号或短信内容
     */
    static String yunZhangTong(Map<String, String> form) {
        if (!Objects.equals(form.get("userid"), props.getProperty("sms.yunzhangtong.userid"))
                || !Objects.equals(form.get("passwordMd5"), props.getProperty("sms.yunzhangtong.passwordMd5"))) {
            return "-1";
        }
        if (isBlank(form.get("mobile")) || isBlank(form.get("message"))) {
            return "-2";
        }
        long id = messageId.incrementAndGet();
        System.out.println("云掌通短信 " + id + " 发往 " + form.get("mobile") + "：" + form.get("message"));
        return String.valueOf(id);
    }

    /**
     * 聚合：成功 error_code 为 0；10001 key 错误，10002 缺少参数
     */
    static String juHe(Map<String, String> form) {
        if (!Objects.equals(form.get("key"), props.getProperty("sms.juHe.key"))) {
            return "{\"reason\":\"错误的请求KEY\",\"result\":null,\"error_code\":10001}";
        }
        for (String name : List.of("mobile", "tpl_id", "tpl_value")) {
            if (isBlank(form.get(name))) {
                return "{\"reason\":\"缺少参数 " + name + "\",\"result\":null,\"error_code\":10002}";
            }
        }
        long id = messageId.incrementAndGet();
        System.out.println("聚合短信 " + id + " 发往 " + form.get("mobile") + "，模板 " + form.get("tpl_id") + "：" + form.get("tpl_value"));
        return "{\"reason\":\"发送成功\",\"result\":{\"sid\":\"" + id + "\",\"count\":1},\"error_code\":0}";
    }
}

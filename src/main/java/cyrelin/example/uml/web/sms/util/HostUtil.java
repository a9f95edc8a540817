/*
 * Spring bean that reports this machine's local address and the port the web server listens on,
 * read from the Spring Environment, and joins both into a readable label for the service.
 */
package cyrelin.example.uml.web.sms.util;

import cn.hutool.core.net.NetUtil;
import cn.hutool.core.util.StrUtil;

import java.net.InetAddress;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 本机地址与服务端口
 */
@Component
public class HostUtil {

    private Environment environment;

    public HostUtil(Environment environment) {
        this.environment = environment;
    }

    /**
     * @return 本机地址
     */
    public InetAddress getHost() {
        return NetUtil.getLocalhost();
    }

    /**
     * @return 服务监听的端口，启动后取实际端口，否则取 server.port
     */
    public int getServerPort() {
        // Before startup local.server.port is absent, so server.port is used, and 8080 if that is
        // unset too; with a random port the bound port shows here only once the server has
        // started.
        return environment.getProperty("local.server.port", Integer.class,
                environment.getProperty("server.port", Integer.class, 8080));
    }

    @Override
    public String toString() {
        return StrUtil.format("uml-web-sms 短信服务({}:{})", getHost().getHostName(), getServerPort());
    }
}

/*
 * Prints a startup banner once the Spring context is ready: the HostUtil string, any command-line
 * arguments one per line, and the application URL.
 */
package cyrelin.example.uml.web.sms.runner;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

import cyrelin.example.uml.web.sms.util.HostUtil;

@Component
public class StartRunner implements CommandLineRunner {

    private HostUtil hostUtil;

    public StartRunner(HostUtil hostUtil) {
        this.hostUtil = hostUtil;
    }

    @Override
    public void run(String... args) throws Exception {
        System.out.println(hostUtil.toString() + " 已启动");
        if (ArrayUtil.isNotEmpty(args)) {
            System.out.println("动态参数：");
            for (String arg : args) {
                System.out.println(arg);
            }
        }

        // Joins the host's IP address and the server port reported by HostUtil with the fixed
        // /uml-web-sms path.
        System.out.println(StrUtil.format("http://{}:{}/uml-web-sms", hostUtil.getHost().getHostAddress(), hostUtil.getServerPort()));
    }
}

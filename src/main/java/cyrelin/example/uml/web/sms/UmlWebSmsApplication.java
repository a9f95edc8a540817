/*
 * Boots the Spring application, whose component scan also covers the controller and runner
 * packages below this one.
 */
package cyrelin.example.uml.web.sms;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class UmlWebSmsApplication {

    public static void main(String[] args) {
        SpringApplication.run(UmlWebSmsApplication.class, args);
    }

}

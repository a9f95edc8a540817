/*
 * Serves an HTTP API under /api/sms that lists SMS templates from a classpath JSON adapter and
 * sends a templated SMS. The adapter text is read once at construction and parsed again on each
 * getAdapter call. send looks up the requested template, then tries a first provider by filling
 * the template locally. It falls back to a second provider when the first did not succeed and the
 * template has a juHe id. Each step appends a readable line to the returned SendStatus, with
 * credentials masked.
 */
package cyrelin.example.uml.web.sms.controller;

import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.text.StrFormatter;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpException;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.hutool.setting.dialect.Props;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import cyrelin.example.uml.web.sms.pojo.SendStatus;

@Controller
@RequestMapping("/api/sms")
@CrossOrigin
public class ApiSmsController {

    Log log = LogFactory.get();

    /**
     * 短信平台模板适配器
     */
    String tplAdapter;

    /**
     * json解析器
     */
    ObjectMapper objectMapper;

    /**
     * properties配置工具类
     */
    Props props = new Props("application.properties");

    /**
     * The adapter JSON is read from the classpath as UTF-8 only here, so edits to that file are
     * seen only after a restart.
     */
    @Autowired
    public ApiSmsController(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        tplAdapter = ResourceUtil.readUtf8Str("tplAdapter.json");
    }

    /**
     * 获取模板适配器数据
     *
     * @return 模板适配器数据
     */
    @RequestMapping("/getAdapter")
    @ResponseBody
    public Map<String, Map<String, Object>> getAdapter() {
        try {
            // Builds a fresh map keyed by template id on every call; each value holds fields such
            // as tpl and juHe.
            return objectMapper.readValue(tplAdapter, Map.class);
        } catch (IOException e) {
            log.error(e);
        }
        return null;
    }

    /**
     * 发送消息
     *
     * @param tpl 短信模板
     * @param phone 目标电话号
     * @param content 短信参数：key=val&key2=val2
     * @return 发送状态
     */
    @RequestMapping("/send")
    @ResponseBody
    public SendStatus send(@RequestParam(required = true) String tpl,
                           @RequestParam(required = true) String phone,
                           @RequestParam(required = false) String content) {
        SendStatus sendStatus = new SendStatus();
        // tpl must match a top-level key of the adapter JSON; an unknown id gives null and leads
        // to the else branch.
        Map<String, Object> tplChoose = getAdapter().get(tpl);
        if (tplChoose != null) {
            sendStatus.getMessages().add(StrFormatter.format("选择了适配器 {}", tpl));
            //使用云掌通短信
            if (!sendStatus.getStatus()) {
                try {
                    sendStatus.getMessages().add("使用云掌通短信服务商");
                    Map<String, Object> params = new HashMap<>();
                    params.put("userid", props.getStr("sms.yunzhangtong.userid"));
                    params.put("passwordMd5", props.getStr("sms.yunzhangtong.passwordMd5"));
                    String message = tplChoose.get("tpl").toString();
                    if (StrUtil.isNotBlank(content)) {
                        String[] pairs = content.split("&");

                        // 用 content 中的 key=val 替换模板里的 key
                        for (String pair : pairs) {
                            // Splitting at the last '=' lets a key contain '=': "a=b=c" gives key
                            // "a=b" and value "c". A pair with no '=' or starting with '=' gives
                            // an index below 1 and is skipped.
                            if (pair.lastIndexOf("=") < 1) {
                                continue;
                            }
                            String key = pair.substring(0, pair.lastIndexOf("="));
                            String val = pair.substring(pair.lastIndexOf("=") + 1);
                            // Replaces every occurrence of the key as plain text, in pair order,
                            // so "name=Tom" turns "Hi name" into "Hi Tom". A later key can also
                            // match text that an earlier value inserted.
                            message = message.replace(key, val);
                        }
                    }
                    params.put("message", message);
                    params.put("mobile", phone);


                    // Only this copy has the password masked for the messages; the original map
                    // keeps the real value for the request.
                    Map<String, Object> shownParams = new HashMap<>(params);
                    shownParams.put("passwordMd5", "******");
                    sendStatus.getMessages().add("参数：" + JSONUtil.toJsonStr(shownParams));

                    // The form body is encoded as GBK, and the request has a 3000 ms timeout.
                    String result = HttpRequest.post(props.getStr("sms.yunzhangtong.host")
                                    + props.getStr("sms.yunzhangtong.send.url"))
                            .form(params).charset("GBK")
                            .timeout(3000)
                            .execute().body();
                    sendStatus.getMessages().add("云掌通回复：" + result);
                    // Success needs a numeric reply above zero: "1024" sets status true, while
                    // "-1" or non-numeric text leaves it unchanged.
                    if (NumberUtil.isNumber(result)) {
                        if (NumberUtil.parseNumber(result).longValue() > 0) {
                            sendStatus.setStatus(true);
                            sendStatus.getMessages().add("短信已发送");
                        }
                    }
                } catch (HttpException | IORuntimeException e) {
                    sendStatus.getMessages().add(e.getMessage());
                    log.error(e);
                }
            }

            //使用 聚合短信
            if (!sendStatus.getStatus() && tplChoose.get("juHe") != null) {
                try {
                    sendStatus.getMessages().add("使用聚合短信服务商");

                    String key = props.getStr("sms.juHe.key");
                    String host = props.getStr("sms.juHe.host");
                    String url = host + props.getStr("sms.juHe.send.url");

                    Map<String, Object> params = new HashMap<>();
                    params.put("key", key);

                    params.put("mobile", phone);
                    params.put("tpl_id", tplChoose.get("juHe"));
                    // Content is forwarded unchanged as this provider's template values, without
                    // the local substitution done for the first provider.
                    params.put("tpl_value", content);

                    Map<String, Object> shownParams = new HashMap<>(params);
                    shownParams.put("key", "******");
                    sendStatus.getMessages().add("参数：" + JSONUtil.toJsonStr(shownParams));

                    String result = HttpRequest.post(url)
                            .form(params)
                            .timeout(3000)//超时，毫秒
                            .execute().body();

                    sendStatus.getMessages().add("聚合回复：" + result);

                    // The reply must be JSON; a parse failure is caught by the broad handler below
                    // and recorded in the messages.
                    Map<String, Object> resultMap = objectMapper.readValue(result, Map.class);
                    // String.valueOf turns a missing error_code into the text "null", so only a
                    // code that trims to "0" counts as sent. For example, 0 succeeds and 10001
                    // does not.
                    String error_code = String.valueOf(resultMap.get("error_code"));
                    if (StrUtil.isNotBlank(error_code)) {
                        if (StrUtil.trim(error_code).equals("0")) {
                            sendStatus.setStatus(true);
                            sendStatus.getMessages().add("短信已发送");
                        }
                    }


                } catch (Exception e) {
                    sendStatus.getMessages().add(e.getMessage());
                    log.error(e);
                }
            }


        } else {
            // For an unknown id the raw adapter JSON goes into the messages, so the caller can see
            // the valid template ids.
            sendStatus.getMessages().add("tpl模板ID错误！模板适配器id选择参数：");
            sendStatus.getMessages().add(tplAdapter);
        }
        try {
            // A serialization failure here is only logged and does not change the returned status.
            log.debug(objectMapper.writeValueAsString(sendStatus));
        } catch (JsonProcessingException e) {
            log.error(e);
        }

        return sendStatus;
    }
}

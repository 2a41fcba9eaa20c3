package com.taobao.csp.switchcenter.command.handler;

import com.taobao.csp.switchcenter.bean.Result;
import com.taobao.csp.switchcenter.command.CommandHandler;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;
import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * switch.add: adds to a collection switch (params appName, name, value, time): the value is one more
 * element of a list or set switch, or a JSON object whose entries are put into a map switch.
 */
public class AddCommondHandler implements CommandHandler<Result> {

    @Override
    public Result handle(Map<String, String> params) {
        return CollectionSwitches.change(params, new CollectionSwitches.Change() {
            @Override
            public Object apply(Object current, String value) {
                if (current instanceof JSONArray) {
                    ((JSONArray) current).add(value);
                } else {
                    ((JSONObject) current).putAll(JSON.parseObject(value));
                }
                return current;
            }
        });
    }
}

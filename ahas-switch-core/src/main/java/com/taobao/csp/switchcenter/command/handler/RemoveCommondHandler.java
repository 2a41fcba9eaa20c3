package com.taobao.csp.switchcenter.command.handler;

import com.taobao.csp.switchcenter.bean.Result;
import com.taobao.csp.switchcenter.command.CommandHandler;
import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * switch.remove: removes from a collection switch (params appName, name, value, time): the elements
 * of a list or set switch whose text is the value, or the key of a map switch.
 */
public class RemoveCommondHandler implements CommandHandler<Result> {

    @Override
    public Result handle(Map<String, String> params) {
        return CollectionSwitches.change(params, new CollectionSwitches.Change() {
            @Override
            public Object apply(Object current, String value) {
                if (current instanceof JSONArray) {
                    for (Iterator<Object> it = ((JSONArray) current).iterator(); it.hasNext(); ) {
                        if (value.equals(String.valueOf(it.next()))) {
                            it.remove();
                        }
                    }
                } else {
                    ((JSONObject) current).remove(value);
                }
                return current;
            }
        });
    }
}

/*
 * Performs a read-modify-write of one list, set or map switch. The switch's current text is parsed
 * into a JSONArray or JSONObject, a Change edits it, and the result is written back whole through
 * SwitchManager.setValue. The method is synchronized on the class, so two add or remove commands
 * cannot interleave their read and write and lose an element. A plain set does not take this lock.
 */
package com.taobao.csp.switchcenter.command.handler;

import com.taobao.csp.switchcenter.bean.Result;
import com.taobao.csp.switchcenter.bean.Switch;
import com.taobao.csp.switchcenter.command.CommandHandler;
import com.taobao.csp.switchcenter.core.SwitchManager;
import com.taobao.csp.switchcenter.message.ErrorType;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;
import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * Shared part of add and remove: reads a collection or map switch as JSON, changes it and sets it
 * back as a whole.
 */
final class CollectionSwitches {

    interface Change {
        Object apply(Object current, String value);
    }

    static synchronized Result change(Map<String, String> params, Change change) {
        String appName = CommandHandler.appName(params);
        String name = CommandHandler.required(params, CommandHandler.NAME);
        String value = CommandHandler.required(params, CommandHandler.VALUE);
        Switch switchBean = SwitchManager.getSwitch(appName, name);
        // An unknown switch is answered with a failed Result; get throws instead.
        if (switchBean == null) {
            return Result.fail(ErrorType.SWITCH_NOT_EXIST, "no switch " + name + " in app " + appName);
        }
        Class<?> type = switchBean.getField().getType();
        try {
            String text = switchBean.getValue();
            Object current;
            if (Collection.class.isAssignableFrom(type)) {
                // A null value counts as empty, so adding to an unset list starts from [].
                current = text == null ? new JSONArray() : JSON.parseArray(text);
            } else if (Map.class.isAssignableFrom(type)) {
                current = text == null ? new JSONObject() : JSON.parseObject(text);
            } else {
                // Switches of other types, e.g. int or String, are refused.
                return Result.fail(ErrorType.VALUE_INVALID, name + " is neither a collection nor a map");
            }
            // params cannot be null here, because required above would have thrown.
            String time = params.get(CommandHandler.TIME);
            // A non-numeric time throws NumberFormatException, which the catch below turns into
            // VALUE_INVALID.
            long modifiedTime = time == null || time.isEmpty() ? System.currentTimeMillis() : Long.parseLong(time);
            return SwitchManager.setValue(appName, name, JSON.toJSONString(change.apply(current, value)), modifiedTime);
        } catch (Exception e) {
            // Reflection errors and JSON errors alike become VALUE_INVALID, with the exception
            // text attached.
            return Result.fail(ErrorType.VALUE_INVALID, name + ": " + e);
        }
    }

    private CollectionSwitches() {
    }
}

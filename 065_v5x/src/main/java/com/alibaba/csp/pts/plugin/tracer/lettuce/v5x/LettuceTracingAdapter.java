/*
 * Static helpers that read tracing data out of Lettuce commands: the API name from the command
 * type, the endpoint from a Pair attached to the CommandArgs, the span attached to a command, and
 * a formatted parameter string. Parameters come from the private singularArguments list by
 * reflection. Key and value arguments are re-encoded through their own codec and read as UTF-8,
 * and a failure on any argument becomes "?".
 */
package com.alibaba.csp.pts.plugin.tracer.lettuce.v5x;

import com.alibaba.csp.pts.util.collection.Pair;
import com.alibaba.csp.pts.util.formater.ParameterFormatter;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.protocol.AsyncCommand;
import io.lettuce.core.protocol.CommandArgs;
import io.lettuce.core.protocol.CommandWrapper;
import io.lettuce.core.protocol.RedisCommand;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class LettuceTracingAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(LettuceTracingAdapter.class);

    private static final Charset CHARSET = Charset.forName("utf-8");
    /**
     * Simple class name of a codec wrapper; when a key's codec is this wrapper, the codec in its
     * delegate field does the encoding.
     */
    private static final String SECURITY_WRAPPER = "PtsSecurityCodecWrapper";

    /**
     * As in the before handler, the command is the second method argument, and any exception while
     * rendering the arguments yields "?" instead of propagating into the traced call.
     */
    public static String getRpcParam(InvokeEvent event) {
        RedisCommand command = (RedisCommand) event.getMethodArgs()[1];
        try {
            return argsToString(command.getArgs());
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * The API name is the command type name alone, for example GET or SET.
     */
    public static String getRpcApi(RedisCommand command) {
        StringBuilder sb = new StringBuilder();
        sb.append(command.getType().name());
        return sb.toString();
    }

    private static String argsToString(CommandArgs commandArgs) {
        // singularArguments is a private field read by reflection; when it is null or empty, the
        // method returns an empty string.
        List<Object> singularArguments = (List<Object>) ReflectUtil
            .getFieldValueQuietly(commandArgs, "singularArguments");
        if (singularArguments == null || singularArguments.isEmpty()) {
            return "";
        }
        String[] listStr = new String[singularArguments.size()];
        for (int i = 0; i < singularArguments.size(); i++) {
            Object arg = singularArguments.get(i);
            // Arguments are dispatched on their simple class name, so keys and values are decoded
            // through their codec and any other argument falls back to toString.
            String className = arg.getClass().getSimpleName();
            try {
                if ("KeyArgument".equals(className)) {
                    listStr[i] = keyArgumentToString(arg);
                } else if ("ValueArgument".equals(className)) {
                    listStr[i] = valueArgumentToString(arg);
                } else {
                    listStr[i] = arg.toString();
                }
            } catch (Exception e) {
                // A failure only marks that one slot, so three arguments where the second fails
                // render as a, ?, c before formatting.
                listStr[i] = "?";
            }
        }
        return ParameterFormatter.format(listStr);
    }

    /**
     * Returns null when the argument, its codec or its key is missing, and that slot is then
     * passed as null to ParameterFormatter.
     */
    private static String keyArgumentToString(Object arg) {
        if (arg == null) {
            return null;
        }
        RedisCodec codec = (RedisCodec) ReflectUtil.getFieldValueQuietly(arg, "codec");
        if (codec == null) {
            return null;
        }
        Object key = ReflectUtil.getFieldValueQuietly(arg, "key");
        if (key == null) {
            return null;
        }

        if (SECURITY_WRAPPER.equals(codec.getClass().getSimpleName())) {
            codec = (RedisCodec) ReflectUtil.getFieldValueQuietly(codec, "delegate");
        }
        ByteBuffer keyByteBuffer = codec.encodeKey(key);
        // Only the bytes between position and limit are the key. Any exception here ends up as "?"
        // in argsToString.
        return Unpooled.wrappedBuffer(keyByteBuffer).toString(CHARSET);
    }

    /**
     * Mirrors keyArgumentToString but reads the val field and calls encodeValue, and it does not
     * unwrap the wrapper codec.
     */
    private static String valueArgumentToString(Object arg) {
        if (arg == null) {
            return null;
        }
        RedisCodec codec = (RedisCodec) ReflectUtil.getFieldValueQuietly(arg, "codec");
        if (codec == null) {
            return null;
        }
        Object value = ReflectUtil.getFieldValueQuietly(arg, "val");
        if (value == null) {
            return null;
        }
        ByteBuffer valueByteBuffer = codec.encodeValue(value);
        return Unpooled.wrappedBuffer(valueByteBuffer).toString(CHARSET);
    }

    public static String getRpcEndpoint(CommandArgs commandArgs) {
        // The endpoint is the right side of a Pair attached to the CommandArgs; when no Pair is
        // attached, the method returns null.
        Pair<String, String> pair = (Pair<String, String>) PTSFieldAccessor.getFieldValue(commandArgs, Pair.class);
        if (pair == null) {
            return null;
        }
        return pair.getRight();
    }

    public static SofaTracerSpan getSpanFromCommand(RedisCommand command) {
        // Strips a CommandWrapper and then an AsyncCommand to reach the inner command that carries
        // the span; a command of neither kind is read directly.
        if (command instanceof CommandWrapper) {
            command = CommandWrapper.unwrap(command);
        }
        if (command instanceof AsyncCommand) {
            command = ((AsyncCommand<?, ?, ?>) command).getDelegate();
        }
        return (SofaTracerSpan) PTSFieldAccessor.getFieldValue(command, SofaTracerSpan.class);
    }

}

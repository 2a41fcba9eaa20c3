/*
 * Gives every Redis command parser the same expireTime. It upper-cases the command name and
 * returns where the expire value sits, as an argument index with a point-in-time flag and a unit,
 * or null for commands that set none.
 */
package com.alibaba.csp.pts.util.redis;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Finds the expire argument, the same for every key layout: SETEX/PSETEX/EXPIRE/PEXPIRE/EXPIREAT/
 * PEXPIREAT carry it at index 1, SET and GETEX after an EX, PX, EXAT or PXAT option.
 */
abstract class AbstractCommandParser implements CommandParser {

    @Override
    public CommandExpire expireTime(String command, Object[] args) {
        if (command == null || args == null) {
            return null;
        }
        String name = command.toUpperCase(Locale.ROOT);
        // For SET key value [options], the options start after the value; for GETEX key [options],
        // they start right after the key.
        if ("SET".equals(name)) {
            return optionExpire(args, 2);
        }
        if ("GETEX".equals(name)) {
            return optionExpire(args, 1);
        }
        // The fixed forms need both the key and the time.
        if (args.length < 2) {
            return null;
        }
        if ("SETEX".equals(name) || "EXPIRE".equals(name)) {
            return new CommandExpire(1, false, TimeUnit.SECONDS);
        }
        if ("PSETEX".equals(name) || "PEXPIRE".equals(name)) {
            return new CommandExpire(1, false, TimeUnit.MILLISECONDS);
        }
        if ("EXPIREAT".equals(name)) {
            return new CommandExpire(1, true, TimeUnit.SECONDS);
        }
        if ("PEXPIREAT".equals(name)) {
            return new CommandExpire(1, true, TimeUnit.MILLISECONDS);
        }
        return null;
    }

    private static CommandExpire optionExpire(Object[] args, int from) {
        // The loop stops one short of the end, so an option always has its value. E.g. SET k v EX
        // 60 finds "EX" at 2 and gives index 3.
        for (int i = from; i < args.length - 1; i++) {
            String option = CommandEncoder.toString(args[i]);
            if ("EX".equalsIgnoreCase(option)) {
                return new CommandExpire(i + 1, false, TimeUnit.SECONDS);
            }
            if ("PX".equalsIgnoreCase(option)) {
                return new CommandExpire(i + 1, false, TimeUnit.MILLISECONDS);
            }
            if ("EXAT".equalsIgnoreCase(option)) {
                return new CommandExpire(i + 1, true, TimeUnit.SECONDS);
            }
            if ("PXAT".equalsIgnoreCase(option)) {
                return new CommandExpire(i + 1, true, TimeUnit.MILLISECONDS);
            }
        }
        return null;
    }
}

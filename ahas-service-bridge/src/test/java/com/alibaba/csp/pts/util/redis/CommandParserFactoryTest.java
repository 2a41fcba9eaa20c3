/*
 * Checks how CommandParserFactory finds which Redis arguments are keys and where an expiry
 * argument sits. keyIndex returns the positions of key arguments for single-key, multi-key,
 * numkeys-driven and key/value commands, and an empty list for server or unknown commands.
 * expireTime returns a CommandExpire with the index, time unit and absolute-or-relative flag, or
 * null when there is no expiry. Arguments come as byte arrays, as Jedis sends them, or as plain
 * objects, as Redisson sends them.
 */
package com.alibaba.csp.pts.util.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CommandParserFactoryTest {

    /**
     * Encodes each text the way a byte-array client sends its arguments.
     */
    private static Object[] args(String... texts) {
        Object[] args = new Object[texts.length];
        for (int i = 0; i < texts.length; i++) {
            args[i] = CommandEncoder.stringToBytes(texts[i]);
        }
        return args;
    }

    private static List<Integer> keys(String command, Object... args) {
        return CommandParserFactory.getParser(command).keyIndex(command, args);
    }

    @Test
    void singleKeyCommandsHaveTheirKeyFirst() {
        assertEquals(Collections.singletonList(0), keys("SET", args("k", "v", "EX", "60")));
        // Plain string arguments are parsed like byte arrays.
        assertEquals(Collections.singletonList(0), keys("hset", "h", "f", "v"));
        assertEquals(Arrays.asList(0, 1), keys("RENAME", args("a", "b")));
        // For OBJECT the subcommand comes first, so the key is expected at index 1.
        assertEquals(Collections.singletonList(1), keys("OBJECT", args("ENCODING", "k")));
    }

    @Test
    void multiKeyCommandsHaveOnlyKeys() {
        assertEquals(Arrays.asList(0, 1, 2), keys("DEL", args("a", "b", "c")));
        assertEquals(Arrays.asList(0, 1), keys("BLPOP", args("a", "b", "5")));
        // The BITOP operation is not a key; the destination and every source after it are.
        assertEquals(Arrays.asList(1, 2, 3), keys("BITOP", args("AND", "d", "a", "b")));
        // numkeys as text (Jedis) and as a number (Redisson)
        assertEquals(Arrays.asList(2, 3), keys("EVAL", args("return 1", "2", "a", "b", "arg")));
        assertEquals(Collections.singletonList(2), keys("EVALSHA", "sha", 1, "a", "arg"));
        // numkeys 2 marks indexes 2 and 3 as sources; the WEIGHTS values after them are not keys,
        // while the destination at 0 is.
        assertEquals(Arrays.asList(0, 2, 3), keys("ZUNIONSTORE", args("d", "2", "a", "b", "WEIGHTS", "1", "2")));
        // The argument after STORE is a key, as the sort destination.
        assertEquals(Arrays.asList(0, 3), keys("SORT", args("k", "LIMIT", "STORE", "d")));
        // After STREAMS the rest splits in half: two stream keys, then their two IDs.
        assertEquals(Arrays.asList(3, 4), keys("XREAD", args("COUNT", "2", "STREAMS", "s1", "s2", "0", "0")));
    }

    @Test
    void keyValueCommandsHaveKeysAtEvenPositions() {
        // Keys sit at even positions and values at odd ones, so six arguments give keys 0, 2 and
        // 4.
        assertEquals(Arrays.asList(0, 2, 4), keys("MSET", args("a", "1", "b", "2", "c", "3")));
        assertEquals(Arrays.asList(0, 2), keys("MSETNX", "a", "1", "b", "2"));
    }

    @Test
    void unknownAndServerCommandsHaveNoKeys() {
        assertTrue(keys("PING").isEmpty());
        assertTrue(keys("CONFIG", args("GET", "maxmemory")).isEmpty());
        assertTrue(keys("NOSUCHCOMMAND", args("a")).isEmpty());
        // A null command name is expected to give an empty list rather than fail.
        assertTrue(keys(null, args("a")).isEmpty());
    }

    @Test
    void expireArgumentIsFoundWithItsUnit() {
        // For SETEX the seconds are the second argument, counted from now.
        CommandExpire setex = CommandParserFactory.getParser("SETEX").expireTime("SETEX", args("k", "60", "v"));
        assertEquals(1, setex.getIndex());
        assertEquals(TimeUnit.SECONDS, setex.getUnit());
        assertFalse(setex.isAt());

        // The option name is matched without regard to case, and the index points past NX at the
        // value 500.
        CommandExpire set = CommandParserFactory.getParser("SET").expireTime("SET", args("k", "v", "NX", "px", "500"));
        assertEquals(4, set.getIndex());
        assertEquals(TimeUnit.MILLISECONDS, set.getUnit());

        // isAt marks an absolute timestamp; the index points at the argument holding it.
        CommandExpire at = CommandParserFactory.getParser("PEXPIREAT").expireTime("PEXPIREAT", args("k", "1700000000000"));
        assertTrue(at.isAt());
        assertEquals(TimeUnit.MILLISECONDS, at.getUnit());
        assertEquals(1700000000000L, CommandEncoder.toLong(args("k", "1700000000000")[at.getIndex()]));

        // Without an expiry option, or for a command that takes none, null is expected.
        assertNull(CommandParserFactory.getParser("SET").expireTime("SET", args("k", "v")));
        assertNull(CommandParserFactory.getParser("GET").expireTime("GET", args("k")));
    }
}

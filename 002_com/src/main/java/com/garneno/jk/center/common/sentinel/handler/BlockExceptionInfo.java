package com.garneno.jk.center.common.sentinel.handler;

/**
 * Type code (see {@link BlockExceptionTypeEnum}) and message describing a blocked request.
 */
public class BlockExceptionInfo {
    private final int typeId;
    private final String message;

    public BlockExceptionInfo(int typeId, String message) {
        this.typeId = typeId;
        this.message = message;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getMessage() {
        return message;
    }
}

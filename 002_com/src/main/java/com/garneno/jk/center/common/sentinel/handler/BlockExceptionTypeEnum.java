package com.garneno.jk.center.common.sentinel.handler;

/**
 * Numeric codes and labels for each kind of Sentinel block, from -8001 for FlowException through
 * -8006 for any other block.
 */
public enum BlockExceptionTypeEnum {
    FlowException(-8001, "接口限流"),
    DegradeException(-8002, "服务熔断降级"),
    ParamFlowException(-8003, "热点参数限流"),
    AuthorityException(-8004, "授权规则限流"),
    SystemBlockException(-8005, "系统保护限流"),
    OtherException(-8006, "其他Block限制");

    private final int typeId;
    private final String typeName;

    BlockExceptionTypeEnum(int typeId, String typeName) {
        this.typeId = typeId;
        this.typeName = typeName;
    }

    public int typeId() {
        return typeId;
    }

    public String typeName() {
        return typeName;
    }

    /**
     * Linear scan over all six constants; an unknown id such as 0 throws, unlike getNameById
     * below.
     */
    public static BlockExceptionTypeEnum getById(int typeId) {
        for (BlockExceptionTypeEnum o : BlockExceptionTypeEnum.values()) {
            if (o.typeId == typeId) {
                return o;
            }
        }
        throw new RuntimeException("类型不存在：" + typeId);
    }

    public static String getNameById(int typeId) {
        for (BlockExceptionTypeEnum o : BlockExceptionTypeEnum.values()) {
            if (o.typeId == typeId) {
                return o.typeName();
            }
        }
        // Unknown ids give an empty name rather than an exception.
        return "";
    }
}

package com.alibaba.csp.pts.tracer;

/**
 * The load-test marker carried with a trace (header {@code X-PTS-Test}, baggage of the span context).
 * REDIRECT marks traffic that routers send to shadow resources.
 */
public enum TestBagEnum {

    NORMAL("0"),

    REDIRECT("1");

    private final String value;

    TestBagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * True when the header value is REDIRECT's value (surrounding blanks ignored); null is false.
     */
    public static boolean isRedirect(String value) {
        return value != null && REDIRECT.value.equals(value.trim());
    }
}

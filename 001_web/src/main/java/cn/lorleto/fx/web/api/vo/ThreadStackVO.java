/*
 * Lombok-generated data holder for two strings and a StackTraceElement array, with accessors,
 * equals, hashCode and both constructors.
 */
package cn.lorleto.fx.web.api.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ThreadStackVO {
    private String thread;
    private String clazz;
    private StackTraceElement[] stack;
}

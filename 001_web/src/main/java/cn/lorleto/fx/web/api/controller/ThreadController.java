/*
 * Renders a thread dump page at /man/threads. Each live thread's stack is wrapped in a
 * ThreadStackVO and split into RUNNABLE and other states, then passed with the host name as title
 * to the "threads" view.
 */
package cn.lorleto.fx.web.api.controller;

import cn.lorleto.fx.web.api.vo.ThreadStackVO;
import cn.lorleto.fx.web.util.IpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/man")
public class ThreadController {
    private static final Logger log = LoggerFactory.getLogger(ThreadController.class);

    /**
     * Class-name prefixes used to pick the frame shown for each thread.
     */
    private final String[] packages = {"cn.pc", "cn.com.pc", "_jsp"};

    @GetMapping("/threads")
    public ModelAndView threads() {
        List<ThreadStackVO> runnable = new ArrayList<>();
        List<ThreadStackVO> other = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            String thread = entry.getKey().getName();
            String clazz = null;
            // Stack traces list the innermost frame first, so clazz ends up as the deepest frame
            // whose class name starts with a listed prefix, or null when none matches.
            for (StackTraceElement element : entry.getValue()) {
                String stack = element.getClassName();
                boolean match = Arrays.stream(packages).anyMatch(stack::startsWith);
                if (match) {
                    clazz = stack;
                    break;
                }
            }
            ThreadStackVO vo = new ThreadStackVO(thread, clazz, entry.getValue());
            // The state is read separately from getAllStackTraces, so a thread may have changed
            // state since its stack was captured.
            if (entry.getKey().getState() == Thread.State.RUNNABLE) {
                runnable.add(vo);
            } else {
                other.add(vo);
            }
        }
        Map<String, Object> model = new HashMap<>(3);
        model.put("title", IpUtils.getHostName());
        model.put("runnable", runnable);
        model.put("other", other);
        return new ModelAndView("threads", model);
    }

}

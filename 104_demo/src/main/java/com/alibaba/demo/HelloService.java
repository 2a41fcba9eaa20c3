package com.alibaba.demo;

/**
 * 业务接口。需要提供给consumer使用。
 */
public interface HelloService {

    /**
     * 最简业务接口：字符串的双向传递的hello服务
     *
     * @param name 输入client端的请求信息。
     * @return String 返回server端收到的请求信息字符串。
     */
    public String hello(String name);

    /**
     * 最简业务接口：字符串的双向传递的hello服务，但是有超时信息。
     *
     * @param name   输入client端的请求信息。
     * @param millis 服务器端挂起的服务时间。
     * @return String 返回server端收到的请求信息字符串。
     */
    public String helloSlow(String name, long millis);

}

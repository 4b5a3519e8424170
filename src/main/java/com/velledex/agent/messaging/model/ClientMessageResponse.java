package com.velledex.agent.messaging.model;

/**
 *  这个接口是为了约束CLient返回信息的类型.
 */
public interface ClientMessageResponse {
}

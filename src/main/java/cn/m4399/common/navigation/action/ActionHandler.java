/*
 * Callback that carries out an Action, given the action and its parameters.
 */
package cn.m4399.common.navigation.action;

/**
 * 动作的执行者。
 */
public interface ActionHandler<T> {
    void handle(Action<T> action, ActionParams<T> params);
}

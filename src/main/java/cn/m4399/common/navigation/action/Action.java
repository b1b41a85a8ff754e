/*
 * Command object: the constructor stores params, a subclass must assign handler, and execute
 * passes this action with them.
 */
package cn.m4399.common.navigation.action;

/**
 * 一个动作：由子类设置 handler，execute 时把自身和参数交给它。
 */
public abstract class Action<T> {
    protected ActionHandler<T> handler;
    protected ActionParams<T> params;

    public Action(ActionParams<T> params) {
        this.params = params;
    }

    public void execute() {
        handler.handle(this, params);
    }
}

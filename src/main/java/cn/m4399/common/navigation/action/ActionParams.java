package cn.m4399.common.navigation.action;

/**
 * 动作的参数。
 */
public interface ActionParams<T> {
}

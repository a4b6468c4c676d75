package com.talvolio.push;

/**
 * One alias request for TagAliasOperatorHelper.
 */
public class TagAliasBean {
    /**
     * 操作类型：2 设置别名，5 获取别名
     */
    public int action;
    public String alias;
    /**
     * true 表示操作别名
     */
    public boolean isAliasAction;
}

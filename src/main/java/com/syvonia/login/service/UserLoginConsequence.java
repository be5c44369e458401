/*
 * Holds the result of a login attempt as a code and a message, set once in the constructor and
 * only read afterwards.
 */
package com.syvonia.login.service;

public class UserLoginConsequence {

    private String code;

    private String message;

    /**
     * 以返回码和信息创建登录结果
     */
    public UserLoginConsequence(String code, String message) {

        this.code = code;
        this.message = message;
    }

    /**
     * 返回码
     */
    public String getCode() {

        return code;
    }

    /**
     * 返回信息
     */
    public String getMessage() {

        return message;
    }
}

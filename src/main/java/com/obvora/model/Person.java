/*
 * An immutable, Serializable person record with company, department and mobile, whose avatar is
 * turned into a full URL on request.
 */
package com.obvora.model;

import android.text.TextUtils;

import java.io.Serializable;

import app.config.ServerConfig;

public class Person implements Serializable{
    private final String userId;
    private final String nickName;
    private final String avatar;
    private final String department;
    private final String company;
    private final String mobile;

    public Person(String userId, String nickName, String avatar, String department, String company, String mobile) {
        this.userId = userId;
        this.nickName = nickName;
        this.avatar = avatar;
        this.department = department;
        this.company = company;
        this.mobile = mobile;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCompany() {
        return company;
    }

    public String getDepartment() {
        return department;
    }

    /**
     * An empty avatar gives an empty string, and values starting with http are kept. Other values
     * get ServerConfig.baseUrl prepended, e.g. /p/2.png becomes ServerConfig.baseUrl followed by
     * /p/2.png; getAvatar returns the stored value unchanged.
     */
    public String getAvatarUrl() {
        if(TextUtils.isEmpty(this.avatar)){
            return "";
        }

        if(this.avatar.startsWith("http")){
            return this.avatar;
        }

        return ServerConfig.baseUrl + this.avatar;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNickName() {
        return nickName;
    }
}

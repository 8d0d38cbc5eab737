/*
 * Wraps a Record holding one member's columns and reads each field by its upper-case key.
 * setLoginInfo copies the profile fields into LoginInfo for the given Context.
 */
package com.ellanix.workon_tablet.model;

import android.content.Context;

import com.ellanix.workon_tablet.application.LoginInfo;

public class MemberItem extends Record {

    public MemberItem() {
        super();
    }
    /**
     * Copies every entry of the given record into this one.
     */
    public MemberItem(Record record) {
        super();
        this.putAll(record);
    }

    public String memberId() {
        return get("MEMBER_ID");
    }

    public String userName() {
        return get("USER_NAME");
    }

    public String userType() {
        return get("USER_TYPE");
    }

    public String userTypeName() {
        return get("USER_TYPE_NAME");
    }

    public String departmentName() {
        return get("DISP_TEXT");
    }

    /**
     * Reads the same DISP_TEXT key as departmentName, and setLoginInfo uses this one.
     */
    public String deptName() {
        return get("DISP_TEXT");
    }

    public String phoneNum() {
        return get("PHONE_NO");
    }

    public String photoUrl() {
        return get("PHOTO_URL");
    }

    public String email() {
        return get("EMAIL");
    }

    /**
     * The member id and user type name are not stored here.
     */
    public void setLoginInfo(Context ctx){
        LoginInfo.setUserName(ctx,userName());
        LoginInfo.setUserType(ctx, userType());
        LoginInfo.setDepartmentName(ctx, deptName());
        LoginInfo.setPhoneNum(ctx, phoneNum());
        LoginInfo.setPhotoUrl(ctx, photoUrl());
        LoginInfo.setEmail(ctx, email());
    }
}

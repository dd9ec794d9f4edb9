/*
 * Enterprise directory member built from one JSON member object plus the id and name of the
 * department that holds it. Fields missing from the JSON become empty strings or zero through the
 * opt getters.
 */
package com.pridarix.model.contact;

import org.json.JSONObject;

public class ContactColleague extends ContactSelectable {
    private static final long serialVersionUID = -3364929488234963487L;

    private int mId = 0;
    private int dId = 0;
    private String job;
    private String mail;
    private String sex;
    private boolean isRegister = false;
    private String department;

    protected ContactColleague(Contact info) {
        super(info);
    }

    public static ContactColleague fromJson(JSONObject object, int dId, String dName) {
        String userName = object.optString("name");
        String userPhone = object.optString("mobile");

        // Building the Contact also hashes the mobile number with the session salt.
        ContactColleague colleague = new ContactColleague(new Contact(userName, userPhone));

        colleague.mId = object.optInt("id");
        colleague.job = object.optString("job");
        colleague.mail = object.optString("mail");
        colleague.sex = object.optString("sex");
        colleague.avatarUrl = object.optString("avatar");
        // Only a flag of exactly 1 counts as registered; a missing flag reads as 0.
        colleague.isRegister = (object.optInt("flag") == 1);

        colleague.dId = dId;
        colleague.department = dName;

        return colleague;
    }

    public String getDepartment() {
        return department;
    }

    public String getJob() {
        return job;
    }

    public String getMail() {
        return mail;
    }

    public boolean isRegistered() {
        return isRegister;
    }
}

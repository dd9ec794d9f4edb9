/*
 * Groups enterprise colleagues parsed from one department JSON object. fromJson builds each member
 * with the department's id and name, then sorts the members by pinyin head letter.
 */
package com.pridarix.model.contact;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class Department {
    private final ArrayList<ContactColleague> members = new ArrayList<>();

    protected Department(int id, String name) {

    }

    public static Department fromJson(JSONObject object) {
        int dId = object.optInt("id");
        String dName = object.optString("name");

        Department department = new Department(dId, dName);

        JSONArray array = object.optJSONArray("members");

        // A missing members array yields an empty department rather than an error.
        for(int i = 0; array != null && i < array.length(); i++) {
            ContactColleague member = ContactColleague.fromJson(array.optJSONObject(i), dId, dName);

            department.addMember(member);
        }

        // Sorting happens after all members are added and works in place on the list getMembers
        // returns. Only first head letters are compared, so members sharing one keep their JSON
        // order.
        Collections.sort(department.getMembers(), new PinyinComparator());

        return department;
    }

    public void addMember(ContactColleague contact) {
        members.add(contact);
    }

    public ArrayList<ContactColleague> getMembers() {
        return members;
    }
}

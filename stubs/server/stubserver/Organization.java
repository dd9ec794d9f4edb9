// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import java.util.ArrayList;
import java.util.List;

/** An enterprise and its address book (/enterprise_contact: Department, ContactColleague). */
public class Organization {
    public static class Member {
        public final int id;
        public final String name, mobile, job, mail, sex;

        public Member(int id, String name, String mobile, String job, String mail, String sex) {
            this.id = id;
            this.name = name;
            this.mobile = mobile;
            this.job = job;
            this.mail = mail;
            this.sex = sex;
        }
    }

    public static class Department {
        public final int id;
        public final String name;
        public final List<Member> members = new ArrayList<>();

        public Department(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public final int id;
    public final String name;
    /** Goes up with every change of the address book; the client asks with the version it holds. */
    public int version = 1;
    public final List<Department> departments = new ArrayList<>();

    public Organization(int id, String name) {
        this.id = id;
        this.name = name;
    }
}

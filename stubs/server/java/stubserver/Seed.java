// Stands in for the app's real server (not available here): the server's data, read by Gson from
// seed.json on start and on reset; the server then changes it in memory.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Seed {

    List<Image> images = new ArrayList<>();
    /** Master nids that have an app tree. */
    List<String> trees = new ArrayList<>();
    List<Company> companies = new ArrayList<>();
    List<User> users = new ArrayList<>();
    Store store;
    /** Every user gets these system messages, newest first. */
    List<Msg> messages = new ArrayList<>();
    List<Record> versions = new ArrayList<>();
    List<Record> help = new ArrayList<>();
    Map<String, String> system_info;
    Map<String, Page> pages;
    Update update;

    /** A seed image: a solid colour, drawn as a PNG of the asked size. */
    static final class Image {
        String id;
        String color;
    }

    static final class App {
        int id;
        String nid;
        String name;
        String icon_img_id;
        int push_msg_num;
        String desc;
        String fun_desc;
        List<String> image_ids;
    }

    static final class Company {
        int id;
        String name;
        /** The owner's phone. */
        String owner;
        /** The owner's master entry (nid, name, icon). */
        App master;
        List<App> apps = new ArrayList<>();
    }

    static final class User {
        int id;
        String phone;
        String password;
        String nickname;
        String picture_id;
        /** 0 = no company. */
        int company_id;
        /** 0 = no pending invitation. */
        int invite_company_id;
        List<App> apps = new ArrayList<>();
        transient String deviceId;
        transient List<double[]> locations = new ArrayList<>();
        transient List<Msg> msgs = new ArrayList<>();
    }

    static final class Store {
        String app_key;
        List<App> apps = new ArrayList<>();
    }

    static final class Msg {
        int id;
        String title;
        String body;
        String created_at;
        transient boolean read;
    }

    /** A version record (version_num, desc) or a help entry (question, answer). */
    static final class Record {
        String version_num;
        String desc;
        String question;
        String answer;
    }

    static final class Page {
        String title;
        String body;
    }

    static final class Update {
        int version_code;
        int last_version_code;
        String version_num;
        String desc;
    }
}

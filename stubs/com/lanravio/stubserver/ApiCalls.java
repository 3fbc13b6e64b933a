/*
 * Stand-in for the app's web API server (stubs/): the calls the app makes and the state they work
 * on, kept in memory for the server's lifetime. ApiServer carries them over HTTP.
 */
package com.lanravio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * One method per call of the app (the path after /Kmeter_api/). Replies are JSON objects that
 * always carry status and msg; values are strings, except where a model of the app reads a number.
 */
final class ApiCalls {

    private static final int PAGE_SIZE = 10;
    /** Calls that answer without a known user_id; all others need one. */
    private static final Set<String> OPEN_CALLS = Set.of("userLogin", "socialLogin", "userRegister",
            "getClubTeamSport", "forgotePassword", "getUserDetails", "userLogout");
    private static final String[] PROFILE_FIELDS = {"username", "first_name", "last_name", "dob", "gender",
            "weight", "weight_unit", "height", "height_unit", "country", "country_id", "team", "club", "sport"};
    private static final String[] SET_FIELDS = {"user_id", "coach_id", "set_date", "exercise", "exercise_id",
            "comment", "isPublic", "inertia", "vas", "eps", "ble_device", "weight", "weight_unit", "relative_peak_power"};
    private static final String[] SET_RESULTS = {"avg_power", "concentric_peak_power", "eccentric_peak_power",
            "peak_overload", "average_force", "range_of_motion", "peak_speed", "generated_speed", "repetitions",
            "rep_time_sec", "average_speed"};
    private static final String[] REP_LISTS = {"duration", "powerAvg", "powerCon", "powerEcc", "peakSpeed",
            "rep_range", "rep_force"};
    private static final String[] LOCAL_SET_FIELDS = {"date", "exercise", "comment", "isPublic", "inertia", "vas",
            "device", "weight"};

    private final ApiServer server;
    private final JsonObject seed;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> verifyTokens = new HashMap<>();
    private final Map<String, JsonObject> userPlans = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> deletedEmails = new HashSet<>();
    private final Set<String> orderIds = new HashSet<>();
    private final List<JsonObject> links = new ArrayList<>();
    private final List<JsonObject> exercises = new ArrayList<>();
    private final List<JsonObject> sets = new ArrayList<>();
    private final List<JsonObject> localUsers = new ArrayList<>();
    private final List<JsonObject> localSets = new ArrayList<>();
    private long nextId = 1;

    /**
     * Loads the default exercises with their logos and the pages of the seed.
     */
    ApiCalls(ApiServer server, JsonObject seed) throws IOException {
        this.server = server;
        this.seed = seed;
        for (JsonElement element : seed.getAsJsonArray("exercises")) {
            JsonObject in = element.getAsJsonObject();
            JsonObject exercise = exercise(s(in, "title"), "0", "0");
            exercise.addProperty("logo", s(in, "logo"));
            exercise.addProperty("description", s(in, "description"));
            files.put("/uploads/exercise/" + s(in, "logo"), ApiServer.resource("exercise/" + s(in, "logo")));
        }
        for (Map.Entry<String, JsonElement> page : seed.getAsJsonObject("pages").entrySet()) {
            files.put("/pages/" + page.getKey(), page.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Answers a call, or null when the app has no call of that name. The handler gets the account of
     * user_id (null only for the open calls); parts holds the file parts of an upload by part name.
     */
    JsonObject call(String name, Map<String, String> p, Map<String, byte[]> parts) {
        Function<JsonObject, JsonObject> handler = switch (name) {
            case "userLogin" -> me -> userLogin(p);
            case "socialLogin" -> me -> socialLogin(p);
            case "userRegister" -> me -> userRegister(p);
            case "getClubTeamSport" -> me -> getClubTeamSport();
            case "changeEmail" -> me -> changeEmail(me, v(p, "email"), v(p, "type").equals("1"));
            case "getUserDetails" -> me -> me == null ? reply(2, "Account not found") : reply(1, "User details", "userdetail", me);
            case "forgotePassword" -> me -> forgotePassword(v(p, "email"));
            case "updateProfile" -> me -> updateProfile(me, p);
            case "uploadProfilePic" -> me -> uploadProfilePic(me, v(p, "profile_pic"), parts.get("profile_pic"));
            case "changePassword" -> me -> changePassword(me, v(p, "old_password"), v(p, "password"));
            case "userLogout" -> me -> userLogout(me, v(p, "device_token"));
            case "deleteAccount" -> me -> deleteAccount(me, p);
            case "getSubscriptionPlan" -> me -> getSubscriptionPlan(me);
            case "userSubscription" -> me -> userSubscription(me, p);
            case "addClient" -> me -> request(me, v(p, "user_email"), true);
            case "addCoach" -> me -> request(me, v(p, "coach_email"), false);
            case "clientAction" -> me -> answer(me, v(p, "coach_id"), v(p, "action"), false);
            case "coachAction" -> me -> answer(me, v(p, "client_id"), v(p, "action"), true);
            case "removeClient" -> me -> removeLink(v(p, "user_id"), v(p, "coach_id"), "Client removed");
            case "removeCoach" -> me -> removeLink(v(p, "user_id"), v(p, "coach_id"), "Coach removed");
            case "getExistingClient" -> me -> linkList(me, true, "1");
            case "getExistingCoach" -> me -> linkList(me, false, "1");
            case "getPendingClient" -> me -> linkList(me, true, "0");
            case "getPendingCoach" -> me -> linkList(me, false, "0");
            case "getExercise" -> me -> reply(1, "Exercises", "userdetail", array(exercises, e -> visible(me, e)));
            case "addExercise", "addCustomExercise" -> me -> addExercise(me, v(p, "title"));
            case "getCustomExercise" -> me -> listOrNone("data", array(exercises, e -> own(me, e)));
            case "editCustomExercise" -> me -> editExercise(me, v(p, "id"), v(p, "title"));
            case "removeCustomExercise" -> me -> exercises.removeIf(e -> own(me, e) && id(e).equals(v(p, "id")))
                    ? reply(1, "Exercise removed") : reply(0, "Exercise not found");
            case "addTrainingSetData" -> me -> addTrainingSet(p);
            case "updateTrainingSet" -> me -> updateTrainingSet(p);
            case "getTraningSetList" -> me -> getTrainingSets(v(p, "user_id"), v(p, "search_key").toLowerCase(), p);
            case "deleteTrainingSet" -> me -> sets.removeIf(t -> id(t).equals(v(p, "set_id")) && s(t, "user_id").equals(id(me)))
                    ? reply(1, "Training set deleted") : reply(0, "Training set not found");
            case "addLocalUser" -> me -> addLocalUsers(me, p);
            case "addLocalTrainingSetWithReps", "addLocalTrainingSet" -> me -> addLocalSets(me, p);
            case "addLocalTrainingRep" -> me -> addLocalReps(me, p);
            case "getLocalUser" -> me -> pageOrNone("user_list", localUsers, l -> s(l, "user_id").equals(id(me)), p);
            case "deleteLocalUser" -> me -> deleteLocalUser(me, p);
            case "getLocalUserTrainingSet" -> me -> pageOrNone("set_list", localSets, l -> sameLocalUser(l, me, p), p);
            case "updateLocalUserEmail" -> me -> inviteLocalUser(me, p);
            default -> null;
        };
        if (handler == null) {
            return null;
        }
        JsonObject user = users.get(v(p, "user_id"));
        return user != null || OPEN_CALLS.contains(name) ? handler.apply(user) : reply(0, "Unknown user");
    }

    /**
     * Marks the account of a mailed verification token verified; false for an unknown token.
     */
    boolean verify(String token) {
        JsonObject user = users.get(verifyTokens.remove(token));
        if (user != null) {
            user.addProperty("is_email_veriyfy", "1");
        }
        return user != null;
    }

    /**
     * Deactivates the account with this e-mail address, as the admin would.
     */
    boolean deactivate(String email) {
        JsonObject user = byKey("email", email);
        if (user != null) {
            user.addProperty("status", "0");
        }
        return user != null;
    }

    /**
     * An uploaded picture, exercise logo or page by its path, or null.
     */
    byte[] file(String path) {
        return files.get(path);
    }

    /* ============================== accounts ============================== */

    private JsonObject userLogin(Map<String, String> p) {
        JsonObject user = byKey("email", v(p, "email"));
        if (user == null && deletedEmails.contains(v(p, "email").toLowerCase())) {
            return reply(2, "This account has been deleted");
        }
        if (user == null || v(p, "password").isEmpty() || !v(p, "password").equals(passwords.get(id(user)))) {
            return reply(0, "Wrong e-mail address or password");
        }
        if (s(user, "status").equals("0")) {
            return reply(0, "Your account has been deactivated by the admin");
        }
        user.addProperty("device_token", v(p, "device_token"));
        if (s(user, "is_email_veriyfy").equals("0")) {
            return reply(3, "Please verify your e-mail address first", "is_email_veriyfy", 0, "userdetail", user);
        }
        return reply(1, "Logged in", "userdetail", user);
    }

    /**
     * Finds the account by its Google or Facebook id; an account with the same e-mail address and
     * no such id yet gets the id linked. status 0 means no account, so the app registers one.
     */
    private JsonObject socialLogin(Map<String, String> p) {
        String key = v(p, "gmail_id").isEmpty() ? "fb_id" : "gmail_id";
        if (v(p, key).isEmpty()) {
            return reply(4, "No social account id received");
        }
        JsonObject user = byKey(key, v(p, key));
        if (user == null) {
            user = byKey("email", v(p, "email"));
            if (user == null || !s(user, key).isEmpty()) {
                return reply(0, "No account for this social login yet");
            }
            user.addProperty(key, v(p, key));
            user.addProperty("is_email_veriyfy", "1");
        }
        if (s(user, "status").equals("0")) {
            return reply(1, "Your account has been deactivated by the admin", "userdetail", user);
        }
        user.addProperty("device_token", v(p, "device_token"));
        return reply(1, "Logged in", "userdetail", user);
    }

    /**
     * Creates an account on the free plan. E-mail sign-ups get a verification mail; social sign-ups
     * count as verified by their provider.
     */
    private JsonObject userRegister(Map<String, String> p) {
        String email = v(p, "email");
        boolean emailUsed = byKey("email", email) != null;
        boolean gmailUsed = byKey("gmail_id", v(p, "gmail_id")) != null;
        boolean fbUsed = byKey("fb_id", v(p, "fb_id")) != null;
        boolean social = !v(p, "gmail_id").isEmpty() || !v(p, "fb_id").isEmpty();
        if (emailUsed || gmailUsed || fbUsed || (!social && (email.isEmpty() || v(p, "password").isEmpty()))) {
            return reply(0, emailUsed || gmailUsed || fbUsed ? "This account already exists"
                            : "E-mail address and password are required", "email_exist", emailUsed ? "1" : "0",
                    "gmail_exist", gmailUsed ? "1" : "0", "fb_exist", fbUsed ? "1" : "0");
        }
        JsonObject user = new JsonObject();
        String id = newId();
        user.addProperty("id", id);
        user.addProperty("email", email);
        setProfile(user, p);
        user.addProperty("fb_id", v(p, "fb_id"));
        user.addProperty("gmail_id", v(p, "gmail_id"));
        user.addProperty("profile_pic", "");
        user.addProperty("is_email_veriyfy", social ? "1" : "0");
        user.addProperty("status", "1");
        user.addProperty("device_token", v(p, "device_token"));
        user.addProperty("entry_time", now());
        users.put(id, user);
        passwords.put(id, v(p, "password"));
        JsonObject free = seed.getAsJsonArray("subscription_category").get(0).getAsJsonObject();
        userPlans.put(id, plan(free, free.getAsJsonArray("subscription_plan").get(0).getAsJsonObject(), now()));
        deletedEmails.remove(email.toLowerCase());
        if (!social) {
            sendVerification(user);
        }
        return reply(1, social ? "Registered" : "Registered, please verify your e-mail address", "user_id", id,
                "userdetail", user);
    }

    private JsonObject getClubTeamSport() {
        List<String> teams = new ArrayList<>();
        seed.getAsJsonArray("teams").forEach(team -> teams.add(team.getAsString()));
        for (JsonObject user : users.values()) {
            if (!s(user, "team").isEmpty() && teams.stream().noneMatch(s(user, "team")::equalsIgnoreCase)) {
                teams.add(s(user, "team"));
            }
        }
        JsonObject lists = new JsonObject();
        lists.add("team", named("title", teams));
        List<String> sports = new ArrayList<>();
        seed.getAsJsonArray("sports").forEach(sport -> sports.add(sport.getAsString()));
        lists.add("sport", named("title", sports));
        List<String> countries = new ArrayList<>();
        seed.getAsJsonArray("countries").forEach(country -> countries.add(country.getAsString()));
        lists.add("countries", named("name", countries));
        return reply(1, "Teams, sports and countries", "userdetail", lists);
    }

    /**
     * Type 0 changes the address when another one is sent, then mails a verification link to it;
     * type 1 (resend) changes nothing and mails the link again, to the address sent or the account's.
     */
    private JsonObject changeEmail(JsonObject me, String email, boolean resend) {
        if (!resend && !email.isEmpty() && !email.equalsIgnoreCase(s(me, "email"))) {
            if (byKey("email", email) != null) {
                return reply(0, "This e-mail address is already registered");
            }
            me.addProperty("email", email);
            me.addProperty("is_email_veriyfy", "0");
        } else if (s(me, "is_email_veriyfy").equals("1")) {
            return reply(0, "Your e-mail address is already verified");
        }
        String to = resend && !email.isEmpty() ? email : s(me, "email");
        sendVerification(me, to);
        return reply(1, "A verification e-mail has been sent to " + to);
    }

    private JsonObject forgotePassword(String email) {
        JsonObject user = byKey("email", email);
        if (user == null) {
            return reply(0, "No account with this e-mail address");
        }
        String password = String.format("%08d", random.nextInt(100_000_000));
        passwords.put(id(user), password);
        server.mail(s(user, "email"), "Your new password", "Hello " + s(user, "first_name")
                + ",\n\nyour password has been reset. Log in with this one and change it in your profile:\n"
                + password + "\n");
        return reply(1, "A new password has been sent to your e-mail address");
    }

    /**
     * Saves the profile; a new e-mail address must be verified again.
     */
    private JsonObject updateProfile(JsonObject me, Map<String, String> p) {
        String email = v(p, "email");
        boolean newEmail = !email.isEmpty() && !email.equalsIgnoreCase(s(me, "email"));
        if (newEmail && byKey("email", email) != null) {
            return reply(0, "This e-mail address is already registered");
        }
        setProfile(me, p);
        if (newEmail) {
            me.addProperty("email", email);
            me.addProperty("is_email_veriyfy", "0");
            sendVerification(me);
        }
        return reply(1, newEmail ? "Profile saved, please verify your new e-mail address" : "Profile saved");
    }

    private JsonObject uploadProfilePic(JsonObject me, String fileName, byte[] picture) {
        if (picture == null || picture.length == 0) {
            return reply(0, "No picture received");
        }
        String name = "profile_" + id(me) + "_" + newId()
                + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".jpg");
        files.put("/uploads/" + name, picture);
        me.addProperty("profile_pic", name);
        return reply(1, "Profile picture saved");
    }

    private JsonObject changePassword(JsonObject me, String oldPassword, String password) {
        if (!oldPassword.equals(passwords.get(id(me)))) {
            return reply(0, "The old password is wrong");
        }
        if (password.length() < 6) {
            return reply(0, "The new password needs at least 6 characters");
        }
        passwords.put(id(me), password);
        return reply(1, "Password changed");
    }

    private JsonObject userLogout(JsonObject me, String deviceToken) {
        if (me != null && s(me, "device_token").equals(deviceToken)) {
            me.addProperty("device_token", "");
        }
        return reply(1, "Logged out");
    }

    /**
     * Deletes the account with everything it owns, after the password or the social id matches.
     */
    private JsonObject deleteAccount(JsonObject me, Map<String, String> p) {
        boolean social = !v(p, "fb_id").isEmpty() && v(p, "fb_id").equals(s(me, "fb_id"))
                || !v(p, "gmail_id").isEmpty() && v(p, "gmail_id").equals(s(me, "gmail_id"));
        String id = id(me);
        if (!social && (v(p, "password").isEmpty() || !v(p, "password").equals(passwords.get(id)))) {
            return reply(0, "Wrong password");
        }
        users.remove(id);
        passwords.remove(id);
        userPlans.remove(id);
        verifyTokens.values().removeIf(id::equals);
        links.removeIf(link -> s(link, "user_id").equals(id) || s(link, "coach_id").equals(id));
        exercises.removeIf(exercise -> s(exercise, "user_id").equals(id));
        sets.removeIf(set -> s(set, "user_id").equals(id));
        localUsers.removeIf(local -> s(local, "user_id").equals(id));
        localSets.removeIf(local -> s(local, "user_id").equals(id));
        if (!s(me, "email").isEmpty()) {
            deletedEmails.add(s(me, "email").toLowerCase());
        }
        return reply(1, "Your account has been deleted");
    }

    /* ============================== subscriptions ============================== */

    private JsonObject getSubscriptionPlan(JsonObject me) {
        JsonObject data = new JsonObject();
        data.add("subscription_category", seed.getAsJsonArray("subscription_category"));
        JsonArray userPlan = new JsonArray();
        userPlan.add(userPlans.get(id(me)));
        data.add("user_plan", userPlan);
        return reply(1, "Subscription plans", "data", data);
    }

    /**
     * Records a store purchase of a paid plan (each order once) as the user's plan.
     */
    private JsonObject userSubscription(JsonObject me, Map<String, String> p) {
        for (JsonElement category : seed.getAsJsonArray("subscription_category")) {
            for (JsonElement plan : category.getAsJsonObject().getAsJsonArray("subscription_plan")) {
                if (id(plan.getAsJsonObject()).equals(v(p, "plan_id"))
                        && category.getAsJsonObject().get("is_free").getAsInt() == 0) {
                    if (v(p, "orderId").isEmpty() || !orderIds.add(v(p, "orderId"))) {
                        return reply(0, "This purchase is not valid or already registered");
                    }
                    JsonObject record = plan(category.getAsJsonObject(), plan.getAsJsonObject(), v(p, "purchase_date"));
                    record.addProperty("purchase_token", v(p, "purchase_token"));
                    record.addProperty("purchase_type", v(p, "purchase_type"));
                    record.addProperty("order_id", v(p, "orderId"));
                    userPlans.put(id(me), record);
                    return reply(1, "Your plan is now " + s(record, "title") + " " + s(record, "sub_title"));
                }
            }
        }
        return reply(0, "Unknown plan");
    }

    /**
     * The user's plan as user_plan lists it: the category's title and user limit with the plan.
     */
    private static JsonObject plan(JsonObject category, JsonObject plan, String purchaseDate) {
        JsonObject record = new JsonObject();
        for (String key : new String[]{"title", "sub_title", "user_limit"}) {
            record.addProperty(key, s(category, key));
        }
        for (String key : new String[]{"product_id", "is_monthly", "renew_month", "amount", "currency"}) {
            record.addProperty(key, s(plan, key));
        }
        record.addProperty("plan_id", id(plan));
        record.addProperty("purchase_date", purchaseDate);
        return record;
    }

    private int userLimit(String userId) {
        return (int) num(s(userPlans.get(userId), "user_limit"));
    }

    private long clientCount(String coachId, boolean acceptedOnly) {
        return links.stream().filter(link -> s(link, "coach_id").equals(coachId)
                && (s(link, "status").equals("1") || !acceptedOnly && s(link, "status").equals("0"))).count();
    }

    /* ============================== coaches and clients ============================== */

    /**
     * A request from a coach to a client (addClient) or from a client to a coach (addCoach); the
     * other side answers it. Links hold status 0 pending, 1 accepted, 2 rejected.
     */
    private JsonObject request(JsonObject me, String email, boolean meCoach) {
        JsonObject other = byKey("email", email);
        if (other == null) {
            return reply(0, "No account with the e-mail address " + email);
        }
        if (other == me) {
            return reply(0, "You cannot add yourself");
        }
        String coach = meCoach ? id(me) : id(other);
        String client = meCoach ? id(other) : id(me);
        JsonObject link = link(client, coach);
        if (link != null && !s(link, "status").equals("2")) {
            return reply(0, s(link, "status").equals("1") ? "You are already linked" : "A request is already pending");
        }
        if (meCoach && clientCount(coach, false) >= userLimit(coach)) {
            return reply(0, "Your plan allows " + userLimit(coach) + " clients, please upgrade");
        }
        links.remove(link);
        link = new JsonObject();
        link.addProperty("id", newId());
        link.addProperty("user_id", client);
        link.addProperty("coach_id", coach);
        link.addProperty("coach_verify", meCoach ? "1" : "0");
        link.addProperty("user_verify", meCoach ? "0" : "1");
        link.addProperty("status", "0");
        link.addProperty("request_date", now());
        links.add(link);
        return reply(1, "Request sent to " + s(other, "first_name"));
    }

    /**
     * Accepts (action 1) or rejects (action 2) a pending request the other side sent.
     */
    private JsonObject answer(JsonObject me, String otherId, String action, boolean meCoach) {
        JsonObject link = meCoach ? link(otherId, id(me)) : link(id(me), otherId);
        String mine = meCoach ? "coach_verify" : "user_verify";
        if (link == null || !s(link, "status").equals("0") || !s(link, mine).equals("0")
                || !action.equals("1") && !action.equals("2")) {
            return reply(0, "No such pending request");
        }
        if (action.equals("1") && meCoach && clientCount(id(me), true) >= userLimit(id(me))) {
            return reply(0, "Your plan allows " + userLimit(id(me)) + " clients, please upgrade");
        }
        link.addProperty(mine, action.equals("1") ? "1" : "0");
        link.addProperty("status", action);
        return reply(1, action.equals("1") ? "Request accepted" : "Request rejected");
    }

    private JsonObject removeLink(String clientId, String coachId, String done) {
        JsonObject link = link(clientId, coachId);
        if (link == null || s(link, "status").equals("2")) {
            return reply(0, "You are not linked");
        }
        links.remove(link);
        return reply(1, done);
    }

    /**
     * The links of the user as coach (its clients) or as client (its coaches) in one status, each
     * with the other side's profile.
     */
    private JsonObject linkList(JsonObject me, boolean meCoach, String status) {
        JsonArray rows = new JsonArray();
        for (JsonObject link : links) {
            if (s(link, meCoach ? "coach_id" : "user_id").equals(id(me)) && s(link, "status").equals(status)) {
                JsonObject row = users.get(s(link, meCoach ? "user_id" : "coach_id")).deepCopy();
                row.remove("device_token");
                link.entrySet().forEach(entry -> row.add(entry.getKey(), entry.getValue()));
                rows.add(row);
            }
        }
        return listOrNone("userdetail", rows);
    }

    private JsonObject link(String clientId, String coachId) {
        return links.stream().filter(link -> s(link, "user_id").equals(clientId)
                && s(link, "coach_id").equals(coachId)).findFirst().orElse(null);
    }

    /* ============================== exercises ============================== */

    private JsonObject addExercise(JsonObject me, String title) {
        if (title.isEmpty()) {
            return reply(0, "Please enter an exercise name");
        }
        if (exercises.stream().anyMatch(e -> visible(me, e) && s(e, "title").equalsIgnoreCase(title))) {
            return reply(3, "An exercise named " + title + " already exists");
        }
        exercise(title, "1", id(me));
        return reply(1, "Exercise added");
    }

    private JsonObject editExercise(JsonObject me, String id, String title) {
        JsonObject exercise = exercises.stream().filter(e -> own(me, e) && id(e).equals(id)).findFirst().orElse(null);
        if (exercise == null || title.isEmpty() || s(exercise, "title").equals(title)) {
            return reply(0, "Nothing to update");
        }
        if (exercises.stream().anyMatch(e -> e != exercise && visible(me, e) && s(e, "title").equalsIgnoreCase(title))) {
            return reply(3, "An exercise named " + title + " already exists");
        }
        exercise.addProperty("title", title);
        return reply(1, "Exercise updated");
    }

    /**
     * Adds an exercise: type 0 the defaults (user_id 0), type 1 a user's custom ones.
     */
    private JsonObject exercise(String title, String type, String userId) {
        JsonObject exercise = new JsonObject();
        exercise.addProperty("id", newId());
        exercise.addProperty("title", title);
        exercise.addProperty("logo", "");
        exercise.addProperty("type", type);
        exercise.addProperty("user_id", userId);
        exercise.addProperty("description", "");
        exercise.addProperty("status", "1");
        exercise.addProperty("entry_time", now());
        exercises.add(exercise);
        return exercise;
    }

    private static boolean own(JsonObject me, JsonObject exercise) {
        return s(exercise, "type").equals("1") && s(exercise, "user_id").equals(id(me));
    }

    private static boolean visible(JsonObject me, JsonObject exercise) {
        return s(exercise, "type").equals("0") || own(me, exercise);
    }

    /* ============================== training sets ============================== */

    /**
     * Saves a set; the per-rep lists come as text such as "[1.2, 1.3]" and are kept as numbers and
     * as one training_rep entry per rep.
     */
    private JsonObject addTrainingSet(Map<String, String> p) {
        JsonObject set = new JsonObject();
        set.addProperty("id", newId());
        for (String key : SET_FIELDS) {
            set.addProperty(key, v(p, key));
        }
        for (String key : SET_RESULTS) {
            set.addProperty(key, v(p, key));
        }
        int reps = 0;
        for (String key : REP_LISTS) {
            JsonArray values = new JsonArray();
            for (String value : v(p, key).replaceAll("[\\[\\]\\s]", "").split(",")) {
                if (!value.isEmpty()) {
                    values.add(Double.isFinite(num(value)) ? num(value) : 0);
                }
            }
            set.add(key, values);
            reps = Math.max(reps, values.size());
        }
        JsonArray trainingRep = new JsonArray();
        for (int i = 0; i < reps; i++) {
            JsonObject rep = new JsonObject();
            for (String key : REP_LISTS) {
                JsonArray values = set.getAsJsonArray(key);
                rep.addProperty(key, String.valueOf(i < values.size() ? values.get(i).getAsDouble() : 0.0));
            }
            trainingRep.add(rep);
        }
        set.add("training_rep", trainingRep);
        set.addProperty("entry_time", now());
        sets.add(set);
        return reply(1, "Training set saved");
    }

    private JsonObject updateTrainingSet(Map<String, String> p) {
        JsonObject set = sets.stream().filter(t -> id(t).equals(v(p, "set_id"))).findFirst().orElse(null);
        if (set == null) {
            return reply(0, "Training set not found");
        }
        for (String key : SET_FIELDS) {
            if (p.containsKey(key)) {
                set.addProperty(key, v(p, key));
            }
        }
        return reply(1, "Training set updated");
    }

    /**
     * The user's sets, newest first, with the user's name; searchKey matches exercise, comment,
     * date or name.
     */
    private JsonObject getTrainingSets(String userId, String searchKey, Map<String, String> p) {
        List<JsonObject> rows = new ArrayList<>();
        for (int i = sets.size() - 1; i >= 0; i--) {
            JsonObject row = sets.get(i).deepCopy();
            row.addProperty("first_name", s(users.get(userId), "first_name"));
            row.addProperty("username", s(users.get(userId), "username"));
            String text = String.join("\n", s(row, "exercise"), s(row, "comment"), s(row, "set_date"), s(row, "first_name"));
            if (s(row, "user_id").equals(userId) && text.toLowerCase().contains(searchKey)) {
                rows.add(row);
            }
        }
        return pageOrNone("userdetail", rows, row -> true, p);
    }

    /* ============================== legacy local users ============================== */

    /**
     * Stores the users of an old install (by device token and their local id), again on every
     * upload.
     */
    private JsonObject addLocalUsers(JsonObject me, Map<String, String> p) {
        JsonArray list = jsonArray(v(p, "user_list"));
        for (JsonElement element : list) {
            JsonObject in = element.getAsJsonObject();
            JsonObject local = upsert(localUsers, me, v(p, "device_token"), "l_u_id", s(in, "id"));
            for (String key : new String[]{"name", "dob", "height", "gender", "team", "club"}) {
                local.addProperty(key, s(in, key));
            }
            local.addProperty("weight", Math.round(num(s(in, "weight"))));
            local.addProperty("weight_unit", (int) num(s(in, "weightUnit")));
            local.addProperty("height_unit", (int) num(s(in, "heightUnit")));
            if (!local.has("email")) {
                local.addProperty("email", "");
            }
        }
        return reply(1, list.size() + " local users saved");
    }

    private JsonObject addLocalSets(JsonObject me, Map<String, String> p) {
        JsonArray list = jsonArray(v(p, "set_list"));
        for (JsonElement element : list) {
            JsonObject in = element.getAsJsonObject();
            JsonObject set = upsert(localSets, me, v(p, "device_token"), "id", s(in, "id"));
            set.addProperty("l_u_id", s(in, "userId"));
            for (String key : LOCAL_SET_FIELDS) {
                set.addProperty(key, s(in, key));
            }
            set.add("reps_data", in.has("reps_data") ? in.get("reps_data") : new JsonArray());
        }
        return reply(1, list.size() + " local training sets saved");
    }

    /**
     * Replaces the reps of each local set named by the reps' setId.
     */
    private JsonObject addLocalReps(JsonObject me, Map<String, String> p) {
        Map<String, JsonArray> bySet = new HashMap<>();
        jsonArray(v(p, "set_list")).forEach(rep -> bySet.computeIfAbsent(s(rep.getAsJsonObject(), "setId"),
                setId -> new JsonArray()).add(rep));
        bySet.forEach((setId, reps) -> upsert(localSets, me, v(p, "device_token"), "id", setId).add("reps_data", reps));
        return reply(1, bySet.size() + " local training sets updated");
    }

    private JsonObject deleteLocalUser(JsonObject me, Map<String, String> p) {
        if (!localUsers.removeIf(local -> sameLocalUser(local, me, p))) {
            return reply(0, "Local user not found");
        }
        localSets.removeIf(set -> sameLocalUser(set, me, p));
        return reply(1, "Local user removed");
    }

    /**
     * Mails the local user an invitation from the signed-in user and keeps the address.
     */
    private JsonObject inviteLocalUser(JsonObject me, Map<String, String> p) {
        JsonObject local = localUsers.stream().filter(l -> sameLocalUser(l, me, p)).findFirst().orElse(null);
        String email = v(p, "local_user_email");
        if (local == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return reply(0, "Local user or e-mail address not valid", "email_send", 0);
        }
        local.addProperty("email", email);
        server.mail(email, v(p, "register_user_name") + " invites you to kMeter", "Hello " + v(p, "local_user_name")
                + ",\n\n" + v(p, "register_user_name") + " (" + v(p, "register_user_email") + ") keeps your training"
                + " sets in the kMeter app. Sign up with this e-mail address to see them.\n");
        return reply(1, "Invitation sent to " + email, "email_send", 1);
    }

    private static boolean sameLocalUser(JsonObject row, JsonObject me, Map<String, String> p) {
        return s(row, "user_id").equals(id(me)) && s(row, "device_token").equals(v(p, "device_token"))
                && s(row, "l_u_id").equals(v(p, "l_u_id"));
    }

    /**
     * The row of the user's device with key = value, added when there is none.
     */
    private static JsonObject upsert(List<JsonObject> rows, JsonObject me, String deviceToken, String key, String value) {
        for (JsonObject row : rows) {
            if (s(row, "user_id").equals(id(me)) && s(row, "device_token").equals(deviceToken) && s(row, key).equals(value)) {
                return row;
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("user_id", id(me));
        row.addProperty("device_token", deviceToken);
        row.addProperty(key, value);
        rows.add(row);
        return row;
    }

    /* ============================== helpers ============================== */

    private void sendVerification(JsonObject user) {
        sendVerification(user, s(user, "email"));
    }

    private void sendVerification(JsonObject user, String to) {
        String token = UUID.randomUUID().toString();
        verifyTokens.put(token, id(user));
        server.mail(to, "Please verify your e-mail address", "Hello " + s(user, "first_name")
                + ",\n\nopen this link to verify your e-mail address:\n" + server.host() + "/verify?token=" + token + "\n");
    }

    /**
     * Copies the profile fields; an empty date of birth or height is stored as the app reads "none".
     */
    private static void setProfile(JsonObject user, Map<String, String> p) {
        for (String key : PROFILE_FIELDS) {
            user.addProperty(key, v(p, key));
        }
        if (s(user, "dob").isEmpty()) {
            user.addProperty("dob", "0000-00-00");
        }
        if (s(user, "height").isEmpty()) {
            user.addProperty("height", "0");
        }
        // the app reads the unit of every non-empty height
        if (s(user, "height_unit").isEmpty()) {
            user.addProperty("height_unit", "0");
        }
    }

    private JsonObject byKey(String key, String value) {
        return value.isEmpty() ? null : users.values().stream()
                .filter(user -> s(user, key).equalsIgnoreCase(value)).findFirst().orElse(null);
    }

    /**
     * The rows of the requested page (page is 0-based); a page past the end answers status 0.
     */
    private static JsonObject pageOrNone(String key, List<JsonObject> rows, Predicate<JsonObject> filter, Map<String, String> p) {
        List<JsonObject> matching = rows.stream().filter(filter).toList();
        int from = (int) num(v(p, "page")) * PAGE_SIZE;
        if (from < 0 || from >= matching.size()) {
            return reply(0, "No record found");
        }
        return reply(1, "Page " + v(p, "page"), key, array(matching.subList(from, Math.min(matching.size(), from + PAGE_SIZE)), row -> true));
    }

    private static JsonObject listOrNone(String key, JsonArray rows) {
        return rows.size() == 0 ? reply(0, "No record found") : reply(1, rows.size() + " found", key, rows);
    }

    private static JsonArray array(List<JsonObject> rows, Predicate<JsonObject> filter) {
        JsonArray array = new JsonArray();
        rows.stream().filter(filter).forEach(array::add);
        return array;
    }

    private static JsonArray named(String key, List<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            JsonObject entry = new JsonObject();
            entry.addProperty(key, value);
            array.add(entry);
        }
        return array;
    }

    /**
     * A JSON array sent as text; anything else counts as an empty list.
     */
    private static JsonArray jsonArray(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    /**
     * A reply with status, msg and further key/value pairs; numbers stay numbers, other values
     * become strings.
     */
    private static JsonObject reply(int status, String msg, Object... more) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("msg", msg);
        for (int i = 0; i < more.length; i += 2) {
            Object value = more[i + 1];
            reply.add((String) more[i], value instanceof JsonElement element ? element
                    : value instanceof Number number ? new JsonPrimitive(number) : new JsonPrimitive(String.valueOf(value)));
        }
        return reply;
    }

    private static String v(Map<String, String> p, String key) {
        return p.getOrDefault(key, "").trim();
    }

    private static String s(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element == null || element.isJsonNull() ? "" : element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private static String id(JsonObject object) {
        return s(object, "id");
    }

    private static double num(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}

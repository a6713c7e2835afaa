/*
 * Holds either a site user's account fields or an error code, set by separate constructors, and
 * isValid tells the two apart by the error field alone. toJsonPref writes a user as JSON text and
 * forgeFromJSON reads that text back using the same keys. Reading needs id, username and password;
 * the name and email keys may be missing.
 */
package it.drabevan.itineraria.grlib.model;

import org.json.JSONObject;

/**
 * A site user, or the error code that came instead of one.
 */
public class MyUser {

    /**
     * Null marks a valid user: the full constructor sets it to null, and the one-argument
     * constructor stores whatever code it is given.
     */
    private final String error;

    private String id;
    private String username;
    private String password;
    private String firstName;
    private String lastName;
    private String email;

    public MyUser(String errorCode) {
        this.error = errorCode;
    }

    public MyUser(String id, String username, String password, String firstName, String lastName, String email) {
        this.error = null;
        this.id = id;
        this.username = username;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    public boolean isValid() {
        return error == null;
    }

    public String getError() {
        return error;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * A null field is left out of the text, since org.json's put drops the key for a null value;
     * the text is then unreadable by forgeFromJSON if id, username or password was null.
     */
    public String toJsonPref() {
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("username", username)
                    .put("password", password)
                    .put("first_name", firstName)
                    .put("last_name", lastName)
                    .put("email", email)
                    .toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null or unreadable text gives an invalid user, never null.
     */
    public static MyUser forgeFromJSON(String maybeNull) {
        try {
            JSONObject jo = new JSONObject(maybeNull);
            // getString throws for a missing key, which ends in the catch below; optString gives
            // empty text instead.
            return new MyUser(jo.getString("id"), jo.getString("username"), jo.getString("password"),
                    jo.optString("first_name"), jo.optString("last_name"), jo.optString("email"));
        } catch (Exception e) {
            // Every failure gives the same code, so callers cannot tell malformed text from a
            // missing key.
            return new MyUser("INVALID");
        }
    }
}

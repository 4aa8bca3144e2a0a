/*
 * Gathers six contact-form fields and turns them into a parameter map. Each setter stores its
 * value and returns whether that value is acceptable, so callers can check every field before
 * calling getParams.
 */
package com.torbevan.torbevan.model;

import com.torbevan.torbevan.helper.HelperConfig;

import java.util.HashMap;
import java.util.Map;

public class Medinfo {
    private String mName;
    private String mEmail;
    private String mCountry;
    private String mSpecialty;
    private String mWorkplace;
    private String mMessage;

    /**
     * The name is stored even when it is empty, and false is returned in that case; a null
     * argument throws from isEmpty.
     */
    public boolean setName(String fullname) {
        this.mName = fullname;
        return !fullname.isEmpty();
    }

    /**
     * An address passes only when it is non-empty and HelperConfig.isValidEmail accepts it, but it
     * is stored either way.
     */
    public boolean setEmail(String email) {
        this.mEmail = email;
        if (email.isEmpty() || !HelperConfig.isValidEmail(email)) {
            return false;
        }

        return true;
    }

    public boolean setCountry(String country) {
        this.mCountry = country;
        return !country.isEmpty();
    }

    public boolean setSpecialty(String specialty) {
        this.mSpecialty = specialty;

        return !specialty.isEmpty();
    }

    public boolean setWorkplace(String workplace) {
        this.mWorkplace = workplace;
        return !workplace.isEmpty();
    }

    public boolean setMessage(String message) {
        this.mMessage = message;

        return !message.isEmpty();
    }

    /**
     * The keys are snake_case field names such as full_name, and a setter that was never called
     * leaves null under its key.
     */
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        params.put("email", mEmail);
        params.put("full_name", mName);
        params.put("country", mCountry);
        params.put("workplace", mWorkplace);
        params.put("specialty", mSpecialty);
        params.put("message", mMessage);

        return params;
    }
}

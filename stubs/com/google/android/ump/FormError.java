// Stand-in for the User Messaging Platform (consent) SDK: consent is not required and no consent form is available.
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

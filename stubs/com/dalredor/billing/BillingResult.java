package com.dalredor.billing;

/**
 * Stand-in for the billing helper's result type (com.dalredor.billing), written from this
 * project's callers: a response code (0 = success) with a message.
 */
public class BillingResult {

    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }
}

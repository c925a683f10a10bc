/*
 * Stand-in for the IronSource mediation SDK's error: carries a message. Not the real SDK.
 */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    private final String _errorMessage;

    public IronSourceError(String errorMessage) {
        _errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    @Override
    public String toString() {
        return "IronSourceError: " + _errorMessage;
    }
}

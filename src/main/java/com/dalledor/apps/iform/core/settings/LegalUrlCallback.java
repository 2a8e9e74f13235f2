package com.dalledor.apps.iform.core.settings;

/**
 * Implement interface if you are sending urls
 */
public interface LegalUrlCallback {
    /**
     * Receives the URL of a legal document the user selected.
     */
    public void onLegalUrlClick(String url);
}

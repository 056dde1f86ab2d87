package com.cytatec.mypa.content.bean;

import com.google.gson.annotations.Expose;

/**
 * The IMAP account the server reads the user's mail from, as sent for autodetection and saving.
 * A port of 0 asks the server to detect host, port and SSL. The server's answer to a failed
 * check carries resultCode (1 email, 2 password, 3 host, 4 any field) and resultText.
 */
public class ImapSetting {

    /**
     * True when the account signs in with an OAuth refresh token instead of a password.
     */
    @Expose
    private boolean oauth;
    public boolean isOauth() {
        return oauth;
    }
    public void setOauth(boolean oauth) {
        this.oauth = oauth;
    }

    @Expose
    private String imapUsername;
    public String getImapUsername() {
        return imapUsername;
    }
    public void setImapUsername(String imapUsername) {
        this.imapUsername = imapUsername;
    }

    @Expose
    private String imapPassword;
    public String getImapPassword() {
        return imapPassword;
    }
    public void setImapPassword(String imapPassword) {
        this.imapPassword = imapPassword;
    }

    @Expose
    private String imapHost;
    public String getImapHost() {
        return imapHost;
    }
    public void setImapHost(String imapHost) {
        this.imapHost = imapHost;
    }

    @Expose
    private int imapPort;
    public int getImapPort() {
        return imapPort;
    }
    public void setImapPort(int imapPort) {
        this.imapPort = imapPort;
    }

    @Expose
    private boolean imapSsl;
    public boolean isSsl() {
        return imapSsl;
    }
    public void setImapSsl(boolean imapSsl) {
        this.imapSsl = imapSsl;
    }

    @Expose
    private String oauthRefreshToken;
    public String getOauthRefreshToken() {
        return oauthRefreshToken;
    }
    public void setOauthRefreshToken(String oauthRefreshToken) {
        this.oauthRefreshToken = oauthRefreshToken;
    }

    private Integer resultCode;
    public Integer getResultCode() {
        return resultCode;
    }
    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    private String resultText;
    public void setResultText(String resultText) {
        this.resultText = resultText;
    }
}

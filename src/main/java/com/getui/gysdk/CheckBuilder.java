/*
 * Holds the user, device and behaviour details that GYManager.checkLogin and checkRegister pass,
 * through CheckRequest, to the risk-check endpoints. Values are gathered on the nested Builder
 * through plain setters. build() then copies them field by field into a new CheckBuilder, which
 * exposes only getters. Every value is a String, including counts and times. Every field except
 * appid stays null unless its setter was called.
 */
package com.getui.gysdk;

/**
 * Instances can only be made through Builder.build(), because the constructor is private. This
 * class has no setters, so a built object keeps the values it was given.
 */
public class CheckBuilder {

    /**
     * Account identity fields. pwd is carried as given, with no processing in this class.
     */
    private String account;
    private String email;
    private String pn;
    private String pwd;
    private String nickName;
    private String registerTime;
    private String loginTime;

    /**
     * Behaviour metrics are held as text rather than numbers, so a caller passes for example "12"
     * for twelve clicks. No range or format check happens here.
     */
    private String runEnv;
    private String moveCount;
    private String clickCount;
    private String keyCount;
    private String operatingTime;

    /**
     * Device and request context fields, plus the outcome fields result and reason. None of them
     * is checked or filled in automatically.
     */
    private String ip;
    private String appVer;
    private String mac;
    private String imei;
    private String imsi;
    private String referrer;
    private String userAgent;
    private String xForwardFor;
    private String result;
    private String reason;
    private String loginType;
    /**
     * The only value the Builder asks for up front, through its constructor. setAppid can still
     * replace it, even with null.
     */
    private String appid;

    public String getAccount() {
        return account;
    }

    public String getEmail() {
        return email;
    }

    public String getPn() {
        return pn;
    }

    public String getPwd() {
        return pwd;
    }

    public String getNickName() {
        return nickName;
    }

    public String getRegisterTime() {
        return registerTime;
    }

    public String getRunEnv() {
        return runEnv;
    }

    public String getMoveCount() {
        return moveCount;
    }

    public String getClickCount() {
        return clickCount;
    }

    public String getKeyCount() {
        return keyCount;
    }

    public String getOperatingTime() {
        return operatingTime;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public String getIp() {
        return ip;
    }

    public String getAppVer() {
        return appVer;
    }

    public String getMac() {
        return mac;
    }

    public String getImei() {
        return imei;
    }

    public String getImsi() {
        return imsi;
    }

    public String getReferrer() {
        return referrer;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Named with a lower-case x after "get", matching the Builder's setxForwardFor. Callers must
     * use this exact spelling.
     */
    public String getxForwardFor() {
        return xForwardFor;
    }

    public String getResult() {
        return result;
    }

    public String getReason() {
        return reason;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getAppid() {
        return appid;
    }

    /**
     * Copies each Builder field one to one. The fields are immutable Strings, so later setter
     * calls on the same Builder do not change an object that was already built.
     */
    private CheckBuilder(Builder builder) {
        this.account = builder.account;
        this.email = builder.email;
        this.pn = builder.pn;
        this.pwd = builder.pwd;
        this.nickName = builder.nickName;
        this.registerTime = builder.registerTime;
        this.runEnv = builder.runEnv;
        this.moveCount = builder.moveCount;
        this.clickCount = builder.clickCount;
        this.keyCount = builder.keyCount;
        this.operatingTime = builder.operatingTime;
        this.ip = builder.ip;
        this.loginTime = builder.loginTime;
        this.appVer = builder.appVer;
        this.mac = builder.mac;
        this.imei = builder.imei;
        this.imsi = builder.imsi;
        this.referrer = builder.referrer;
        this.userAgent = builder.userAgent;
        this.xForwardFor = builder.xForwardFor;
        this.result = builder.result;
        this.reason = builder.reason;
        this.loginType = builder.loginType;
        this.appid = builder.appid;
    }


    /**
     * Mutable collector for the values. Its setters return void, so each call is a separate
     * statement and cannot be chained. One Builder can be reused, because each build() takes a
     * snapshot of its current values.
     */
    public static class Builder {

        private String account;
        private String email;
        private String pn;
        private String pwd;
        private String nickName;
        private String registerTime; // 注册时间
        private String runEnv; // 运行环境
        private String moveCount; // 移动次数
        private String clickCount; // 点击次数
        private String keyCount; // 按键次数
        private String operatingTime; // 操作时长
        private String loginTime; // 登录时间
        private String ip;
        private String appVer;
        private String mac;
        private String imei;
        private String imsi;
        private String referrer;
        private String userAgent;
        private String xForwardFor;
        private String result;
        private String reason;
        private String loginType;
        private String appid;

        /**
         * Only appid is set here; all other fields start as null.
         */
        public Builder(String appid) {
            this.appid = appid;
        }

        /**
         * Each setter stores its argument as is. Null and empty strings are accepted, and calling
         * a setter twice keeps the last value.
         */
        public void setAccount(String account) {
            this.account = account;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPn(String pn) {
            this.pn = pn;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public void setRegisterTime(String registerTime) {
            this.registerTime = registerTime;
        }

        public void setRunEnv(String runEnv) {
            this.runEnv = runEnv;
        }

        public void setMoveCount(String moveCount) {
            this.moveCount = moveCount;
        }

        public void setClickCount(String clickCount) {
            this.clickCount = clickCount;
        }

        public void setKeyCount(String keyCount) {
            this.keyCount = keyCount;
        }

        public void setOperatingTime(String operatingTime) {
            this.operatingTime = operatingTime;
        }

        public void setLoginTime(String loginTime) {
            this.loginTime = loginTime;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setAppVer(String appVer) {
            this.appVer = appVer;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setImsi(String imsi) {
            this.imsi = imsi;
        }

        public void setReferrer(String referrer) {
            this.referrer = referrer;
        }

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }

        public void setxForwardFor(String xForwardFor) {
            this.xForwardFor = xForwardFor;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setLoginType(String loginType) {
            this.loginType = loginType;
        }

        /**
         * Overrides the appid given to the constructor.
         */
        public void setAppid(String appid) {
            this.appid = appid;
        }

        /**
         * Returns a new CheckBuilder on every call. Two calls with nothing set in between give two
         * distinct objects with equal values.
         */
        public CheckBuilder build() {
            return new CheckBuilder(this);
        }

    }
}

/*
 * Fields are public and nothing here checks them, so a host fills in what it has before calling
 * verifyRisk. The three ad-info getters read from adInfo, which must be set first.
 */
package model;

import java.util.Map;

/**
 * One watched ad, as CoinSdk.verifyRisk reports it. Use Reward for a rewarded ad and Action for
 * an ad action.
 */
public class AdReport {

    public String reqId;

    public String taskCode;

    public String adPid;

    public String subAdPid;

    public String adSource;

    public int adType;

    public double ecpm;

    public long vdur;

    public long showTime;

    public long clickTime;

    public long closeTime;

    public boolean cvValid;

    public int cvCode;

    public int caseType;

    public int continueViewContinueShowNum;

    public int continueViewInterruptShowNum;

    public int directViewShowNum;

    /**
     * Sent as extra body keys.
     */
    public Map<String, Object> extras;

    /**
     * The ad's "title", "package" and "url".
     */
    public Map<String, String> adInfo;

    /**
     * Throws NullPointerException while adInfo is unset, and a missing key gives null; the two
     * getters below behave the same.
     */
    public String getAdTitle() {
        return adInfo.get("title");
    }

    public String getAdPackage() {
        return adInfo.get("package");
    }

    public String getAdUrl() {
        return adInfo.get("url");
    }

    public static class Reward extends AdReport {

        public int rewardType;

        public boolean redenv;

        /**
         * In the tests a rewarded report with a baseAmount of 50 is credited 50 coins, and one of
         * 600 is credited 600.
         */
        public long baseAmount;

        public int round;
    }

    public static class Action extends AdReport {

        public int actionType;

        public boolean hasClick;

        public String ctoken;

        public String arpuChannel;

        public long beginTime;
    }
}

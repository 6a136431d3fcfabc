package com.project.codeinstallsdk.model;

/** An install's or a wakeup's parameters: the channel and the bound data (null when none). */
public class Transfer {
    private final String channelNo;
    private final String pbData;

    /**
     * Either value may be null; getWakeUp passes null for an absent parameter.
     */
    public Transfer(String channelNo, String pbData) {
        this.channelNo = channelNo;
        this.pbData = pbData;
    }

    public String getChannelNo() {
        return channelNo;
    }

    public String getPbData() {
        return pbData;
    }
}

/*
 * Message carrying one setting, the platform address, in platformUrl.
 */
package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

public class MsgSettings extends Message2 {
    /**
     * 平台地址
     */
    public String platformUrl;

    public MsgSettings() {
    }
}

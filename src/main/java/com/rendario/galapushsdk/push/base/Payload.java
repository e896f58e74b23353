/*
 * Mutable holder for the one value a push backend extracts from a notification-open intent, which
 * is then handed to the payload listener.
 */
package com.rendario.galapushsdk.push.base;

/**
 * 推送消息数据对象
 */
public class Payload{

    private String opsReceiptProperties;


    public String getOpsReceiptProperties() {
        return opsReceiptProperties;
    }


    public void setOpsReceiptProperties(String opsReceiptProperties) {
        this.opsReceiptProperties = opsReceiptProperties;
    }
}

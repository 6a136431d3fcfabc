/*
 * Receives an install's or wakeup's channel and bound data as one Transfer.
 */
package com.project.codeinstallsdk.inter;

import com.project.codeinstallsdk.model.Transfer;

public interface ReceiptCallBack {
    void onResponse(Transfer transfer);
}

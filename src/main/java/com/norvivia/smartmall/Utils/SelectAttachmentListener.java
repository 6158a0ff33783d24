package com.norvivia.smartmall.Utils;

/**
 * Delivers a file picked from the phone.
 */
public interface SelectAttachmentListener {
    void onAttached(Attachment attachment);
}

/*
 * An abstract activity base: subclasses must supply a UI refresh and one handler each for a
 * selected image, a recorded video, recorded audio and a selected file, each delivered as an
 * Attachment.
 */
package com.norvivia.smartmall.Utils;

import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity
        extends
        AppCompatActivity {


    public abstract void refreshUI();


    public abstract void onImageSelected(Attachment attachment);

    public abstract void onVideoRecorded(Attachment video);
    public abstract void onAudioRecorded(Attachment audio);
    public abstract void onFileSelected(Attachment attachment);



}
